/*
 * Drives the old login, password retrieval and registration screens under Robolectric against a
 * local HTTP server whose /__standin/ paths reset its state, change its behaviour and expose a
 * text log. Each test resets that server and the app session, fills fields by view id, triggers
 * the screen's action, then polls with await. Between checks, await drains the main looper so
 * network callbacks posted to it can run. SMS codes are read from the server log rather than known
 * in advance. OldWelcomeTest reuses admin, await and started.
 */
package com.telvoto.telvoto.merchant.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.account.LoginActivity;
import com.telvoto.telvoto.merchant.account.RegisterActivity;
import com.telvoto.telvoto.merchant.account.RetrievePwdActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.android.storage.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The old screens' sign-in jobs (splash and welcome: OldWelcomeTest) against the stand-in server's old API (stubs/server/standin/OldApi.java). */
@RunWith(RobolectricTestRunner.class)
public class OldSignInTest {

    /**
     * Fetches a path under the server's admin prefix and returns the whole body. The \A delimiter
     * makes Scanner read to the end of input as one token, and an empty body would make next()
     * throw.
     */
    static String admin(String what) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1/__standin/" + what).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The last SMS code the stand-in sent to phone. */
    static String smsCode(String phone) throws Exception {
        // Log lines take the form "SMS <phone> <digits>". The loop keeps the last match, so a code
        // sent later replaces an earlier one for the same phone.
        Matcher m = Pattern.compile("SMS " + phone + " (\\d+)").matcher(admin("log"));
        String code = null;
        while (m.find()) code = m.group(1);
        assertNotNull("no SMS code for " + phone, code);
        return code;
    }

    /**
     * Polls the condition for up to 20 seconds and fails the test after that. Each miss idles the
     * main looper so posted callbacks run, then sleeps 20 ms so background requests can progress.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the activity has started another one, then consumes that intent (getNext, not
     * peek) and returns the target class name, so a later call sees the following start.
     */
    static String started(final Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Before
    public void resetServerAndSession() throws Exception {
        // Clears the server's data and log, then the app's stored user, so no test inherits
        // another's login or codes.
        admin("reset");
        AmpsApplication.clearSession();
    }

    @Test
    public void loginRejectsWrongPasswordThenSignsIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.account_login_edt_phone, "13800000002");
        // with the image code row shown, a tap draws a code and a wrong code is refused
        View codeRow = (View) login.findViewById(R.id.account_login_edt_verifycode).getParent();
        // With the image-code row shown, doLogin checks the typed code locally and refuses it
        // before any request is made.
        codeRow.setVisibility(View.VISIBLE);
        ImageView image = login.findViewById(R.id.account_login_img_verifycode);
        image.performClick();
        assertNotNull(image.getDrawable());
        type(login, R.id.account_login_edt_password, "staff123");
        type(login, R.id.account_login_edt_verifycode, "????");
        // The click handler is called directly with a null view instead of tapping the button.
        login.doLogin(null);
        assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
        // Hiding the row again skips the image-code check, so the wrong password reaches the
        // server and its refusal toast appears.
        codeRow.setVisibility(View.GONE);
        type(login, R.id.account_login_edt_password, "wrong123");
        login.doLogin(null);
        await(() -> "手机号或密码错误，请重新输入！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AmpsApplication.getCurrentUser());

        type(login, R.id.account_login_edt_password, "staff123");
        login.doLogin(null);
        // On success the screen finishes with RESULT_OK and the signed-in user is held by
        // AmpsApplication.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("李店员", AmpsApplication.getCurrentUser().NickName);
        // saved where WelcomeActivity's auto-login reads them
        assertEquals("13800000002", PrefsUtil.getStringFrom("YOUR_KEY", "syrazo_act", null));
        assertEquals("staff123", PrefsUtil.getStringFrom("YOUR_KEY", "syrazo_pd", null));
    }

    @Test
    public void retrievePasswordResetsWithSmsCode() throws Exception {
        // The title extra is supplied as the screen's caller would supply it.
        Intent intent = new Intent().putExtra("title", "找回密码");
        final RetrievePwdActivity retrieve = Robolectric.buildActivity(RetrievePwdActivity.class, intent).setup().get();
        type(retrieve, R.id.account_retrievepwd_edt_phone, "13800000002");
        retrieve.findViewById(R.id.account_retrievepwd_txt_getVerifycode).performClick();
        await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(retrieve, R.id.account_retrievepwd_edt_password, "Newpass9");
        // The code can only be read after the sent toast, because the log holds it only once the
        // server has answered.
        type(retrieve, R.id.account_retrievepwd_edt_verifycode, smsCode("13800000002"));
        retrieve.findViewById(R.id.account_retrievepwd_btn_retrievepwd).performClick();
        await(retrieve::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(retrieve).getResultCode());
        // The new password is handed back to the caller in the result intent under "password".
        assertEquals("Newpass9", shadowOf(retrieve).getResultIntent().getStringExtra("password"));
    }

    @Test
    public void registerCreatesAccountWithSmsCode() throws Exception {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.account_register_edt_phone, "13800000001");
        register.getVerifyCode(null);
        // 13800000001 already has an account (it signs in with admin123 elsewhere), so it gets the
        // already-registered toast and no code.
        await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.account_register_edt_phone, "13900000001");
        register.getVerifyCode(null);
        await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.account_register_edt_verifycode, smsCode("13900000001"));
        type(register, R.id.account_register_edt_password, "abc12345");
        register.doRegister(null);
        await(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
    }
}
