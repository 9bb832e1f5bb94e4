/*
 * Maps each decode mode to a fixed int code: AUTO is 0, CPU is 1.
 */
package com.huawei.cloudapp.models;

/**
 * Enumeration of decode mode
 */
public enum DecodeMode {
    AUTO(0), CPU(1);
    private int value;

    DecodeMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
