/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

import com.calravio.appif.SuggestedSearchItemIf;

/**
 * A suggested search item: a category, a manufacturer or a product, named by its raw text
 */
public class SuggestedSearchItem implements SuggestedSearchItemIf {

    private final int productId;

    private final int categoryId;

    private final int manufacturerId;

    private final String rawText;

    SuggestedSearchItem(int productId, int categoryId, int manufacturerId, String rawText) {
        this.productId = productId;
        this.categoryId = categoryId;
        this.manufacturerId = manufacturerId;
        this.rawText = rawText;
    }

    public int getProductId() {
        return productId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public String getRawText() {
        return rawText;
    }
}
