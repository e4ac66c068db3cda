package com.calravio.messenger.om;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The message sent to messenger: a text, with quick replies, or an attachment
 */
public class OutboundMessage {

    /**
     * Either set text, with optional quick replies, or set the attachment. Unset fields stay null,
     * and Gson does not write them.
     */
    private String text;

    @SerializedName("quick_replies")
    private List<QuickReply> quickReplies;

    private Attachment attachment;

    /**
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param quickReplies
     */
    public void setQuickReplies(List<QuickReply> quickReplies) {
        this.quickReplies = quickReplies;
    }

    /**
     * @param attachment
     */
    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

}
