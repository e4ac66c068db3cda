package com.calravio.messenger.om;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The entities found by the Messenger NLP
 */
public class Entities {

    /**
     * The field name must match the JSON key intent, because it has no annotation.
     */
    private List<Intent> intent;

    /**
     * Maps the snake_case JSON key; without it the list would stay null.
     */
    @SerializedName("local_search_query")
    private List<LocalSearchQuery> localSearchQuery;

    /**
     * @return intent list
     */
    public List<Intent> getIntent() {
        return intent;
    }

    /**
     * @return localSearchQuery list
     */
    public List<LocalSearchQuery> getLocalSearchQuery() {
        return localSearchQuery;
    }

}
