// Part of the stand-in for the app's server, which can't be had. JDK only.
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Snapshots of track codes and the answers built from them. A snapshot is what the server saw of
 * a parcel's carrier events at the moment it was taken: the events it had learned of by then.
 * type=cache answers the last snapshot (taking a first one when there is none); type=update takes
 * a new one. A code the data does not know is registered for monitoring and answered with the
 * one "entered into the base for automatic monitoring" event.
 */
final class Tracker {

    /** The sentence MainActivity compares (and replaces with its no_result_found text). */
    static final String MONITORING_SENTENCE =
            "Трек-код внесен в базу tracker.example для автоматического мониторинга.";

    static final class Snapshot {
        final LocalDateTime takenAt;
        final List<Data.Event> events;

        Snapshot(LocalDateTime takenAt, List<Data.Event> events) {
            this.takenAt = takenAt;
            this.events = events;
        }
    }

    /** What an answer about one code is computed from. */
    final class View {
        final String code;            // the code the answer is about (a merged code's parcel)
        final Data.Parcel parcel;     // null for a code only monitored
        final Snapshot snapshot;
        final List<Data.Event> events;
        final LocalDateTime created;
        final Data.Event first, last, delivered;
        final boolean awaiting;
        final boolean carrierEvents;

        View(String requested, boolean update) {
            code = resolve(requested);
            parcel = data.parcels.get(code);
            if (parcel == null) monitored.putIfAbsent(code, now());
            created = parcel != null ? parcel.added : monitored.get(code);
            Snapshot s = snapshots.get(code);
            if (s == null || update) {
                LocalDateTime at = (s == null && parcel != null && parcel.checked != null) ? parcel.checked : now();
                List<Data.Event> seen = new ArrayList<>();
                if (parcel != null) {
                    for (Data.Event e : parcel.events) if (!e.known.isAfter(at)) seen.add(e);
                }
                s = new Snapshot(at, seen);
                snapshots.put(code, s);
            }
            snapshot = s;
            carrierEvents = !s.events.isEmpty();
            events = carrierEvents ? s.events : List.of(monitoringEvent(created));
            first = events.get(0);
            last = events.get(events.size() - 1);
            Data.Event d = null;
            for (Data.Event e : events) if ("delivered".equals(e.kind)) { d = e; break; }
            delivered = d;
            awaiting = d == null && "awaiting".equals(last.kind);
        }

        String field(String name) {
            return parcel == null ? "" : parcel.field(name);
        }

        String text(String name, String lng) {
            return new Data.Text(field(name)).in(lng);
        }

        int diffMinutes() {
            return (int) Math.max(0, ChronoUnit.MINUTES.between(snapshot.takenAt, now()));
        }

        /** The day the counting stops: delivery, else today. */
        LocalDate endDay() {
            return delivered != null ? delivered.operation.toLocalDate() : now().toLocalDate();
        }

        int daysInTransit() {
            if (!carrierEvents) return 0;
            return (int) Math.max(0, ChronoUnit.DAYS.between(first.operation.toLocalDate(), endDay()));
        }

        int daysTracking() {
            return (int) Math.max(0, ChronoUnit.DAYS.between(created.toLocalDate(), endDay()));
        }

