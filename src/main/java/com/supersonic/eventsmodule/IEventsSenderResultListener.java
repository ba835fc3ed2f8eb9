/*
 * Receives EventsSender's outcome on the main thread: true only for a 2xx answer.
 */
package com.supersonic.eventsmodule;

public interface IEventsSenderResultListener {
    void onEventsSenderResult(boolean success);
}
