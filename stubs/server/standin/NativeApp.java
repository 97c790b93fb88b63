// Stand-in for the merchant service qjw.service/api/NativeApp/* behind the gateway: accounts, sessions, image and
// SMS codes, registration, stores, ads, notices, areas and order figures, all computed from the in-memory state.
package standin;

import static standin.StandInServer.*;

import com.google.gson.*;
import java.text.SimpleDateFormat;
import java.util.*;

public class NativeApp implements StandInServer.Family {
    static final String PREFIX = "/qjw.service/api/NativeApp/";
    static final Set<String> OPEN = Set.of("Login", "Register", "ForgetPwd", "GetImgVerifyCode", "MobileIsRegist",
            "CheckRegistMobile", "GetSmsVerifyCode", "GetArea");

    @Override
    public boolean handle(Req r) throws Exception {
        int at = r.path.indexOf(PREFIX);
        if (!r.host.equals(Gateway.HOST) || at < 0) return false;
        String name = r.path.substring(at + PREFIX.length());
        JsonObject in = r.json(), user = sessionUser(r.header("SessionToken"));
        if (!OPEN.contains(name) && user == null) {
            r.json(200, expired());
            return true;
        }
        Object reply = switch (name) {
            case "Login" -> login(str(in, "AccountId"), str(in, "Password"));
            case "Logout" -> { map("session").remove(r.header("SessionToken")); yield ok(null); }
            case "Register" -> register(in);
            case "ForgetPwd" -> forgetPwd(in);
            case "GetImgVerifyCode" -> imageCode(r.q("mobile"));
            case "MobileIsRegist" -> ok(account(r.q("mobile")) != null);
            case "GetSmsVerifyCode" -> smsCode(in);
            case "CheckRegistMobile" -> checkSms(str(in, "Mobile"), "2", str(in, "VCode"))
                    ? markVerified(str(in, "Mobile")) : fail("短信验证码错误或已过期");
            case "GetArea" -> ok(data.get("areas"));
            case "Stores" -> ok(stores(user));
            case "StoreMainInfo" -> storeInfo(user, str(in, "StoreId"));
            case "OrderStatistical" -> role(user, str(in, "StoreId")) == null ? fail("无权访问该门店") : ok(counts(str(in, "StoreId")));
            case "GetMerchantAccount" -> isAdmin(user) ? ok(amounts(str(user, "MerchantId"))) : fail("仅管理员可查看账户");
            case "HaveNewOrder" -> ok(Map.of("HaveNewOrder", hasNewOrder(user, in.has("NewOrderTimestamp") ? in.get("NewOrderTimestamp").getAsLong() : 0)));
            case "GetMerchantAdList" -> ok(ads());
            case "GetForceNotice" -> ok(Collections.singletonMap("NoticeId", forceNotice(user)));
            case "GetNoticeDetail" -> notice(user, r.q("ID"));
            default -> null;
        };
        if (reply == null) return false;
        r.json(200, reply);
        return true;
    }

    static Object login(String accountId, String password) {
        JsonObject a = account(accountId);
        if (a == null || password == null || !password.equals(str(a, "Password"))) return fail("账号或密码错误");
        JsonObject s = newSession(a), t = new JsonObject();
        for (String k : new String[]{"UserId", "UserName", "UserFaceImgUrl", "MobilePhone"}) t.add(k, a.get(k));
        t.add("ExpireTime", s.get("ExpireTime"));
        t.add("NextUrl", a.get("NextUrl"));
        t.add("IsOpenRegister", a.get("IsOpenRegister"));
        t.add("Token", s.get("Token"));
        t.add("MToken", s.get("MToken"));
        return ok(t);
    }

    static Object imageCode(String mobile) throws Exception {
        if (!validMobile(mobile)) return fail("手机号格式不正确");
        String code = digits(4);
        map("imageCode").put(mobile, code);
        log("IMG " + mobile + " " + code);
        return ok("data:image/png;base64," + Base64.getEncoder().encodeToString(Pages.png(code, 120, 48, 0xF2F2F2)));
    }

    /** ServiceCategory 2 = register (number must be new), 3 = reset password (number must be registered). */
    static Object smsCode(JsonObject in) {
        String mobile = str(in, "Mobile"), cat = str(in, "ServiceCategory"), image = str(in, "ImageVerifyCode");
        if (!validMobile(mobile)) return fail("手机号格式不正确");
        String expected = (String) map("imageCode").get(mobile);
        if (expected == null || !expected.equalsIgnoreCase(image)) return fail("图形验证码错误");
        map("imageCode").remove(mobile);
        if ("2".equals(cat) && account(mobile) != null) return fail("该手机号已注册");
        if ("3".equals(cat) && account(mobile) == null) return fail("该手机号未注册");
        if (!"2".equals(cat) && !"3".equals(cat)) return fail("不支持的业务类型");
        String code = digits(6);
        map("smsCode").put(cat + "/" + mobile, new Object[]{code, System.currentTimeMillis() + 5 * 60_000L});
        // No text message is sent: the code only goes to the log, whereas the real service
        // delivers it by SMS to the number.
        log("SMS " + mobile + " " + code);
        return ok(true);
    }

