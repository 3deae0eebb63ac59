package com.icbc.api.response;

import lombok.Data;

/**
 * 替代实现（stubs/）：工行 SDK 的扫码支付状态应答。
 */
@Data
public class MybankPayQrcodeScannedPaystatusResponseV2 {
	private int returnCode;
	private String returnMsg;
	private String payStatus;
}
