/*
 * Shares its simple name with java.io.FileNotFoundException, so imports decide which one is
 * caught.
 */
package com.telvalia.exception;

import java.io.IOException;

/**
 * 资源文件不存在
 */
public class FileNotFoundException extends IOException {

	public FileNotFoundException(String path) {
		super(path + " 文件不存在");
	}
}
