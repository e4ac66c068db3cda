package com.calravio.messenger.om;

/**
 * An intent found by the Messenger NLP
 */
public class Intent {

    private String value;

    /**
     * Read as a double; it stays 0.0 when the JSON omits it. The test expects an intent at 0.5 to
     * be ignored.
     */
    private double confidence;

    /**
     * For debugging purposes
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Intent value = " + value + ", confidence = " + confidence;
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
