package com.calravio.messenger.om;

import com.google.gson.annotations.SerializedName;

/**
 * A message sent by a user, with the entities found by the Messenger NLP
 */
public class InboundMessage {

    private String text;

    /**
     * Set only when the user pressed a quick reply; its payload is the encoded postback.
     */
    @SerializedName("quick_reply")
    private QuickReply quickReply;

    /**
     * Null when the message JSON has no nlp key.
     */
    private Nlp nlp;

    private Tags tags;

    /**
     * @return text
     */
    public String getText() {
        return text;
    }

    /**
     * @return quickReply
     */
    public QuickReply getQuickReply() {
        return quickReply;
    }

    /**
     * @return nlp
     */
    public Nlp getNlp() {
        return nlp;
    }

    /**
     * @return tags
     */
    public Tags getTags() {
        return tags;
    }

}
