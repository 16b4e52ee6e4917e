// Part of the stand-in for the app's server, which can't be had. JDK only.
package stubserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the server's data folder (default stubs/server/data). All files are UTF-8 text; '#' starts
 * a comment line; columns are separated by '|' (spaces around it are trimmed); '-' alone is an
 * empty value.
 *
 * Times: "-N HH:mm" = N days before the load date at HH:mm ("+N HH:mm" after it); "-Nh" / "-Nm" =
 * N hours / minutes before the load moment; or absolute "dd.MM.yyyy HH:mm". So answers stay
 * realistic whatever the date.
 *
 * Texts that have translations (event type/attribute/place/information, and the parcel's
 * country, city, address, name, price and value fields): "original [en] English text [ru] Русский
 * текст". The translated field of an answer takes the requested language (lng) when present, else
 * the original; lng=null (the app's "Original") gives the original.
 *
 * - apikeys.properties: apiKey=secret.
 * - parcels.txt: "parcel CODE" starts a parcel; then "name = value" lines (added, checked,
 *   mailType, fromCountryCode, fromCountry, destinationCountryCode, destinationCountry,
 *   destinationPostalCode, destinationCity, destinationAddress, destinationName,
 *   collectOnDeliveryPrice, declaredValue, trackCodeModified, mergedTrackCodes) and
 *   "event | when [+Nm] | kind | serviceName | postalCode | weight g | source | type | attribute |
 *   place [| information]" lines. kind: accepted, transit, export, import, customs, awaiting
 *   (at the pickup point), delivered. "+Nm" after the time = the server learned of the event N
 *   minutes after it happened (eventDateTime); an event is seen only once that moment is past.
 *   "added" = when the code entered the server's base; "checked" (optional) = when the server
 *   last looked the code up before it started, so a first cache answer can already be stale.
 * - delivered.txt: "mailType | fromCountryCode | destinationCountryCode | days" of past deliveries,
 *   the sample deliveredStat is computed from (together with the delivered parcels above).
 * - rates.txt: "day | mmvb | aliexpress", day = "0" today, "-N" N days ago, or "dd.MM.yyyy".
 * - users.txt: "user | login | password" and "track | login | code | active|archive | name".
 */
final class Data {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** A text with its translations by language code. */
    static final class Text {
        final String original;
        final Map<String, String> translations = new LinkedHashMap<>();

        Text(String spec) {
            String[] parts = spec.split("\\s*\\[([a-z]{2})\\]\\s*", -1);
            Matcher m = Pattern.compile("\\[([a-z]{2})\\]").matcher(spec);
            original = parts[0].trim();
            int i = 1;
            while (m.find() && i < parts.length) translations.put(m.group(1), parts[i++].trim());
        }

        /** The text in lng when the data has it, else the original ("null" = original). */
        String in(String lng) {
            String t = lng == null ? null : translations.get(lng);
            return t != null ? t : original;
        }
    }

    static final class Event {
        LocalDateTime operation;
        LocalDateTime known;
        String kind, service, postalCode, source;
        int weight;
        Text type, attribute, place, information;
    }

    static final class Parcel {
        final String code;
        LocalDateTime added;
        LocalDateTime checked;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Event> events = new ArrayList<>();

        Parcel(String code) {
            this.code = code;
        }

        String field(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }
    }

    static final class Delivery {
        String mailType, from, to;
        int days;
    }

    static final class UserSeed {
        String login, password;
        final List<String[]> tracks = new ArrayList<>(); // code, active|archive, name
    }

    final LocalDateTime loadedAt;
    final Properties apiKeys = new Properties();
    final Map<String, Parcel> parcels = new LinkedHashMap<>();
    /** A merged code -> the code of the parcel it is merged into. */
    final Map<String, String> aliases = new LinkedHashMap<>();
    final List<Delivery> deliveries = new ArrayList<>();
    /** date -> {mmvb, aliexpress} */
    final TreeMap<LocalDate, String[]> rates = new TreeMap<>();
    final Map<String, UserSeed> users = new LinkedHashMap<>();

    Data(Path folder, LocalDateTime now) throws IOException {
        this.loadedAt = now;
        try (Reader r = Files.newBufferedReader(folder.resolve("apikeys.properties"), StandardCharsets.UTF_8)) {
            apiKeys.load(r);
        }
        loadParcels(lines(folder.resolve("parcels.txt")));
        for (String line : lines(folder.resolve("delivered.txt"))) {
            String[] c = columns(line, 4);
            Delivery d = new Delivery();
            d.mailType = c[0];
            d.from = c[1];
            d.to = c[2];
            d.days = Integer.parseInt(c[3]);
            deliveries.add(d);
        }
        for (String line : lines(folder.resolve("rates.txt"))) {
            String[] c = columns(line, 3);
            LocalDate day = c[0].matches("[+-]?\\d+")
                    ? now.toLocalDate().plusDays(Integer.parseInt(c[0])) : LocalDate.parse(c[0], DATE);
            rates.put(day, new String[]{c[1], c[2]});
        }
        for (String line : lines(folder.resolve("users.txt"))) {
            String[] c = columns(line, 3);
            if (c[0].equals("user")) {
                UserSeed u = new UserSeed();
                u.login = c[1];
                u.password = c[2];
                users.put(u.login, u);
            } else if (c[0].equals("track")) {
                String[] t = columns(line, 5);
                UserSeed u = users.get(t[1]);
                if (u == null) throw new IOException("users.txt: track for unknown user " + t[1]);
                u.tracks.add(new String[]{t[2], t[3], t[4]});
            }
        }
    }

    private void loadParcels(List<String> lines) throws IOException {
        Parcel p = null;
        for (String line : lines) {
            if (line.startsWith("parcel ")) {
                p = new Parcel(line.substring(7).trim());
                p.added = loadedAt;
                parcels.put(p.code, p);
            } else if (p == null) {
                throw new IOException("parcels.txt: '" + line + "' before any parcel");
            } else if (line.startsWith("event")) {
                String[] c = columns(line, 11);
                Event e = new Event();
                Matcher lag = Pattern.compile("^(.*?)\\s+\\+(\\d+)m$").matcher(c[1]);
                if (lag.matches()) {
                    e.operation = time(lag.group(1));
                    e.known = e.operation.plusMinutes(Long.parseLong(lag.group(2)));
                } else {
                    e.operation = time(c[1]);
                    e.known = e.operation;
                }
                e.kind = c[2];
                e.service = c[3];
                e.postalCode = c[4];
                e.weight = c[5].isEmpty() ? 0 : Integer.parseInt(c[5]);
                e.source = c[6];
                e.type = new Text(c[7]);
                e.attribute = new Text(c[8]);
                e.place = new Text(c[9]);
                e.information = new Text(c[10]);
                p.events.add(e);
            } else {
                int eq = line.indexOf('=');
                if (eq < 0) throw new IOException("parcels.txt: bad line '" + line + "'");
                String name = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (value.equals("-")) value = "";
                if (name.equals("added")) p.added = time(value);
                else if (name.equals("checked")) p.checked = time(value);
                else p.fields.put(name, value);
            }
        }
        for (Parcel parcel : parcels.values()) {
            parcel.events.sort((a, b) -> a.operation.compareTo(b.operation));
            for (String merged : parcel.field("mergedTrackCodes").split(",")) {
                merged = merged.trim();
                if (!merged.isEmpty() && !parcels.containsKey(merged)) aliases.put(merged, parcel.code);
            }
        }
    }

    /** Resolves a time of the data files (see the class comment). */
    LocalDateTime time(String spec) {
        Matcher m = Pattern.compile("^([+-]\\d+)\\s+(\\d{1,2}:\\d{2})$").matcher(spec);
        if (m.matches()) {
            return loadedAt.toLocalDate().plusDays(Integer.parseInt(m.group(1)))
                    .atTime(LocalTime.parse(m.group(2).length() == 4 ? "0" + m.group(2) : m.group(2)));
        }
        m = Pattern.compile("^-(\\d+)([hm])$").matcher(spec);
        if (m.matches()) {
            long n = Long.parseLong(m.group(1));
            return (m.group(2).equals("h") ? loadedAt.minusHours(n) : loadedAt.minusMinutes(n)).withNano(0);
        }
        return LocalDateTime.parse(spec, DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    /** The non-empty, non-comment lines of a file, trimmed. */
    private static List<String> lines(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) out.add(line);
        }
        return out;
    }

    /** Splits a '|' line into exactly n trimmed columns (missing ones are ""; "-" is ""). */
    private static String[] columns(String line, int n) {
        String[] raw = line.split("\\|", -1);
        String[] c = new String[n];
        for (int i = 0; i < n; i++) {
            String v = i < raw.length ? raw[i].trim() : "";
            c[i] = v.equals("-") ? "" : v;
        }
        return c;
    }
}
