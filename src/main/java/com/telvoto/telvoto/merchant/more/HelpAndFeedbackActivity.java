/*
 * Two-page help screen: a ViewPager holding a Q&A fragment and a customer-service fragment, with
 * two buttons acting as tabs. Button taps and swipes both end in updateTabStyle. It shows the
 * chosen button in white on a selected background and the other in the status color on an
 * unselected one. A tap restyles at once and then moves the pager, while a swipe restyles from
 * onPageSelected.
 */
package com.telvoto.telvoto.merchant.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.adapter.FragmentListPagerAdapter;

import java.util.ArrayList;

import lib.android.log.Logger;

/**
 * 设置 - 帮助与反馈
 *
 */
public class HelpAndFeedbackActivity extends NavigationBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    private Button qaButton;
    private Button serviceButton;
    private Fragment qaFragment;
    private Fragment serviceFragment;
    private FragmentListPagerAdapter pagerAdapter;

    /**
     * Position 0 selects the left Q&A button and any other value selects the right one, so only
     * pages 0 and 1 exist.
     */
    private void updateTabStyle(int position) {
        if (position == 0) {
            qaButton.setTextColor(getResources().getColor(android.R.color.white));
            qaButton.setBackgroundResource(R.drawable.tab_left_bg_selected);

            serviceButton.setTextColor(getResources().getColor(R.color.status_color));
            serviceButton.setBackgroundResource(R.drawable.tab_right_bg_unselect);
        } else {
            qaButton.setTextColor(getResources().getColor(R.color.status_color));
            qaButton.setBackgroundResource(R.drawable.tab_left_bg_unselect);

            serviceButton.setTextColor(getResources().getColor(android.R.color.white));
            serviceButton.setBackgroundResource(R.drawable.tab_right_bg_selected);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Logger.debug("onPageSelected " + position);
        // Keeps the buttons in step when the user swipes instead of tapping.
        updateTabStyle(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        Logger.debug("onClick " + v);
        switch (v.getId()) {
            case R.id.help_btn_qa:
                updateTabStyle(0);
                // Moving the pager to a different page also fires onPageSelected, so the style can
                // be applied twice with the same result.
                viewPager.setCurrentItem(0);
                break;
            case R.id.help_btn_customer_service:
                updateTabStyle(1);
                viewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_feedback);

        setTitle(R.string.more_help_and_feedback);

        qaButton = (Button) findViewById(R.id.help_btn_qa);
        serviceButton = (Button) findViewById(R.id.help_btn_customer_service);
        viewPager = (ViewPager) findViewById(R.id.help_viewpager);

        viewPager.setOnPageChangeListener(this);
        qaButton.setOnClickListener(this);
        serviceButton.setOnClickListener(this);

        qaFragment = new QaFragment();
        serviceFragment = new CustomerServiceFragment();
        // The order of this list sets the page indices, 0 for Q&A and 1 for customer service,
        // which onClick and updateTabStyle depend on.
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(qaFragment);
        fragments.add(serviceFragment);
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }
}
