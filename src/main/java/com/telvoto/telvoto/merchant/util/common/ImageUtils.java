package com.telvoto.telvoto.merchant.util.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Images and files as bitmaps and Base64 text. */
public class ImageUtils {

	/** The image scaled down by a power of two until it fits in width x height. */
	public static Bitmap decodeScaledBitmap(File file, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public static Bitmap decodeBitmap(File file, int width, int height) {
		return decodeScaledBitmap(file, width, height);
	}

	/** The file's bytes as Base64, null when it cannot be read. */
	public static String encodeBase64(File file) {
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			in.close();
			return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
			return null;
		}
	}

	public static String encodeFile(File file) {
		return encodeBase64(file);
	}

	public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
}
