/*
 * Converts JSON text into a flat string map with org.json, or into a typed model with Gson. Both
 * return null on bad input instead of throwing.
 */
package com.im.imlogic;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON helpers: a flat object as a string map, and Gson models.
 */
public class IMJsonHelper {

    /**
     * Each value is kept as its string form. Null for null, empty or non-object input.
     */
    public static Map<String, String> toStringKVMap(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Nested values keep their JSON text and a JSON null becomes "null", so
                // {"a":1,"b":{"c":2}} gives a="1" and b="{\"c\":2}".
                map.put(key, String.valueOf(object.get(key)));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null for null input or JSON that does not fit the class.
     */
    public static <T> T modelFromJson(String json, Class<T> cls) {
        try {
            // A new Gson is made per call; a null string or JSON that does not match the class
            // yields null.
            return new Gson().fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }
}
