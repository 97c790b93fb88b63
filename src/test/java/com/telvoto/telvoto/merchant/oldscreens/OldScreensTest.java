/*
 * Shared setup and helpers for these test classes, plus tests for the home screen, the nested
 * radio group and feedback. admin sends a GET to the local server's control path and returns the
 * reply, and await polls a condition while moving Robolectric's main looper clock.
 * signedInAsMerchant resets that server and stores a user, merchant id and empty permission set in
 * AmpsApplication. The other classes call it from their own @Before on a new instance.
 */
package com.telvoto.telvoto.merchant.oldscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.android.customer_view.NestRadioGroup;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.account.bean.UserInfoDto;
import com.telvoto.telvoto.merchant.common.constant.PrefKeys;
import com.telvoto.telvoto.merchant.home.HomeActivity;
import com.telvoto.telvoto.merchant.home.HomeFragment;
import com.telvoto.telvoto.merchant.home.HomeMoreFragment;
import com.telvoto.telvoto.merchant.home.HomeQrCodeFragment;
import com.telvoto.telvoto.merchant.http.beans.MerchantPermissionBean;
import com.telvoto.telvoto.merchant.message.MessageActivity;
import com.telvoto.telvoto.merchant.message.MessageManager;
import com.telvoto.telvoto.merchant.more.FeedbackActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import lib.android.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The other versions' home, message and more/ screens after the old sign-in, against the stand-in (stubs/server/standin/OldScreens.java). */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * Sends a GET to the local server's control path; with no port in the URL, port 80 is used.
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole body. An
     * empty body makes next() throw NoSuchElementException.
     */
    static String admin(String what) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1/__standin/" + what).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Polls about every 20 ms for up to 20 s and fails with "timed out" after that. Each round
     * moves the main looper's fake clock 20 ms and sleeps 20 ms of real time. Exceptions from the
     * condition go straight to the caller.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // pull-to-refresh starts loading after its scroll animation: let the clock run
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Idling only moves the fake clock; the real sleep gives worker threads time to finish
            // network calls.
            Thread.sleep(20);
        }
    }

    @Before
    public void signedInAsMerchant() throws Exception {
        // Clears the server's records and settings so one test's feedback, bindings or version do
        // not leak into the next.
        admin("reset");
        UserInfoDto user = new UserInfoDto();
        user.Account = "13800000001";
        user.sooId = 10001;
        AmpsApplication.setCurrentUser(user);
        AmpsApplication.setMerchantId("m1");
        // An empty permission bean is set so screens that read permissions find one.
        AmpsApplication.setPermission(new MerchantPermissionBean());
    }

    @Test
    public void homeShowsItsThreeTabsAndTheMerchantsHomePage() throws Exception {
        // Clearing the merchant id makes home fetch it again; the server is set to report version
        // 1.1.
        AmpsApplication.setMerchantId(null);
        admin("set?version=1.1");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's requests fill in the merchant number and then show the toolbar dot; both are
        // polled because they arrive from background calls.
        await(() -> "M440300001".equals(AmpsApplication.getMerchantNo()));
        await(() -> home.findViewById(R.id.toolbar_txt_red_dot).getVisibility() == android.view.View.VISIBLE);
        // The merchant id comes back as m1 from the server's answer, not from setup.
        assertEquals("m1", AmpsApplication.getMerchantId());
        assertTrue(home.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof HomeFragment);
        assertEquals("https://merchant-h5.example/",
                shadowOf((android.webkit.WebView) home.findViewById(R.id.home_webview)).getLastLoadedUrl());
        // Tab clicks post fragment transactions to the main looper; idling applies them before the
        // fragment checks.
        home.findViewById(R.id.home_rbtn_qrcode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HomeQrCodeFragment && f.isVisible()));
        home.findViewById(R.id.home_rbtn_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView more = (android.widget.ListView) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeMoreFragment).findFirst().get().getView();
        // Position 0 of the more list opens the message screen.
        more.performItemClick(null, 0, 0);
        assertEquals(MessageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // the account's home opened again reads its unread mark; a closed home hears no more
        admin("set?version=1.0");
        PrefUtils.putString("new_version", "1.0");
        // The unread flag is stored per account, under KEY_HAS_NEW_MESSAGE followed by the account
        // number. With server and stored version both 1.0, the dot shown by the new home comes
        // from this flag.
        PrefUtils.putBoolean(PrefKeys.KEY_HAS_NEW_MESSAGE + "13800000001", true);
        ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class).setup();
        View dot = again.get().findViewById(R.id.toolbar_txt_red_dot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // After destroy, clearing the unread flag must leave the dot visible, showing the
        // destroyed home no longer listens.
        again.pause().stop().destroy();
        MessageManager.getInstance().setHasUnread(false);
        assertEquals(View.VISIBLE, dot.getVisibility());
    }

    @Test
    public void tabGroupKeepsOneButtonCheckedAcrossNestedLayouts() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // NestRadioGroup manages buttons placed inside nested layouts, not only its direct
        // children.
        NestRadioGroup group = new NestRadioGroup(screen);
        LinearLayout nested = new LinearLayout(screen);
        RadioButton one = new RadioButton(screen), two = new RadioButton(screen);
        CheckBox three = new CheckBox(screen);
        nested.addView(one);
        nested.addView(two);
        group.addView(nested);
        group.addView(three);
        one.performClick();
        // Checking two unchecks one even though both sit inside a nested LinearLayout.
        two.performClick();
        assertFalse(one.isChecked());
        assertEquals(two.getId(), group.getCheckedRadioButtonId());
        // a check box checked and then unchecked leaves nothing checked
        three.performClick();
        // The check box is managed like a radio button, so checking it clears two; the second
        // click unchecks it and the group reports View.NO_ID.
        assertFalse(two.isChecked());
        three.performClick();
        assertEquals(View.NO_ID, group.getCheckedRadioButtonId());
    }

    @Test
    public void feedbackNeedsTenCharactersAndReachesTheServer() throws Exception {
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = feedback.findViewById(R.id.feedback_edt_content);
        // Three characters followed by spaces; the toast shows spaces do not count toward the
        // minimum of ten.
        content.setText("太短了       ");
        // The handler is called with a null View, as it needs no view to submit.
        feedback.doFeedbackSubmit(null);
        assertEquals("请至少输入10个字符~", ShadowToast.getTextOfLatestToast());
        // Thirteen characters with no spaces, enough to pass the check and be sent.
        content.setText("希望增加按月导出订单的功能");
        feedback.doFeedbackSubmit(null);
        // The screen finishes only after the server accepts, so the record check below follows it.
        await(feedback::isFinishing);
        assertTrue(admin("records?kind=feedback").contains("希望增加按月导出订单的功能"));
    }
}
