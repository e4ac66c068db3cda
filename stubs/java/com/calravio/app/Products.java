/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

import com.calravio.appif.ProductIf;
import com.calravio.appif.ProductsIf;

/**
 * The products found by the engine
 */
public class Products implements ProductsIf {

    private final ProductIf[] productArray;

    Products(ProductIf[] productArray) {
        this.productArray = productArray;
    }

    public ProductIf[] getProductArray() {
        return productArray;
    }
}
