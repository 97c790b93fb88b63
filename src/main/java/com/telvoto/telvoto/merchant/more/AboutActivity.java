/*
 * Shows the about screen: the installed version name, rows that open the app-store listing or
 * bundled HTML pages in WebActivity, and a version-update row. A red dot appears when the stored
 * "new_version" preference differs from the installed version name. The dot is rechecked on every
 * resume and whenever UpgradeManager reports a finished check to this observer, which is
 * registered in createRootLayout and unregistered in onDestroy. Tapping the update row creates an
 * AppUpgrader, and activity results are forwarded to it.
 */
package com.telvoto.telvoto.merchant.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;
import com.telvoto.telvoto.merchant.upgrade.AppUpgrader;
import com.telvoto.telvoto.merchant.upgrade.version.UpgradeManager;
import com.telvoto.telvoto.merchant.upgrade.bean.AppVersion;

import lib.android.log.Logger;
import lib.android.util.AppUtils;
import lib.android.util.PreferenceUtils;

public class AboutActivity extends NavigationBarActivity implements View.OnClickListener,UpgradeManager.UpgradeObserver {


    private TextView versionText;// 版本号
    private TextView versionUpdateText; // 版本更新号
    private TextView redDotText; // 红点

    /**
     * Null until the update row is tapped; each tap replaces it with a fresh upgrader, and
     * onActivityResult forwards results only while it is set.
     */
    AppUpgrader appUpgrader;

    private void createRootLayout() {
        versionText = (TextView) findViewById(R.id.about_txt_version);
        versionUpdateText = (TextView) findViewById(R.id.about_txt_version_update);
        redDotText = (TextView) findViewById(R.id.about_txt_red_dot);

        findViewById(R.id.about_layout_comment).setOnClickListener(this);
        findViewById(R.id.about_layout_function).setOnClickListener(this);
        findViewById(R.id.about_layout_spread).setOnClickListener(this);
        findViewById(R.id.about_layout_version_update).setOnClickListener(this);
        findViewById(R.id.about_txt_terms).setOnClickListener(this);

        // Fills the about_version format string with the installed versionName.
        versionText.setText(String.format(getString(R.string.about_version),
                AppUtils.getVersionName(this)));

        // Paired with unregisterObserver in onDestroy, so the manager does not keep calling back
        // into a destroyed activity.
        UpgradeManager.getInstance().registerObserver(this);
    }


    private void refreshRedDot()
    {
        // Any difference shows the dot, not only a newer version. For example, stored "2.1"
        // against installed "2.0" shows it, while an equal or absent value hides it.
        String latestVersion = PreferenceUtils.getString("new_version", null);
        if (latestVersion != null && !latestVersion.equals(AppUtils.getVersionName(this))) {
            redDotText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the dot's space, so the row layout does not shift.
            redDotText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onVersionChecked(AppVersion appVersion) {
        refreshRedDot();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("data = " + data);

        if (appUpgrader != null) {
            appUpgrader.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_layout_comment:// 评价一个
                try {
                    // The market scheme needs an installed app store; with none, startActivity
                    // throws ActivityNotFoundException, which is caught and shown as a toast.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.show(this,"未找到相关应用市场");
                }
                break;
            case R.id.about_layout_function:// 功能介绍
                WebActivity.launch(getString(R.string.about_function_introduction), "file:///android_asset/www/function_introduction.html", this);
                break;
            case R.id.about_layout_spread:
                WebActivity.launch(getString(R.string.more_about_amps),
                        "file:///android_asset/www/spread_agreement.html", this);
                break;
            case R.id.about_layout_version_update:// 版本更新
                appUpgrader = new AppUpgrader();
                appUpgrader.checkUpdate(this, true);
                break;
            case R.id.about_txt_terms:
                // 使用条款
                WebActivity.launch(getString(R.string.more_about_amps),
                        "file:///android_asset/www/legal_info.html", this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_amps);
        setTitle(R.string.more_about_amps);
        createRootLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecking on resume picks up a version check that finished while this screen was in the
        // background.
        refreshRedDot();
    }

    @Override
    protected void onDestroy() {
        UpgradeManager.getInstance().unregisterObserver(this);
        super.onDestroy();
    }
}
