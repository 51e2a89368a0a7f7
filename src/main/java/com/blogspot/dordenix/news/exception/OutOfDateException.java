/*
 * Checked exception carrying an optional message and cause, with the cause kept both in the
 * superclass and in its own field.
 */
package com.blogspot.dordenix.news.exception;

public final class OutOfDateException extends Exception {

    private static final long serialVersionUID = -8975821433596527033L;
    private final Throwable throwable;

    public OutOfDateException() {
        super();
        this.throwable = null;
    }

    public OutOfDateException(String detailMessage) {
        super(detailMessage);
        this.throwable = null;
    }

    public OutOfDateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.throwable = throwable;
    }

    /**
     * Reports the field, so the cause is null unless the message-and-cause constructor was used.
     */
    @Override
    public Throwable getCause() {
        return this.throwable;
    }
}
