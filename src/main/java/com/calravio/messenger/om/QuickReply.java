package com.calravio.messenger.om;

import com.google.gson.annotations.SerializedName;

/**
 * A quick reply button: sent to messenger, and returned with the message of the user who pressed it
 */
public class QuickReply {

    /**
     * KKMessengerBase always sets "text".
     */
    @SerializedName("content_type")
    private String contentType;

    private String title;

    /**
     * The postback JSON from encodePostback; it comes back in the quick_reply of the user's
     * message.
     */
    private String payload;

    /**
     * @param contentType
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return payload
     */
    public String getPayload() {
        return payload;
    }

    /**
     * @param payload
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

}
