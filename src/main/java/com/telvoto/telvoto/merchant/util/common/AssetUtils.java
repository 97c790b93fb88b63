/*
 * Copies a bundled asset out to a file in a given directory, so code that needs a real file path
 * can use it.
 */
package com.telvoto.telvoto.merchant.util.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils {
	/** Copies an asset into dirPath; returns the copy's path, or "" when it fails. */
	public static String copyToDirectory(Context context, String assetName, String dirPath) {
		// The copy keeps the asset's name, and an existing file of that name in dirPath is
		// overwritten.
		File file = new File(dirPath, assetName);
		try {
			InputStream in = context.getAssets().open(assetName);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			in.close();
			out.close();
			return file.getPath();
		} catch (Exception e) {
			return "";
		}
	}
}
