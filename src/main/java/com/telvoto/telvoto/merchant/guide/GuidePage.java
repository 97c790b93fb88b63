/*
 * Builds each guide page in code: a centered white text on the status colour, plus a start button
 * on the page whose isLast() is true. The page view starts at alpha 0. onPageShown fades it in
 * over 300 ms, and onPageHidden resets it so that it fades in again the next time.
 */
package com.telvoto.telvoto.merchant.guide;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvoto.telvoto.merchant.R;

/** One guide page: a text that fades in when shown; the last page has the button that ends the guide. */
abstract class GuidePage extends Fragment {
	private View content;

	abstract String text();

	boolean isLast() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout page = new LinearLayout(getActivity());
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER);
		page.setBackgroundResource(R.color.status_color);
		TextView text = new TextView(getActivity());
		text.setText(text());
		text.setTextColor(Color.WHITE);
		text.setTextSize(22);
		page.addView(text);
		if (isLast()) {
			Button start = new Button(getActivity());
			start.setText("立即体验");
			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ends the guide with RESULT_OK, so the caller can tell that it was completed.
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			});
			page.addView(start);
		}
		content = page;
		content.setAlpha(0f);
		return page;
	}

	/** false while the page has no view yet. */
	public boolean onPageShown() {
		// Before onCreateView has run there is nothing to animate, and the caller learns that from
		// the false return.
		if (content == null) return false;
		content.animate().alpha(1f).setDuration(300);
		return true;
	}

	public void onPageHidden() {
		if (content != null) content.setAlpha(0f);
	}
}
