/*
 * Extends the shared feed fields with a list of media thumbnails and an image fetched on demand.
 * getParsedImage takes the first img src from the text that getDescription chooses, downloads it
 * through OfflineLoader and keeps the bytes for later calls.
 */
package com.blogspot.dordenix.news.rss;

import com.blogspot.dordenix.news.task.OfflineLoader;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of RSSItem
 */
public final class RSSItem extends RSSBase {

    private final List<MediaThumbnail> thumbnails;
    private byte[] img = null;

    RSSItem(final byte categoryCapacity, final byte thumbnailCapacity) {
        super(categoryCapacity);
        this.thumbnails = new ArrayList<MediaThumbnail>(thumbnailCapacity);
    }

    void addThumbnail(final MediaThumbnail thumb) {
        this.thumbnails.add(thumb);
    }

    public List<MediaThumbnail> getThumbnails() {
        return Collections.unmodifiableList(this.thumbnails);
    }

    /**
     * Only a double-quoted src written directly after "<img " is found. A src that starts with //
     * gets "http:" prepended. Cached bytes are returned as they are, so greyscale matters only on
     * the first successful download, and a failed download leaves img null so the next call tries
     * again.
     */
    public byte[] getParsedImage(boolean greyscale) {
        byte[] rv = null;
        if (this.img != null) {
            rv = this.img;
        } else {
            String itemText = this.getDescription();
            if (itemText != null) {
                String startImgTag = "<img src=\"";
                int indexOfFirst = itemText.indexOf(startImgTag);
                if (indexOfFirst != -1) {
                    indexOfFirst += startImgTag.length();
                    // The search starts one past the URL start, so the URL needs at least one
                    // character before the closing quote and space that end it.
                    int indexOfLast = itemText.indexOf("\" ", indexOfFirst + 1);
                    if (indexOfLast != -1) {
                        String imgURL = itemText.substring(indexOfFirst, indexOfLast);
                        if (!imgURL.startsWith("http")) {
                            imgURL = "http:" + imgURL;
                        }
                        try {
                            this.img = OfflineLoader.downloadImgToCache(new URL(imgURL), true, greyscale);
                            rv = this.img;
                        } catch (URISyntaxException | IOException ex) {
                            // no image when the download fails
                        }
                    }
                }
            }
        }
        return rv;
    }
}
