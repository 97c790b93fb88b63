/*
 * Starts a camera or gallery request and later turns its result into a local file path. The
 * callback, and for the camera the target file, sit in static fields between the start call and
 * onActivityResult. So only one pick is pending at a time, and a later start replaces the earlier
 * callback.
 */
package com.telvoto.telvoto.merchant.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** A photo from the camera or the gallery, handed on as a file path once the screen's onActivityResult passes it here. */
public class PhotoPicker {
	/**
	 * These request codes set this class's results apart from the screen's own; onActivityResult
	 * ignores every other code.
	 */
	private static final int REQUEST_TAKE = 0x5101, REQUEST_PICK = 0x5102;
	private static ImagePickCallback callback;
	private static File photoFile;

	public interface ImagePickCallback {
		void onImagePicked(String photoPath);
	}

	private static File newFile(Activity activity) {
		// Files go in the app's external files directory and are named by the current
		// milliseconds, so each pick gets a new file.
		return new File(activity.getExternalFilesDir(null), "photo_" + System.currentTimeMillis() + ".jpg");
	}

	public static void takePhoto(Activity activity, ImagePickCallback cb) {
		callback = cb;
		photoFile = newFile(activity);
		// The camera app writes through a FileProvider content URI whose authority is the package
		// name plus ".provider". That authority must match the provider the app declares.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photoFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, REQUEST_TAKE);
	}

	public static void pickPhoto(Activity activity, ImagePickCallback cb) {
		callback = cb;
		activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if ((requestCode != REQUEST_TAKE && requestCode != REQUEST_PICK) || resultCode != Activity.RESULT_OK || callback == null) return;
		// A camera photo is already in photoFile. A gallery pick is copied into a new file, so
		// callers always receive a path in the app's own directory.
		File file = photoFile;
		if (requestCode == REQUEST_PICK) {
			file = newFile(activity);
			try {
				InputStream in = activity.getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				in.close();
				out.close();
			} catch (Exception e) {
				// A failed copy returns without calling back, so the caller is not told about it.
				return;
			}
		}
		callback.onImagePicked(file.getPath());
	}
}
