/*
 * The stand-in server (stands in for the rider app's backend and Google's web APIs on this
 * machine): the Google Maps web calls the app makes (place autocomplete and details, reverse
 * geocode, directions), answered from the small places file, plus the distance and polyline
 * arithmetic the trip side shares.
 */
package com.caldedex.standin;

import com.caldedex.standin.Http.Reply;
import com.caldedex.standin.Http.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.caldedex.standin.Http.arr;
import static com.caldedex.standin.Http.obj;

/**
 * Reads every entry of places.json into the all list once, when the object is built, and a missing
 * or malformed file stops construction with an IllegalStateException. Each maps call is then
 * answered from that list: text is matched word by word, and coordinates go to the nearest entries
 * by great-circle distance. handle picks the call from the path after /maps/api/ and wraps each
 * answer in Google's status envelope with HTTP 200; only an unknown path gets 404. For directions,
 * the stops are joined by straight segments, each cut into up to 30 points about 300 m apart, so
 * the leg distances, durations and encoded overview polyline all come from that one point list
 * rather than from roads.
 */
final class Places {
    /** Average driving speed used for every duration, in metres per second (25 km/h). */
    static final double SPEED = 25000.0 / 3600.0;

    static final class Place {
        String id, name, address, city, region;
        double lat, lng;
    }

    final List<Place> all = new ArrayList<>();

    Places() {
        try (InputStreamReader in = new InputStreamReader(
                Places.class.getResourceAsStream("/places.json"), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("places")) {
                JsonObject o = e.getAsJsonObject();
                Place p = new Place();
                p.id = o.get("id").getAsString();
                p.name = o.get("name").getAsString();
                p.address = o.get("address").getAsString();
                p.city = o.get("city").getAsString();
                p.region = o.get("region").getAsString();
                p.lat = o.get("lat").getAsDouble();
                p.lng = o.get("lng").getAsDouble();
                all.add(p);
            }
        } catch (Exception e) {
            throw new IllegalStateException("places.json could not be read", e);
        }
    }

    /** Google web paths, relative to /maps/api/; the key and session parameters are ignored. */
    Reply handle(Req r, String sub) {
        switch (sub) {
            case "place/autocomplete/json":
                return autocomplete(r.str("input"), latLng(r.str("location")));
            case "place/details/json":
                return details(r.str("placeid") != null ? r.str("placeid") : r.str("place_id"));
            case "geocode/json":
                return geocode(latLng(r.str("latlng")));
            case "directions/json":
                return directions(r.str("origin"), r.str("destination"), r.str("waypoints"));
            default:
                return new Reply(404, obj("status", "INVALID_REQUEST", "error_message", "Unknown maps path: " + sub));
        }
    }

