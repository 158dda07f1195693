package com.lanreren.data.outapi;

/**
 * A percentage from 0 to 100, or no valid value.
 */
public final class Rate {
    static final Rate INVALID = new Rate(Float.NaN);

    private final float value;

    Rate(float value) {
        this.value = value;
    }

    public boolean isValid() {
        return !Float.isNaN(value);
    }

    public float toFloat() {
        return value;
    }
}
