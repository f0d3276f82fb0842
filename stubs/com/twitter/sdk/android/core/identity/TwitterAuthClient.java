// Stand-in for Twitter Kit (not served): the authorize client whose onActivityResult FlowLogin
// forwards to. This stand-in never starts an authorization (sign-in runs through the web screen
// and signed requests instead), so a result that reaches it finds nothing in progress and is
// only logged.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;
import android.util.Log;

public class TwitterAuthClient {
    private static final String TAG = "Twitter";

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode
                + ": no authorization in progress, result ignored");
    }
}
