package com.telvoto.telvoto.merchant.util.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Records a short video with the camera app into a file of the app; returns the file's path in extra "data" and keeps
 * it in videoPath for playing it again.
 */
public class SmallVedioRecordActivity extends Activity {
	private static final int REQUEST_RECORD = 1;
	public static String videoPath = "";
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		file = new File(getExternalFilesDir(null), "video_" + System.currentTimeMillis() + ".mp4");
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
				.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10).putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			startActivityForResult(intent, REQUEST_RECORD);
		} catch (android.content.ActivityNotFoundException e) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && file.length() > 0) {
			videoPath = file.getPath();
			setResult(RESULT_OK, new Intent().putExtra("data", videoPath));
		}
		finish();
	}
}
