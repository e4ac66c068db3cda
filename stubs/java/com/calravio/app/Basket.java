/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

import com.calravio.appif.BasketIf;
import com.calravio.appif.OptionIf;

/**
 * A basket item
 */
public class Basket implements BasketIf {

    private int productId;

    private int quantity;

    private OptionIf[] opts;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public OptionIf[] getOpts() {
        return opts;
    }

    public void setOpts(OptionIf[] opts) {
        this.opts = opts;
    }
}
