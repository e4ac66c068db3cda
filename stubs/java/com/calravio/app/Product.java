/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

import com.calravio.appif.OptionIf;
import com.calravio.appif.ProductIf;

import java.math.BigDecimal;

/**
 * A product of the catalog
 */
public class Product implements ProductIf {

    int id;

    String name;

    String description;

    BigDecimal price;

    BigDecimal specialPrice;

    /** ISO date, such as 2026-11-30 */
    String dateAdded;

    int categoryId;

    int manufacturerId;

    Option[] opts;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public OptionIf[] getOpts() {
        return opts;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getSpecialPrice() {
        return specialPrice;
    }
}
