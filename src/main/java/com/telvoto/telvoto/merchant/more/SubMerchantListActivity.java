/*
 * Shows the current merchant's sub-accounts in a pull-to-refresh list and unbinds one after the
 * user confirms. Every list load, whether from a pull, onResume or a finished unbind, sends the
 * same list request with loadRequestCode. The confirm button sends the unbind request with
 * unbindRequestCode. Both answers arrive in onResult, which fills the adapter, reloads after an
 * unbind and toggles the empty-state view. The add button opens the creation screen, and the
 * reload in onResume picks up new accounts on return.
 */
package com.telvoto.telvoto.merchant.more;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.telvoto.telvoto.merchant.dialog.ConfirmDialog;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.HttpRequester;
import com.telvoto.telvoto.merchant.http.beans.SubMerchantBean;
import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;
import com.telvoto.telvoto.merchant.util.common.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the merchant's sub-accounts with pull-to-refresh and lets each one be unbound. Both
 * requests share the onResult callback and are told apart by their request codes.
 */
public class SubMerchantListActivity extends NavigationBarActivity implements View.OnClickListener, HttpRequester.RequestCallback {

    /**
     * Passed with every list request and matched in onResult; it must differ from
     * unbindRequestCode, since both requests share one callback.
     */
    private final int loadRequestCode = 10;

    /**
     * Tags the unbind request; onResult dismisses the progress dialog and reloads the list only
     * for this code.
     */
    private final int unbindRequestCode = 11;

    PullToRefreshListView refreshListView;
    SubMerchantAdapter adapter;
    /**
     * One requester serves both request kinds; it is created in onCreate before any request is
     * sent.
     */
    HttpRequester requestHelper;

