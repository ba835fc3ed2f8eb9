/*
 * Turns a batch of EventData into the JSON string that is posted; subclasses inherit format
 * unchanged.
 */
package com.supersonic.mediationsdk.events;

import com.supersonic.eventsmodule.EventData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a batch of events and the general properties as the one JSON document that is sent.
 */
public abstract class EventsFormatter {

    public String format(ArrayList<EventData> events, JSONObject generalProperties) {
        try {
            JSONArray array = new JSONArray();
            // An empty list gives an empty events array.
            for (EventData event : events) {
                JSONObject item = new JSONObject();
                item.put("eventId", event.getEventId());
                item.put("timestamp", event.getTimeStamp());
                // The stored string is parsed back, so additionalData nests as an object, not a
                // quoted string.
                item.put("additionalData", new JSONObject(event.getAdditionalData()));
                array.put(item);
            }
            JSONObject document = new JSONObject();
            // With null properties, org.json removes the key, so the document holds only "events".
            document.put("generalProperties", generalProperties);
            document.put("events", array);
            return document.toString();
        } catch (JSONException e) {
            // A JSONException becomes unchecked here, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
