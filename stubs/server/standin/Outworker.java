// Stand-in for the marketing service vendor.marketingservice/api/Qjw/* behind the gateway: field staff location
// settings and location reports (stored as records of kind "location"). Replies use that service's envelope names.
package standin;

import static standin.StandInServer.*;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class Outworker implements StandInServer.Family {
    static final String PREFIX = "/vendor.marketingservice/api/Qjw/";

    @Override
    public boolean handle(Req r) throws Exception {
        int at = r.path.indexOf(PREFIX);
        if (!r.host.equals(Gateway.HOST) || at < 0) return false;
        String name = r.path.substring(at + PREFIX.length());
        JsonObject in = r.json(), user = sessionUser(r.header("SessionToken"));
        String ssoId = str(in, "ssoId");
        Map<String, Object> reply;
        if (!name.equals("GetUserLocationGroup") && !name.equals("CreateUserLocationRecord")) return false;
        if (user == null) reply = expired();
        else if (ssoId == null || !ssoId.equals(str(user, "UserId"))) reply = fail("用户不匹配");
        else if (name.equals("GetUserLocationGroup")) {
            JsonObject cfg = user.getAsJsonObject("Outworker");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("cycleDays", str(cfg, "cycleDays"));
            m.put("locationTimespan", str(cfg, "locationTimespan"));
            m.put("isLocationUser", cfg != null);
            reply = ok(m);
        } else if (!in.has("locationStatus") || !in.has("longitude") || !in.has("latitude")) {
            reply = fail("定位数据不完整");
        } else {
            in.addProperty("recordId", String.valueOf(records("location").size() + 1));
            in.addProperty("receivedAt", System.currentTimeMillis());
            records("location").add(in);
            reply = ok(str(in, "recordId"));
        }
        // This service names the envelope fields data/resCode/resExtMsg/resMsg/isSuccess.
        Map<String, Object> alt = new LinkedHashMap<>();
        alt.put("data", reply.get("Data"));
        alt.put("resCode", reply.get("ErrorCode"));
        alt.put("resExtMsg", reply.get("ErrorDetail"));
        alt.put("resMsg", reply.get("Message"));
        alt.put("isSuccess", reply.get("Status"));
        r.json(200, alt);
        return true;
    }
}
