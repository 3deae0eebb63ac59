package com.bocom.api;

/**
 * 替代实现（stubs/）：交行开放平台 SDK 的下载类应答：file_name 与 Base64 的 file_content，客户端写成文件后记下路径。
 */
public class BocomDownloadResponse extends BocomResponse {

	private String fileName;

	private String fileContent;

	private String filePath;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileContent() {
		return fileContent;
	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
