/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

/**
 * An exception of the engine or of its callers
 */
public class KKException extends Exception {

    private static final long serialVersionUID = 1L;

    public KKException(String message) {
        super(message);
    }

    public KKException(String message, Throwable cause) {
        super(message, cause);
    }
}
