package com.blogspot.dordenix.news.rss;

import android.net.Uri;

/**
 * media:thumbnail of an item; -1 stands for a missing height or width
 */
public final class MediaThumbnail {
    private final Uri url;
    private final int height;
    private final int width;

    MediaThumbnail(final Uri url, final int height, final int width) {
        this.url = url;
        this.height = height;
        this.width = width;
    }
}
