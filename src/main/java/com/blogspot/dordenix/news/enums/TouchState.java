/*
 * Enumerates the touch states NONE, DRAG, ZOOM and DOUBLE_TAP, each paired with an Integer code
 * from 0 to 3 that getValue returns.
 */
package com.blogspot.dordenix.news.enums;

import java.io.Serializable;

/**
 * Touch states
 */
public enum TouchState implements Serializable {

    NONE(0),
    DRAG(1),
    ZOOM(2),
    DOUBLE_TAP(3);

    private Integer value = null;

    TouchState(Integer val) {
        this.value = val;
    }

    public Integer getValue() {
        return this.value;
    }

    public void setValue(Integer val) {
        this.value = val;
    }

    public String getName() {
        return this.name();
    }

}
