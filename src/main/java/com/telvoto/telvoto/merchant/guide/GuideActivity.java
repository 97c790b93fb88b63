/*
 * Shows a three-page, full-screen introduction in a ViewPager, with three indicator images marking
 * the selected page. onCreate builds the three guide fragments once, hands them to a list pager
 * adapter and keeps all of them alive with an offscreen limit of 2. On each page change the
 * activity updates the indicators, tells the newly selected fragment it is shown and tells the
 * page being left that it is hidden. It then records the position in currentPage for the next
 * change. Back press reports RESULT_CANCELED to the caller, and onResume polls until the first
 * page accepts being shown.
 */
package com.telvoto.telvoto.merchant.guide;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.common.adapter.FragmentListPagerAdapter;
import com.telvoto.telvoto.merchant.base.BaseActivity;
import com.telvoto.telvoto.merchant.upgrade.AppUpgrader;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ImageView indicatorOne;
    private ImageView indicatorTwo;
    private ImageView indicatorThree;
    private GuideFirstPageFragment firstPage;
    private GuideSecondPageFragment secondPage;
    private GuideThirdPageFragment thirdPage;
    private FragmentListPagerAdapter pagerAdapter;
    /**
     * Position selected before the current change. onPageSelected reads it to decide which page to
     * hide when moving to the middle page, then overwrites it.
     */
    private int currentPage = 0;

    /**
     * Only positions 0, 1 and 2 change the images; any other position leaves the indicators as
     * they were.
     */
    private void updateIndicators(int position) {
        if (position == 0) {
            indicatorOne.setImageResource(R.drawable.guide_indicator_selected);
            indicatorTwo.setImageResource(R.drawable.guide_indicator_unselect);
            indicatorThree.setImageResource(R.drawable.guide_indicator_unselect);
        } else if (position == 1) {
            indicatorOne.setImageResource(R.drawable.guide_indicator_unselect);
            indicatorTwo.setImageResource(R.drawable.guide_indicator_selected);
            indicatorThree.setImageResource(R.drawable.guide_indicator_unselect);
        } else if (position == 2) {
            indicatorOne.setImageResource(R.drawable.guide_indicator_unselect);
            indicatorTwo.setImageResource(R.drawable.guide_indicator_unselect);
            indicatorThree.setImageResource(R.drawable.guide_indicator_selected);
        }
    }

    @Override
    protected boolean isTranslucentStatusEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Set before the superclass call, so the caller sees a cancelled result when back is used
        // to leave the guide.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected int getStatusBarColor() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_guide);
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        indicatorOne = (ImageView) findViewById(R.id.guide_indicator_img1);
        indicatorTwo = (ImageView) findViewById(R.id.guide_indicator_img2);
        indicatorThree = (ImageView) findViewById(R.id.guide_indicator_img3);

        firstPage = new GuideFirstPageFragment();
        secondPage = new GuideSecondPageFragment();
        thirdPage = new GuideThirdPageFragment();
        ArrayList<Fragment> list = new ArrayList<Fragment>();
        list.add(firstPage);
        list.add(secondPage);
        list.add(thirdPage);

        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(this);
        // A limit of 2 with three pages keeps both other fragments held by the pager whichever
        // page is selected. This lets the onPageShown and onPageHidden calls reach fragments that
        // are still alive.
        viewPager.setOffscreenPageLimit(2);
        AppUpgrader.initialize(this.getActivity());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateIndicators(position);
        switch (position) {
            case 0:
                firstPage.onPageShown();
                secondPage.onPageHidden();
                break;
            case 1:
                secondPage.onPageShown();
                // Page 1 can be reached from either neighbour, so currentPage, not yet updated,
                // tells which one to hide. For example, swiping from 2 to 1 hides the third page.
                if (currentPage == 0) {
                    firstPage.onPageHidden();
                } else if (currentPage == 2) {
                    thirdPage.onPageHidden();
                }
                break;
            case 2:
                thirdPage.onPageShown();
                secondPage.onPageHidden();
                break;
            default:
                break;
        }
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageShown returns false while the first page cannot show yet. The runnable first runs
        // 200 ms after resume, then reposts itself every 100 ms until it returns true.
        final Handler handler = new Handler();
        // 首页未能显示时每100毫秒重试
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!firstPage.onPageShown()) {
                    handler.postDelayed(this, 100);
                }
            }
        }, 200);
    }
}