        int weight() {
            for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).weight > 0) return events.get(i).weight;
            return 0;
        }

        boolean merged() {
            return !field("mergedTrackCodes").isEmpty();
        }
    }

    private final Data data;
    private final Supplier<LocalDateTime> clock;
    private final Map<String, Snapshot> snapshots = new HashMap<>();
    /** Codes not in the data -> when they were registered for monitoring. */
    private final Map<String, LocalDateTime> monitored = new LinkedHashMap<>();

    Tracker(Data data, Supplier<LocalDateTime> clock) {
        this.data = data;
        this.clock = clock;
    }

    LocalDateTime now() {
        return clock.get();
    }

    static String normalize(String code) {
        return code == null ? "" : code.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    static boolean valid(String code) {
        return code.matches("^[0-9A-Za-zА-Яа-яЁё-]{8,30}$");
    }

    String resolve(String code) {
        return data.parcels.containsKey(code) ? code : data.aliases.getOrDefault(code, code);
    }

    private static Data.Event monitoringEvent(LocalDateTime at) {
        Data.Event e = new Data.Event();
        e.operation = at;
        e.known = at;
        e.kind = "registered";
        e.service = "";
        e.postalCode = "";
        e.source = "";
        e.type = new Data.Text("");
        e.attribute = new Data.Text(MONITORING_SENTENCE);
        e.place = new Data.Text("");
        e.information = new Data.Text("");
        return e;
    }

    static String fmt(LocalDateTime t) {
        return t == null ? "" : t.format(Data.DATE_TIME);
    }

    /** The plain tracking answer: {"status":"ok","data":{...},"deliveredStat":{...}|null}. */
    Map<String, Object> trackingAnswer(String code, boolean update, String lng) {
        View v = new View(code, update);
        List<Object> events = new ArrayList<>();
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Data.Event e : v.events) {
            Map<String, Object> ev = event(e, lng);
            events.add(ev);
            groups.computeIfAbsent(e.service, k -> new ArrayList<>()).add(ev);
        }
        Map<String, Object> d = Json.obj(
                "trackCode", v.code,
                "trackUpdateDiffMinutes", v.diffMinutes(),
                "trackCreationDateTime", fmt(v.created),
                "trackUpdateDateTime", fmt(v.snapshot.takenAt),
                "trackFirstOperationDateTime", fmt(v.first.operation),
                "trackDeliveredDateTime", v.delivered == null ? "" : fmt(v.delivered.operation),
                "fromCountryCode", v.field("fromCountryCode"),
                "fromCountry", v.text("fromCountry", lng),
                "destinationCountryCode", v.field("destinationCountryCode"),
                "destinationCountry", v.text("destinationCountry", lng),
                "destinationPostalCode", v.field("destinationPostalCode"),
                "destinationCity", v.text("destinationCity", lng),
                "destinationAddress", v.text("destinationAddress", lng),
                "destinationName", v.text("destinationName", lng),
                "collectOnDeliveryPrice", v.text("collectOnDeliveryPrice", lng),
                "declaredValue", v.text("declaredValue", lng),
                "deliveredStatus", v.delivered != null ? 1 : 0,
                "awaitingStatus", v.awaiting ? 1 : 0,
                "trackCodeModified", v.field("trackCodeModified"),
                "mergedTrackCodes", v.field("mergedTrackCodes"),
                "itemWeight", v.weight(),
                "daysInTransit", String.valueOf(v.daysInTransit()),
                "daysTracking", String.valueOf(v.daysTracking()),
                "events", events,
                "groupedEvents", new ArrayList<>(groups.values()));
        return Json.obj("status", "ok", "data", d, "deliveredStat", deliveredStat(v.parcel));
    }

    private static Map<String, Object> event(Data.Event e, String lng) {
        return Json.obj(
                "operationDateTime", fmt(e.operation),
                "eventDateTime", fmt(e.known),
                "operationAttributeOriginal", e.attribute.original,
                "operationAttributeTranslated", e.attribute.in(lng),
                "operationTypeOriginal", e.type.original,
                "operationTypeTranslated", e.type.in(lng),
                "operationPlaceNameOriginal", e.place.original,
                "operationPlaceNameTranslated", e.place.in(lng),
                "operationPlacePostalCode", e.postalCode,
                "operationAttributeInformation", e.information.in(lng),
                "serviceName", e.service,
                "source", e.source,
                "itemWeight", e.weight);
    }

    /**
     * Average and longest delivery time of past deliveries of the same mail type on the same
     * route (or of the same mail type on any route when the route has none), from delivered.txt
     * and the delivered parcels of the data. null when the parcel has no mail type or no sample.
     */
    Map<String, Object> deliveredStat(Data.Parcel p) {
        if (p == null || p.field("mailType").isEmpty()) return null;
        String type = p.field("mailType");
        List<Integer> route = new ArrayList<>();
        List<Integer> any = new ArrayList<>();
        for (Data.Delivery d : data.deliveries) {
            if (!d.mailType.equals(type)) continue;
            any.add(d.days);
            if (d.from.equals(p.field("fromCountryCode")) && d.to.equals(p.field("destinationCountryCode"))) route.add(d.days);
        }
        for (Data.Parcel o : data.parcels.values()) {
            if (!o.field("mailType").equals(type) || o.events.isEmpty()) continue;
            for (Data.Event e : o.events) {
                if (!"delivered".equals(e.kind)) continue;
                int days = (int) ChronoUnit.DAYS.between(o.events.get(0).operation.toLocalDate(), e.operation.toLocalDate());
                any.add(days);
                if (o.field("fromCountryCode").equals(p.field("fromCountryCode"))
                        && o.field("destinationCountryCode").equals(p.field("destinationCountryCode"))) route.add(days);
                break;
            }
        }
        List<Integer> sample = route.isEmpty() ? any : route;
        if (sample.isEmpty()) return null;
        int max = 0;
        long sum = 0;
        for (int d : sample) {
            sum += d;
            max = Math.max(max, d);
        }
        return Json.obj("type", type,
                "averageDeliveryDays", (int) Math.round((double) sum / sample.size()),
                "maxDeliveryDays", max);
    }

    /** One infoData item of the history answer. */
    Map<String, Object> historyItem(String code, String name, boolean active, String lng) {
        View v = new View(code, false);
        Data.Event e = v.last;
        Map<String, Object> lastPoint = Json.obj(
                "eventDateTime", fmt(e.known),
                "operationDateTime", fmt(e.operation),
                "operation", e.type.in(lng),
                "operationAttribute", e.attribute.in(lng),
                "operationAttributeOriginal", e.attribute.original,
                "operationAttributeTranslated", e.attribute.in(lng),
                "operationAttributeInformation", e.information.in(lng),
                "operationPlaceName", e.place.in(lng),
                "operationPlaceNameOriginal", e.place.original,
                "operationPlaceNameTranslated", e.place.in(lng),
                "operationPlacePostalCode", e.postalCode,
                "serviceName", e.service);
        return Json.obj(
                "trackCode", code,
                "track_name", name == null ? "" : name,
                "trackCreationDateTime", fmt(v.created),
                "trackUpdateDateTime", fmt(v.snapshot.takenAt),
                "firstDeliveryDateTime", fmt(v.first.operation),
                "trackUpdateDiffMinutes", v.diffMinutes(),
                "status", active ? "1" : "0",
                "deliveredStatus", v.delivered != null ? "1" : "0",
                "awaiting", v.awaiting ? "true" : "false",
                "merged", v.merged() ? "true" : "false",
                "lastPoint", lastPoint);
    }
}