    /** Checks and uses up an SMS code issued for the category. */
    static boolean checkSms(String mobile, String cat, String code) {
        Object[] c = (Object[]) map("smsCode").get(cat + "/" + mobile);
        if (c == null || code == null || !c[0].equals(code) || (long) c[1] < System.currentTimeMillis()) return false;
        map("smsCode").remove(cat + "/" + mobile);
        return true;
    }

    static Object markVerified(String mobile) {
        map("verified").put(mobile, System.currentTimeMillis() + 30 * 60_000L);
        return ok(mobile);
    }

    static Object register(JsonObject in) {
        String mobile = str(in, "Mobile"), pwd = str(in, "Password"), name = str(in, "MerchantName"),
                man = str(in, "LinkMan"), area = str(in, "AreaCode"), street = str(in, "Street");
        Long until = (Long) map("verified").get(mobile);
        if (until == null || until < System.currentTimeMillis()) return fail("请先验证手机号");
        if (account(mobile) != null) return fail("该手机号已注册");
        if (!validPassword(pwd)) return fail("密码须为6-16位字母和数字组合");
        if (blank(name) || name.length() > 30 || blank(man) || man.length() > 5 || blank(street) || street.length() > 60)
            return fail("信息填写不完整或过长");
        List<String> path = areaPath(data.getAsJsonArray("areas"), area);
        if (path == null || path.size() != 3) return fail("请选择正确的地区");
        int n = data.getAsJsonArray("accounts").size() + 1;
        String userId = String.valueOf(10000 + n), merchantId = "m" + n, storeId = "s" + n;
        JsonObject merchant = new JsonObject(), store = new JsonObject(), acc = new JsonObject(), roles = new JsonObject();
        merchant.addProperty("MerchantId", merchantId);
        merchant.addProperty("MerchantName", name);
        merchant.addProperty("Withdrawn", 0);
        store.addProperty("StoreId", storeId);
        store.addProperty("MerchantId", merchantId);
        store.addProperty("StoreName", name);
        store.addProperty("StorePicUrl", "https://h5.shop.example/img/" + storeId + ".png");
        store.addProperty("Address", street);
        store.addProperty("AreaCode", area);
        store.addProperty("ContactName", man);
        store.addProperty("Contact", mobile);
        store.add("Businesses", new JsonArray());
        roles.addProperty(storeId, 200);
        acc.addProperty("UserId", userId);
        acc.addProperty("UserName", man);
        acc.addProperty("MobilePhone", mobile);
        acc.addProperty("Password", pwd);
        acc.add("UserFaceImgUrl", JsonNull.INSTANCE);
        acc.addProperty("MerchantId", merchantId);
        acc.addProperty("IsOpenRegister", true);
        acc.add("NextUrl", JsonNull.INSTANCE);
        acc.add("Stores", roles);
        data.getAsJsonArray("merchants").add(merchant);
        data.getAsJsonArray("stores").add(store);
        data.getAsJsonArray("accounts").add(acc);
        map("verified").remove(mobile);
        return ok(userId);
    }

    static Object forgetPwd(JsonObject in) {
        String mobile = str(in, "Mobile"), pwd = str(in, "Password");
        JsonObject a = account(mobile);
        if (a == null) return fail("该手机号未注册");
        if (!validPassword(pwd)) return fail("密码须为6-16位字母和数字组合");
        if (!checkSms(mobile, "3", str(in, "VerifyCode"))) return fail("短信验证码错误或已过期");
        a.addProperty("Password", pwd);
        return ok(null);
    }

    static JsonArray stores(JsonObject user) {
        JsonArray out = new JsonArray();
        for (String id : user.getAsJsonObject("Stores").keySet()) {
            JsonObject s = find("stores", "StoreId", id);
            if (s != null) out.add(storeView(s));
        }
        return out;
    }

