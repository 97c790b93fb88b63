/*
 * Shows messages read from the local MessageRepository, each with an icon for its read state. Each
 * load runs repository.getMessages() in an AsyncTask and installs a new adapter over the returned
 * list. Both pull directions reload the whole list. Tapping a row opens MessageDetailActivity; if
 * the message is unread, it is also marked read, saved through the repository and redrawn.
 */
package com.telvoto.telvoto.merchant.message;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;

import java.util.List;

import lib.android.adapter.SimpleListAdapter;

public class MessageActivityNew extends NavigationBarActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2 {

    /**
     * Binds every row as a message. Unlike MessageActivity there is no leading notification row,
     * so positions map straight to items.
     */
    class NewMessageAdapter extends SimpleListAdapter<MessageDto> {
        public NewMessageAdapter(Context ctx, List<MessageDto> items) {
            super(ctx, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NewMessageViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.layout_item_message, null);
                holder = new NewMessageViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_message_img_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.item_message_txt_title);
                holder.detailView = (TextView) convertView
                        .findViewById(R.id.item_message_txt_detail);
                holder.timeView = (TextView) convertView.findViewById(R.id.item_message_txt_time);
                convertView.setTag(holder);
            } else {
                holder = (NewMessageViewHolder) convertView.getTag();
            }
            MessageDto item = getItem(position);
            // The icon follows the read flag, which onItemClick sets after the first tap.
            holder.iconView.setImageResource(item.read ? R.drawable.message_readed
                    : R.drawable.message_unread);
            holder.titleView.setText(item.title);
            holder.detailView.setText(item.message);
            holder.timeView.setText(item.getFormattedTime());
            return convertView;
        }
    }

    static class NewMessageViewHolder {
        TextView timeView;
        ImageView iconView;
        TextView detailView;
        TextView titleView;
    }

    private PullToRefreshListView listView;
    private NewMessageAdapter adapter;
    private MessageRepository repository;
    AsyncTask<Void, Void, List<MessageDto>> loadTask;

    private void loadMessages() {
        loadTask = new AsyncTask<Void, Void, List<MessageDto>>() {

            @Override
            protected void onPreExecute() {
                // A pull gesture already shows the indicator, so it is turned on here only for
                // loads started elsewhere, such as the first one from onCreate.
                if (!listView.isRefreshing()) {
                    listView.setRefreshing(true);
                }
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(List<MessageDto> result) {
                showMessages(result);
            }

            // Runs from onPostExecute on the main thread. A new adapter is installed so later
            // clicks read from this result. A null or empty result shows the no-message layout.
            protected void showMessages(List<MessageDto> result) {

                adapter = new NewMessageAdapter(MessageActivityNew.this, result);
                listView.setAdapter(adapter);
                listView.onRefreshComplete();
                if (result == null || result.size() == 0) {
        			findViewById(R.id.message_lrel_no_msg).setVisibility(View.VISIBLE);
        		} else {
        			//隐藏无消息布局
        		    findViewById(R.id.message_lrel_no_msg).setVisibility(View.GONE);
        		}
            }

            // Called from doInBackground, so the repository read stays off the main thread.
            protected List<MessageDto> load(Void... params) {
                return repository.getMessages();
            }

            @Override
            protected List<MessageDto> doInBackground(Void... params) {
                return load(params);
            }

        };
        loadTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setTitle(R.string.more_notification_center);
        listView = (PullToRefreshListView) findViewById(R.id.message_list);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        // The repository must be set before loadMessages, whose background step reads it.
        repository = MessageRepository.getInstance(this);
        loadMessages();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header views are subtracted so the index matches the adapter's list; with one header,
        // the first row arrives as 1 and maps to item 0.
        MessageDto item = adapter.getItem(position - listView.getRefreshableView().getHeaderViewsCount());

        Intent intent = new Intent(this, MessageDetailActivity.class);
        intent.putExtra("param_content", item);
        startActivity(intent);
        // Only unread items are written back, so repeat taps cause no database update. The list is
        // then redrawn to swap the icon.
        if (!item.read) {
            item.read = true;
            repository.update(item);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        loadMessages();
    }

    /**
     * Pull-up does not page; it reloads the same full list as pull-down.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadMessages();
    }
}
