/*
 * Reads a whole classpath resource as UTF-8 text.
 */
package com.telvalia.util;

import com.telvalia.exception.FileNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * 读取类路径下的资源文件
 */
public class ResourceHelper {

    public static String getString(String path) throws IOException {
        // The class loader resolves path from the classpath root, so the path takes no leading
        // '/'. Try-with-resources closes the stream on success and on failure. A missing resource
        // is reported with the project's FileNotFoundException, which carries the path.
        try (InputStream in = ResourceHelper.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
