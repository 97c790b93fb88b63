/*
 * Covers the app's start, where the splash screen asks for storage permission and then opens the
 * welcome screen. The welcome screen signs in silently from credentials saved in encrypted
 * preferences and starts HomeActivity. If the saved pair is refused, or the permission request
 * after login gets no answer, the screen shows its login button and starts nothing. Server reset
 * and the polling helpers come from OldSignInTest.
 */
package com.telvoto.telvoto.merchant.old;

import static com.telvoto.telvoto.merchant.old.OldSignInTest.await;
import static com.telvoto.telvoto.merchant.old.OldSignInTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.SplashActivity;
import com.telvoto.telvoto.merchant.WelcomeActivity;
import com.telvoto.telvoto.merchant.home.HomeActivity;

import lib.android.storage.PrefsUtil;
import lib.android.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The old start: splash, then welcome with auto-login. */
@RunWith(RobolectricTestRunner.class)
public class OldWelcomeTest {

    @Before
    public void resetServerAndSession() throws Exception {
        OldSignInTest.admin("reset");
        AmpsApplication.clearSession();
    }

    @Test
    public void splashAsksForStorageThenOpensWelcome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling lets the snackbar asking for storage appear before its action view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the snackbar action is what issues the permission request checked next.
        splash.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The grant is fed back by hand because Robolectric does not answer permission requests
        // itself.
        splash.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(WelcomeActivity.class.getName(), started(splash));
    }

    @Test
    public void welcomeSignsInWithSavedCredentialsElseOffersLogin() throws Exception {
        // Stored encrypted under the same keys the login screen writes, so the welcome screen
        // finds them as if a login had taken place.
        PreferenceUtils.putEncrypted("YOUR_KEY", "syrazo_act", "13800000001");
        PreferenceUtils.putEncrypted("YOUR_KEY", "syrazo_pd", "admin123");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Auto-login takes the saved pair to HomeActivity with user id 10001 and a valid
        // permission loaded after sign-in.
        assertEquals(HomeActivity.class.getName(), started(welcome));
        assertEquals(10001, AmpsApplication.getCurrentUser().sooId);
        assertTrue(AmpsApplication.getPermission().isValid());

        // A changed password makes the server refuse the saved pair.
        PreferenceUtils.putEncrypted("YOUR_KEY", "syrazo_pd", "changed1");
        final WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        await(() -> again.findViewById(R.id.welcome_btn_login).getVisibility() == View.VISIBLE);
        // After the refusal the saved password is gone, so the next start will not retry it.
        assertNull(PrefsUtil.getString("syrazo_pd", null));
        assertNull(shadowOf(again).getNextStartedActivity());

        // the permission step gets no API answer: login is offered
        PreferenceUtils.putEncrypted("YOUR_KEY", "syrazo_act", "13800000001");
        PreferenceUtils.putEncrypted("YOUR_KEY", "syrazo_pd", "admin123");
        // Makes the server fail requests for the Merchant.Permission method, so sign-in succeeds
        // but the step after it does not.
        OldSignInTest.admin("break?match=Merchant.Permission");
        final WelcomeActivity third = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        await(() -> third.findViewById(R.id.welcome_btn_login).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(third).getNextStartedActivity());
        // signing out forgets the merchant too
        AmpsApplication.clearSession();
        assertFalse(AmpsApplication.hasMerchantId());
    }
}
