// Replaces JsonMap of BaseOkHttp/BaseJson (com.kongzue.baseokhttp.util), which is not served here:
// a lenient JSON object over Android's org.json (unquoted keys are accepted; bad text gives an empty map).
package com.kongzue.baseokhttp.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class JsonMap extends LinkedHashMap<String, Object> {

    public JsonMap() {
    }

    public JsonMap(String json) {
        try {
            Object v = new JSONTokener(json).nextValue();
            if (v instanceof JSONObject) putAll((JsonMap) wrap(v));
        } catch (Exception ignored) {
            // not JSON: stays empty
        }
    }

    /** Turns org.json values into JsonMap / JsonList / plain values (JSON null -> null). */
    static Object wrap(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            JsonMap m = new JsonMap();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, wrap(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            JsonList l = new JsonList();
            for (int i = 0; i < a.length(); i++) l.add(wrap(a.get(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /** The value as text; "" when missing or null. */
    public String getString(String key) {
        Object v = get(key);
        return v == null ? "" : v.toString();
    }

    /** Stores a value under key. */
    public JsonMap set(String key, Object value) {
        put(key, value);
        return this;
    }

    /** The nested object; an empty map when missing or not an object. */
    public JsonMap getJsonMap(String key) {
        Object v = get(key);
        return v instanceof JsonMap ? (JsonMap) v : new JsonMap();
    }

    /** The nested array; an empty list when missing or not an array. */
    public JsonList getList(String key) {
        Object v = get(key);
        return v instanceof JsonList ? (JsonList) v : new JsonList();
    }

    /** Prints JSON (Android's JSONObject, so "/" is written as "\/"). */
    @Override
    public String toString() {
        return new JSONObject(this).toString();
    }
}
