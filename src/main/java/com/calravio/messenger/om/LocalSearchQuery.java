package com.calravio.messenger.om;

/**
 * A search query found by the Messenger NLP
 */
public class LocalSearchQuery {

    /**
     * The words the NLP picked out. For example, "shoes" from "any shoes on sale" in the test.
     */
    private String value;

    /**
     * Stays 0.0 when the JSON omits it.
     */
    private double confidence;

    /**
     * For debugging purposes
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "LocalSearchQuery value = " + value + ", confidence = " + confidence;
    }

    /**
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return confidence
     */
    public double getConfidence() {
        return confidence;
    }

}
