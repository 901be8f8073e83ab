/*
 * Reads loosely typed server JSON. One method reads a flag that may come as a boolean, a number or
 * text. The other walks an object's keys and hands each nested object to a callback.
 */
package com.alnoro.wrenda.commonlibrary.tools.json;

import org.json.JSONObject;

import java.util.Iterator;

/** Lenient readers for JSON from the server. */
public class JsonHelper {

    /**
     * Receives one call per key from iteratorJSON.
     */
    public interface IterateItem {
        /** Called once a key; item is null where the value is not a JSON object. */
        void itemCallback(JSONObject item, String key);
    }

    /**
     * Reads a flag that the server may send as a boolean, a number (0 is false) or a string
     * ("true"/"false", "1"/"0", "yes"/"no"); anything else, or a missing key, gives fallback.
     */
    public static boolean optBoolean(JSONObject json, String key, boolean fallback) {
        // isNull is true both for a missing key and for a JSON null, so both give fallback.
        if (json == null || key == null || json.isNull(key)) {
            return fallback;
        }
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true, 0.5 included; 0 and 0.0 are false.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            // Whitespace around the text is ignored, so " Yes " is true; "2" or "on" give
            // fallback.
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes")) {
                return true;
            }
            if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no")) {
                return false;
            }
        }
        return fallback;
    }

    /** Calls the callback for every key of the object, in the object's order. */
    public static void iteratorJSON(JSONObject json, IterateItem callback) {
        if (json == null || callback == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optJSONObject gives null for arrays, strings and numbers, so the callback still sees
            // those keys.
            callback.itemCallback(json.optJSONObject(key), key);
        }
    }
}
