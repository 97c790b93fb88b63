/*
 * Shows a tabbed screen with a notice page and an activity page, built only once merchant info is
 * available. onCreate calls loadMerchantInfo. It builds the tabs at once if the application
 * already holds merchant info, requests the info when logged in, and otherwise closes the screen.
 * The request callback stores the parsed Data in the application and then builds the tabs. The
 * page-change callbacks do nothing.
 */
package com.telvoto.telvoto.merchant.more;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.astuetz.TabTripFragment;
import com.astuetz.TabTripFragmentAdapter;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.HttpRequester;
import com.telvoto.telvoto.merchant.http.beans.ResponseMerchantInfo;
import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;

import java.util.ArrayList;

import lib.android.log.Logger;
import lib.json.util.JsonUtils;

/**
 * 设置 - 消息中心 - 信息中心
 *
 */
public class InfoCenterActivity extends NavigationBarActivity implements ViewPager.OnPageChangeListener,HttpRequester.RequestCallback{

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TabTripFragmentAdapter tabAdapter;
    private ArrayList<TabTripFragment> fragments;

    /**
     * Must run after setContentView. Each call creates new fragments and a new adapter.
     */
    private void createRootLayout() {
        Logger.debug("%s", "initView ");
        viewPager = (ViewPager) findViewById(R.id.info_center_viewpager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.info_center_tabstrip);

        fragments = new ArrayList<TabTripFragment>();
        fragments.add(new NoticeFragment());
        fragments.add(new ActivityFragment());
        tabAdapter = new TabTripFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(tabAdapter);
        tabStrip.setViewPager(viewPager);
        // The listener is given to the strip, which calls it when the pager changes page.
        tabStrip.setOnPageChangeListener(this);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResult(final boolean isSuccess, final String result, final JsonResult errorResult,int requestCode) {
        // On failure the error is shown and the screen stays without tabs.
        if (isSuccess) {
            final ResponseMerchantInfo res = JsonUtils.fromJson(result, ResponseMerchantInfo.class);
            // A null parse and a response failing isNotNull get the same server-error toast as a
            // failed request.
            if (res != null && res.isNotNull()) {
                Logger.debug("%s", "onResponse ");
                // Stored in the application, so opening this screen again builds the tabs without
                // another request.
                AmpsApplication.setMerchantInfo(res.Data);
                createRootLayout();
            } else {
                ToastHelper.show(this, R.string.error_server_response);
            }
        } else {
            ToastHelper.show(this, R.string.error_server_response);
        }
    }

    private void loadMerchantInfo() {
        // Cached info skips the network entirely.
        if (AmpsApplication.getMerchantInfo() != null) {
            createRootLayout();
            return;
        }

        if (AmpsApplication.isLoggedIn()){
            HttpRequester requester = new HttpRequester(this);
            requester.request(ApiParams.merchantInfo(AmpsApplication.getMerchantId()), this);
        }else{
            // Not logged in means there is no merchant id to request with, so the screen closes.
            finish();
            ToastHelper.show(this,"未获取到商家信息");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_center);
        setTitle(R.string.merchant_look_info);
        loadMerchantInfo();
    }


}
