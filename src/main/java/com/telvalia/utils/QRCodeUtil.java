/*
 * Renders text as a QR code with ZXing and writes it as JPEG to the caller's stream.
 */
package com.telvalia.utils;

import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

/**
 * 二维码（zxing），输出 JPEG
 */
public class QRCodeUtil {

	private static final int SIZE = 300;

	public static void encode(String content, OutputStream output) throws Exception {
		// 300 by 300 pixels, UTF-8 content and a one-module quiet zone; content too long for a QR
		// code throws WriterException.
		BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE,
				Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
		// The output stream is left open for the caller to close.
		ImageIO.write(MatrixToImageWriter.toBufferedImage(matrix), "jpg", output);
	}
}
