package com.quanetra.plugin.nativeutils;

/**
 * Receives one integer result, such as the emulator check or a notch offset.
 */
public interface IntCallback {
    void onCallback(int value);
}
