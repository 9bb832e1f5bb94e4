/*
 * Turns an Android MotionEvent into a down, move or up code numbered 1 to 3, returning null for
 * anything else.
 */
package com.huawei.cloudapp.models;

import android.view.MotionEvent;

/**
 * Enumeration for touch event
 */
public enum TouchAction {
    DOWN(1), MOVE(2), UP(3);
    private int value;

    TouchAction(int value) {
        this.value = value;
    }

    /**
     * Compares the raw getAction() value, so a second finger's pointer events, cancel and hover
     * all return null, as does a null event.
     */
    public final static TouchAction fromMotionEvent(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return null;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            return DOWN;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            return MOVE;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            return UP;
        }

        return null;
    }

    public int getValue() {
        return this.value;
    }
}
