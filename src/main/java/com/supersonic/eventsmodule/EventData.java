/*
 * Holds one event for storage and sending. The id and time are fixed, while keys can still be
 * added to the additional data until getAdditionalData serializes it.
 */
package com.supersonic.eventsmodule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SDK event: its id, the time it was made (milliseconds), and a JSON object of additional data.
 */
public class EventData {
    private final int mEventId;
    private final long mTimeStamp;
    private final JSONObject mAdditionalData;

    public EventData(int eventId, JSONObject additionalData) {
        // Stamps the event with the current wall-clock time in milliseconds.
        this(eventId, System.currentTimeMillis(), additionalData);
    }

    public EventData(int eventId, long timeStamp, JSONObject additionalData) {
        mEventId = eventId;
        mTimeStamp = timeStamp;
        // A null object becomes an empty one, so getAdditionalData gives "{}" instead of failing.
        mAdditionalData = additionalData == null ? new JSONObject() : additionalData;
    }

    public int getEventId() {
        return mEventId;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public String getAdditionalData() {
        // Serialized on each call, so callers get a snapshot string, not the live object.
        return mAdditionalData.toString();
    }

    public void addToAdditionalData(String key, Object value) {
        try {
            // org.json rejects a null key or a NaN or infinite number; the error is printed and
            // the data left unchanged.
            mAdditionalData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
