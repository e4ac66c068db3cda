package com.calravio.messenger.om;

import java.util.List;

/**
 * Class holding the JSON request sent by the Messenger FB servers to the webhook
 */
public class FromMessenger {

    /**
     * Null when the request JSON has no entry key, because Gson leaves absent fields null.
     */
    private List<Entry> entry;

    /**
     * @return entry list
     */
    public List<Entry> getEntry() {
        return entry;
    }

}
