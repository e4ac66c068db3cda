/*
 * Carries a decoded postback: an action string, three integer ids and an optional list of
 * ProductOption selections. toString builds a multi-line debug dump of these fields. clone gives a
 * copy whose option list and options can be changed without touching the original.
 */
package com.calravio.messenger.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Postback implements Cloneable {
    /**
     * Action values; the server compares getAction() against these with case-sensitive equals when
     * routing a quick reply.
     */
    public static final String BUY = "Buy";
    public static final String SELECT_OPTION = "SelectOption";
    public static final String SELECT_PRODUCTS = "SelectProducts";
    public static final String SELECT_CATEGORIES = "SelectCategories";

    private String action;
    /**
     * Each id starts at -1 until its setter assigns a value.
     */
    private int id = -1;
    private int id1 = -1;
    private int id2 = -1;
    private List<ProductOption> optionList;

    /**
     * For debugging purposes
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        StringBuffer str = new StringBuffer();

        str.append("action         = ").append(getAction()).append("\n");
        str.append("id             = ").append(getId()).append("\n");
        str.append("id1            = ").append(getId1()).append("\n");
        str.append("id2            = ").append(getId2()).append("\n");

        // A null or empty list adds nothing after the four field lines.
        if (optionList != null && optionList.size() > 0) {
            Iterator<ProductOption> iterator = optionList.iterator();
            while (iterator.hasNext()) {
                ProductOption productOption = iterator.next();
                str.append("--option").append("\n").append(productOption.toString()).append("\n");
            }
        }

        return str.toString();
    }

    @Override
    public Postback clone() throws CloneNotSupportedException {
        // Object.clone copies action, the ids and the optionList reference, so without the rebuild
        // below both objects would share one list.
        Postback cloneOfThis = (Postback) super.clone();

        // A null list stays null in the clone.
        if (optionList != null) {
            cloneOfThis.setOptionList(new ArrayList<ProductOption>());
            Iterator<ProductOption> iterator = optionList.iterator();
            while (iterator.hasNext()) {
                ProductOption productOption = iterator.next();
                // ProductOption.clone copies its two int fields, so each element is independent of
                // the original's.
                cloneOfThis.getOptionList().add(productOption.clone());
            }
        }

        return cloneOfThis;
    }

    /**
     * @return action
     */
    public String getAction() {
        return action;
    }

    /**
     * @param action
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return productOption list
     */
    public List<ProductOption> getOptionList() {
        // Returns the live list, so changes made through it alter this Postback.
        return optionList;
    }

    /**
     * @param optionList
     */
    public void setOptionList(List<ProductOption> optionList) {
        this.optionList = optionList;
    }

    /**
     * @return id1
     */
    public int getId1() {
        return id1;
    }

    /**
     * @param id1
     */
    public void setId1(int id1) {
        this.id1 = id1;
    }

    /**
     * @return id2
     */
    public int getId2() {
        return id2;
    }

    /**
     * @param id2
     */
    public void setId2(int id2) {
        this.id2 = id2;
    }

}
