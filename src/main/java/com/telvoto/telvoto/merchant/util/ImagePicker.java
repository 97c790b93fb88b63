/*
 * Adapts PhotoPicker to a callback under other names. Each call wraps the caller's
 * ImagePickCallback in a PhotoPicker one that forwards the picked path to onPhotoTaken.
 */
package com.telvoto.telvoto.merchant.util;

import android.app.Activity;
import android.content.Intent;

/** PhotoPicker under the names another version used. */
public class ImagePicker {
	public interface ImagePickCallback {
		void onPhotoTaken(String filePath);
	}

	private static PhotoPicker.ImagePickCallback relay(final ImagePickCallback cb) {
		return new PhotoPicker.ImagePickCallback() {
			@Override
			public void onImagePicked(String photoPath) {
				cb.onPhotoTaken(photoPath);
			}
		};
	}

	public static void takePhoto(Activity activity, ImagePickCallback cb) {
		// Both pick methods end in PhotoPicker's single pending callback, so the screen must still
		// forward onActivityResult for either one to complete.
		PhotoPicker.takePhoto(activity, relay(cb));
	}

	public static void pickFromGallery(Activity activity, ImagePickCallback cb) {
		PhotoPicker.pickPhoto(activity, relay(cb));
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		PhotoPicker.onActivityResult(activity, requestCode, resultCode, data);
	}
}
