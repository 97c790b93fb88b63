/*
 * Lists server messages in a pull-to-refresh list whose first row is a notification entry that
 * opens TelvotoNotifActivity. loadMessages posts a request with the merchant id and a page index.
 * onResult parses the reply's Data array into MessageDto objects and appends them to the shared
 * messages list, which the adapter draws shifted by one row. Pulling down clears the list and
 * loads page 0, pulling up asks for the next page, and a reply shorter than 10 items turns pulling
 * up off. Tapping a message opens MessageDetailActivity with that MessageDto.
 */
package com.telvoto.telvoto.merchant.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.more.TelvotoNotifActivity;

import java.util.ArrayList;
import java.util.List;

import lib.android.net.http.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends NavigationBarActivity implements HttpClient.Callback {

    /**
     * Adapter over messages with one extra leading row; each position above 0 maps to
     * messages[position - 1].
     */
    class MessageAdapter
            extends BaseAdapter {
        public MessageDto getMessage(int position) {
            return messages.get(position);
        }

        @Override
        public int getCount() {
            // 第0行为通知入口
            return messages.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Shifted by one like getView; row 0, the notification entry, holds no message.
            return position == 0 ? null : getMessage(position - 1);
        }

        /**
         * Every row reports id 0; the click handler works from the position instead.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MessageViewHolder holder;
            // Rows are recycled, so the holder caches the looked-up child views on the row's tag
            // and later binds skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_item_message, null);
                holder = new MessageViewHolder();
                holder.msgLayout = (RelativeLayout) convertView.findViewById(R.id.layout_msg);
                holder.notifLayout = (RelativeLayout) convertView.findViewById(R.id.layout_notif);
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_message_img_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.item_message_txt_title);
                holder.detailView = (TextView) convertView.findViewById(R.id.item_message_txt_detail);
                holder.timeView = (TextView) convertView.findViewById(R.id.item_message_txt_time);
                convertView.setTag(holder);
            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }

            // Both layouts are set on every bind because a recycled row may last have shown the
            // other kind of row. For sub-merchants, row 0 has both layouts hidden, so they see no
            // notification entry.
            if (position == 0) {
                if (AmpsApplication.getPermission().isSubMerchant()) {
                    holder.notifLayout.setVisibility(View.GONE);
                    holder.msgLayout.setVisibility(View.GONE);
                } else {
                    holder.notifLayout.setVisibility(View.VISIBLE);
                    holder.msgLayout.setVisibility(View.GONE);
                }
            } else if (position > 0) {
                holder.notifLayout.setVisibility(View.GONE);
                holder.msgLayout.setVisibility(View.VISIBLE);
            MessageDto message = getMessage(position - 1);
            holder.titleView.setText(message.title);
            holder.detailView.setText(message.message);
            holder.timeView.setText(message.getFormattedTime());

            }
            return convertView;
        }
    }

    /**
     * Cached child views of one recycled row, covering both the notification layout and the
     * message layout.
     */
    static class MessageViewHolder {
        TextView timeView;
        ImageView iconView;
        TextView titleView;
        TextView detailView;
        RelativeLayout notifLayout;
        RelativeLayout msgLayout;
    }
    private PullToRefreshListView listView;
    private MessageAdapter adapter;

    /**
     * Shared by the adapter, by onResult, which appends to it, and by the pull-down handler, which
     * clears it. Its size also gives the next page index.
     */
    List<MessageDto> messages = new ArrayList<MessageDto>();

    /**
     * The offset is a page index (messages.size() / 10), not an item count. Tag 0 is passed back
     * to onResult, which does not branch on it.
     */
    private void loadMessages(int offset) {
        HttpClient.getInstance().post("https://api.merchant.example/Router/Rest/Post",
                ApiParams.buildMessageListParams(AmpsApplication.getMerchantId(), offset), this, 0);
    }

    @Override
    public void onResult(boolean isSuccess, String json, int tag) {
        // Stops the spinner first, so it ends even when the reply cannot be parsed.
        listView.onRefreshComplete();
        try {
            JSONArray jsonArr = new JSONObject(json).getJSONArray("Data");
            // A page shorter than 10 items counts as the last one. With 7 items only pull-down
            // remains; with 10 items pulling up stays enabled for the next page.
            if (jsonArr.length() < 10) {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                listView.setMode(PullToRefreshBase.Mode.BOTH);
            }
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                MessageDto messageDto = new MessageDto();
                messageDto.title = jsonObj.getString("MessageTitle");
                messageDto.message = jsonObj.getString("MessageContent");
                // CreatedDate arrives in seconds and is stored in milliseconds; for example, 120
                // becomes 120000.
                messageDto.createdTime = jsonObj.getLong("CreatedDate") * 1000;
                messages.add(messageDto);
            }
           
        } catch (JSONException e) {
            // A malformed reply is only logged. Items appended before the failure stay in the
            // list, and the layout update below still runs.
            e.printStackTrace();
        }
        // With no messages, only sub-merchants see the empty-state layout, since everyone else
        // still has the notification entry row.
        if (messages == null || messages.size() == 0) {
		    findViewById(R.id.message_lrel_no_msg).setVisibility(View.GONE);
		    //子商户显示无消息布局
		    if (AmpsApplication.getPermission().isSubMerchant()) {
		    	findViewById(R.id.message_lrel_no_msg).setVisibility(View.VISIBLE);
		     }
             
		} else {
			//隐藏无消息布局
		    findViewById(R.id.message_lrel_no_msg).setVisibility(View.GONE);
		}
        adapter.notifyDataSetChanged();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setTitle(R.string.more_notification_center);
        listView = (PullToRefreshListView) findViewById(R.id.message_list);
        // Pull-down replaces the list: it is cleared and redrawn before page 0 is requested, so
        // the reply is not appended onto stale rows.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                messages.clear();
                adapter.notifyDataSetChanged();
               loadMessages(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page index comes from what is already loaded; for example, 20 messages
                // requests page 2.
                loadMessages(messages.size() / 10);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions from the inner ListView include its header views. With one header, a
                // tap on the first message arrives as 2, becomes 1 here and reads messages[0].
                position -= listView.getRefreshableView().getHeaderViewsCount();
                if (position == 0) {
                    startActivity(new Intent(getActivity(), TelvotoNotifActivity.class));
                } else {
                    MessageDto item = adapter.getMessage(position - 1);
                    Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                    intent.putExtra("param_content", item);
                    startActivity(intent);
                }
            }
        });
        // The adapter is assigned before any load starts; the refresh listener above reads this
        // field only when a pull happens.
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        // Shows the spinner only (setRefreshing does not call the refresh listener), so the first
        // page is loaded here.
        listView.setRefreshing();
        loadMessages(0);
    }
}
