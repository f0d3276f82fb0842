/*
 * Callback that reports a verification outcome with a message.
 */
package com.quanetra.plugin.flowsdkoversea.official;

public interface VerifyCallback {
    void onVerifyResult(boolean result, String message);
}
