/*
 * Maps each mouse mode to a fixed int code: AUTO 0, MAIN 1, VIEW_ONLY 2.
 */
package com.huawei.cloudapp.models;

/**
 * Enumeration for mouse mode
 */
public enum MouseMode {
    AUTO(0), MAIN(1), VIEW_ONLY(2);
    private int value;

    MouseMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