    @Override
    public void onResult(boolean isOk, String data, JsonResult response, int requestCode) {

        // Runs for both request codes, collapsing the header whether a load or an unbind answered;
        // after a successful unbind the branch below opens it again.
        refreshListView.onRefreshComplete();

        if (requestCode == loadRequestCode) {
            if (isOk) {
                try {
                    JSONObject merchantListObj = new JSONObject(data);
                    // optBoolean reads a missing IsError as false, so an answer without the flag
                    // counts as success.
                    boolean isError = merchantListObj.optBoolean("IsError");
                    if (!isError) {
                        // The Data text goes to the adapter as JSON; a missing Data key throws
                        // JSONException, caught below, and the list stays as it was.
                        adapter.setData(merchantListObj.getString("Data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any failed load shows this message, and the rows already shown are kept.
                Toast.makeText(getActivity(), "您尚未添加子账号！", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == unbindRequestCode) {
            // Closes the dialog shown when the unbind was confirmed, whatever the outcome.
            dismissProgressDialog();
            if (isOk) {
                // A successful unbind refreshes the list: setRefreshing() only shows the header, so
                // the load request is issued here. The unbound row therefore stays visible
                // until that reload returns.
                refreshListView.setRefreshing();
                requestHelper.request(ApiParams.getSubMerchantListParams(AmpsApplication.getMerchantId()), this, loadRequestCode);
                Toast.makeText(getActivity(), "解绑成功！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "解绑失败，请重新尝试！", Toast.LENGTH_SHORT).show();
            }

        }

        // Checked after every answer: the overlay is visible only while the adapter has no rows,
        // so any filled list hides it.
        if (adapter.isEmpty()) {
            (findViewById(R.id.loadingRelativelayout)).setVisibility(View.VISIBLE);
        } else {
            (findViewById(R.id.loadingRelativelayout)).setVisibility(View.GONE);
        }
    }


    /**
     * Holds the parsed sub-accounts and renders one row per bean; its list is replaced as a whole
     * by setData and never edited row by row.
     */
    class SubMerchantAdapter extends BaseAdapter {

        List<SubMerchantBean> beans;

        SubMerchantAdapter() {
            beans = new ArrayList<>();
        }

        public SubMerchantBean getBean(int position) {
            return beans.get(position);
        }

        /**
         * Parses a JSON array of sub-merchants with Gson. Only a non-null result replaces the
         * list, so an input that Gson turns into null, such as an empty string, leaves the old
         * rows; the view is notified in both cases.
         */
        public void setData(String result) {
            Gson gson = new Gson();
            List<SubMerchantBean> tempData = gson.fromJson(result, new TypeToken<List<SubMerchantBean>>() {
            }.getType());
            if (tempData != null) {
                beans.clear();
                beans.addAll(tempData);
            }

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public Object getItem(int position) {
            return getBean(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are addressed by position through getBean.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View viewItem;
            // Recycled row views are reused as they are, so every field and the button listener
            // below must be set again for the current position.
            if (convertView != null) {
                viewItem = convertView;
            } else {
                viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.itemview_submerchant, null);
            }
            TextView title = (TextView) viewItem.findViewById(R.id.txt_title);
            TextView today_selledNum = (TextView) viewItem.findViewById(R.id.txt_today_selledNum);
            TextView today_evidenceNum = (TextView) viewItem.findViewById(R.id.txt_today_evidenceNum);
            TextView all_selledNum = (TextView) viewItem.findViewById(R.id.txt_all_selledNum);
            TextView all_evidenceNum = (TextView) viewItem.findViewById(R.id.txt_all_evidenceNum);
            Button btn_unbound = (Button) viewItem.findViewById(R.id.btn_unbound);

            SubMerchantBean bean = getBean(position);

            // Names longer than 10 characters are cut to their first 10 plus '..': a 12-character
            // name shows 10 characters, '..', two tabs and the account, while a 10-character name
            // shows whole.
            if(bean.getName().length()>10){
                title.setText(bean.getName().substring(0, 10) + "..\t\t" + bean.getAccount());
            }else {
                title.setText(bean.getName() + "\t\t" + bean.getAccount());
            }


            // Appending an empty string turns each count into text; passing a bare int to setText
            // would be taken as a string resource id.
            today_selledNum.setText(bean.getTodaySellCount() + "");
            today_evidenceNum.setText(bean.getTodayValidationCount() + "");
            all_selledNum.setText(bean.getTotalSellCount() + "");
            all_evidenceNum.setText(bean.getTotalValidationCount() + "");

            // Captured per row, so the listener unbinds the account of the row it was bound to,
            // not one left from a recycled view.
            final String account = bean.getAccount();

            btn_unbound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog unboundDialog = new ConfirmDialog(getActivity());
                    unboundDialog.setMessage("确定解绑此账号？");
                    unboundDialog.setPositiveButton(new ConfirmDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            // The dialog is closed before the request; the progress dialog shown
                            // after it is dismissed in onResult for unbind.
                            dialog.dismiss();
                            TreeMap<String, String> unbindParams = ApiParams.getUnbindSubMerchantParams(account, AmpsApplication.getMerchantId());
                            // The answer comes back to the activity's onResult under
                            // unbindRequestCode.
                            requestHelper.request(unbindParams, SubMerchantListActivity.this, unbindRequestCode);
                            showProgressDialog(false);
                        }
                    }, "确定");
                    unboundDialog.show();

                }
            });
            return viewItem;
        }

        @Override
        public boolean isEmpty() {
            return beans.size() == 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the navigation bar's right button is handled; the creation screen's result is not
        // read, and the list reloads in onResume when the user comes back.
        switch (v.getId()) {
            case R.id.btnRight:
                Intent intent = new Intent(this, SubMerchantCreatActivity.class);
                startActivity(intent);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submerchantlist);
        setTitle(R.string.more_accountChildManager);

        // The right button becomes a 25 dp square add icon with no text.
        getNavigationBar().getRightButton().getLayoutParams().width = DisplayUtils
                .dip2px(getActivity(), 25.0F);
        getNavigationBar().getRightButton().getLayoutParams().height = DisplayUtils
                .dip2px(getActivity(), 25.0F);
        getNavigationBar().getRightButton().setText("");
        getNavigationBar().getRightButton().setVisibility(View.VISIBLE);
        getNavigationBar().getRightButton().setBackgroundResource(R.drawable.icon_add_circle_outline);
        getNavigationBar().getRightButton().setOnClickListener(this);

        refreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
        // The adapter is attached before any request is sent, since onResult writes into it.
        adapter = new SubMerchantAdapter();
        refreshListView.setAdapter(adapter);
        requestHelper = new HttpRequester(getActivity());

        // A pull issues the load request. onResume and a successful unbind show the header with
        // setRefreshing(), which does not call this listener, and issue the same request themselves.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                TreeMap<String, String> param = ApiParams.getSubMerchantListParams(AmpsApplication.getMerchantId());
                requestHelper.request(param, SubMerchantListActivity.this, loadRequestCode);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on each return to the screen, so an account created in
        // SubMerchantCreatActivity appears without a manual pull.
        refreshListView.setRefreshing();
        requestHelper.request(ApiParams.getSubMerchantListParams(AmpsApplication.getMerchantId()), this, loadRequestCode);
    }
}
