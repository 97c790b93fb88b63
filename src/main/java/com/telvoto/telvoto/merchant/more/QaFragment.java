/*
 * Lists the help questions and, when one is tapped, opens the matching local HTML page in
 * WebActivity. Questions and pages are matched by position.
 */
package com.telvoto.telvoto.merchant.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvoto.telvoto.merchant.R;

/** Help tab: the common questions, each a local help page. */
public class QaFragment extends Fragment {
	/**
	 * QUESTIONS and PAGES are parallel arrays: entry i of each belongs together, so both must keep
	 * the same length and order.
	 */
	private static final String[] QUESTIONS = {"如何提现？", "保证金规则"};
	private static final String[] PAGES = {"file:///android_asset/www/qa_cashout.html", "file:///android_asset/www/qa_deposit.html"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, QUESTIONS));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's position indexes PAGES directly. Position 1, for example, loads
				// qa_deposit.html under the shared help-and-feedback title.
				WebActivity.launch(getString(R.string.more_help_and_feedback), PAGES[position], getActivity());
			}
		});
		return list;
	}
}
