package com.quarozo.Karlstadsbuss.core.http;

/**
 * Class where all the serverMethodTypes are connected to a specific key
 */

public class MethodType {

    private String key;
    private String value;

    /**
     * Constructor saving the values
     *
     * @param key   the key for the type
     * @param value the value for the type
     */
    public MethodType(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Method for getting the data
     *
     * @return the key that is saved
     */
    public String getKey() {
        return this.key;
    }

    /**
     * Method for getting the data
     *
     * @return the value that is saved
     */
    public String getValue() {
        return this.value;
    }
}