    static JsonObject storeView(JsonObject s) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"StoreId", "StoreName", "StorePicUrl", "Address", "AreaCode", "ContactName", "Contact"}) v.add(k, s.get(k));
        List<String> path = areaPath(data.getAsJsonArray("areas"), str(s, "AreaCode"));
        v.addProperty("FullAddress", String.join("", path == null ? List.of() : path) + Objects.toString(str(s, "Address"), ""));
        return v;
    }

    static Integer role(JsonObject user, String storeId) {
        JsonElement e = storeId == null ? null : user.getAsJsonObject("Stores").get(storeId);
        return e == null ? null : e.getAsInt();
    }

    static boolean isAdmin(JsonObject user) {
        for (Map.Entry<String, JsonElement> e : user.getAsJsonObject("Stores").entrySet()) if (e.getValue().getAsInt() == 200) return true;
        return false;
    }

    static Object storeInfo(JsonObject user, String storeId) {
        Integer role = role(user, storeId);
        JsonObject s = find("stores", "StoreId", storeId);
        if (role == null || s == null) return fail("无权访问该门店");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UserId", str(user, "UserId"));
        m.put("UserName", str(user, "UserName"));
        m.put("MobilePhone", str(user, "MobilePhone"));
        m.put("RoleInStore", role);
        m.put("RoleInStoreName", str(data.getAsJsonObject("roles"), String.valueOf(role)));
        JsonArray menus = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("menus"))
            if (e.getAsJsonObject().getAsJsonArray("RoleKey").contains(new JsonPrimitive(role))) menus.add(e);
        m.put("RoleMenu", menus);
        m.put("UserFaceImgUrl", str(user, "UserFaceImgUrl"));
        JsonArray businesses = new JsonArray();
        for (JsonElement code : s.getAsJsonArray("Businesses")) {
            JsonObject b = find("businesses", "BusinessCode", code.getAsString());
            if (b != null) businesses.add(b);
        }
        m.put("OpenningBusiness", businesses);
        m.put("Store", storeView(s));
        Map<String, Object> amounts = role == 200 ? amounts(str(s, "MerchantId")) : new HashMap<>();
        m.put("RepairIncomeAmount", amounts.get("RepairIncomeAmount"));
        m.put("CashWithdrawalAmount", amounts.get("CashWithdrawalAmount"));
        m.putAll(counts(storeId));
        return ok(m);
    }

    /** Pending orders and orders handled since midnight, for one store. */
    static Map<String, Object> counts(String storeId) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        int pending = 0, today = 0;
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (!storeId.equals(str(o, "StoreId"))) continue;
            if (!o.has("HandledTime")) pending++;
            else if (o.get("HandledTime").getAsLong() >= c.getTimeInMillis()) today++;
        }
        return new LinkedHashMap<>(Map.of("OnHandOrderCount", pending, "TodayHandledOrderCount", today));
    }

    /** Income = handled orders' amounts over the merchant's stores; withdrawable = income less what was withdrawn. */
    static Map<String, Object> amounts(String merchantId) {
        double income = 0;
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject(), s = find("stores", "StoreId", str(o, "StoreId"));
            if (o.has("HandledTime") && s != null && Objects.equals(merchantId, str(s, "MerchantId"))) income += o.get("Amount").getAsDouble();
        }
        JsonObject m = find("merchants", "MerchantId", merchantId);
        double withdrawn = m == null ? 0 : m.get("Withdrawn").getAsDouble();
        return new LinkedHashMap<>(Map.of("RepairIncomeAmount", String.format(Locale.ROOT, "%.2f", income),
                "CashWithdrawalAmount", String.format(Locale.ROOT, "%.2f", income - withdrawn)));
    }

    static boolean hasNewOrder(JsonObject user, long since) {
        Set<String> mine = user.getAsJsonObject("Stores").keySet();
        for (JsonElement e : data.getAsJsonArray("orders"))
            if (mine.contains(str(e.getAsJsonObject(), "StoreId")) && e.getAsJsonObject().get("CreateTime").getAsLong() > since) return true;
        return false;
    }

    /** Ads switched on (Status 1) whose time window holds now, by SortNum. */
    static JsonArray ads() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("ads")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("Status").getAsInt() == 1 && str(a, "StartTime").compareTo(now) <= 0 && str(a, "EndTime").compareTo(now) >= 0) list.add(a);
        }
        list.sort(Comparator.comparingInt(a -> a.get("SortNum").getAsInt()));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    /** The newest forced notice this user has not opened yet, or "0". */
    static String forceNotice(JsonObject user) {
        String best = "0", bestDate = "";
        for (JsonElement e : data.getAsJsonArray("notices")) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("Force").getAsBoolean() && !map("read").containsKey(str(user, "UserId") + "/" + str(n, "NoticeId"))
                    && str(n, "ShowData").compareTo(bestDate) > 0) {
                best = str(n, "NoticeId");
                bestDate = str(n, "ShowData");
            }
        }
        return best;
    }

    static Object notice(JsonObject user, String id) {
        JsonObject n = find("notices", "NoticeId", id);
        if (n == null) return fail("公告不存在");
        map("read").put(str(user, "UserId") + "/" + id, true);
        JsonObject d = new JsonObject();
        for (String k : new String[]{"Author", "Context", "ShowData", "Title"}) d.add(k, n.get(k));
        return ok(d);
    }

    /** Names from the top level down to the area with this id, or null. */
    static List<String> areaPath(JsonArray areas, String id) {
        if (areas == null || id == null) return null;
        for (JsonElement e : areas) {
            JsonObject a = e.getAsJsonObject();
            List<String> sub = id.equals(str(a, "id")) ? new ArrayList<>() : areaPath(a.getAsJsonArray("children"), id);
            if (sub != null) { sub.add(0, str(a, "value")); return sub; }
        }
        return null;
    }

    static boolean validMobile(String m) { return m != null && m.matches("1\\d{10}"); }

    static boolean validPassword(String p) { return p != null && p.matches("(?=.*\\d)(?=.*[A-Za-z]).{6,16}"); }

    static boolean blank(String s) { return s == null || s.isBlank(); }
}
