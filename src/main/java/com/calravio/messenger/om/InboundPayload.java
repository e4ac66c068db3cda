package com.calravio.messenger.om;

/**
 * The postback of a button pressed by a user
 */
public class InboundPayload {

    private String title;

    /**
     * The text that encodePostback wrote into the pressed button's payload.
     */
    private String payload;

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return payload
     */
    public String getPayload() {
        return payload;
    }

}
