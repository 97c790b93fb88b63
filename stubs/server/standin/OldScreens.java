// Stand-in for the old app generation's merchant API used by its home, message and more/ screens (the methods
// OldApi passes on: same hosts, form fields and signature, answers in the old envelope), and for the merchant
// portal pages those screens show (notice.merchant-portal.example). State: data.json's accounts, merchants,
// oldMessages, oldOrders, workCards; feedback, push bindings and uploads go to /__standin/records, uploaded files are
// kept in memory and served (Pages) at the address they are given.
package standin;

import static standin.StandInServer.*;

import com.google.gson.*;
import java.util.*;

public class OldScreens implements StandInServer.Family {

    @Override
    public boolean handle(Req r) throws Exception {
        if (r.host.equals("notice.merchant-portal.example")) return portal(r);
        if (!OldApi.HOSTS.contains(r.host) || !OldApi.PATHS.contains(r.path) || !r.method.equals("POST")) return false;
        Map<String, String> form = r.form();
        JsonElement in;
        try { in = new JsonParser().parse(form.getOrDefault("data", "{}")); } catch (RuntimeException e) { in = JsonNull.INSTANCE; }
        JsonObject envelope = in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
        JsonObject m = find("merchants", "MerchantId", str(envelope, "PlatformMerchantId"));
        JsonElement d = envelope.get("Data");
        JsonObject args = d != null && d.isJsonObject() ? d.getAsJsonObject() : new JsonObject();
        String method = String.valueOf(form.get("method"));
        Object reply;
        if (method.equals("Merchant.HomePage")) reply = homePage(str(envelope, "SSOID"));
        else if (!method.matches("(Message|Order|Merchant|WorkCard|SubMerchant|File)\\..*")) return false;
        else if (m == null) reply = OldApi.error(404, "商户不存在");
        else reply = switch (method) {
            case "Message.List" -> messages(m, args.has("Offset") ? args.get("Offset").getAsInt() : 0, args.has("Count") ? args.get("Count").getAsInt() : 10);
            case "Order.Confirm" -> confirmOrder(m, args);
            case "Merchant.BindJPush" -> record("pushBindings", m, "RegistrationId", d == null || d.isJsonNull() ? null : d.getAsString());
            case "Merchant.Feedback" -> feedback(m, str(args, "CommentText"));
            case "Merchant.Info" -> OldApi.success("Data", info(m));
            case "WorkCard.Make" -> makeWorkCard(m, args);
            case "WorkCard.List" -> OldApi.success("Data", list("workCards", m));
            case "SubMerchant.Create" -> createSub(m, str(args, "Name"), str(args, "Phone"), str(args, "Code"));
            case "SubMerchant.Unbind" -> unbindSub(m, str(args, "Account"));
            case "SubMerchant.List" -> OldApi.success("Data", subs(m));
            case "File.Upload" -> upload(m, str(args, "Media"), args.has("Type") ? args.get("Type").getAsInt() : -1);
            default -> null;
        };
        if (reply == null) return false;
        r.json(200, reply);
        return true;
    }

    static Object homePage(String ssoId) {
        JsonObject a = find("accounts", "UserId", ssoId);
        JsonObject m = a == null ? null : find("merchants", "MerchantId", str(a, "MerchantId"));
        if (m == null) return OldApi.error(404, "该账号未开通商户");
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("PlatformMerchantId", str(m, "MerchantId"));
        page.put("PlatformMerchantNo", str(m, "MerchantNo"));
        page.put("FirstPageUrl", str(m, "FirstPageUrl"));
        page.put("SSOID", Integer.parseInt(ssoId));
        return OldApi.success("Data", page);
    }

