/*
 * Reads values from SAX attributes by name, either as raw strings or as integers with a default.
 */
package com.blogspot.dordenix.news.rss;

import org.xml.sax.Attributes;

/**
 * Functions for parsing XML attributes
 */
final class MediaAttributes {
    private MediaAttributes() {}

    static String stringValue(Attributes attributes, String key) {
        return attributes.getValue(key);
    }

    /**
     * Returns def only when the attribute is absent. A value that is present but not numeric, such
     * as "auto", throws NumberFormatException from Integer.parseInt.
     */
    static int intValue(Attributes attributes, String key, int def) {
        String value = stringValue(attributes, key);

        if (value != null) {
            return Integer.parseInt(value);
        } else {
            return def;
        }
    }
}
