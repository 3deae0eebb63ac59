package com.bocom.api;

/**
 * 替代实现（stubs/）：交行开放平台 SDK 的下载类请求：文件写到下载目录。
 */
public abstract class BocomDownloadRequest<T extends BocomDownloadResponse> extends BocomRequest<T> {

	private String downloadPath;

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}
}
