// Replaces DB v3 (com.kongzue.dbv3), which is not served here: named tables of free-form rows on
// Android's SQLite. Each table gets a column per field name (added on demand), rows keep insertion
// order (_id), and every value is bound as a parameter.
package com.kongzue.dbv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kongzue.dbv3.data.DBData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DB {
    private static SQLiteDatabase db;

    /** Opens (or creates) the database file "name.db" of this context; the flag (debug logging) is not used. */
    public static synchronized void init(Context context, String name, boolean debug) {
        db = context.getApplicationContext().openOrCreateDatabase(name + ".db", Context.MODE_PRIVATE, null);
    }

    public static Table getTable(String name) {
        if (db == null) throw new IllegalStateException("DB.init was not called");
        return new Table(name);
    }

    /** Quotes an identifier for SQL (names come from the code, values never go here). */
    private static String q(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public static class Table {
        private final String name;

        Table(String name) {
            this.name = name;
        }

        /** Creates the table and any missing field column; returns the columns. */
        private Set<String> ensure(DBData data) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + q(name) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> cols = new LinkedHashSet<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + q(name) + ")", null);
            while (c.moveToNext()) cols.add(c.getString(c.getColumnIndex("name")));
            c.close();
            for (String k : data == null ? cols : data.fields.keySet()) {
                if (cols.add(k)) db.execSQL("ALTER TABLE " + q(name) + " ADD COLUMN " + q(k) + " TEXT");
            }
            return cols;
        }

        /** All rows in insertion order; null columns are left out of a row. */
        public List<DBData> find() {
            List<DBData> list = new ArrayList<>();
            synchronized (DB.class) {
                // columns named, not *: a cached "SELECT *" keeps the columns of before an ADD COLUMN
                StringBuilder cols = new StringBuilder();
                for (String k : ensure(null)) cols.append(cols.length() == 0 ? "" : ",").append(q(k));
                Cursor c = db.rawQuery("SELECT " + cols + " FROM " + q(name) + " ORDER BY _id", null);
                while (c.moveToNext()) {
                    DBData d = new DBData();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (!"_id".equals(c.getColumnName(i)) && !c.isNull(i)) d.set(c.getColumnName(i), c.getString(i));
                    }
                    list.add(d);
                }
                c.close();
            }
            return list;
        }

        public boolean add(DBData data) {
            synchronized (DB.class) {
                ensure(data);
                StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
                for (String k : data.fields.keySet()) {
                    cols.append(cols.length() == 0 ? "" : ",").append(q(k));
                    marks.append(marks.length() == 0 ? "?" : ",?");
                }
                db.execSQL("INSERT INTO " + q(name) + (cols.length() == 0 ? " DEFAULT VALUES"
                        : " (" + cols + ") VALUES (" + marks + ")"), data.fields.values().toArray());
                return true;
            }
        }

        /** Deletes every row whose fields equal all the fields set in data. */
        public boolean delete(DBData data) {
            synchronized (DB.class) {
                if (data.fields.isEmpty()) return false;
                ensure(data);
                StringBuilder where = new StringBuilder();
                for (String k : data.fields.keySet()) where.append(where.length() == 0 ? "" : " AND ").append(q(k)).append(" IS ?");
                db.execSQL("DELETE FROM " + q(name) + " WHERE " + where, data.fields.values().toArray());
                return true;
            }
        }

        public boolean deleteTable() {
            synchronized (DB.class) {
                db.execSQL("DROP TABLE IF EXISTS " + q(name));
                return true;
            }
        }
    }
}
