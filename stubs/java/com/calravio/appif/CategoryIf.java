/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

/**
 * A category of the catalog
 */
public interface CategoryIf {

    int getId();

    String getName();

    CategoryIf[] getChildren();
}
