package com.calravio.messenger.om;

/**
 * The error returned by the Messenger Send API
 */
public class ErrorPayload {

    private String message;

    /**
     * The Send API's numeric error code, logged next to the message.
     */
    private int code;

    /**
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return code
     */
    public int getCode() {
        return code;
    }

}
