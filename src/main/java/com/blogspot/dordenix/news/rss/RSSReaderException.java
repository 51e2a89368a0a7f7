package com.blogspot.dordenix.news.rss;

/**
 * Checked exception for an HTTP reply other than 200
 */
public final class RSSReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int status;

    public RSSReaderException(final int status, final String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
