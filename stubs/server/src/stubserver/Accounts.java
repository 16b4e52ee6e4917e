// Part of the stand-in for the app's server, which can't be had. JDK only.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts, sessions, per-user histories and settings, kept in memory (seeded from users.txt).
 * A session is a random key; one account may hold several. Errors are thrown as Problem, whose
 * message the server answers as {"status":"error","message":...}.
 */
final class Accounts {

    static final class Problem extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Problem(String message) {
            super(message);
        }
    }

    static final class Entry {
        final String code;
        String name = "";
        boolean active = true;
        final LocalDateTime addedAt;

        Entry(String code, LocalDateTime addedAt) {
            this.code = code;
            this.addedAt = addedAt;
        }
    }

    static final class Account {
        final String login;
        final String passwordHash; // null: signs in only through its social provider
        final String provider;     // null for e-mail accounts
        final Map<String, Entry> history = new LinkedHashMap<>();
        String notificationsState = "0";
        String notificationsToken = "";
        String notificationsDevice = "";
        String language = "";

        Account(String login, String passwordHash, String provider) {
            this.login = login;
            this.passwordHash = passwordHash;
            this.provider = provider;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** session key -> login */
    private final Map<String, String> sessions = new HashMap<>();
    private final Tracker tracker;

    Accounts(Data data, Tracker tracker) {
        this.tracker = tracker;
        for (Data.UserSeed u : data.users.values()) {
            Account a = new Account(u.login, hash(u.login, u.password), null);
            accounts.put(key(u.login), a);
            for (int i = 0; i < u.tracks.size(); i++) {
                String[] t = u.tracks.get(i);
                // Added one minute apart, in the file's order.
                Entry e = new Entry(Tracker.normalize(t[0]), tracker.now().minusMinutes(u.tracks.size() - i));
                e.active = !"archive".equals(t[1]);
                e.name = t[2];
                a.history.put(e.code, e);
            }
        }
    }

    static String randomKey() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String key(String login) {
        return login.trim().toLowerCase();
    }

    private static String hash(String login, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((key(login) + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- sign-in ----

    String signup(String login, String password) {
        login = login == null ? "" : login.trim();
        if (!login.matches("[^@\\s]+@[^@\\s]+")) throw new Problem("Enter a valid e-mail address");
        if (password == null || password.length() < 3) throw new Problem("The password is too short");
        if (accounts.containsKey(key(login))) throw new Problem("A user with this e-mail is already registered");
        accounts.put(key(login), new Account(login, hash(login, password), null));
        return openSession(login);
    }

    String signin(String login, String password) {
        Account a = login == null ? null : accounts.get(key(login));
        if (a == null) throw new Problem("No user with this e-mail; sign up first");
        if (a.passwordHash == null) throw new Problem("This account signs in through " + a.provider);
        if (password == null || !a.passwordHash.equals(hash(a.login, password))) throw new Problem("Wrong password");
        return openSession(a.login);
    }

    /** Signs in through a social provider: the account "name@provider" is made when new. */
    String[] socialSignin(String name, String provider) {
        String slug = name.trim().toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", ".").replaceAll("^\\.|\\.$", "");
        if (slug.isEmpty()) throw new Problem("Enter your name");
        String login = slug + "@" + provider;
        accounts.computeIfAbsent(key(login), k -> new Account(login, null, provider));
        return new String[]{login, openSession(login)};
    }

    /** Opens a session for an existing account (made without a password when missing). */
    String openSession(String login) {
        accounts.computeIfAbsent(key(login), k -> new Account(login.trim(), null, "test"));
        String authKey = randomKey();
        sessions.put(authKey, key(login));
        return authKey;
    }

    boolean logout(String login, String authKey, String token) {
        Account a = session(login, authKey);
        if (a == null) return false;
        sessions.remove(authKey);
        // The device's push token is unregistered with the session.
        if (token != null && token.equals(a.notificationsToken)) a.notificationsState = "0";
        return true;
    }

    /** The account of a live session, or null. */
    Account session(String login, String authKey) {
        if (login == null || authKey == null) return null;
        String owner = sessions.get(authKey);
        return owner != null && owner.equals(key(login)) ? accounts.get(owner) : null;
    }

    Account require(String login, String authKey) {
        Account a = session(login, authKey);
        if (a == null) throw new Problem("Authorization error: please sign in again");
        return a;
    }

    // ---- history ----

    /** The account's entry of the code, added (and the code looked up) when missing. */
    private Entry entry(Account a, String code, String lng) {
        Entry e = a.history.get(code);
        if (e == null) {
            e = new Entry(code, tracker.now());
            a.history.put(code, e);
            tracker.historyItem(code, "", true, lng); // looks the code up (monitoring when unknown)
        }
        return e;
    }

    /** Runs one history action; "get" answers the list, the others null. */
    List<Object> history(Account a, String action, String trackCode, String elementId, String value,
                         String sorting, String lng) {
        if (action == null) action = "get";
        switch (action) {
            case "send": {
                String code = checkedCode(trackCode);
                Entry e = entry(a, code, lng);
                e.active = true;
                return null;
            }
            case "remove": {
                String code = Tracker.normalize(trackCode);
                Entry e = a.history.get(code);
                if (e == null) throw new Problem("Track code " + code + " is not in your list");
                if (e.active) e.active = false;
                else a.history.remove(code);
                return null;
            }
            case "description": {
                // The app sends it 1.5 s after "send" without waiting for it; should it come
                // first, the code is added here.
                String code = checkedCode(elementId);
                Entry e = entry(a, code, lng);
                e.name = value == null ? "" : value.trim();
                return null;
            }
            case "get": {
                List<Entry> entries = new ArrayList<>(a.history.values());
                // The server's own order: the latest added first.
                entries.sort(Comparator.comparing((Entry e) -> e.addedAt).reversed());
                List<Map<String, Object>> items = new ArrayList<>();
                for (Entry e : entries) items.add(tracker.historyItem(e.code, e.name, e.active, lng));
                if ("asc".equals(sorting) || "desc".equals(sorting)) {
                    // By the date of the parcel's last event.
                    Comparator<Map<String, Object>> byDate = Comparator.comparing(Accounts::lastEventTime);
                    items.sort("asc".equals(sorting) ? byDate : byDate.reversed());
                }
                return new ArrayList<>(items);
            }
            default:
                throw new Problem("Unknown action: " + action);
        }
    }

    @SuppressWarnings("unchecked")
    private static LocalDateTime lastEventTime(Map<String, Object> item) {
        String t = (String) ((Map<String, Object>) item.get("lastPoint")).get("operationDateTime");
        return LocalDateTime.parse(t, Data.DATE_TIME);
    }

    static String checkedCode(String trackCode) {
        String code = Tracker.normalize(trackCode);
        if (code.isEmpty()) throw new Problem("Enter a track code");
        if (!Tracker.valid(code)) throw new Problem("Invalid track code: " + code);
        return code;
    }

    // ---- settings ----

    /** Applies settingArray [{"name":"value"},...]; answers the data of a getSettingParams. */
    Map<String, Object> settings(Account a, Object settingArray) {
        List<?> list = settingArray instanceof List ? (List<?>) settingArray : List.of(settingArray);
        Map<String, Object> answer = null;
        for (Object o : list) {
            if (!(o instanceof Map)) throw new Problem("settingArray must hold objects");
            for (Map.Entry<?, ?> s : ((Map<?, ?>) o).entrySet()) {
                String name = String.valueOf(s.getKey());
                String value = s.getValue() == null ? "null" : String.valueOf(s.getValue());
                switch (name) {
                    case "getSettingParams":
                        if (!value.equals("notifications")) throw new Problem("Unknown setting group: " + value);
                        answer = Json.obj("token", a.notificationsToken, "state", a.notificationsState, "language", a.language);
                        break;
                    case "notificationsParams": {
                        String[] p = value.split("\\|\\|", 3);
                        if (p.length < 2 || !(p[0].equals("1") || p[0].equals("0")) || p[1].isEmpty()) {
                            throw new Problem("notificationsParams must be 1||token||device or 0||token||device");
                        }
                        a.notificationsState = p[0];
                        a.notificationsToken = p[1];
                        a.notificationsDevice = p.length > 2 ? p[2] : "";
                        break;
                    }
                    case "inputedNotificationsLanguageCode":
                        a.language = value;
                        break;
                    default:
                        throw new Problem("Unknown setting: " + name);
                }
            }
        }
        return answer;
    }
}
