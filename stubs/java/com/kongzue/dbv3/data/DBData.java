// Replaces DBData of DB v3 (com.kongzue.dbv3), which is not served here: one row, field name -> text value.
package com.kongzue.dbv3.data;

import java.util.LinkedHashMap;

public class DBData {
    /** Fields in the order they were set; values kept as text (null allowed). */
    public final LinkedHashMap<String, String> fields = new LinkedHashMap<>();

    public DBData set(String key, Object value) {
        fields.put(key, value == null ? null : String.valueOf(value));
        return this;
    }

    /** The field as text; "" when absent or null. */
    public String getString(String key) {
        String v = fields.get(key);
        return v == null ? "" : v;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
