package com.icbc.api.request;

import com.icbc.api.IcbcRequest;
import com.icbc.api.response.MybankQrcodeScannedPayResponseV2;

import lombok.Data;

/**
 * 替代实现（stubs/）：工行 SDK 的扫码（付款码）支付请求。
 */
public class MybankPayQrcodeScannedPayRequestV2 extends IcbcRequest<MybankQrcodeScannedPayResponseV2> {

	@Override
	public Class<MybankQrcodeScannedPayResponseV2> responseClass() {
		return MybankQrcodeScannedPayResponseV2.class;
	}

	@Data
	public static class MybankPayQrcodeScannedPayRequestV2Biz {
		private String merId;
		private String qrCode;
		private String outTradeNo;
		private String tradeDate;
		private String tradeTime;
		private String orderAmt;
	}
}
