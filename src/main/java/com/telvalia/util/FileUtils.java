/*
 * Offers static helpers for three jobs: packing one file into a zip archive, unpacking every file
 * entry of a zip archive into a directory, and turning a file into text and back.
 * encodeFileContent reads a whole file, compresses it with deflater and Base64-encodes it, and
 * decodeFileContent reverses those steps with a Base64 decode and inflater, then writes the bytes
 * to a path. Empty path or content arguments fail early through Spring's Assert, which throws
 * IllegalArgumentException. closeQuietly closes the streams that are not handled by
 * try-with-resources. No state is shared beyond the two constants.
 */
package com.telvalia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.util.encoders.Base64;
import org.springframework.util.Assert;

/**
 * Final, with only static members, so it is used without an instance and holds no per-call state.
 */
public final class FileUtils  {
    /**
     * 文件结尾标志
     */
    public final static int EOF = -1;
    /** 默认的缓存区大小 */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * 压缩文件
     *
     * @param sourceFile 原文件
     * @param targetFile 目标文件
     * @return 目标文件
     * @throws IOException io异常
     */
    public static String zip(String sourceFile, String targetFile) throws IOException {
        //文件非空校验
        Assert.hasText(sourceFile, "源文件不能为空");
        Assert.hasText(targetFile, "目标文件不能为空");
        File source = new File(sourceFile);
        //源文件必须为文件
        Assert.isTrue(source.isFile(), "源不是文件");
        int len = -1;
        byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
        //创建ZipOutputStream对象
        try ( ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(targetFile));
              BufferedOutputStream bos = new BufferedOutputStream(zos);
              FileInputStream fis = new FileInputStream(source);
              BufferedInputStream bis = new BufferedInputStream(fis);) {
            //创建ZipEntry对象
            ZipEntry entry = new ZipEntry(source.getName());
            // The entry must be opened before any bytes are written; the archive holds one entry
            // named by the source's bare file name, without its directories.
            zos.putNextEntry(entry);
            // Copies in chunks of at most 4096 bytes until read returns EOF (-1).
            while ((len = bis.read(buf)) != EOF) {
                bos.write(buf, 0, len);
            }
            // Pushes the bytes still held in the buffer into the zip stream before
            // try-with-resources closes it, which completes the entry and the archive.
            bos.flush();
            return targetFile;
        }
    }


    /**
     * 将zip解压到指定目录
     *
     * @param sourceFile      原文件，支持zip
     * @param targetDirectory 目标文件夹
     * @return 解压后的文件夹位置
     * @throws IOException 解压异常
     */
    public static String unzip(String sourceFile, String targetDirectory) throws IOException {
        //文件非空校验
        Assert.hasText(sourceFile, "源文件不能为空");
        Assert.hasText(targetDirectory, "目标文件夹不能为空");
        File source = new File(sourceFile);
        //源文件必须为文件
        Assert.isTrue(source.isFile(), "源不是文件");
        File target = new File(targetDirectory);
        // The result of mkdirs is ignored, so an existing directory is accepted as it is.
        target.mkdirs();

        try (InputStream is = new FileInputStream(source);
             ZipInputStream zis = new ZipInputStream(is);
             BufferedInputStream bin = new BufferedInputStream(zis);) {
            ZipEntry entry = null;
            // The separator is appended so that a sibling such as /out2 cannot pass the prefix
            // check meant for /out.
            String targetPath = target.getCanonicalPath() + File.separator;
            while ((entry = zis.getNextEntry()) != null) {
                // Directory entries write nothing; the folders a file needs are made from its
                // parent path below.
                if (entry.isDirectory()) {
                    continue;
                }
                File file = new File(targetDirectory, entry.getName());
                //条目不得写到目标文件夹之外
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("非法的压缩条目: " + entry.getName());
                }
                // An existing file is overwritten; parent folders are created only when the file
                // is new.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                }
                byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                    int len;
                    // zis.read returns EOF at the end of the current entry, not the whole archive,
                    // so this loop copies exactly one entry.
                    while ((len = zis.read(buf)) != EOF) {
                        bos.write(buf, 0, len);
                    }
                    bos.flush();
                }
            }
        }
        // Returns the directory string as passed in, not its canonical form.
        return targetDirectory;
    }

    /**
     * 根据文件路径生成文件
     *
     * @param filePath    文件路径
     * @param fileContent 文件内容
     * @return String 文件路径
     * @throws Exception 文件创建异常
     */
    public static String decodeFileContent(String filePath, String fileContent) throws Exception {
        //文件路径和文件内容非空校验
        Assert.hasText(filePath, "文件路径不能为空");
        // hasText also rejects content made only of whitespace.
        Assert.hasText(fileContent, "文件内容不能为空");
        FileOutputStream out = null;
        try {
            //获取base64文件内容字节码
            byte[] encodedFileContentBytes = fileContent.getBytes(StandardCharsets.UTF_8);

            //base64解码
            byte[] fileContentBytes = Base64.decode(encodedFileContentBytes);

            //解压铺平数组
            byte[] fileArray = inflater(fileContentBytes);

            //根据文件路径，生成目录和文件
            File file = new File(filePath);
            // Any existing file is deleted so the decoded bytes replace it entirely.
            if (file.exists()) {
                file.delete();
            }
            //生成文件夹之前，必须确认父级别文件夹存在，否则文件创建失败
            File parentDirectory = file.getParentFile();
            // getParentFile returns null for a bare file name, which is written in the working
            // directory.
            if (parentDirectory != null && !parentDirectory.exists()) {
                parentDirectory.mkdirs();
            }
            file.createNewFile();

            out = new FileOutputStream(file);

            // Writes the whole decompressed array in one call.
            out.write(fileArray, 0, fileArray.length);
            out.flush();
            return filePath;
        } catch (IOException | DataFormatException exception) {
            //向上抛出异常
            throw exception;
        } finally {
            // Runs on success and on failure, and is a no-op when out was never opened.
            closeQuietly(out);
        }
    }

    /**
     * 获取文件内容
     *
     * @param filePath 文件路径
     * @return 文件内容，经过压缩和base64的流转化为字符串
     * @throws IOException 输入流读取异常
     */
    public static String encodeFileContent(String filePath) throws IOException {
        //文件路径非空校验
        Assert.hasText(filePath, "文件路径不能为空");
        try (FileInputStream fis = new FileInputStream(filePath);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;
            while (EOF != (n = fis.read(buffer))) {
                baos.write(buffer, 0, n);
            }
            //获取文件内容的字节码
            byte[] bytes = baos.toByteArray();
            //压缩字节流
            byte[] fileArray = deflater(bytes);
            //base64编码压缩后的字节码
            byte[] fileContentBytes = Base64.encode(fileArray);
            //返回转化为字符串的编码
            return new String(fileContentBytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * 将压缩的字节数组解压铺平
     *
     * @param inputBytes 输入的字节数组
     * @return 铺平的文件的二进制流
     * @throws DataFormatException 二进制流读取异常
     */
    public static byte[] inflater(byte[] inputBytes) throws DataFormatException {
        // With nowrap false, the input must carry the zlib header and checksum that deflater's
        // default Deflater produces.
        Inflater decompresser = new Inflater(false);
        decompresser.setInput(inputBytes, 0, inputBytes.length);
        byte[] result = new byte[1024];
        int compressedDataLength;
        // The initial capacity is only a hint; the buffer grows as decompressed output exceeds the
        // input size.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(inputBytes.length);
        try {
            while (!decompresser.finished()) {
                // Returns the number of bytes placed in result on this call, at most 1024.
                compressedDataLength = decompresser.inflate(result);
                // A zero-length result means the inflater needs more input or a dictionary: the
                // input is truncated or damaged.
                if (compressedDataLength == 0) {
                    throw new DataFormatException("压缩内容不完整");
                }
                baos.write(result, 0, compressedDataLength);
            }
            return baos.toByteArray();
        } finally {
            // Releases the inflater's native memory; it cannot be used after this.
            decompresser.end();
            closeQuietly(baos);
        }
    }

    /**
     * 压缩字节数组
     *
     * @param inputBytes 输入的字节数组
     * @return 压缩后的字节数组
     */
    public static byte[] deflater(byte[] inputBytes) {
        // Default compression level, with a zlib header matching what inflater expects.
        Deflater compresser = new Deflater();
        compresser.setInput(inputBytes);
        // Marks the end of input so that deflate eventually reports finished.
        compresser.finish();
        byte[] result = new byte[1024];
        int compressedDataLength;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream(inputBytes.length);
            while (!compresser.finished()) {
                // A call may return 0 bytes; the loop keeps going until finished, and writing zero
                // bytes is harmless.
                compressedDataLength = compresser.deflate(result);
                baos.write(result, 0, compressedDataLength);
            }
            return baos.toByteArray();
        } finally {
            compresser.end();
            closeQuietly(baos);
        }
    }

    /**
     * 关闭流
     *
     * @param closeable 可以被关闭的资源
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            // A null argument is allowed and simply skipped.
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }
}
