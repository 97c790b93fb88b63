/*
 * Builds the customer service tab in code rather than from a layout: a vertical, horizontally
 * centred column with the service hours above a button that opens FeedbackActivity.
 */
package com.telvoto.telvoto.merchant.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Customer service tab: service hours and the way to send feedback. */
public class CustomerServiceFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every view takes the hosting activity as its context, so this needs the fragment to be
		// attached when the view is created.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView hours = new TextView(getActivity());
		hours.setText("客服服务时间：每天 9:00-18:00");
		layout.addView(hours);
		Button feedback = new Button(getActivity());
		feedback.setText("意见反馈");
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the feedback screen from the fragment; no result is expected back.
				startActivity(new Intent(getActivity(), FeedbackActivity.class));
			}
		});
		layout.addView(feedback);
		return layout;
	}
}
