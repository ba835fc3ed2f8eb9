/*
 * Formats interstitial batches with the inherited format, adding nothing of its own.
 */
package com.supersonic.mediationsdk.events;

public class InterstitialEventsFormatter extends EventsFormatter {
}
