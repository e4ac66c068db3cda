/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

import com.calravio.appif.DataDescriptorIf;

/**
 * How many products to return, and in which order
 */
public class DataDescriptor implements DataDescriptorIf {

    private String orderBy;

    private int limit = Integer.MAX_VALUE;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
