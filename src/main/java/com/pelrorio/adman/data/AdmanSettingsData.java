package com.pelrorio.adman.data;

/**
 * Whether the ad may be skipped, and from which second; skipTime is null when not given.
 */
public class AdmanSettingsData {
    public final boolean skipable;
    /**
     * In seconds; "00:05" in the ad becomes 5.
     */
    public final Integer skipTime;

    public AdmanSettingsData(boolean skipable, Integer skipTime) {
        this.skipable = skipable;
        this.skipTime = skipTime;
    }
}
