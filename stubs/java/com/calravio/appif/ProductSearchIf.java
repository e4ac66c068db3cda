/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

/**
 * The criteria of a product search; an id of -1 does not filter
 */
public interface ProductSearchIf {

    int getCategoryId();

    void setCategoryId(int categoryId);

    boolean isSearchInSubCats();

    void setSearchInSubCats(boolean searchInSubCats);

    int getManufacturerId();

    void setManufacturerId(int manufacturerId);

    String getSearchText();

    void setSearchText(String searchText);

    /**
     * @return -99 to search the description as well as the name
     */
    int getWhereToSearch();

    void setWhereToSearch(int whereToSearch);
}
