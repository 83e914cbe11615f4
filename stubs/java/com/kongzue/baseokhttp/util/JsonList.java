// Replaces JsonList of BaseOkHttp/BaseJson (com.kongzue.baseokhttp.util), which is not served here:
// a JSON array of JsonMap / JsonList / plain values, printed through Android's org.json.
package com.kongzue.baseokhttp.util;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Map;

public class JsonList extends ArrayList<Object> {

    /** The entry as a map; an empty map when out of range or not an object. */
    public JsonMap getJsonMap(int index) {
        Object v = index >= 0 && index < size() ? get(index) : null;
        return v instanceof JsonMap ? (JsonMap) v : new JsonMap();
    }

    /** The entry as text; "" when out of range or null. */
    public String getString(int index) {
        Object v = index >= 0 && index < size() ? get(index) : null;
        return v == null ? "" : v.toString();
    }

    /**
     * Removes the first equal entry. A map that equals none (e.g. a row built from getString
     * values, where the parsed entry holds numbers or booleans) removes the first map entry whose
     * values read as the same text for every key of the given map.
     */
    @Override
    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0 && o instanceof Map && !((Map<?, ?>) o).isEmpty()) {
            for (int j = 0; j < size() && i < 0; j++) {
                if (get(j) instanceof Map && sameText((Map<?, ?>) o, (Map<?, ?>) get(j))) i = j;
            }
        }
        if (i < 0) return false;
        remove(i);
        return true;
    }

    private static boolean sameText(Map<?, ?> row, Map<?, ?> entry) {
        for (Map.Entry<?, ?> e : row.entrySet()) {
            Object a = e.getValue(), b = entry.get(e.getKey());
            if (!(a == null ? "" : a.toString()).equals(b == null ? "" : b.toString())) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new JSONArray(this).toString();
    }
}
