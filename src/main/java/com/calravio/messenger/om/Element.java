package com.calravio.messenger.om;

import java.util.List;

/**
 * An element of a generic template
 */
public class Element {

    private String title;

    private String subtitle;

    /**
     * Gson writes this list as the element's buttons array; KKMessengerBase puts a single Buy
     * button here.
     */
    private List<Button> buttons;

    /**
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param subtitle
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * @param buttons
     */
    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

}
