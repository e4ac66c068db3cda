package com.calravio.messenger.om;

/**
 * A button of a template: a postback button or a web_url button
 */
public class Button {

    /**
     * Gson writes these field names as the JSON keys and leaves null fields out, so a postback
     * button sends no url and a web_url button sends no payload.
     */
    private String type;

    private String title;

    private String payload;

    private String url;

    /**
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param payload
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }

}
