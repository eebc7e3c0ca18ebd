/*
 * The stand-in server (stands in for the rider app's backend and Google's web APIs on this
 * machine): one HTTP request and its JSON reply, and the small JSON helpers the handlers share.
 */
package com.caldedex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

final class Http {
    private Http() {
    }

    /** One request: the JSON or form body and the query parameters are read through the same getters. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers;
        final JsonObject body;
        int riderId;

        Req(String method, String path, Map<String, String> query, Map<String, String> headers, JsonObject body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        JsonElement get(String key) {
            JsonElement e = body.get(key);
            if (e == null && query.containsKey(key)) e = new JsonPrimitive(query.get(key));
            return e == null || e.isJsonNull() ? null : e;
        }

        String str(String key) {
            JsonElement e = get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        }

        Double dbl(String key) {
            return number(get(key));
        }

        Integer integer(String key) {
            Double d = dbl(key);
            return d == null ? null : (int) Math.round(d);
        }
    }

    static final class Reply {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    static Reply ok(String msg, JsonElement data) {
        JsonObject o = obj("status", true, "msg", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return new Reply(200, o);
    }

    /** An error reply; its text is under both "msg" and "message", the two keys the app reads error bodies by. */
    static Reply fail(int code, String msg) {
        return new Reply(code, obj("status", false, "msg", msg, "message", msg));
    }

    /** Builds an object from key, value pairs; a value may be null, a number, text, a boolean or JSON. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static Double dbl(JsonObject o, String key) {
        return o == null ? null : number(o.get(key));
    }

    static Double number(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
