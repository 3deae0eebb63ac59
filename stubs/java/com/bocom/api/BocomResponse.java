package com.bocom.api;

/**
 * 替代实现（stubs/）：交行开放平台 SDK 的应答：rsp_code 为 0000 时成功。
 */
public class BocomResponse {

	private String rspCode;

	private String rspMsg;

	public boolean isSuccess() {
		return "0000".equals(rspCode);
	}

	public String getRspCode() {
		return rspCode;
	}

	public void setRspCode(String rspCode) {
		this.rspCode = rspCode;
	}

	public String getRspMsg() {
		return rspMsg;
	}

	public void setRspMsg(String rspMsg) {
		this.rspMsg = rspMsg;
	}
}
