package com.blogspot.dordenix.news.rss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parsed RSS document: the channel's own values and its items in document order
 */
public final class RSSFeed extends RSSBase {
    private final List<RSSItem> items;

    RSSFeed() {
        super((byte) 0);
        this.items = new ArrayList<RSSItem>();
    }

    void addItem(final RSSItem item) {
        this.items.add(item);
    }

    public List<RSSItem> getItems() {
        return Collections.unmodifiableList(this.items);
    }
}
