package com.supersonic.eventsmodule;

import android.content.Context;

/**
 * Collects an ad unit's events and sends them in batches to the events URL.
 */
public interface IEventsManager {
    void setBackupThreshold(int threshold);

    void setMaxNumberOfEvents(int maxNumber);

    void setEventsUrl(String url, Context context);

    void setIsEventsEnabled(boolean isEventsEnabled);

    void log(EventData event);
}
