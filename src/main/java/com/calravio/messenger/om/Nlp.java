package com.calravio.messenger.om;

/**
 * The result of the Messenger built-in NLP
 */
public class Nlp {

    /**
     * Null when the JSON has no entities key.
     */
    private Entities entities;

    /**
     * @return entities
     */
    public Entities getEntities() {
        return entities;
    }

}
