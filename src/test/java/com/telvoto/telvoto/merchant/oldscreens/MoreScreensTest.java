/*
 * Exercises the more/ screens after OldScreensTest has signed in as a merchant: about, help, info
 * center, work cards, sub-accounts and terms. Screens are opened directly or through next, which
 * checks the intent a screen sent and builds the target from it, so extras arrive as in the app.
 * Results are read from every text a screen shows, from toasts and from the server's request log,
 * and OldScreensTest.admin changes server state. List screens are paused and resumed so they
 * reload and show newly created entries.
 */
package com.telvoto.telvoto.merchant.oldscreens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.StandIn;
import com.telvoto.telvoto.merchant.http.beans.MakeWorkCardBean;
import com.telvoto.telvoto.merchant.more.AboutActivity;
import com.telvoto.telvoto.merchant.more.HelpAndFeedbackActivity;
import com.telvoto.telvoto.merchant.more.InfoCenterActivity;
import com.telvoto.telvoto.merchant.more.MakeWorkCardActivity;
import com.telvoto.telvoto.merchant.more.MakeWorkCardListActivity;
import com.telvoto.telvoto.merchant.more.SubMerchantCreatActivity;
import com.telvoto.telvoto.merchant.more.SubMerchantListActivity;
import com.telvoto.telvoto.merchant.more.TermsAndPolicyActivity;
import com.telvoto.telvoto.merchant.more.WebActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The old more/ screens (about, help, info center, work cards, sub-accounts) after the old sign-in, against the stand-in (stubs/server/standin/OldScreens.java). */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @Before
    public void signedInAsMerchant() throws Exception {
        // Reuses OldScreensTest's setup so each test starts from the same signed-in merchant
        // session.
        new OldScreensTest().signedInAsMerchant();
    }

    /**
     * Gathers the text shown by the screen's views, used for loose contains checks.
     */
    static List<String> texts(Activity activity) {
        return StandIn.INSTANCE.texts(activity);
    }

    /** The screen the activity started, built from the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the next started intent, so two calls on the same screen return successive
        // starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aboutShowsTheVersionOpensItsPagesAndMarksANewerVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version reads 1.0. Setting the server's version to 1.1 later makes the update check
        // find a newer one and show the red dot.
        assertTrue(texts(about).contains("版本号：1.0"));
        about.findViewById(R.id.about_layout_function).performClick();
        WebActivity page = next(about, WebActivity.class);
        // The function introduction is a page bundled in the app's assets, shown in WebActivity's
        // web view.
        assertEquals("file:///android_asset/www/function_introduction.html", shadowOf((WebView) page.findViewById(R.id.home_webview)).getLastLoadedUrl());
        OldScreensTest.admin("set?version=1.1");
        about.findViewById(R.id.about_layout_version_update).performClick();
        OldScreensTest.await(() -> about.findViewById(R.id.about_txt_red_dot).getVisibility() == View.VISIBLE);
    }

    @Test
    public void helpShowsQuestionsAndCustomerServiceTabs() throws Exception {
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        assertTrue(texts(help).contains("如何提现？"));
        // The customer service button moves the pager to its second page (index 1), and idling
        // lets that change finish before it is read.
        help.findViewById(R.id.help_btn_customer_service).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) help.findViewById(R.id.help_viewpager)).getCurrentItem());
        assertTrue(texts(help).contains("客服服务时间：每天 9:00-18:00"));
    }

    @Test
    public void infoCenterLoadsTheMerchantAndShowsNoticeAndActivityTabs() throws Exception {
        // Clearing cached merchant info forces the screen to fetch it. The wait for the activity
        // tab text covers that load.
        AmpsApplication.setMerchantInfo(null);
        InfoCenterActivity info = Robolectric.buildActivity(InfoCenterActivity.class).setup().get();
        OldScreensTest.await(() -> texts(info).contains("活动"));
        assertEquals("城南维修", AmpsApplication.getMerchantInfo().StoreName);
        assertTrue(texts(info).contains("公告"));
        WebView notices = (WebView) ((ViewPager) info.findViewById(R.id.info_center_viewpager)).getChildAt(0);
        // The notice tab loads a web page whose URL carries the session's merchant id, m1.
        assertEquals("https://notice.merchant-portal.example/AmpsMerchant/Merchant/AppAnnouncementList?merchantId=m1", shadowOf(notices).getLastLoadedUrl());
    }

    @Test
    public void workCardListShowsCardsAndANewCardWithAPhotoIsUploaded() throws Exception {
        ActivityController<MakeWorkCardListActivity> list = Robolectric.buildActivity(MakeWorkCardListActivity.class).setup();
        OldScreensTest.await(() -> texts(list.get()).containsAll(Arrays.asList("李店员", "照片不清晰", "审核未通过")));
        list.get().getNavigationBar().getRightButton().performClick();
        MakeWorkCardActivity make = next(list.get(), MakeWorkCardActivity.class);
        Thread.sleep(1000); // the screen takes no tap within a second of opening or of the last tap
        make.findViewById(R.id.img_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        File photo = new File(make.getCacheDir(), "staff.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(make).receiveResult(shadowOf(make).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A picked photo shows the delete button beside it.
        assertEquals(View.VISIBLE, make.findViewById(R.id.img_delete).getVisibility());
        type(make, R.id.edt_name, "周新人");
        Thread.sleep(1000);
        make.findViewById(R.id.btn_add).performClick();
        OldScreensTest.await(make::isFinishing);
        // Pausing and resuming the list makes it reload, so the new card and its pending state
        // appear.
        list.pause().resume();
        OldScreensTest.await(() -> texts(list.get()).containsAll(Arrays.asList("周新人", "待审核")));
        // the card's image is the photo as sent
        ListView cards = ((PullToRefreshListView) list.get().findViewById(R.id.pullToRefreshListView)).getRefreshableView();
        // The adapter counts header rows, so the header count plus one is the second card, where
        // the new one sits.
        MakeWorkCardBean made = (MakeWorkCardBean) cards.getAdapter().getItem(cards.getHeaderViewsCount() + 1);
        // Downloads the card's image URL and compares it byte for byte with the file that was
        // picked.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                new OkHttpClient().newCall(new Request.Builder().url(made.getEmployerSmallImg()).build()).execute().body().bytes());
    }

    @Test
    public void subMerchantListShowsFiguresAndUnbindsAfterConfirming() throws Exception {
        SubMerchantListActivity list = Robolectric.buildActivity(SubMerchantListActivity.class).setup().get();
        // Waits for the sub-account row, in the form name, two tabs, phone, and its figures to
        // load.
        OldScreensTest.await(() -> texts(list).containsAll(Arrays.asList("孙子账号\t\t13800000004", "2", "1", "35", "20")));
        ((View) list.findViewById(R.id.btn_unbound)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the loading layout to show before reading the unbind toast.
        OldScreensTest.await(() -> list.findViewById(R.id.loadingRelativelayout).getVisibility() == View.VISIBLE);
        assertEquals("解绑成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(list).contains("孙子账号\t\t13800000004"));
    }

    /** The last SMS code the stand-in sent to phone. */
    static String smsCode(String phone) throws Exception {
        // Unlike OldSignInTest.smsCode, this returns null when nothing matches, so it can serve as
        // a polling condition.
        Matcher m = Pattern.compile("SMS " + phone + " (\\d+)").matcher(OldScreensTest.admin("log"));
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    @Test
    public void subMerchantIsCreatedWithPhoneSmsCodeAndName() throws Exception {
        ActivityController<SubMerchantListActivity> list = Robolectric.buildActivity(SubMerchantListActivity.class).setup();
        list.get().getNavigationBar().getRightButton().performClick();
        SubMerchantCreatActivity create = next(list.get(), SubMerchantCreatActivity.class);
        type(create, R.id.edt_phone, "13900000009");
        create.findViewById(R.id.txt_verificationCode).performClick();
        // Polls the log until the server has sent a code to this phone.
        OldScreensTest.await(() -> smsCode("13900000009") != null);
        type(create, R.id.edt_verificationCode, smsCode("13900000009"));
        type(create, R.id.edt_name, "钱新店员");
        create.findViewById(R.id.btn_add).performClick();
        OldScreensTest.await(create::isFinishing);
        // the phone number and the code went over https
        assertTrue(OldScreensTest.admin("log").contains("REQ POST https://api.merchant-service.example/Router/Rest/Post"));
        // Also no plain-http request to that host appears anywhere in the log.
        assertFalse(OldScreensTest.admin("log").contains("http://api.merchant-service.example"));
        list.pause().resume();
        OldScreensTest.await(() -> texts(list.get()).contains("钱新店员\t\t13900000009"));
    }

    @Test
    public void termsAndPolicyStarts() {
        // Only checks that the screen opens without finishing at once.
        assertFalse(Robolectric.buildActivity(TermsAndPolicyActivity.class).setup().get().isFinishing());
    }

    @Test
    public void subMerchantCreateChecksPhoneNameAndCode() throws Exception {
        SubMerchantCreatActivity create = Robolectric.buildActivity(SubMerchantCreatActivity.class).setup().get();
        // "12345" fails the phone check before any request, so the toast is there at once, without
        // await.
        type(create, R.id.edt_phone, "12345");
        create.findViewById(R.id.txt_verificationCode).performClick();
        assertEquals("非法的手机号!", ShadowToast.getTextOfLatestToast());
        type(create, R.id.edt_phone, "13900000009");
        // A one-character name is refused locally.
        type(create, R.id.edt_name, "钱");
        create.findViewById(R.id.btn_add).performClick();
        assertEquals("请输入合法的子账号用户姓名", ShadowToast.getTextOfLatestToast());
        type(create, R.id.edt_name, "钱新店员");
        // With a valid phone and name, the wrong code goes to the server, so its refusal needs
        // await and leaves the screen open.
        type(create, R.id.edt_verificationCode, "000000");
        create.findViewById(R.id.btn_add).performClick();
        OldScreensTest.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
    }

    @Test
    public void workCardNeedsANameAndAPhoto() throws Exception {
        MakeWorkCardActivity make = Robolectric.buildActivity(MakeWorkCardActivity.class).setup().get();
        // Each tap waits past the one-second tap throttle noted in the list test.
        Thread.sleep(1000);
        type(make, R.id.edt_name, "周");
        make.findViewById(R.id.btn_add).performClick();
        assertEquals("请输入合法的员工姓名", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        type(make, R.id.edt_name, "周新人");
        make.findViewById(R.id.btn_add).performClick();
        // A valid name without a photo is refused with the upload-photo toast.
        assertEquals("请上传照片", ShadowToast.getTextOfLatestToast());
    }
}
