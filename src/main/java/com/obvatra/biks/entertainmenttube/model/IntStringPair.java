/*
 * Holds an int code and a string label, set in the constructor and returned by getId and getTitle.
 */
package com.obvatra.biks.entertainmenttube.model;

public class IntStringPair {
    private int code;
    private String label;

    public IntStringPair(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getId() {
        return code;
    }

    public String getTitle() {
        return label;
    }
}
