/*
 * Parses RFC 822 date strings, such as those in RSS pubDate elements, with one shared
 * English-locale format.
 */
package com.blogspot.dordenix.news.rss;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Functions for dates parsing
 */
final class Dates {
    private static final SimpleDateFormat RFC822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",
            Locale.ENGLISH);

    private Dates() {}

    /**
     * A string that does not match the pattern raises RSSRuntimeException wrapping the
     * ParseException, so callers receive an unchecked error.
     */
    static Date parseRfc822(final String date) {
        try {
            return RFC822.parse(date);
        } catch (ParseException e) {
            throw new RSSRuntimeException(e);
        }
    }
}
