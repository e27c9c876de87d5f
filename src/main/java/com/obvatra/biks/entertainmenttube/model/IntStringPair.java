package com.obvatra.biks.entertainmenttube.model;

public class IntStringPair {
    private int code;
    private String label;

    public IntStringPair(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
