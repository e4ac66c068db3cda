/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

import java.math.BigDecimal;

/**
 * A product
 */
public interface ProductIf {

    int getId();

    String getName();

    /**
     * @return one entry for each value of each option
     */
    OptionIf[] getOpts();

    BigDecimal getPrice();

    /**
     * @return the special price, or null when the product is not on sale
     */
    BigDecimal getSpecialPrice();
}
