/*
 * Fetches an ad description as XML over HTTPS and turns it into AdmanData. request builds the URL
 * with an optional site id path segment, a device id and a preview flag, then loads it with
 * XmlLoader. On success, parseData reads the click URL, the media file and its duration, a title,
 * skip settings and tracking URLs. The result goes to the caller's callback, and any error during
 * parsing or delivery is sent to onFail. A document with a nobanner element is delivered to
 * onSuccess as null.
 */
package com.pelrorio.adman.source;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.pelrorio.adman.AdmanId;
import com.pelrorio.adman.Const;
import com.pelrorio.adman.UserId;
import com.pelrorio.adman.data.AdmanBannerData;
import com.pelrorio.adman.data.AdmanData;
import com.pelrorio.adman.data.AdmanSettingsData;
import com.pelrorio.adman.data.AdmanSoundData;
import com.pelrorio.adman.data.AdmanStatData;
import com.pelrorio.core.StringUtils;
import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.URLBuilder;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@TargetApi(Build.VERSION_CODES.FROYO)
@Deprecated
public class AdFoxSource implements IAdmanSource {

    private static final String TAG = "Adman.AdFoxSource";

    private static final String URL = "https://" + Const.AD_DOMAIN + "/adfox";

    /**
     * Accepts "h:m:s", "m:s" or plain seconds. For example, "00:01:30" gives 3600*0 + 60*1 + 30 =
     * 90. Any other number of parts returns 0. A non-integer part such as "30.5" throws
     * NumberFormatException.
     */
    private int parseTime(String time) {
        int seconds = 0;
        String tokens[] = time.split(":");
        if (tokens.length == 3) {
            seconds += Integer.parseInt(tokens[0]) * 60 * 60;
            seconds += Integer.parseInt(tokens[1]) * 60;
            seconds += Integer.parseInt(tokens[2]);
        } else if (tokens.length == 2) {
            seconds += Integer.parseInt(tokens[0]) * 60;
            seconds += Integer.parseInt(tokens[1]);
        } else if (tokens.length == 1) {
            seconds += Integer.parseInt(tokens[0]);
        }
        return seconds;
    }

    /**
     * Reads the first matching element anywhere in the document, or returns null when there is
     * none.
     */
    private String getElementText(Document doc, String tag) {
        String r = null;
        NodeList list = doc.getElementsByTagName(tag);
        if (list.getLength() > 0) {
            Node node = list.item(0);
            r = node.getTextContent();
        }
        return r;
    }

    /**
     * Returns null when the element or the attribute is absent.
     */
    private String getElementAttr(Document doc, String tag, String name) {
        String r = null;
        NodeList list = doc.getElementsByTagName(tag);
        if (list.getLength() > 0) {
            Node node = list.item(0);
            if (node.hasAttributes()) {
                Node attr = node.getAttributes().getNamedItem(name);
                if (attr != null) {
                    r = attr.getTextContent();
                }
            }
        }
        return r;
    }

    /**
     * Pairs a key with an event name and an integer value that defaults to 0.
     */
    static class Event {
        public final String key;
        public final String event;
        public final int pvalue;

        public Event(String key, String event) {
            this(key, event, 0);
        }

        public Event(String key, String event, int pvalue) {
            this.key = key;
            this.event = event;
            this.pvalue = pvalue;
        }
    }

    private AdmanData parseData(Document doc) {
        AdmanData data = null;

        // Any nobanner element, wherever it appears, means there is no ad, and null is returned.
        boolean nobanner = doc.getElementsByTagName("nobanner").getLength() > 0;
        if (!nobanner) {
            // Without an Ad element or id attribute, string concatenation yields the literal
            // "adfox:null".
            String id = "adfox:" + getElementAttr(doc, "Ad", "id");
            AdmanBannerData banner = null;
            String url = getElementText(doc, "ClickThrough");
            List<AdmanStatData> stat = new ArrayList<AdmanStatData>();
            String media = getElementText(doc, "MediaFile");
            String adDuration = getElementText(doc, "Duration");
            // Duration is in seconds, or null when there is no Duration element.
            Integer duration = adDuration == null ? null : parseTime(adDuration);
            String title = null;
            Integer skipTime = null;

            AdmanSoundData sound = null;
            // Sound is attached only when a media URL exists; its duration may still be null.
            if (media != null)
                sound = new AdmanSoundData(media, duration);

            // reading extensions
            NodeList extensions = doc.getElementsByTagName("Extension");
            for (int k = 0; k < extensions.getLength(); k++) {
                Node node = extensions.item(k);
                Node attr = node.getAttributes().getNamedItem("type");
                // An extension without a type attribute gives null, which matches none of the
                // equals checks and is skipped.
                String type = attr == null ? null : attr.getTextContent();
                if ("linkTxt".equals(type)) {
                    title = StringUtils.unescapeHtml3(node.getTextContent());
                } else if ("skipTime".equals(type)) {
                    skipTime = parseTime(node.getTextContent());
                } else if ("skipAd".equals(type)) {
                    // The skip URL is stored as a statistics entry under the key "skip", with both
                    // numeric fields set to 0.
                    stat.add(new AdmanStatData("skip", node.getTextContent(), 0, 0));
                }
            }

            // reading tracking events
            NodeList trackings = doc.getElementsByTagName("Tracking");
            for (int k = 0; k < trackings.getLength(); k++) {
                Node node = trackings.item(k);
                Node attr = node.getAttributes().getNamedItem("event");
                // A Tracking element without an event attribute is still added, with a null event
                // name.
                String event = attr == null ? null : attr.getTextContent();
                stat.add(new AdmanStatData(event, node.getTextContent()));
            }

            // error
            String error = getElementText(doc, "Error");
            if (error != null)
                stat.add(new AdmanStatData("error", error, 0, 0));

            // impression
            String impression = getElementText(doc, "Impression");
            if (impression != null)
                stat.add(new AdmanStatData("impression", impression, 0, 0));

            // Skipping is allowed only when both times are known and the skip time is strictly
            // earlier. Skip 5 with duration 30 is skippable; 30 with 30 is not.
            boolean skipable = skipTime != null && duration != null && skipTime < duration;

            Log.d(TAG, "campaignId: " + id);
            // No banner is ever built here, and the second field is always null.
            data = new AdmanData(id, null,
                    url, title, sound,
                    banner, stat, new AdmanSettingsData(skipable, skipTime));

        }
        return data;
    }


    @Override
    public void request(AdmanId aid, UserId uid, Integer preview, final ICallback<AdmanData> callback) {
        String url = URL;
        if (aid.siteId != null) {
            url += "/" + aid.siteId;
        }

        URLBuilder builder = new URLBuilder(url);
        builder.putQuery("device_id", uid.asId());
        builder.putQuery("preview", preview);
        Log.d(TAG, "url: " + builder);

        XmlLoader loader = new XmlLoader();
        // Parsing runs inside the loader's success callback.
        loader.GET(builder.toString(), new ICallback<Document>() {

            @Override
            public void onSuccess(Document data) {
                Log.d(TAG, "data: " + data);
                // This also catches exceptions thrown by the caller's own onSuccess, which are
                // then reported again through onFail.
                try {
                    AdmanData ad = parseData(data);
                    callback.onSuccess(ad);
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                    callback.onFail(e);
                }
            }

            @Override
            public void onFail(Throwable e) {
                // Network and XML load failures are passed straight to the caller.
                callback.onFail(e);
            }

        });
    }
}
