// Stand-in for the API gateway's OAuth (client credentials) at gateway.vendor.example: issues bearer tokens and
// answers HTTP 401 to any /api/ call without a valid "Authorization: Bearer" token.
package standin;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class Gateway implements StandInServer.Family {
    static final String HOST = "gateway.vendor.example";

    @Override
    public boolean handle(StandInServer.Req r) throws Exception {
        if (!r.host.equals(HOST)) return false;
        Map<String, Long> tokens = StandInServer.map("oauth");
        if (r.path.endsWith("/oauth/token")) {
            JsonObject clients = StandInServer.data.getAsJsonObject("clients");
            String id = r.q("client_id"), secret = StandInServer.str(clients, String.valueOf(id));
            if (!"client_credentials".equals(r.q("grant_type")) || secret == null || !secret.equals(r.q("client_secret"))) {
                r.json(401, Map.of("error", "invalid_client", "error_description", "Bad client credentials"));
                return true;
            }
            long seconds = StandInServer.data.get("accessTokenSeconds").getAsLong();
            String token = StandInServer.newToken();
            tokens.put(token, System.currentTimeMillis() + seconds * 1000);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("access_token", token);
            m.put("expires_in", seconds);
            m.put("extra_Info", id);
            m.put("refresh_token", null);
            m.put("scope", "all");
            m.put("token_type", "bearer");
            r.json(200, m);
            return true;
        }
        String auth = r.header("Authorization");
        Long until = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (until == null || until <= System.currentTimeMillis()) {
            r.json(401, Map.of("error", "invalid_token"));
            return true;
        }
        return false;
    }
}
