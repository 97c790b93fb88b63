// Stand-in for the old app generation's API (the Java screens): form POSTs to /Router/Rest/{InitializeLog,SecretPost,Post}
// on api.merchant.example, api.shop.example, api.merchant-service.example and api.mall-partner.example, with fields
// method, data (JSON), timestamp and sign (MD5 of the other fields as k=v joined by '&' in key order). Answers use the
// old envelope {IsError, IsSuccess, ErrCode, ErrMsg, ...}. Accounts are the shared ones of data.json.
package standin;

import static standin.StandInServer.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

public class OldApi implements StandInServer.Family {
    static final Set<String> HOSTS = Set.of("api.merchant.example", "api.shop.example", "api.merchant-service.example",
            "api.mall-partner.example");
    static final Set<String> PATHS = Set.of("/Router/Rest/InitializeLog", "/Router/Rest/SecretPost", "/Router/Rest/Post");

    @Override
    public boolean handle(Req r) throws Exception {
        if (!HOSTS.contains(r.host) || !PATHS.contains(r.path) || !r.method.equals("POST")) return false;
        TreeMap<String, String> form = new TreeMap<>(r.form());
        String sign = form.remove("sign");
        StringBuilder text = new StringBuilder();
        form.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
        JsonObject in;
        try { in = new JsonParser().parse(form.getOrDefault("data", "{}")).getAsJsonObject(); }
        catch (RuntimeException e) { in = new JsonObject(); }
        String method = String.valueOf(form.get("method"));
        Map<String, Object> reply;
        if (sign == null || !sign.equals(md5(text.toString()))) reply = error(403, "签名错误");
        else reply = switch (method) {
            case "Account.InitializeLog" -> initializeLog(str(in, "Account"));
            case "Account.Login" -> login(str(in, "Account"), str(in, "Pswd"), str(in, "Offset"));
            case "Merchant.Permission" -> permission(str(in, "Account"), str(in, "SooId"));
            case "Sms.SendCode" -> sendCode(str(in, "Phone"), in.has("Type") ? in.get("Type").getAsInt() : -1);
            case "Sms.CheckCode" -> checkCode(str(in, "Phone"), str(in, "Code"));
            case "Account.ResetPassword", "Account.Register" -> setPassword(method.endsWith("Register"), in);
            default -> null;
        };
        if (reply == null) return false;
        r.json(200, reply);
        return true;
    }

    static Map<String, Object> success(Object... fields) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("IsError", false);
        m.put("IsSuccess", true);
        for (int i = 0; i < fields.length; i += 2) m.put((String) fields[i], fields[i + 1]);
        return m;
    }

    static Map<String, Object> error(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("IsError", true);
        m.put("IsSuccess", false);
        m.put("ErrCode", code);
        m.put("ErrMsg", message);
        return m;
    }

    static Map<String, Object> initializeLog(String account) {
        String offset = digits(8);
        map("oldOffset").put(String.valueOf(account), offset);
        return success("Offset", offset);
    }

    /** With Offset: Pswd = md5(md5(password) + offset) for the offset last issued to the account; without: md5(password). */
    static Map<String, Object> login(String phone, String pswd, String offset) {
        JsonObject a = find("accounts", "MobilePhone", phone);
        String issued = offset == null ? null : (String) map("oldOffset").remove(String.valueOf(phone));
        if (offset != null && !offset.equals(issued)) return error(401, "登录已失效，请重新登录");
        String expected = a == null ? null : offset == null ? md5(str(a, "Password")) : md5(md5(str(a, "Password")) + offset);
        if (expected == null || !expected.equals(pswd)) return error(401, "手机号或密码错误");
        return success("Account", phone, "NickName", str(a, "UserName"), "sooId", Integer.parseInt(str(a, "UserId")),
                "Phone", phone, "HeadImage", str(a, "UserFaceImgUrl"));
    }

    /** Valid when the account belongs to a merchant; sub-accounts (MerchantIdentityType 1) carry their status. */
    static Map<String, Object> permission(String phone, String sooId) {
        JsonObject a = find("accounts", "MobilePhone", phone);
        if (a == null || !str(a, "UserId").equals(sooId)) return error(404, "账号不存在");
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("IsValid", str(a, "MerchantId") != null);
        p.put("MerchantIdentityType", a.has("MerchantIdentityType") ? a.get("MerchantIdentityType").getAsInt() : 0);
        p.put("SubAccountStatus", a.has("SubAccountStatus") ? a.get("SubAccountStatus").getAsInt() : 1);
        p.put("BusinessType", str(a, "BusinessType"));
        return success("Data", p);
    }

    /** Type 0 register and 2 sub-account need a new number, 1 (reset) a known one; the code goes to the log. */
    static Map<String, Object> sendCode(String phone, int type) {
        if (phone == null || !phone.matches("1[3-9]\\d{9}")) return error(400, "手机号码非法");
        boolean known = account(phone) != null;
        if (type == 1 && !known) return error(404, "该手机号未注册");
        if ((type == 0 || type == 2) && known) return error(409, "该手机号已注册");
        if (type < 0 || type > 2) return error(400, "验证码类型错误");
        String code = digits(6);
        map("oldSms").put(phone, code);
        log("SMS " + phone + " " + code);
        return success();
    }

    /** A right code is used up and gives a certificate for one register or reset of that number. */
    static Map<String, Object> checkCode(String phone, String code) {
        if (code == null || !code.equals(map("oldSms").get(String.valueOf(phone)))) return error(400, "验证码错误");
        map("oldSms").remove(phone);
        String certificate = newToken();
        map("oldCertificate").put(certificate, phone);
        return success("CertificateID", certificate);
    }

    static Map<String, Object> setPassword(boolean register, JsonObject in) {
        String phone = str(in, "Account"), pwd = str(in, "Pswd"), cert = str(in, "CertificateID");
        if (cert == null || phone == null || !phone.equals(map("oldCertificate").get(cert))) return error(403, "验证码已失效，请重新获取");
        if (pwd == null || !pwd.matches("(?=.*\\d)(?=.*[A-Za-z]).{6,16}")) return error(400, "密码须为6-16位字母和数字组合");
        String secret = str(in, "VersionSecret");
        if (secret == null || !secret.matches("[0-9a-f]{2}")) return error(400, "版本校验失败");
        JsonObject a = account(phone);
        if (register == (a != null)) return error(409, register ? "该手机号已注册" : "该手机号未注册");
        map("oldCertificate").remove(cert);
        if (register) {
            a = new JsonObject();
            a.addProperty("UserId", String.valueOf(10001 + data.getAsJsonArray("accounts").size()));
            a.addProperty("UserName", Objects.requireNonNullElse(str(in, "NickName"), phone));
            a.addProperty("MobilePhone", phone);
            a.add("MerchantId", com.google.gson.JsonNull.INSTANCE);
            a.add("Stores", new JsonObject());
            data.getAsJsonArray("accounts").add(a);
        }
        a.addProperty("Password", pwd);
        return success();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
