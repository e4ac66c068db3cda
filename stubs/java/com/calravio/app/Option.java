/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

import com.calravio.appif.OptionIf;

/**
 * One value of a product option, as read from the catalog or as chosen for a basket
 */
public class Option implements OptionIf {

    private int id;

    private String name;

    private String value;

    private int valueId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getValueId() {
        return valueId;
    }

    public void setValueId(int valueId) {
        this.valueId = valueId;
    }
}
