/*
 * Shows a full-screen splash, then moves on to WelcomeActivity once permission to write external
 * storage is available. If the permission is already granted, a background thread waits 500 ms and
 * then posts back to the UI thread to start WelcomeActivity and finish. If it is not, an
 * indefinite Snackbar asks the user, and its action requests the permission. The result callback
 * opens WelcomeActivity only on a grant, shows a toast otherwise, and finishes the splash in both
 * cases. onResume and onPause report the lifecycle to JPush.
 */
package com.telvoto.telvoto.merchant;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Set;

import lib.android.debug.Logger;

public class SplashActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Returns this activity, so the anonymous listener and runnable can pass it where an Activity
	 * or Context is needed.
	 */
	public Activity getActivity() {
		return this;
	}

	private TagAliasCallback tagAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			Logger.d("%d,%s,%s", code, alias, tags);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// LENGTH_INDEFINITE keeps the prompt up until the action is tapped. The action sends
			// request code 0, and the result callback treats every request code alike.
			Snackbar.make(getWindow().getDecorView(), "我们需要向sdcard写入用户数据及缓存，请授予权限！", Snackbar.LENGTH_INDEFINITE).setAction("好的", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//请求权限
					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							0);

				}
			}).show();

		} else {
			// The wait runs off the UI thread so the splash stays drawn. Starting the next screen
			// and finishing are posted back through runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(getActivity(), WelcomeActivity.class);
							startActivity(intent);
							finish();
						}
					});
				}
			}.start();
		}

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Only one permission was requested, so exactly one grant is expected. An empty result
		// array counts as a denial.
		if (grantResults.length == 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			Intent intent = new Intent(getActivity(), WelcomeActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(getActivity(),
					"很抱歉你拒绝了授权，app将无法正常工作！",
					Toast.LENGTH_SHORT).show();
		}

		// Runs after both branches, so a denial closes the splash without starting anything else.
		finish();

	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
