// Stand-in for the H5 pages the app's web screens load (orders list, tech page, about, announcements, guide,
// register agreement, the old merchant page), for the images its data names (https://h5.shop.example/img/*.png) and for
// the files uploaded to OldScreens.
// The pages call the app's JS bridge window.$android.native(name, json) and take answers on window.$mobile.callback.
package standin;

import static standin.StandInServer.*;

import com.google.gson.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;

public class Pages implements StandInServer.Family {
    static final String BRIDGE = "<script>window.$mobile={n:0,cb:{},callback:function(r){var f=this.cb[r.callbackId];"
            + "delete this.cb[r.callbackId];if(f)f(r.params);}};function call(m,p,f){var id='c'+(++$mobile.n);"
            + "$mobile.cb[id]=f||function(v){document.getElementById('out').textContent=m+': '+JSON.stringify(v);};"
            + "window.$android.native(m,JSON.stringify({callbackId:id,params:p}));}</script>";

    @Override
    public boolean handle(Req r) throws Exception {
        String at = r.host + r.path.replaceFirst("/$", "");
        byte[] uploaded = StandInServer.<byte[]>map("files").get(r.host + r.path);
        if (uploaded != null) {
            r.send(200, r.path.endsWith(".mp4") ? "video/mp4" : "image/png", uploaded);
            return true;
        }
        if (r.host.equals("h5.shop.example") && r.path.matches("/img/[\\w.-]+\\.png")) {
            r.send(200, "image/png", png("", 200, 120, 0x404040 | (r.path.hashCode() & 0x7F7F7F)));
            return true;
        }
        JsonObject user = sessionUser(r.q("token"));
        String html = switch (at) {
            case "orders.example/app/orderlist" -> user == null ? login("订单") : orders(user, r.q("handle"), r.q("token"));
            case "tech.example" -> {
                JsonObject u = find("accounts", "UserId", r.q("userId"));
                yield page("技术支持", "<p>" + esc(u == null ? "未知用户" : str(u, "UserName")) + "，您好</p>",
                        button("客服", "openCustomerService", "{agent:'tech'}") + button("关于我们", "open", "{url:'https://h5.shop.example/app/about',title:'关于我们'}")
                                + button("订单", "navigationTo", "{index:1}") + button("我的", "showMine", "null"));
            }
            case "h5.shop.example/app/about" -> {
                StringBuilder b = new StringBuilder("<p>商户助手</p>");
                data.getAsJsonObject("appVersions").entrySet().forEach(e -> b.append("<p>最新版本 ").append(esc(str(e.getValue().getAsJsonObject(), "Version"))).append("</p>"));
                yield page("关于我们", b.toString(), button("关闭", "close", "null"));
            }
            case "h5.shop.example/app/announcement" -> {
                StringBuilder b = new StringBuilder();
                for (JsonElement e : data.getAsJsonArray("notices")) {
                    JsonObject n = e.getAsJsonObject();
                    b.append("<h3>").append(esc(str(n, "Title"))).append("</h3><p>").append(esc(str(n, "ShowData"))).append(" ")
                            .append(esc(str(n, "Author"))).append("</p>").append(str(n, "Context"));
                }
                yield page("通知中心", b.toString(), button("关闭", "close", "null"));
            }
            case "guide.shop.example/guide" -> page("使用指南", "<ol><li>登录后在店铺页查看门店数据</li><li>在订单页处理新订单</li><li>扫码收取回收件</li></ol>",
                    button("扫码", "scanQRCode", "{type:0}") + button("关闭", "close", "null"));
            case "agreement.example/app/registerprotocol" -> page("注册协议", "<p>注册即表示您同意平台商户服务协议与隐私政策。</p>", "");
            case "merchant-h5.example" -> page("商户中心", "<p>商户中心</p>", button("订单", "open", "{url:'https://orders.example/app/orderlist'}") + button("退出登录", "logout", "null"));
            default -> null;
        };
        if (html == null) return false;
        r.html(html);
        return true;
    }

    static String orders(JsonObject user, String handle, String token) {
        Set<String> mine = user.getAsJsonObject("Stores").keySet();
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (!mine.contains(str(o, "StoreId"))) continue;
            if (str(o, "OrderId").equals(handle) && !o.has("HandledTime")) o.addProperty("HandledTime", System.currentTimeMillis());
            list.add(o);
        }
        list.sort(Comparator.comparingLong(o -> -o.get("CreateTime").getAsLong()));
        StringBuilder b = new StringBuilder("<ul>");
        for (JsonObject o : list) {
            JsonObject s = find("stores", "StoreId", str(o, "StoreId"));
            b.append("<li>").append(esc(str(o, "OrderId"))).append(" ").append(esc(str(s, "StoreName"))).append(" ¥")
                    .append(String.format(Locale.ROOT, "%.2f", o.get("Amount").getAsDouble())).append(" ").append(f.format(new Date(o.get("CreateTime").getAsLong()))).append(" ")
                    .append(o.has("HandledTime") ? "已完成" : "<a href='?token=" + esc(token) + "&handle=" + esc(str(o, "OrderId")) + "'>处理</a>")
                    .append("</li>");
        }
        return page("订单", b.append("</ul>").toString(), button("扫码收件", "scanQRCode", "{type:1}")
                + button("我的", "showMine", "null") + button("联系客服", "openCustomerService", "{agent:'order'}"));
    }

    static String login(String title) {
        return page(title, "<p>请先登录</p>", button("登录", "token", "null", "function(t){location.search='?token='+t;}"));
    }

    static String button(String label, String method, String params) { return button(label, method, params, "null"); }

    static String button(String label, String method, String params, String then) {
        return "<button onclick=\"call('" + method + "'," + params + "," + then + ")\">" + esc(label) + "</button> ";
    }

    static String page(String title, String body, String buttons) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
                + esc(title) + "</title>" + BRIDGE + "</head><body><h2>" + esc(title) + "</h2>" + body + "<p>" + buttons
                + "</p><pre id='out'></pre></body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    /** 3x5 dot shapes of the digits 0-9, row by row. */
    static final String[] FONT = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** A PNG of the given digits drawn in dots over noise lines (captcha), on a background colour. */
    static byte[] png(String digits, int w, int h, int background) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(background));
        g.fillRect(0, 0, w, h);
        Random rnd = new Random(digits.hashCode());
        g.setColor(Color.GRAY);
        for (int i = 0; i < 6; i++) g.drawLine(rnd.nextInt(w), rnd.nextInt(h), rnd.nextInt(w), rnd.nextInt(h));
        int cell = Math.max(1, Math.min(h / 7, w / (digits.length() * 4 + 1)));
        g.setColor(new Color(0x1A3D8F));
        for (int i = 0; i < digits.length(); i++) {
            String dots = FONT[digits.charAt(i) - '0'];
            for (int k = 0; k < 15; k++)
                if (dots.charAt(k) == '1') g.fillRect(cell * (1 + i * 4 + k % 3), cell + (k / 3) * cell, cell, cell);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
