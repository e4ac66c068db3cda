/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

/**
 * A suggested search item; ids that are not set are -1
 */
public interface SuggestedSearchItemIf {

    int getProductId();

    int getCategoryId();

    int getManufacturerId();

    String getRawText();
}
