/*
 * Builds a GET URL: putQuery collects parameters and toString writes them after the base URL, so
 * toString reflects everything put so far each time it is called.
 */
package com.pelrorio.core.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Appends query parameters, URL-encoded, to a URL in the order they were put; a null value is
 * left out.
 */
public class URLBuilder {
    private final String url;
    /**
     * Insertion order is kept; putting a name again replaces its value but keeps its first
     * position.
     */
    private final Map<String, Object> query = new LinkedHashMap<String, Object>();

    public URLBuilder(String url) {
        this.url = url;
    }

    public void putQuery(String name, Object value) {
        if (value != null) {
            query.put(name, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(url);
        // The first pair gets "?" and the rest get "&": with base "/ads", device_id "dev 1" and
        // preview 1 the result is "/ads?device_id=dev+1&preview=1", with the space encoded as "+".
        String separator = "?";
        try {
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                result.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
                separator = "&";
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this wrap of the checked exception is not expected to
            // run.
            throw new RuntimeException(e);
        }
        return result.toString();
    }
}
