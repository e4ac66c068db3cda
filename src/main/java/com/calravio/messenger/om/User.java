package com.calravio.messenger.om;

/**
 * A Messenger user: the sender of a request or the recipient of a response
 */
public class User {

    /**
     * Kept as a string, so Gson writes and reads it quoted, e.g. "42".
     */
    private String id;

    /**
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

}
