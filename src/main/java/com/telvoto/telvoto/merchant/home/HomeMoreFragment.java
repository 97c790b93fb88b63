/*
 * Builds the more tab as a plain list whose rows open other screens. Row titles are resolved from
 * TITLES, and a click at position i starts the activity SCREENS[i], so the two arrays act as one
 * table.
 */
package com.telvoto.telvoto.merchant.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.message.MessageActivity;
import com.telvoto.telvoto.merchant.more.AboutActivity;
import com.telvoto.telvoto.merchant.more.HelpAndFeedbackActivity;
import com.telvoto.telvoto.merchant.more.InfoCenterActivity;
import com.telvoto.telvoto.merchant.more.MakeWorkCardListActivity;
import com.telvoto.telvoto.merchant.more.MerchantQRCodeActivity;
import com.telvoto.telvoto.merchant.more.SubMerchantListActivity;

/** The "more" tab: a list of the more/ screens. */
public class HomeMoreFragment extends Fragment {
	/**
	 * TITLES and SCREENS are parallel: both hold seven entries in the same order. Adding or moving
	 * a row means changing both at the same index; otherwise a click opens the wrong screen or
	 * indexes past SCREENS.
	 */
	private static final int[] TITLES = {R.string.more_notification_center, R.string.merchant_look_info, R.string.more_your_qr,
			R.string.more_accountChildManager, R.string.more_make_work_card, R.string.more_help_and_feedback, R.string.more_about_amps};
	private static final Class<?>[] SCREENS = {MessageActivity.class, InfoCenterActivity.class, MerchantQRCodeActivity.class,
			SubMerchantListActivity.class, MakeWorkCardListActivity.class, HelpAndFeedbackActivity.class, AboutActivity.class};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		String[] titles = new String[TITLES.length];
		// The resource ids are resolved to strings here because the adapter displays the objects
		// it is given.
		for (int i = 0; i < TITLES.length; i++) titles[i] = getString(TITLES[i]);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(getActivity(), SCREENS[position]));
			}
		});
		return list;
	}
}
