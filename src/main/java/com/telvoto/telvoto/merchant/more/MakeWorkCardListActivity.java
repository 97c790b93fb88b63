/*
 * Lists the merchant's work card applications in a pull-to-refresh list and links to the
 * application screen. Every onResume, and every pull gesture, sends the same list request for the
 * current merchant. Both answers land in onResult, which parses the raw JSON, hands the Data array
 * to WorkCardAdapter and toggles an empty-state view. The adapter renders each card with its
 * review status. A rejected card gets a retry button that reopens MakeWorkCardActivity with that
 * card's name and id, while the navigation bar's add button opens it with no extras.
 */
package com.telvoto.telvoto.merchant.more;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.HttpRequester;
import com.telvoto.telvoto.merchant.http.beans.MakeWorkCardBean;
import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;
import com.telvoto.telvoto.merchant.util.common.DisplayUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeWorkCardListActivity extends NavigationBarActivity implements
		View.OnClickListener, HttpRequester.RequestCallback {
	HttpRequester requestClient;

	PullToRefreshListView listView;
	WorkCardAdapter adapter;

	/**
	 * The refresh indicator is stopped before anything else. IsError, ErrMsg and Data are read
	 * from the raw httpResponse rather than from result, and a missing IsError counts as false. A
	 * JSONException, such as a missing Data key, is only logged and leaves the list as it was. The
	 * empty-state check runs even after a failure, so a failed first load shows the empty message.
	 */
	@Override
	public void onResult(boolean isSuccess, String httpResponse,
			JsonResult result, int requestCode) {
		listView.onRefreshComplete();
		if (isSuccess)
			try {
				JSONObject json = new JSONObject(httpResponse);
				boolean resultIsError = json.optBoolean("IsError");
				if (!resultIsError)
					adapter.loadItems(json.getString("Data"));
				else
					Toast.makeText(getActivity(), json.getString("ErrMsg"), Toast.LENGTH_SHORT)
							.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		if (adapter.isEmpty()) {
			// The shared loading layout doubles as the empty-state view, with its image and text
			// replaced for work cards.
			findViewById(R.id.loadingRelativelayout).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.img_empty)).setImageResource(R.drawable.icon_cardempty);
			((TextView)findViewById(R.id.txt_empty)).setText("你还没有工牌申请记录");
		} else {
			findViewById(R.id.loadingRelativelayout).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnRight:
			startActivity(new Intent(this, MakeWorkCardActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submerchantlist);
		setTitle("员工工牌制作");
		getNavigationBar().getRightButton().setVisibility(View.VISIBLE);
		// The right button becomes a 25 by 25 dp icon button with its text cleared, opening a new
		// application through onClick.
		getNavigationBar().getRightButton().getLayoutParams().width = DisplayUtils
				.dpToPx(getActivity(), 25f);
		getNavigationBar().getRightButton().getLayoutParams().height = DisplayUtils
				.dpToPx(getActivity(), 25f);
		getNavigationBar().getRightButton().setText("");
		getNavigationBar().getRightButton().setBackgroundResource(
				R.drawable.icon_add_circle_outline);
		getNavigationBar().getRightButton().setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		adapter = new WorkCardAdapter();
		listView.setAdapter(adapter);

		requestClient = new HttpRequester(getActivity());
		// A pull gesture re-sends the list request, and its answer arrives in onResult like the
		// one from onResume.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				TreeMap<String, String> params = ApiParams
						.workCardListParams(AmpsApplication.getMerchantId());
				requestClient.request(
						params, MakeWorkCardListActivity.this, 0);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running on every resume also reloads the list after returning from MakeWorkCardActivity,
		// so a new or retried application appears.
		listView.setRefreshing();
		requestClient.request(ApiParams.workCardListParams(AmpsApplication.getMerchantId()), this, 0); // setRefreshing() does not call onRefresh
	}

	 /**
	  * Holds the parsed cards in items, which only loadItems replaces.
	  */
	 class WorkCardAdapter extends BaseAdapter {
		List<MakeWorkCardBean> items = new ArrayList<MakeWorkCardBean>();

		public MakeWorkCardBean getItemAt(int position) {
			return items.get(position);
		}

		/**
		 * Gson turns the Data JSON array into cards. A null parse result, such as when Data is
		 * "null", keeps the previous items; otherwise the list is replaced wholesale. The change
		 * is announced either way.
		 */
		public void loadItems(String data) {
			Gson gson = new Gson();
			List<MakeWorkCardBean> itemList = gson
					.fromJson(
							data,
							new TypeToken<List<MakeWorkCardBean>>() {
							}.getType());
			if (itemList != null) {
				items.clear();
				items.addAll(itemList);
			}
			super.notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return getItemAt(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0, so no stable ids are available to the list.
			return 0L;
		}

		public boolean isEmpty() {
			return items.size() == 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field, the retry listener and the retry visibility below
			// are set again for each position.
			if (convertView == null) {
				convertView = LayoutInflater
						.from(MakeWorkCardListActivity.this.getActivity())
						.inflate(R.layout.itemview_makeworkcard, null);
			}
			final MakeWorkCardBean item = getItemAt(position);
			TextView txtTitle = (TextView) convertView
					.findViewById(R.id.txt_title);
			TextView txtDes = (TextView) convertView.findViewById(R.id.txt_des);
			TextView txtStatus = (TextView) convertView
					.findViewById(R.id.txt_statue);
			ImageView imgIcon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			// Captured as finals so the retry listener opens the application screen for this row's
			// card rather than a recycled row's.
			final String name = item.getEmployerName();
			final int id = item.getId();
			
			convertView.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MakeWorkCardListActivity.this.getActivity(), MakeWorkCardActivity.class);
					intent.putExtra("name", name);
					intent.putExtra("id", id);
					startActivity(intent);
				}
			});
			
			txtTitle.setText(item.getEmployerName());
			txtDes.setText(item.getOperatorMsg());
			Picasso.with(MakeWorkCardListActivity.this.getActivity())
					.load(item.getEmployerSmallImg()).into(imgIcon);
			// Reset to hidden first so a recycled row that showed a rejected card does not keep
			// its retry area.
			convertView.findViewById(R.id.layout_retry).setVisibility(View.GONE);
			// Status 2 is shown as rejected in red with the retry area, and 1 as approved. Any
			// other value, such as 0, falls through to pending in orange.
			if (item.getStatus() == 2) {
				convertView.findViewById(R.id.layout_retry).setVisibility(View.VISIBLE);
				txtStatus.setTextColor(Color.RED);
				txtStatus.setText("审核未通过");
			} else if (item.getStatus() == 1) {
				txtStatus.setTextColor(MakeWorkCardListActivity.this
						.getResources().getColor(R.color.status_color));
				txtStatus.setText("审核通过");
			} else {
				txtStatus.setTextColor(MakeWorkCardListActivity.this
						.getResources().getColor(R.color.orange));
				txtStatus.setText("待审核");
			}
			return convertView;
		}
	}
}
