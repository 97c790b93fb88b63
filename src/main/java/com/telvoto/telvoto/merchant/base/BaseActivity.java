package com.telvoto.telvoto.merchant.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.telvoto.telvoto.merchant.R;

/** Base of the old screens: status bar colour or translucent status bar. */
public class BaseActivity extends AppCompatActivity {

	protected boolean isTranslucentStatusEnabled() {
		return false;
	}

	/** A colour resource for the status bar, 0 = leave it. */
	protected int getStatusBarColor() {
		return R.color.status_color;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTranslucentStatusEnabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else if (getStatusBarColor() != 0) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, getStatusBarColor()));
		}
	}

	public Activity getActivity() {
		return this;
	}

	/** Closes every screen of the app's task. */
	public void exitApp() {
		finishAffinity();
	}
}
