/*
 * Reads and writes the SDK's saved values in one private SharedPreferences file. It holds the
 * interstitial and rewarded video events URLs, each read with a default supplied by the caller,
 * and the general properties as JSON text. Writes use apply, which updates the in-memory values at
 * once and writes them to disk in the background.
 */
package com.supersonic.mediationsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the SDK's settings for later sessions in its SharedPreferences.
 */
public class SupersonicUtils {
    private static final String PREFERENCES = "supersonic_sdk";
    private static final String IS_EVENTS_URL = "default_is_events_url";
    private static final String RV_EVENTS_URL = "default_rv_events_url";
    private static final String GENERAL_PROPERTIES = "general_properties";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getDefaultISEventsURL(Context context, String defaultUrl) {
        // The given default is returned until a URL has been saved under this key.
        return preferences(context).getString(IS_EVENTS_URL, defaultUrl);
    }

    public static void saveDefaultISEventsURL(Context context, String url) {
        preferences(context).edit().putString(IS_EVENTS_URL, url).apply();
    }

    public static String getDefaultRVEventsURL(Context context, String defaultUrl) {
        return preferences(context).getString(RV_EVENTS_URL, defaultUrl);
    }

    public static void saveDefaultRVEventsURL(Context context, String url) {
        preferences(context).edit().putString(RV_EVENTS_URL, url).apply();
    }

    public static void saveGeneralProperties(Context context, JSONObject properties) {
        // Stored as text, because SharedPreferences holds no JSON type.
        preferences(context).edit().putString(GENERAL_PROPERTIES, properties.toString()).apply();
    }

    /**
     * The properties that the last session saved; an empty object before any.
     */
    public static JSONObject getGeneralProperties(Context context) {
        try {
            // "{}" parses to an empty object when nothing is saved, and a saved string that fails
            // to parse also gives an empty object.
            return new JSONObject(preferences(context).getString(GENERAL_PROPERTIES, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
