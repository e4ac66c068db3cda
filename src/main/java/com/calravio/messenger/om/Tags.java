package com.calravio.messenger.om;

/**
 * The tags of a message
 */
public class Tags {

    /**
     * Null when the message JSON has no tags key.
     */
    private String source;

    /**
     * @return source
     */
    public String getSource() {
        return source;
    }

}
