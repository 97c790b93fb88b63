// Stand-in for the app version service at eai.vendor.example that cn.com.syrazo.appupdate posts to (form params
// AppKey, Method, Body, Format, Version, SessionKey, Sign = Base64(HmacSHA1(secret, sorted non-empty "k=v&..."))),
// answering the latest version held in the state; also serves the download it links to.
package standin;

import static standin.StandInServer.*;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUpdate implements StandInServer.Family {
    static final String HOST = "eai.vendor.example";

    @Override
    public boolean handle(Req r) throws Exception {
        if (!r.host.equals(HOST)) return false;
        if (r.method.equals("GET") && r.path.matches("/download/[\\w.-]+\\.apk")) {
            // A small stand-in package: a zip whose only entry names the version asked for.
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(buf)) {
                zip.putNextEntry(new java.util.zip.ZipEntry("stand-in.txt"));
                zip.write(("stand-in package " + r.path.substring(10)).getBytes(StandardCharsets.UTF_8));
            }
            // The archive has no manifest, so Android's installer cannot install it, whereas the
            // real download link gives the app package itself.
            r.send(200, "application/vnd.android.package-archive", buf.toByteArray());
            return true;
        }
        if (!r.method.equals("POST")) return false;
        TreeMap<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        p.putAll(r.form());
        String key = p.get("AppKey"), secret = str(data.getAsJsonObject("appKeys"), String.valueOf(key));
        Map<String, Object> reply = new LinkedHashMap<>();
        String error = null;
        if (secret == null) error = "无效的AppKey";
        else if (!sign(p, secret).equals(p.get("Sign"))) error = "签名错误";
        else if (!"Syrazo.Platform.App.Contract.IAppVersionService.GetLatestVersion".equals(p.get("Method"))) error = "不支持的方法";
        reply.put("IsError", error != null);
        reply.put("IsSuccess", error == null);
        reply.put("ErrMsg", error == null ? "" : error);
        if (error == null) {
            JsonObject body = new JsonParser().parse(Objects.requireNonNullElse(p.get("Body"), "{}")).getAsJsonObject();
            JsonObject v = data.getAsJsonObject("appVersions").getAsJsonObject(Objects.requireNonNullElse(str(body, "Data"), key));
            if (v == null) {
                reply.put("IsError", true);
                reply.put("IsSuccess", false);
                reply.put("ErrMsg", "无此应用的版本");
            } else {
                JsonObject out = v.deepCopy();
                out.addProperty("Link", "https://" + HOST + "/download/" + key + "-" + str(v, "Version") + ".apk");
                reply.put("AppVersion", out);
            }
        }
        r.json(200, reply);
        return true;
    }

    static String sign(TreeMap<String, String> params, String secret) throws Exception {
        StringJoiner j = new StringJoiner("&");
        params.forEach((k, v) -> { if (!k.isEmpty() && !v.isEmpty() && !k.equalsIgnoreCase("Sign")) j.add(k + "=" + v); });
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(j.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
