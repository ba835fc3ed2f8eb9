package com.pelrorio.adman.data;

/**
 * A statistics URL to call when the event happens; offset and pvalue default to 0.
 */
public class AdmanStatData {
    public final String event;
    public final String url;
    public final int offset;
    public final int pvalue;

    /**
     * Delegates so that all four fields are set in one place.
     */
    public AdmanStatData(String event, String url) {
        this(event, url, 0, 0);
    }

    public AdmanStatData(String event, String url, int offset, int pvalue) {
        this.event = event;
        this.url = url;
        this.offset = offset;
        this.pvalue = pvalue;
    }
}
