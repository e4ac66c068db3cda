/*
 * Holds an outbound attachment as a type string paired with an OutboundPayload, set and read
 * through plain getters and setters with no checks.
 */
package com.calravio.messenger.om;

public class Attachment
{
    private String type;

    private OutboundPayload payload;

    /**
     * @return type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @param type
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return payload
     */
    public OutboundPayload getPayload()
    {
        return payload;
    }

    /**
     * @param payload
     */
    public void setPayload(OutboundPayload payload)
    {
        this.payload = payload;
    }

}
