/*
 * Unchecked exception for RSS failures, so callers can report a message, wrap a checked cause such
 * as an IOException, or both.
 */
package com.blogspot.dordenix.news.rss;

/**
 * Unchecked RSS exception
 *
 */
public final class RSSRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public RSSRuntimeException(String message) {
        super(message);
    }

    public RSSRuntimeException(Throwable e) {
        super(e);
    }

    public RSSRuntimeException(String s, Throwable e) {
        super(s, e);
    }

}
