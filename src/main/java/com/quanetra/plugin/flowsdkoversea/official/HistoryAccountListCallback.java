/*
 * Callback through which an account is removed from the history list.
 */
package com.quanetra.plugin.flowsdkoversea.official;

public interface HistoryAccountListCallback {
    void removeFromAccountList(int type, String account);
}
