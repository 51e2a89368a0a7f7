package com.blogspot.dordenix.news.rss;

import java.io.Closeable;
import java.io.IOException;

/**
 * Functions for releasing resources
 */
final class Resources {
    private Resources() {}

    /**
     * Closes the resource, ignoring null and I/O errors.
     */
    static void closeQuietly(final Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