    private Reply autocomplete(String input, double[] near) {
        if (Http.blank(input)) return google("INVALID_REQUEST", null, null);
        List<Place> found = search(input);
        // Google's autocomplete uses a location only to bias its predictions. Here a given
        // location fully orders the matches, nearest first, and any radius parameter is ignored,
        // because handle never reads one.
        if (near != null) found.sort(Comparator.comparingDouble(p -> distance(near[0], near[1], p.lat, p.lng)));
        JsonArray predictions = new JsonArray();
        for (Place p : found.subList(0, Math.min(5, found.size()))) {
            predictions.add(obj("description", p.name + ", " + p.address, "id", p.id, "place_id", p.id,
                    "reference", p.id, "types", arr(List.of(Http.json("establishment"))),
                    "structured_formatting", obj("main_text", p.name, "secondary_text", p.address)));
        }
        return google(found.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    private Reply details(String placeId) {
        Place p = byId(placeId);
        if (p == null) return google(Http.blank(placeId) ? "INVALID_REQUEST" : "NOT_FOUND", null, null);
        return google("OK", "result", result(p));
    }

    private Reply geocode(double[] at) {
        if (at == null) return google("INVALID_REQUEST", null, null);
        // Google's reverse geocoding describes the given point itself. This instead returns the up
        // to three places of the file nearest to it, each with only a locality component.
        List<Place> sorted = new ArrayList<>(all);
        sorted.sort(Comparator.comparingDouble(p -> distance(at[0], at[1], p.lat, p.lng)));
        JsonArray results = new JsonArray();
        for (Place p : sorted.subList(0, Math.min(3, sorted.size()))) results.add(result(p));
        return google(results.size() == 0 ? "ZERO_RESULTS" : "OK", "results", results);
    }

    /**
     * One route through the points: "via:" waypoints pass through without starting a new leg,
     * plain waypoints end one leg and start the next, as in Google's answer.
     */
    private Reply directions(String origin, String destination, String waypoints) {
        List<double[]> stops = new ArrayList<>();
        List<Boolean> legEnds = new ArrayList<>();
        double[] from = point(origin), to = point(destination);
        if (from == null || to == null) return google("NOT_FOUND", "routes", new JsonArray());
        stops.add(from);
        legEnds.add(true);
        if (!Http.blank(waypoints)) {
            for (String w : waypoints.split("\\|")) {
                // An optimize: entry is only dropped, so waypoints keep the order they were given
                // in and waypoint_order stays empty. Google's directions would reorder them and
                // report the new order.
                if (w.isBlank() || w.startsWith("optimize:")) continue;
                boolean via = w.startsWith("via:");
                double[] p = point(via ? w.substring(4) : w);
                if (p == null) return google("NOT_FOUND", "routes", new JsonArray());
                stops.add(p);
                legEnds.add(!via);
            }
        }
        stops.add(to);
        legEnds.add(true);

        JsonArray legs = new JsonArray();
        List<double[]> overview = new ArrayList<>();
        int legStart = 0;
        for (int i = 1; i < stops.size(); i++) {
            if (!legEnds.get(i)) continue;
            List<double[]> legPath = path(stops.subList(legStart, i + 1));
            double metres = length(legPath);
            double[] a = stops.get(legStart), b = stops.get(i);
            // Google's legs carry turn-by-turn steps and the geocoded addresses of their ends.
            // Here steps is always empty, and each end's address is that of the nearest place in
            // the file, which may lie some way from the point.
            legs.add(obj("distance", obj("text", distanceText(metres), "value", Math.round(metres)),
                    "duration", obj("text", durationText(metres / SPEED), "value", Math.round(metres / SPEED)),
                    "start_address", nearest(a[0], a[1]).address, "end_address", nearest(b[0], b[1]).address,
                    "start_location", latLngObj(a), "end_location", latLngObj(b), "steps", new JsonArray()));
            if (!overview.isEmpty()) legPath = legPath.subList(1, legPath.size());
            overview.addAll(legPath);
            legStart = i;
        }
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (double[] p : overview) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        JsonObject route = obj("summary", "Stand-in route", "legs", legs,
                "overview_polyline", obj("points", encode(overview)),
                "bounds", obj("northeast", latLngObj(new double[]{maxLat, maxLng}),
                        "southwest", latLngObj(new double[]{minLat, minLng})),
                "warnings", new JsonArray(), "waypoint_order", new JsonArray());
        JsonArray routes = new JsonArray();
        routes.add(route);
        return google("OK", "routes", routes);
    }

    private static Reply google(String status, String key, JsonElement value) {
        JsonObject o = obj("status", status);
        if (key != null) o.add(key, value);
        return new Reply(200, o);
    }

    private static JsonObject result(Place p) {
        JsonArray components = new JsonArray();
        components.add(obj("long_name", p.city, "short_name", p.city, "types", arr(List.of(Http.json("locality")))));
        return obj("place_id", p.id, "name", p.name, "formatted_address", p.address,
                "address_components", components,
                "geometry", obj("location", latLngObj(new double[]{p.lat, p.lng})));
    }

    private static JsonObject latLngObj(double[] p) {
        return obj("lat", p[0], "lng", p[1]);
    }

    /** Places whose name, address or city hold every word of the text. */
    List<Place> search(String text) {
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        List<Place> found = new ArrayList<>();
        for (Place p : all) {
            String hay = (p.name + " " + p.address + " " + p.city).toLowerCase(Locale.ROOT);
            boolean hit = true;
            for (String w : words) hit &= hay.contains(w);
            if (hit) found.add(p);
        }
        return found;
    }

    Place byId(String id) {
        for (Place p : all) if (p.id.equals(id)) return p;
        return null;
    }

    Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : all) {
            if (best == null || distance(lat, lng, p.lat, p.lng) < distance(lat, lng, best.lat, best.lng)) best = p;
        }
        return best;
    }

