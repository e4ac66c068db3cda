/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

import com.calravio.appif.CategoryIf;

/**
 * A category of the catalog, with its subcategories
 */
public class Category implements CategoryIf {

    int id;

    String name;

    Category[] children;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CategoryIf[] getChildren() {
        return children;
    }
}
