/*
 * Holds one parsed ad in final fields set once by the constructor; callers read the fields
 * directly.
 */
package com.pelrorio.adman.data;

import java.util.List;

/**
 * One ad as a source parsed it; values the source did not find are null.
 */
public class AdmanData {
    public final String id;
    public final String campaignId;
    public final String url;
    public final String title;
    public final AdmanSoundData sound;
    public final AdmanBannerData banner;
    /**
     * The statistics URLs, each tagged with its event name; the list is kept as passed, not
     * copied.
     */
    public final List<AdmanStatData> stat;
    public final AdmanSettingsData settings;

    public AdmanData(String id, String campaignId, String url, String title, AdmanSoundData sound,
                     AdmanBannerData banner, List<AdmanStatData> stat, AdmanSettingsData settings) {
        this.id = id;
        this.campaignId = campaignId;
        this.url = url;
        this.title = title;
        this.sound = sound;
        this.banner = banner;
        this.stat = stat;
        this.settings = settings;
    }
}