    /** Groups of cities that count as one area: the cities of each region of the places file. */
    JsonArray cityMapping() {
        Map<String, List<String>> regions = new LinkedHashMap<>();
        for (Place p : all) {
            List<String> cities = regions.computeIfAbsent(p.region, k -> new ArrayList<>());
            if (!cities.contains(p.city)) cities.add(p.city);
        }
        JsonArray mapping = new JsonArray();
        for (List<String> cities : regions.values()) {
            JsonArray group = new JsonArray();
            cities.forEach(group::add);
            mapping.add(group);
        }
        return mapping;
    }

    /** "a,b", "lat/lng: (a,b)", "place_id:ID" or a place's name. */
    private double[] point(String s) {
        if (Http.blank(s)) return null;
        double[] p = latLng(s);
        if (p != null) return p;
        Place place;
        if (s.startsWith("place_id:")) {
            place = byId(s.substring(9));
        } else {
            List<Place> found = search(s);
            place = found.isEmpty() ? null : found.get(0);
        }
        return place == null ? null : new double[]{place.lat, place.lng};
    }

    /** Reads "a,b" and the app's LatLng text "lat/lng: (a,b)". */
    static double[] latLng(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.startsWith("lat/lng:")) t = t.substring(8).replace("(", "").replace(")", "");
        String[] parts = t.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double length(List<double[]> path) {
        double sum = 0;
        for (int i = 1; i < path.size(); i++) {
            sum += distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
        }
        return sum;
    }

    /** Heading from a to b in degrees, 0 = north, clockwise. */
    static double bearing(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dl) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** The straight legs between the points, with a point about every 300 m along each. */
    static List<double[]> path(List<double[]> points) {
        List<double[]> out = new ArrayList<>();
        out.add(points.get(0));
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            int n = (int) Math.min(30, Math.max(1, Math.ceil(distance(a[0], a[1], b[0], b[1]) / 300)));
            for (int k = 1; k <= n; k++) {
                out.add(new double[]{a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n});
            }
        }
        return out;
    }

    /** Google's encoded polyline: each coordinate times 1e5, as a delta, in 5-bit chunks plus 63. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - lastLat);
            encodeValue(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static List<double[]> decode(String encoded) {
        List<double[]> out = new ArrayList<>();
        int i = 0;
        long lat = 0, lng = 0;
        try {
            while (i < encoded.length()) {
                long[] v = new long[2];
                for (int c = 0; c < 2; c++) {
                    long result = 0;
                    int shift = 0, b;
                    do {
                        b = encoded.charAt(i++) - 63;
                        result |= (long) (b & 0x1f) << shift;
                        shift += 5;
                    } while (b >= 0x20);
                    v[c] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
                }
                lat += v[0];
                lng += v[1];
                out.add(new double[]{lat / 1e5, lng / 1e5});
            }
        } catch (IndexOutOfBoundsException e) {
            return new ArrayList<>();
        }
        return out;
    }

    static String distanceText(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000);
    }

    static String durationText(double seconds) {
        long mins = Math.max(1, Math.round(seconds / 60));
        if (mins < 60) return mins + (mins == 1 ? " min" : " mins");
        long h = mins / 60, m = mins % 60;
        return h + (h == 1 ? " hour" : " hours") + (m == 0 ? "" : " " + m + (m == 1 ? " min" : " mins"));
    }
}
