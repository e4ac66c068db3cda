/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

/**
 * How many products to return, and in which order
 */
public interface DataDescriptorIf {

    String getOrderBy();

    void setOrderBy(String orderBy);

    int getLimit();

    void setLimit(int limit);
}
