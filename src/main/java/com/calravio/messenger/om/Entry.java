package com.calravio.messenger.om;

import java.util.List;

/**
 * An entry of a webhook request, holding the messaging events of one page
 */
public class Entry {

    /**
     * The JSON may batch several events for one page here.
     */
    private List<Messaging> messaging;

    /**
     * @return messaging list
     */
    public List<Messaging> getMessaging() {
        return messaging;
    }

}
