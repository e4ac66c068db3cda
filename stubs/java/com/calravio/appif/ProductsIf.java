/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

/**
 * The products found by the engine
 */
public interface ProductsIf {

    ProductIf[] getProductArray();
}
