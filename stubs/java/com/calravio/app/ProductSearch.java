/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

import com.calravio.appif.ProductSearchIf;

/**
 * The criteria of a product search; the ids default to -1, which does not filter
 */
public class ProductSearch implements ProductSearchIf {

    private int categoryId = -1;

    private boolean searchInSubCats;

    private int manufacturerId = -1;

    private String searchText;

    private int whereToSearch;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isSearchInSubCats() {
        return searchInSubCats;
    }

    public void setSearchInSubCats(boolean searchInSubCats) {
        this.searchInSubCats = searchInSubCats;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(int manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public int getWhereToSearch() {
        return whereToSearch;
    }

    public void setWhereToSearch(int whereToSearch) {
        this.whereToSearch = whereToSearch;
    }
}
