/*
 * Keeps one shared JSON object of properties, filled by putKey and read by toJSON; both methods
 * lock the instance.
 */
package com.supersonic.mediationsdk.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's and app's properties that go with every batch of events.
 */
public class GeneralProperties {
    /**
     * Created when the class loads, so getProperties needs no lock.
     */
    private static final GeneralProperties mInstance = new GeneralProperties();
    private final JSONObject mProperties = new JSONObject();

    public static GeneralProperties getProperties() {
        return mInstance;
    }

    private GeneralProperties() {
    }

    public synchronized void putKey(String key, Object value) {
        try {
            mProperties.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized JSONObject toJSON() {
        // Returns the live object, so later putKey calls show up in it.
        return mProperties;
    }
}
