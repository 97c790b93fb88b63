/*
 * Hosts the main screen: three tabs (home, QR code, more) handled by HomeTabManager inside a
 * nested radio group, a toolbar with a red-dot badge, and an app upgrade check. onCreate builds
 * the per-account message key and wires the views. It starts the upgrade check and registers with
 * the upgrade and message managers, which onDestroy undoes, and finally adds the tabs. The red dot
 * is recomputed from preferences on resume and after each version check, and is set directly when
 * the message manager reports a change. Taps on the home or QR code tab are forwarded to that
 * tab's fragment, and key presses go to the home fragment first.
 */
package com.telvoto.telvoto.merchant.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.customer_view.NestRadioGroup;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavFragmentActivity;
import com.telvoto.telvoto.merchant.common.constant.PrefKeys;
import com.telvoto.telvoto.merchant.message.MessageManager;
import com.telvoto.telvoto.merchant.upgrade.AppUpgrader;
import com.telvoto.telvoto.merchant.upgrade.manager.UpgradeManager;
import com.telvoto.telvoto.merchant.upgrade.bean.AppVersion;

import lib.android.log.Logger;
import lib.android.util.AppUtils;
import lib.android.util.PrefUtils;

public class HomeActivity extends NavFragmentActivity implements View.OnClickListener, HomeTabManager.HomeTabListener, MessageManager.MessageObserver, UpgradeManager.UpgradeObserver {

    private NestRadioGroup tabRadioGroup;
    private RadioButton homeRadioButton;
    private RadioButton qrCodeRadioButton;
    private RadioButton moreRadioButton;
    private HomeTabManager tabManager;
    private TextView redDotView;
    /**
     * Time of the last tab change, set in onTabChecked and compared in onClick to ignore home-tab
     * taps that come soon after a switch.
     */
    private long lastTabClickTime;
    AppUpgrader upgradeChecker;

    private void createContainerLayout() {
        // param_url, with an optional param_nid, is passed to the home tab as fragment arguments.
        // The nid is added only when it is zero or more, since -1 is the default for a missing
        // extra.
        String paramUrl = getIntent().getStringExtra("param_url");
        int paramNid = getIntent().getIntExtra("param_nid", -1);

        if (paramUrl != null) {
            Bundle args = new Bundle();
            args.putString("param_args", paramUrl);
            if (paramNid >= 0) {
                args.putInt("param_nid", paramNid);
            }
            tabManager.addTab(HomeFragment.class, args);
        } else {
            tabManager.addTab(HomeFragment.class);
        }
        tabManager.addTab(HomeQrCodeFragment.class);
        tabManager.addTab(HomeMoreFragment.class);
        // The home tab is checked after all three tabs are added, so every call, including the one
        // from onNewIntent, opens on it.
        tabManager.checkTab(R.id.home_rbtn_home);
    }

    private void refreshRedDot() {
        String newVersion = PrefUtils.getString("new_version", null);
        boolean isNewMessage = PrefUtils.getBoolean(PrefKeys.key, false);
        // The dot shows when a stored new version name differs from the installed one, or when the
        // message flag is set. For example, a stored 1.2.0 with 1.1.0 installed shows it, while a
        // null stored version with no message flag hides it.
        if ((newVersion != null && !newVersion.equals(AppUtils.getVersionName(this))) || isNewMessage) {
            redDotView.setVisibility(View.VISIBLE);
        } else {
            redDotView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTabChecked(NestRadioGroup group, int tabId, int index) {
        lastTabClickTime = System.currentTimeMillis();
    }

    @Override
    public void onVersionChecked(AppVersion version) {
        refreshRedDot();
    }

    @Override
    public void onNewMessageChanged(boolean hasNewMessage) {
        if (hasNewMessage) {
            redDotView.setVisibility(View.VISIBLE);
        } else {
            redDotView.setVisibility(View.GONE);
        }
    }

    public void setToolbarVisible(boolean visible) {
        findViewById(R.id.toolbarLayout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (upgradeChecker != null) {
            // Every result is forwarded unfiltered to the upgrader created in onCreate.
            upgradeChecker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_rbtn_home:
                long timeMillis = System.currentTimeMillis() - lastTabClickTime;
                Logger.debug("onclick time %d", timeMillis);
                // A home-tab tap within 2000 ms of the last tab change is ignored. For example, a
                // tap 1500 ms after switching does nothing, while one at 2500 ms reaches the home
                // fragment's onTabClicked.
                if (timeMillis > 2000) {
                    Fragment frag = tabManager.getCurrentFragment();
                    if (frag instanceof HomeFragment) {
                        ((HomeFragment) frag).onTabClicked();
                    }
                }
                break;
            case R.id.home_rbtn_qrcode:
                if (tabManager.getCurrentFragment() instanceof HomeQrCodeFragment) {
                    ((HomeQrCodeFragment) tabManager.getCurrentFragment()).onTabClicked();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The shared key is the message flag's name plus this account, set before refreshRedDot
        // reads it; a later onCreate sets the same key again.
        PrefKeys.key = PrefKeys.KEY_HAS_NEW_MESSAGE + AmpsApplication.getCurrentUser().Account;
        tabRadioGroup = (NestRadioGroup) findViewById(android.R.id.tabhost);
        homeRadioButton = (RadioButton) findViewById(R.id.home_rbtn_home);
        qrCodeRadioButton = (RadioButton) findViewById(R.id.home_rbtn_qrcode);
        moreRadioButton = (RadioButton) findViewById(R.id.home_rbtn_more);
        redDotView = (TextView) findViewById(R.id.toolbar_txt_red_dot);
        upgradeChecker = new AppUpgrader();
        upgradeChecker.checkUpdate(this, false);
        UpgradeManager.getInstance().registerObserver(this);
        MessageManager.getInstance().registerObserver(this);
        tabManager = new HomeTabManager(this, tabRadioGroup, android.R.id.tabcontent);
        tabManager.setTabListener(this);
        homeRadioButton.setOnClickListener(this);
        qrCodeRadioButton.setOnClickListener(this);
        createContainerLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UpgradeManager.getInstance().unregisterObserver(this);
        MessageManager.getInstance().unregisterObserver(this);
        if (upgradeChecker != null) {
            upgradeChecker.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = tabManager.getCurrentFragment();
        // The home fragment may consume the key. When it returns true, the activity's default key
        // handling is skipped.
        if (fragment instanceof HomeFragment && ((HomeFragment) fragment).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because createContainerLayout reads its extras from
        // getIntent().
        setIntent(intent);
        createContainerLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshRedDot();
    }
}
