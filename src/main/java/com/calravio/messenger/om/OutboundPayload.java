package com.calravio.messenger.om;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The payload of a template attachment: the elements of a generic template, or the text and
 * buttons of a button template
 */
public class OutboundPayload {

    /**
     * With "generic" only elements are used; with "button" only text and buttons are used. Unused
     * fields stay null and are not written.
     */
    @SerializedName("template_type")
    private String templateType;

    private String text;

    private List<Element> elements;

    private List<Button> buttons;

    /**
     * @param templateType
     */
    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /**
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param elements
     */
    public void setElements(List<Element> elements) {
        this.elements = elements;
    }

    /**
     * @param buttons
     */
    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

}
