/*
 * Pins the pure rules the old sign-in screens call: password strength scoring, the phone-number
 * check and request signing. Signing is checked by rebuilding the signed text by hand and
 * comparing its digest with the stored sign. That text is key=value pairs joined with & in key
 * order (data, method, timestamp), leaving the sign field itself out.
 */
package com.telvoto.telvoto.merchant.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.telvoto.telvoto.merchant.account.AccountParams;
import com.telvoto.telvoto.merchant.account.SignatureHelper;
import com.telvoto.telvoto.merchant.common.ui.InputValidator;
import com.telvoto.telvoto.merchant.http.ApiParams;

import java.util.TreeMap;

import org.junit.Test;

/** Rules the old sign-in screens rest on. */
public class OldRulesTest {

    @Test
    public void passwordStrength() {
        // Strength follows the cases shown: digits alone or letters alone score 0, and lowercase
        // with digits scores 1. Adding an uppercase letter or symbols raises it to 2.
        assertEquals(0, InputValidator.getPasswordStrength("12345678"));
        assertEquals(0, InputValidator.getPasswordStrength("abcdefgh"));
        assertEquals(1, InputValidator.getPasswordStrength("abc12345"));
        assertEquals(2, InputValidator.getPasswordStrength("Abc12345"));
        assertEquals(2, InputValidator.getPasswordStrength("abc123!@"));
    }

    @Test
    public void phoneCheck() {
        // Eleven digits starting 13 pass, while a 12 prefix, ten or twelve digits, and null all
        // fail.
        assertTrue(InputValidator.isPhoneNumber("13800000001"));
        assertFalse(InputValidator.isPhoneNumber("12800000001"));
        assertFalse(InputValidator.isPhoneNumber("1380000000"));
        assertFalse(InputValidator.isPhoneNumber("138000000012"));
        assertFalse(InputValidator.isPhoneNumber(null));
    }

    @Test
    public void paramsAreSignedOverSortedFields() {
        TreeMap<String, String> params = AccountParams.verifyCodeParams("13800000001", AccountParams.CODE_RESET);
        assertEquals("Sms.SendCode", params.get("method"));
        String text = "data=" + params.get("data") + "&method=Sms.SendCode&timestamp=" + params.get("timestamp");
        assertEquals(SignatureHelper.digest(text), params.get("sign"));
        // Pins digest to one fixed lowercase hex output for a known input, so a change in how
        // digests are made fails here.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", SignatureHelper.digest("123456"));

        // Copies the signed map, swaps the phone inside data and signs it again. The sign must
        // change, so it covers the content of data and not just the keys.
        TreeMap<String, String> tampered = new TreeMap<String, String>(params);
        tampered.put("data", params.get("data").replace("13800000001", "13800000002"));
        assertNotEquals(params.get("sign"), SignatureHelper.sign(tampered).get("sign"));
        // the two-step login salts the password digest with the server's offset
        assertTrue(AccountParams.loginParams("13800000001", "admin123", "42").contains(
                SignatureHelper.digest(SignatureHelper.digest("admin123") + "42")));
        // permissionParams returns a form-encoded string beginning with data=, not a map like
        // verifyCodeParams.
        assertTrue(ApiParams.permissionParams("13800000001", 10001).startsWith("data="));
    }
}
