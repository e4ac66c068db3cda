package com.calravio.messenger.om;

/**
 * One chosen product option: the option ID and the ID of its selected value.
 */
public class ProductOption implements Cloneable {

    private int optionId;
    private int optionValueId;

    /**
     * Constructor requires an option and option value ID
     * 
     * @param optId
     * @param optValId
     */
    public ProductOption(int optId, int optValId) {
        optionId = optId;
        optionValueId = optValId;
    }

    @Override
    public ProductOption clone() throws CloneNotSupportedException {
        // Both fields are ints, so the shallow copy from Object.clone is already a full copy.
        return (ProductOption) super.clone();
    }

    /**
     * For debugging purposes
     */
    @Override
    public String toString() {

        StringBuffer str = new StringBuffer();

        str.append("optionId       = ").append(getOptionId()).append("\n");
        str.append("optionValueId  = ").append(getOptionValueId()).append("\n");

        return str.toString();
    }

    /**
     * @return option ID
     */
    public int getOptionId() {
        return optionId;
    }

    /**
     * @param optionId
     */
    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    /**
     * @return option value ID
     */
    public int getOptionValueId() {
        return optionValueId;
    }

    /**
     * @param optionValueId
     */
    public void setOptionValueId(int optionValueId) {
        this.optionValueId = optionValueId;
    }

}
