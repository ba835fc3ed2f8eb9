package com.pelrorio.adman.data;

/**
 * The ad's media file; duration is in seconds, null when unknown.
 */
public class AdmanSoundData {
    public final String url;
    /**
     * A duration of "0:01:30" parses to 90.
     */
    public final Integer duration;

    public AdmanSoundData(String url, Integer duration) {
        this.url = url;
        this.duration = duration;
    }
}
