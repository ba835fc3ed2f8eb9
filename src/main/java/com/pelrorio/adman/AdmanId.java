package com.pelrorio.adman;

/**
 * Identifies where an ad is shown; siteId may be null, and is then left out of the request path.
 */
public class AdmanId {
    /**
     * When null, the request path is "/adfox" with no site segment.
     */
    public final String siteId;

    public AdmanId(String siteId) {
        this.siteId = siteId;
    }
}
