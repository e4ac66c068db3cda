package com.calravio.messenger.om;

/**
 * A messaging event: a message or a postback from a user
 */
public class Messaging {

    private User sender;

    /**
     * A quick reply arrives here as a message, and a template button arrives as a postback; the
     * one not sent stays null.
     */
    private InboundMessage message;

    private InboundPayload postback;

    /**
     * @return sender
     */
    public User getSender() {
        return sender;
    }

    /**
     * @return message
     */
    public InboundMessage getMessage() {
        return message;
    }

    /**
     * @return postback
     */
    public InboundPayload getPostback() {
        return postback;
    }

}
