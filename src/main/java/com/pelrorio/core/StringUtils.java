package com.pelrorio.core;

import org.apache.commons.text.StringEscapeUtils;

public class StringUtils {

    /**
     * Replaces HTML 3.2 entities, such as &amp;amp; and &amp;quot;, by the characters they stand for.
     */
    public static String unescapeHtml3(String text) {
        // One decoding pass only: "&amp;" becomes "&", and "&amp;amp;" only "&amp;".
        return StringEscapeUtils.unescapeHtml3(text);
    }
}
