package com.bocom.api;

/**
 * 替代实现（stubs/）：交行开放平台 SDK 的请求：服务地址、业务内容与应答类型。
 */
public abstract class BocomRequest<T extends BocomResponse> {

	private String serviceUrl;

	private Object bizContent;

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public Object getBizContent() {
		return bizContent;
	}

	public void setBizContent(Object bizContent) {
		this.bizContent = bizContent;
	}

	public abstract Class<T> getResponseClass();
}
