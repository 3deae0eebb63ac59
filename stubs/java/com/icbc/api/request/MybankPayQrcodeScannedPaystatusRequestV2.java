package com.icbc.api.request;

import com.icbc.api.IcbcRequest;
import com.icbc.api.response.MybankPayQrcodeScannedPaystatusResponseV2;

import lombok.Data;

/**
 * 替代实现（stubs/）：工行 SDK 的扫码支付状态查询请求。
 */
public class MybankPayQrcodeScannedPaystatusRequestV2 extends IcbcRequest<MybankPayQrcodeScannedPaystatusResponseV2> {

	@Override
	public Class<MybankPayQrcodeScannedPaystatusResponseV2> responseClass() {
		return MybankPayQrcodeScannedPaystatusResponseV2.class;
	}

	@Data
	public static class MybankPayQrcodeScannedPaystatusRequestV2Biz {
		private String merId;
		private String outTradeNo;
	}
}
