/*
 * String and JSON helpers that turn missing or bad input into empty results instead of exceptions.
 */
package com.es.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LangUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Never returns null: null, empty or malformed input gives an empty object.
     */
    public static JSONObject parseJsonObject(String s) {
        if (!isEmpty(s)) {
            try {
                return new JSONObject(s);
            } catch (JSONException e) {
                // Malformed JSON is logged as a warning, then falls through to the empty object.
                LogUtils.w(e, "Failed to parse JSON object");
            }
        }
        return new JSONObject();
    }
}
