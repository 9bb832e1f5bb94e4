/*
 * Write-only holder: values enter only through the setters, and nothing in the class reads them
 * back.
 */
package com.huawei.cloudapp.models;

/**
 * One touch report for the native player, which reads these fields.
 */
public class ReportTouchModel {
    private int touchDevId;

    private int pointerFingerId;

    private int action;

    /**
     * Coordinates and pressure are floats, so fractional positions such as 50.5 survive, while
     * ids, action, size and flags are ints.
     */
    private float x;

    private float y;

    private float pressure;

    private int width;

    private int height;

    private int flags;

    public void setTouchDevId(int touchDevId) {
        this.touchDevId = touchDevId;
    }

    public void setPointerFingerId(int pointerFingerId) {
        this.pointerFingerId = pointerFingerId;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
