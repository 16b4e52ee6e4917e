// Part of the stand-in for the app's server, which can't be had. JDK only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server the app talks to (see SERVER-API.md), on 127.0.0.1. Everything is computed from the
 * data folder and the requests; accounts, sessions, histories, settings, issued security keys and
 * tracking snapshots live in memory.
 *
 * Run: java -cp target/stub-server stubserver.StubServer [port [dataFolder]]
 * (or -Dstub.port / -Dstub.data; defaults 8765 and stubs/server/data, relative to the repo root).
 * In-process: StubServer s = StubServer.start(8765); ... s.stop();
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_DATA = "stubs/server/data";
    static final Set<String> PROVIDERS = Set.of("google", "vk", "odnoklassniki", "facebook", "twitter");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Data data;
    private final Tracker tracker;
    private final Accounts accounts;
    /** issued security key -> the api key it was issued to */
    private final Map<String, String> securityKeys = new HashMap<>();
    private volatile long clockShiftMinutes;

    private StubServer(int port, Path dataFolder) throws IOException {
        data = new Data(dataFolder, LocalDateTime.now().withNano(0));
        tracker = new Tracker(data, this::now);
        accounts = new Accounts(data, tracker);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", DEFAULT_PORT);
        Path folder = Paths.get(args.length > 1 ? args[1] : System.getProperty("stub.data", DEFAULT_DATA));
        StubServer s = start(port, folder);
        System.out.println("Stub server listening on http://127.0.0.1:" + s.port() + "/ (data: " + folder.toAbsolutePath() + ")");
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the data folder of -Dstub.data or the default. */
    public static StubServer start(int port) {
        return start(port, Paths.get(System.getProperty("stub.data", DEFAULT_DATA)));
    }

    public static StubServer start(int port, Path dataFolder) {
        try {
            return new StubServer(port, dataFolder);
        } catch (IOException e) {
            throw new UncheckedIOException("stub server: " + e.getMessage(), e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Moves the server's clock (e.g. 90 makes every snapshot 90 minutes older). */
    public void shiftClock(long minutes) {
        clockShiftMinutes += minutes;
    }

    /** Opens a session for login (the account is made when missing) and returns its authKey. */
    public synchronized String openSession(String login) {
        return accounts.openSession(login);
    }

    LocalDateTime now() {
        return LocalDateTime.now().plusMinutes(clockShiftMinutes).withNano(0);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            switch (path) {
                case "/privacy":
                    html(ex, 200, privacyPage(p.get("lng")));
                    return;
                case "/social_auth":
                    socialAuth(ex, p);
                    return;
                case "/social_auth/done":
                    html(ex, 200, page("Signed in", "<p>Signed in as <b>" + esc(p.getOrDefault("login", ""))
                            + "</b>. You can go back to the app.</p>"));
                    return;
                default:
                    break;
            }
            Object answer;
            try {
                synchronized (this) {
                    answer = api(path, p);
                }
            } catch (Accounts.Problem problem) {
                answer = error(problem.getMessage());
            }
            if (answer == null) {
                json(ex, 404, error("Unknown path " + path));
            } else {
                json(ex, 200, answer);
            }
        } catch (Exception e) {
            System.err.println("stub server: " + e);
            e.printStackTrace();
            try {
                json(ex, 500, error("Internal error: " + e));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    /** The JSON endpoints; null for an unknown path. */
    private Object api(String path, Map<String, String> p) {
        switch (path) {
            case "/security_key": {
                String secret = secret(p.get("apiKey"));
                String key = Accounts.randomKey();
                securityKeys.put(key, p.get("apiKey"));
                return Json.obj("status", "ok", "data", PayloadCipher.encrypt(key, secret));
            }
            case "/tracking": {
                secret(p.get("apiKey"));
                String key = p.get("securityKey");
                if (key == null || !p.get("apiKey").equals(securityKeys.get(key))) {
                    throw new Accounts.Problem("Security key is missing or expired; restart the app to get a new one");
                }
                String code = Accounts.checkedCode(p.get("code"));
                boolean update = "update".equals(p.get("type"));
                Map<String, Object> plain = tracker.trackingAnswer(code, update, p.get("lng"));
                return Json.obj("status", "ok", "encrypted", true,
                        "data", PayloadCipher.encrypt(Json.write(plain), key));
            }
            case "/history": {
                Accounts.Account a = accounts.require(p.get("checkLogin"), p.get("checkAuthKey"));
                List<Object> items = accounts.history(a, p.get("action"), p.get("trackCode"), p.get("element_id"),
                        p.get("update_value"), p.get("sorting"), p.get("lng"));
                return items == null ? Json.obj("status", "ok") : Json.obj("status", "ok", "infoData", items);
            }
            case "/sign": {
                String action = p.getOrDefault("action", "");
                String authKey;
                if (action.equals("signin")) authKey = accounts.signin(p.get("login"), p.get("password"));
                else if (action.equals("signup")) authKey = accounts.signup(p.get("login"), p.get("password"));
                else throw new Accounts.Problem("Unknown action: " + action);
                return Json.obj("status", "success", "authKey", authKey);
            }
            case "/logout":
                if (!accounts.logout(p.get("login"), p.get("authKey"), p.get("token"))) {
                    throw new Accounts.Problem("No such session");
                }
                return Json.obj("status", "ok");
            case "/setting": {
                Accounts.Account a = accounts.require(p.get("checkLogin"), p.get("checkAuthKey"));
                Object array;
                try {
                    array = Json.parse(p.getOrDefault("settingArray", ""));
                } catch (IllegalArgumentException e) {
                    throw new Accounts.Problem("settingArray is not JSON: " + e.getMessage());
                }
                Map<String, Object> d = accounts.settings(a, array);
                return d == null ? Json.obj("status", "ok") : Json.obj("status", "ok", "data", d);
            }
            case "/usd_price":
                secret(p.get("apiKey"));
                return usdPrice();
            default:
                return null;
        }
    }

    /** The secret of a known api key; unknown ones are refused as the app expects. */
    private String secret(String apiKey) {
        String secret = apiKey == null ? null : data.apiKeys.getProperty(apiKey);
        if (secret == null) throw new Accounts.Problem("invalid api key");
        return secret;
    }

    private static Map<String, Object> error(String message) {
        return Json.obj("status", "error", "message", message);
    }

    /** Rates up to today: the last, its change against the previous day, and the last month. */
    private Map<String, Object> usdPrice() {
        NavigableMap<LocalDate, String[]> known = data.rates.headMap(now().toLocalDate(), true).descendingMap();
        if (known.isEmpty()) throw new Accounts.Problem("No rates yet");
        List<Map.Entry<LocalDate, String[]>> days = new ArrayList<>(known.entrySet());
        String[] last = days.get(0).getValue();
        String[] prev = days.size() > 1 ? days.get(1).getValue() : null;
        LocalDate monthAgo = days.get(0).getKey().minusMonths(1);
        List<Object> month = new ArrayList<>();
        for (Map.Entry<LocalDate, String[]> d : days) {
            if (!d.getKey().isAfter(monthAgo)) break;
            month.add(Json.obj("date", d.getKey().format(Data.DATE), "mmvb", d.getValue()[0], "aliexpress", d.getValue()[1]));
        }
        return Json.obj("status", "ok", "data", Json.obj(
                "last", Json.obj("mmvb", last[0], "aliexpress", last[1]),
                "dynamics", Json.obj(
                        "mmvb", Json.obj("dynamicsString", change(last[0], prev == null ? null : prev[0])),
                        "aliexpress", Json.obj("dynamicsString", change(last[1], prev == null ? null : prev[1]))),
                "month", month));
    }

    /** "+0.35", "-0.12", "0.00"; "null" when there is no previous day (the app then hides it). */
    private static String change(String now, String before) {
        if (before == null) return "null";
        BigDecimal d = new BigDecimal(now).subtract(new BigDecimal(before));
        return d.signum() > 0 ? "+" + d.toPlainString() : d.signum() == 0 ? d.abs().toPlainString() : d.toPlainString();
    }

    // ---- pages ----

    private void socialAuth(HttpExchange ex, Map<String, String> p) throws IOException {
        String provider = p.getOrDefault("provider", "");
        if (!PROVIDERS.contains(provider)) {
            html(ex, 400, page("Sign-in", "<p>Unknown provider '" + esc(provider) + "'.</p>"));
            return;
        }
        String name = p.get("name");
        String problem = null;
        if (name != null) {
            String[] session = null;
            synchronized (this) {
                try {
                    session = accounts.socialSignin(name, provider);
                } catch (Accounts.Problem pr) {
                    problem = pr.getMessage();
                }
            }
            if (session != null) {
                String host = ex.getRequestHeaders().getFirst("Host");
                String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
                String location = base + "/social_auth/done?login=" + enc(session[0]) + "&authKey=" + enc(session[1])
                        + "&socialName=" + enc(name.trim()) + "&provider=" + enc(provider);
                ex.getResponseHeaders().set("Location", location);
                ex.sendResponseHeaders(302, -1);
                return;
            }
        }
        html(ex, 200, page("Sign in with " + provider,
                "<p>This page stands in for the " + esc(provider) + " sign-in.</p>"
                        + (problem == null ? "" : "<p style=\"color:red\">" + esc(problem) + "</p>")
                        + "<form method=\"post\" action=\"/social_auth\">"
                        + "<input type=\"hidden\" name=\"provider\" value=\"" + esc(provider) + "\">"
                        + "<label>Your name <input type=\"text\" name=\"name\" id=\"name\"></label> "
                        + "<button type=\"submit\" id=\"submit\">Sign in</button></form>"));
    }

    private static String privacyPage(String lng) {
        if ("ru".equals(lng) || "uk".equals(lng)) {
            return page("Политика конфиденциальности",
                    "<p>Приложение отправляет на сервер только введённые трек-коды, e-mail и токен уведомлений.</p>"
                            + "<p>Данные не передаются третьим лицам.</p>");
        }
        return page("Privacy policy",
                "<p>The app sends the server only the track codes you enter, your e-mail and the notification token.</p>"
                        + "<p>No data is passed on to third parties.</p>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- plumbing ----

    /** Query values, then form-body values (the body wins), URL-decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || type.toLowerCase().contains("x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(dec(k), dec(v));
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(value));
    }

    private static void html(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/html; charset=utf-8", text);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
