/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

/**
 * One value of a product option
 */
public interface OptionIf {

    int getId();

    void setId(int id);

    String getName();

    String getValue();

    int getValueId();

    void setValueId(int valueId);
}
