package com.taltarex.notchfit.args;

/**
 * Position of the notch relative to the current screen orientation.
 */
public enum NotchPosition {

    /**
     * At the top.
     */
    TOP,

    /**
     * At the left.
     */
    LEFT,

    /**
     * At the right.
     */
    RIGHT
}
