/*
 * Wraps every screen layout in the shared navigation-bar layout. setContentView inflates the bar,
 * wires back to onBackPressed and puts the screen's layout in the content area. The bar title
 * follows the activity title, including later setTitle calls. One progress dialog is made lazily
 * and reused.
 */
package com.telvoto.telvoto.merchant.base;

import android.app.ProgressDialog;
import android.view.View;

import com.telvoto.telvoto.merchant.R;

/** A screen under the navigation bar, with a progress dialog. */
public class NavigationBarActivity extends BaseActivity {
	private NavigationBar navigationBar;
	private ProgressDialog progressDialog;

	@Override
	public void setContentView(int layoutResID) {
		// Only this int overload builds the bar; until it runs, getNavigationBar returns null.
		super.setContentView(R.layout.layout_navigation_bar);
		navigationBar = new NavigationBar(findViewById(R.id.navbar));
		navigationBar.setTitle(getTitle());
		findViewById(R.id.navbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		getLayoutInflater().inflate(layoutResID, findViewById(R.id.navbar_content), true);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Can fire before setContentView, when no bar exists yet; setContentView copies the title
		// in that case.
		if (navigationBar != null) navigationBar.setTitle(title);
	}

	public NavigationBar getNavigationBar() {
		return navigationBar;
	}

	public void showProgressDialog(boolean cancelable) {
		showProgressDialog(cancelable, "请稍候...");
	}

	public void showProgressDialog(boolean cancelable, String message) {
		// Showing again reuses the same dialog and only updates its message and cancelable flag.
		if (progressDialog == null) progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(cancelable);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}
}