    static JsonArray list(String array, JsonObject m) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(array))
            if (str(m, "MerchantId").equals(str(e.getAsJsonObject(), "MerchantId"))) out.add(e);
        return out;
    }

    /** Newest first, page Offset of Count items. */
    static Object messages(JsonObject m, int offset, int count) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : list("oldMessages", m)) all.add(e.getAsJsonObject());
        all.sort(Comparator.comparingLong((JsonObject o) -> o.get("CreatedDate").getAsLong()).reversed());
        return OldApi.success("Data", all.subList(Math.min(Math.max(offset, 0) * count, all.size()), Math.min((Math.max(offset, 0) + 1) * count, all.size())));
    }

    static Object confirmOrder(JsonObject m, JsonObject args) {
        JsonObject order = null;
        for (JsonElement e : list("oldOrders", m))
            if (args.has("OrderId") && e.getAsJsonObject().get("OrderId").getAsInt() == args.get("OrderId").getAsInt()) order = e.getAsJsonObject();
        if (order == null) return OldApi.error(404, "订单不存在");
        if (order.get("Confirmed").getAsBoolean()) return OldApi.error(409, "订单已确认");
        order.addProperty("Confirmed", true);
        return OldApi.success();
    }

    static Object record(String kind, JsonObject m, String field, String value) {
        if (value == null || value.isEmpty()) return OldApi.error(400, field + "为空");
        JsonObject rec = new JsonObject();
        rec.addProperty("MerchantId", str(m, "MerchantId"));
        rec.addProperty(field, value);
        rec.addProperty("Time", System.currentTimeMillis());
        records(kind).add(rec);
        return OldApi.success();
    }

    static Object feedback(JsonObject m, String text) {
        if (text == null || text.trim().length() < 10 || text.length() > 500) return OldApi.error(400, "反馈内容须为10-500个字符");
        return record("feedback", m, "CommentText", text);
    }

    static Map<String, Object> info(JsonObject m) {
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("PlatformMerchantID", str(m, "MerchantId"));
        i.put("StoreName", str(m, "MerchantName"));
        i.put("StoreAddress", str(m, "StoreAddress"));
        i.put("LegalName", str(m, "LegalName"));
        i.put("OperatorsPhone", str(m, "OperatorsPhone"));
        i.put("MerchantType", m.has("MerchantType") ? m.get("MerchantType").getAsInt() : 10);
        return i;
    }

    /** A new application, or (Id of a refused one) a new try of it; both wait for review (Status 0). */
    static Object makeWorkCard(JsonObject m, JsonObject args) {
        String name = str(args, "Name"), image = str(args, "Image");
        if (name == null || name.length() < 2) return OldApi.error(400, "请输入合法的员工姓名");
        byte[] photo = decode(image);
        if (photo == null) return OldApi.error(400, "请上传照片");
        int id = args.has("Id") ? args.get("Id").getAsInt() : 0;
        JsonObject card = null;
        for (JsonElement e : list("workCards", m)) if (e.getAsJsonObject().get("Id").getAsInt() == id) card = e.getAsJsonObject();
        if (id != 0 && card == null) return OldApi.error(404, "工牌申请不存在");
        if (card == null) {
            card = new JsonObject();
            card.addProperty("Id", 1 + data.getAsJsonArray("workCards").size());
            card.addProperty("MerchantId", str(m, "MerchantId"));
            data.getAsJsonArray("workCards").add(card);
        }
        card.addProperty("EmployerName", name);
        card.addProperty("EmployerSmallImg", "https://h5.shop.example/img/workcard" + card.get("Id").getAsInt() + ".png");
        card.addProperty("OperatorMsg", "已提交，等待审核");
        card.addProperty("Status", 0);
        keep(str(card, "EmployerSmallImg"), photo);
        return OldApi.success();
    }

    static JsonArray subs(JsonObject m) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (!str(m, "MerchantId").equals(str(a, "MerchantId")) || !a.has("MerchantIdentityType") || a.get("MerchantIdentityType").getAsInt() != 1) continue;
            JsonObject s = new JsonObject();
            s.addProperty("Account", str(a, "MobilePhone"));
            s.addProperty("Name", str(a, "UserName"));
            s.addProperty("SsoId", str(a, "UserId"));
            s.addProperty("Status", a.has("SubAccountStatus") ? a.get("SubAccountStatus").getAsInt() : 1);
            for (String k : new String[]{"TodaySellCount", "TodayValidationCount", "TotalSellCount", "TotalValidationCount"})
                s.addProperty(k, a.has(k) ? a.get(k).getAsInt() : 0);
            out.add(s);
        }
        return out;
    }

    /** Needs the SMS code sent to the (new) number with type 2; the sub-account signs in with a password set by reset. */
    static Object createSub(JsonObject m, String name, String phone, String code) {
        if (phone == null || !phone.matches("1[3-9]\\d{9}")) return OldApi.error(400, "手机号码非法");
        if (name == null || name.length() < 2) return OldApi.error(400, "请输入合法的子账号用户姓名");
        if (account(phone) != null) return OldApi.error(409, "该手机号已注册");
        if (code == null || !code.equals(map("oldSms").get(phone))) return OldApi.error(400, "验证码错误");
        map("oldSms").remove(phone);
        JsonObject a = new JsonObject();
        a.addProperty("UserId", String.valueOf(10001 + data.getAsJsonArray("accounts").size()));
        a.addProperty("UserName", name);
        a.addProperty("MobilePhone", phone);
        a.addProperty("MerchantId", str(m, "MerchantId"));
        a.addProperty("MerchantIdentityType", 1);
        a.addProperty("SubAccountStatus", 1);
        a.add("Stores", new JsonObject());
        data.getAsJsonArray("accounts").add(a);
        return OldApi.success();
    }

    static Object unbindSub(JsonObject m, String phone) {
        JsonObject a = account(phone);
        if (a == null || !str(m, "MerchantId").equals(str(a, "MerchantId")) || !a.has("MerchantIdentityType")
                || a.get("MerchantIdentityType").getAsInt() != 1) return OldApi.error(404, "子账号不存在");
        a.add("MerchantId", JsonNull.INSTANCE);
        a.remove("MerchantIdentityType");
        return OldApi.success();
    }

    /** Type 0 video, 1 image (Base64); answers the stored file's address. */
    static Object upload(JsonObject m, String media, int type) {
        byte[] file = decode(media);
        if (file == null || (type != 0 && type != 1)) return OldApi.error(400, "上传内容为空");
        JsonArray uploads = records("uploads");
        String url = "https://h5.shop.example/upload/" + str(m, "MerchantId") + "-" + (uploads.size() + 1) + (type == 0 ? ".mp4" : ".png");
        JsonObject rec = new JsonObject();
        rec.addProperty("Url", url);
        rec.addProperty("Type", type);
        rec.addProperty("Size", media.length());
        uploads.add(rec);
        keep(url, file);
        return OldApi.success("Data", url);
    }

    /** The bytes of a Base64 upload; null when there are none. */
    static byte[] decode(String base64) {
        if (base64 == null) return null;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return bytes.length == 0 ? null : bytes;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Keeps an uploaded file for Pages to serve at its address (host and path, either scheme). */
    static void keep(String url, byte[] bytes) {
        map("files").put(url.replaceFirst("^https?://", ""), bytes);
    }

    /** Whether a notice or ad is live and is the asked merchant's (or, without a MerchantId, everyone's). */
    static boolean shown(JsonElement e, String merchantId) {
        JsonObject o = e.getAsJsonObject();
        String owner = str(o, "MerchantId");
        return (!o.has("Status") || o.get("Status").getAsInt() == 1) && (owner == null || owner.equals(merchantId));
    }

    /** The portal's announcement and activity lists for the app's web views. */
    static boolean portal(Req r) throws Exception {
        String title, body;
        StringBuilder items = new StringBuilder();
        switch (r.path) {
            case "/AmpsMerchant/Merchant/AppAnnouncementList" -> {
                title = "平台公告";
                for (JsonElement e : data.getAsJsonArray("notices"))
                    if (shown(e, r.q("merchantId"))) items.append("<li><b>").append(str(e.getAsJsonObject(), "Title")).append("</b> ").append(str(e.getAsJsonObject(), "ShowData"))
                            .append(str(e.getAsJsonObject(), "Context")).append("</li>");
            }
            case "/AmpsMerchant/Merchant/AppActivityList" -> {
                title = "平台活动";
                for (JsonElement e : data.getAsJsonArray("ads"))
                    if (shown(e, r.q("merchantId"))) items.append("<li><a href=\"").append(str(e.getAsJsonObject(), "AdHref")).append("\">").append(str(e.getAsJsonObject(), "AdName")).append("</a></li>");
            }
            default -> { return false; }
        }
        body = "<ul>" + items + "</ul><p><a href=\"http://Action.BackToNotification/\">返回</a></p>";
        r.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>");
        return true;
    }
}
