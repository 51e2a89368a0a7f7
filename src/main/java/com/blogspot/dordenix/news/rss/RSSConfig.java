/*
 * Carries the expected number of categories and thumbnails per item, which are used as initial
 * list capacities. The no-argument form uses 3 and 2.
 */
package com.blogspot.dordenix.news.rss;

/**
 * Collection capacity configuration class
 */
public final class RSSConfig {
    final byte categoryAvg;
    final byte thumbnailAvg;

    public RSSConfig(final byte categoryAvg, final byte thumbnailAvg) {
        super();
        this.categoryAvg = categoryAvg;
        this.thumbnailAvg = thumbnailAvg;
    }

    public RSSConfig() {
        this.categoryAvg = 3;
        this.thumbnailAvg = 2;
    }
}
