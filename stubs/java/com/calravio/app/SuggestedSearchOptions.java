/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

/**
 * The options of a suggested search. The stand-in searches one catalog in one language, so it
 * reads only the search text and the limit.
 */
public class SuggestedSearchOptions {

    private String languageCode;

    private String catalogId;

    private String searchText;

    private int limit;

    private boolean returnRawText;

    private boolean returnRichText;

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setReturnRawText(boolean returnRawText) {
        this.returnRawText = returnRawText;
    }

    public void setReturnRichText(boolean returnRichText) {
        this.returnRichText = returnRichText;
    }
}
