/*
 * Wraps org.json lookups so that a null object or a missing or unfitting key gives the caller's
 * default.
 */
package com.melberen.culturalllibrary;

import org.json.JSONObject;

// Lesen aus JSON mit Vorgabewert, wenn der Schlüssel fehlt oder der Wert nicht passt
public class JSONUtil {

    public static String getString(JSONObject o, String key, String def) {
        // optString would turn a JSON null into the text "null", so explicit null values are
        // caught here and return def.
        if (o == null || !o.has(key) || o.isNull(key)) {
            return def;
        }
        return o.optString(key, def);
    }

    public static int getInt(JSONObject o, String key, int def) {
        // A null JSONObject gives def before any lookup, so callers may pass optJSONObject results
        // directly.
        return o == null ? def : o.optInt(key, def);
    }

    public static long getLong(JSONObject o, String key, long def) {
        return o == null ? def : o.optLong(key, def);
    }

    public static double getDouble(JSONObject o, String key, double def) {
        return o == null ? def : o.optDouble(key, def);
    }
}
