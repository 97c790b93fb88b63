/*
 * Wraps the inflated bar view and finds its children by id on every call, so the root view is its
 * only state.
 */
package com.telvoto.telvoto.merchant.base;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvoto.telvoto.merchant.R;

/** The old screens' top bar: back, title, right button and a loading spinner. */
public class NavigationBar implements LoadingController {
	private final View view;

	/**
	 * Package-private: NavigationBarActivity builds it from its navbar view.
	 */
	NavigationBar(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public Button getRightButton() {
		return view.findViewById(R.id.btnRight);
	}

	public void setTitle(CharSequence title) {
		((TextView) view.findViewById(R.id.navbar_title)).setText(title);
	}

	@Override
	public void startLoading() {
		// Only toggles visibility and counts nothing, so one stopLoading hides the spinner after
		// several starts.
		view.findViewById(R.id.navbar_loading).setVisibility(View.VISIBLE);
	}

	@Override
	public void stopLoading() {
		view.findViewById(R.id.navbar_loading).setVisibility(View.GONE);
	}
}
