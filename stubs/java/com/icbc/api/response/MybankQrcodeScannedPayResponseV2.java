package com.icbc.api.response;

import lombok.Data;

/**
 * 替代实现（stubs/）：工行 SDK 的扫码支付应答。
 */
@Data
public class MybankQrcodeScannedPayResponseV2 {
	private int returnCode;
	private String returnMsg;
	private int payStatus;
	private int channel;
}
