// Stand-in for the servers the merchant app calls (the *.example hosts): one program serving HTTPS (TLS 1.2) on
// 127.0.0.1:443 and HTTP on :80 with state kept in memory, seeded from data.json. Each API family is one class
// (see FAMILIES); test/admin endpoints live under http://<any host>/__standin/.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class StandInServer {
    /** One family of endpoints: answers the request and returns true, or returns false to pass it on. */
    public interface Family { boolean handle(Req r) throws Exception; }

    /** Registration point: a family is one class in package standin with a no-argument constructor. */
    static final String[] FAMILIES = {"Gateway", "NativeApp", "Outworker", "AppUpdate", "Pages", "OldApi", "OldScreens"};

    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    public static final SecureRandom RANDOM = new SecureRandom();
    static final List<Family> families = new ArrayList<>();
    static final Map<String, Map<String, Object>> maps = new HashMap<>();
    static File dataFile, logFile;
    /** Live state: the seed from the data file, changed by requests; reset by /__standin/reset. */
    public static JsonObject data;
    public static long resetTime;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dataFile = new File(args[0]).getAbsoluteFile();
        File work = new File(args[1]).getAbsoluteFile();
        work.mkdirs();
        logFile = new File(work, "standin.log");
        Files.writeString(logFile.toPath(), "");
        reset();
        File hostsFile = new File(dataFile.getParentFile().getParentFile(), "hosts");
        List<String> hosts = new ArrayList<>();
        for (String line : Files.readAllLines(hostsFile.toPath()))
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.trim().split("\\s+");
                hosts.addAll(Arrays.asList(f).subList(1, f.length));
            }
        SSLContext ssl = makeStores(work, hosts);
        families.add(StandInServer::admin);
        for (String name : FAMILIES) {
            try { families.add((Family) Class.forName("standin." + name).getDeclaredConstructor().newInstance()); }
            catch (ClassNotFoundException absent) { /* family not written yet */ }
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.httpsPort", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.httpPort", 80)), 50);
        for (HttpServer s : new HttpServer[]{https, http}) {
            boolean tls = s == https;
            s.createContext("/", ex -> serve(ex, tls));
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("READY");
        System.out.flush();
    }

    /** Makes (if missing or not covering every host) server.p12 and trust.p12 with keytool; returns the server's context. */
    static SSLContext makeStores(File work, List<String> hosts) throws Exception {
        File ks = new File(work, "server.p12"), ts = new File(work, "trust.p12"), pem = new File(work, "server.pem");
        char[] pass = "changeit".toCharArray();
        KeyStore store = ts.exists() && pem.exists() ? load(ks, pass) : null;
        if (store == null || !covers(store, hosts)) {
            ks.delete(); ts.delete(); pem.delete();
            String kt = System.getProperty("java.home") + "/bin/keytool";
            // Few PBE/MAC rounds: these throw-away test stores then load fast in every JVM that reads them.
            String[] fast = {"-J-Dkeystore.pkcs12.keyPbeIterationCount=1", "-J-Dkeystore.pkcs12.certPbeIterationCount=1",
                    "-J-Dkeystore.pkcs12.macIterationCount=1"};
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String h : hosts) san.append(",dns:").append(h);
            run(kt, fast[0], fast[1], fast[2], "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in server", "-ext", san.toString(), "-keystore", ks.getPath(), "-storetype", "PKCS12",
                    "-storepass", "changeit", "-keypass", "changeit");
            run(kt, "-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.getPath(), "-storepass", "changeit", "-file", pem.getPath());
            run(kt, fast[0], fast[1], fast[2], "-importcert", "-noprompt", "-alias", "standin", "-file", pem.getPath(), "-keystore", ts.getPath(),
                    "-storetype", "PKCS12", "-storepass", "changeit");
            store = load(ks, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static KeyStore load(File ks, char[] pass) {
        try (InputStream in = new FileInputStream(ks)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, pass);
            return store;
        } catch (Exception missingOrBad) { return null; }
    }

    static boolean covers(KeyStore store, List<String> hosts) throws Exception {
        Set<String> names = new HashSet<>();
        Collection<List<?>> san = ((X509Certificate) store.getCertificate("standin")).getSubjectAlternativeNames();
        if (san != null) for (List<?> n : san) names.add(String.valueOf(n.get(1)));
        return names.containsAll(hosts);
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
    }

    static void serve(HttpExchange ex, boolean tls) {
        try (ex) {
            Req r = new Req(ex, tls);
            if (!r.path.equals("/__standin/log")) log("REQ " + r.method + " " + (tls ? "https://" : "http://") + r.host + ex.getRequestURI());
            int[] broken = null;
            synchronized (StandInServer.class) {
                // a request a test broke (its host, path or body holds the text) gets, after the delay, a page that
                // is no API answer; the delay holds no lock, so other requests go on meanwhile
                if (r.tls || !r.path.startsWith("/__standin/"))
                    for (Map.Entry<String, int[]> b : StandInServer.<int[]>map("broken").entrySet())
                        if ((r.host + r.path + " " + r.body).contains(b.getKey())) broken = b.getValue();
                if (broken == null) for (Family f : families) if (f.handle(r)) return;
            }
            if (broken != null) {
                Thread.sleep(broken[1]);
                r.send(broken[0], "text/html", "<html>broken</html>".getBytes(StandardCharsets.UTF_8));
            } else r.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            log("ERROR " + t);
            t.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        }
    }

    /** /__standin/ test and admin endpoints, over plain HTTP only. */
    static boolean admin(Req r) throws Exception {
        if (r.tls || !r.path.startsWith("/__standin/")) return false;
        switch (r.path.substring(11)) {
            case "reset" -> { reset(); r.json(200, Map.of("reset", true)); }
            case "log" -> r.send(200, "text/plain; charset=utf-8", Files.readAllBytes(logFile.toPath()));
            case "records" -> r.json(200, records(r.q("kind")));
            case "expire" -> {
                int n = 0;
                for (Map.Entry<String, Object> e : map("session").entrySet()) {
                    JsonObject s = (JsonObject) e.getValue(), a = find("accounts", "UserId", str(s, "UserId"));
                    if (e.getKey().equals(r.q("token")) || (a != null && str(a, "MobilePhone").equals(r.q("mobile")))) {
                        s.addProperty("ExpireTime", 0L);
                        n++;
                    }
                }
                r.json(200, Map.of("expired", n));
            }
            case "set" -> r.json(200, set(r));
            // break?match=text[&status=code][&delay=ms] until reset or break?match=text&off
            case "break" -> {
                if (r.q("off") != null) map("broken").remove(r.q("match"));
                else map("broken").put(r.q("match"), new int[]{Integer.parseInt(Objects.requireNonNullElse(r.q("status"), "200")),
                        Integer.parseInt(Objects.requireNonNullElse(r.q("delay"), "0"))});
                r.json(200, map("broken").keySet());
            }
            default -> r.send(404, "text/plain", new byte[0]);
        }
        return true;
    }

    /** newOrder=storeId[&amount=]; version=v[&force=0|1][&appKey=]; account=mobile|userId&Field=value... */
    static Object set(Req r) {
        if (r.q("newOrder") != null) {
            JsonObject o = new JsonObject();
            o.addProperty("OrderId", "o" + (data.getAsJsonArray("orders").size() + 1) + "-" + System.currentTimeMillis() % 100000);
            o.addProperty("StoreId", r.q("newOrder"));
            o.addProperty("Amount", Double.parseDouble(Objects.requireNonNullElse(r.q("amount"), "0")));
            o.addProperty("CreateTime", System.currentTimeMillis());
            data.getAsJsonArray("orders").add(o);
            return o;
        }
        if (r.q("version") != null) {
            JsonObject versions = data.getAsJsonObject("appVersions");
            String key = Objects.requireNonNullElse(r.q("appKey"), versions.keySet().iterator().next());
            JsonObject v = versions.getAsJsonObject(key);
            v.addProperty("Version", r.q("version"));
            if (r.q("force") != null) v.addProperty("IsAutoUpgrade", Integer.parseInt(r.q("force")));
            return v;
        }
        JsonObject a = account(r.q("account"));
        if (a == null) return Map.of("error", "no such account");
        r.query.forEach((k, v) -> {
            if (k.equals("cycleDays") || k.equals("locationTimespan")) {
                if (!a.has("Outworker")) a.add("Outworker", new JsonObject());
                a.getAsJsonObject("Outworker").addProperty(k, v);
            } else if (!k.equals("account")) a.addProperty(k, v);
        });
        return a;
    }

    static void reset() throws IOException {
        data = new JsonParser().parse(Files.readString(dataFile.toPath())).getAsJsonObject();
        maps.clear();
        resetTime = System.currentTimeMillis();
        // Seed orders give ages in minutes; they become times relative to this reset.
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("CreateTime", resetTime - o.remove("CreatedMinutesAgo").getAsLong() * 60000);
            if (o.has("HandledMinutesAgo")) o.addProperty("HandledTime", resetTime - o.remove("HandledMinutesAgo").getAsLong() * 60000);
        }
        log("RESET " + dataFile);
    }

    // ---- shared helpers for the families ----

    public static synchronized void log(String line) {
        try { Files.writeString(logFile.toPath(), line + "\n", StandardOpenOption.APPEND); } catch (IOException ignored) { }
    }

    /** A named map of runtime state (sessions, codes, tokens...), emptied on reset. */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> map(String name) { return (Map<String, V>) maps.computeIfAbsent(name, k -> new LinkedHashMap<>()); }

    /** Stored records of one kind (location reports, feedback...), readable through /__standin/records. */
    public static JsonArray records(String kind) {
        return (JsonArray) map("records").computeIfAbsent(String.valueOf(kind), k -> new JsonArray());
    }

    public static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    public static JsonObject find(String array, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : data.getAsJsonArray(array))
            if (value.equals(str(e.getAsJsonObject(), field))) return e.getAsJsonObject();
        return null;
    }

    /** An account by mobile phone or user id. */
    public static JsonObject account(String id) {
        JsonObject a = find("accounts", "MobilePhone", id);
        return a != null ? a : find("accounts", "UserId", id);
    }

    public static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    public static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    /** Starts a session for an account; returns its token. */
    public static JsonObject newSession(JsonObject account) {
        JsonObject s = new JsonObject();
        s.addProperty("Token", newToken());
        s.addProperty("MToken", newToken());
        s.addProperty("UserId", str(account, "UserId"));
        s.addProperty("ExpireTime", System.currentTimeMillis() + data.get("sessionHours").getAsLong() * 3600_000L);
        map("session").put(str(s, "Token"), s);
        return s;
    }

    /** The signed-in account of a SessionToken header (or the given token), or null if unknown or expired. */
    public static JsonObject sessionUser(String token) {
        JsonObject s = token == null ? null : (JsonObject) map("session").get(token);
        if (s == null || s.get("ExpireTime").getAsLong() <= System.currentTimeMillis()) return null;
        return find("accounts", "UserId", str(s, "UserId"));
    }

    /** The envelope of pojo.Response: ErrorCode "0" with Status true on success. */
    public static Map<String, Object> envelope(boolean ok, String code, String message, Object payload) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Data", payload);
        m.put("ErrorCode", code);
        m.put("ErrorDetail", "");
        m.put("Message", message);
        m.put("Status", ok);
        return m;
    }

    public static Map<String, Object> ok(Object payload) { return envelope(true, "0", "成功", payload); }

    public static Map<String, Object> fail(String message) { return envelope(false, "1", message, null); }

    public static Map<String, Object> expired() { return envelope(false, "401", "登录已过期，请重新登录", null); }

    /** One request: host, path, query, body; and ways to answer it. */
    public static final class Req {
        public final HttpExchange ex;
        public final boolean tls;
        public final String host, method, path, body;
        public final Map<String, String> query;

        Req(HttpExchange ex, boolean tls) throws IOException {
            this.ex = ex;
            this.tls = tls;
            String h = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1");
            host = h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            query = parseForm(ex.getRequestURI().getRawQuery());
        }

        public String q(String name) { return query.get(name); }

        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        public JsonObject json() {
            try {
                JsonElement e = new JsonParser().parse(body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (JsonParseException e) { return new JsonObject(); }
        }

        public Map<String, String> form() { return parseForm(body); }

        public void send(int status, String type, byte[] bytes) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        }

        public void json(int status, Object o) throws IOException {
            send(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        public void html(String s) throws IOException { send(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

        static Map<String, String> parseForm(String raw) {
            Map<String, String> m = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return m;
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return m;
        }
    }
}
