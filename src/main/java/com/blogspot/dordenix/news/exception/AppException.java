/*
 * Checked exception for application-level failures that carries an optional message and an
 * optional cause.
 */
package com.blogspot.dordenix.news.exception;

/**
 * General application exception class
 */
public final class AppException extends Exception {

    private static final long serialVersionUID = -8583709530491079747L;
    private final Throwable throwable;

    public AppException() {
        super();
        this.throwable = null;
    }

    public AppException(String detailMessage) {
        super(detailMessage);
        this.throwable = null;
    }

    public AppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.throwable = throwable;
    }

    /**
     * Returns the cause stored at construction, which is null for the first two constructors. The
     * same cause also goes to super, so printed stack traces still show it.
     */
    @Override
    public Throwable getCause() {
        return this.throwable;
    }
}
