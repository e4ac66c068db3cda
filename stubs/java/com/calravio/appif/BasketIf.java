/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

/**
 * A basket item: a product, its quantity and its chosen options
 */
public interface BasketIf {

    int getProductId();

    void setProductId(int productId);

    int getQuantity();

    void setQuantity(int quantity);

    OptionIf[] getOpts();

    void setOpts(OptionIf[] opts);
}
