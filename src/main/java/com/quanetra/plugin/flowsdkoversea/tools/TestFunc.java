/*
 * Starts logins with fixed credentials through FlowLogin.VerifyLogin for the Apple, Google and
 * Twitter login types.
 */
package com.quanetra.plugin.flowsdkoversea.tools;

import android.app.Activity;

import com.quanetra.plugin.flowsdkoversea.FlowConst;
import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;

public class TestFunc {


    /**
     * Passes a null user id with only the identity token, then finishes the activity right after
     * the verify call starts.
     */
    public static void appleTestLogin(Activity activity) {

        FlowLogin.getInstance().VerifyLogin(FlowConst.FlowLoginType.Apple, null,
                "APPLE_ID_TOKEN_PLACEHOLDER",
                null, null, null, null, false);

        activity.finish();
    }


    /**
     * Returns true as soon as the call is made, whatever the login's result.
     */
    public static boolean googleTestLogin() {

        FlowLogin.getInstance().VerifyLogin(FlowConst.FlowLoginType.Google, "GOOGLE_USER_ID_PLACEHOLDER",
                "GOOGLE_ID_TOKEN_PLACEHOLDER",
                null, null, null, null, false);
        return true;
    }

    /**
     * Twitter sends an access token and its secret in the two credential slots after the user id.
     */
    public static boolean twitterTestLogin() {

        FlowLogin.getInstance().VerifyLogin(FlowConst.FlowLoginType.Twitter, "TWITTER_USER_ID_PLACEHOLDER",
                "TWITTER_ACCESS_TOKEN_PLACEHOLDER",
                "TWITTER_ACCESS_TOKEN_SECRET_PLACEHOLDER",
                null, null, null, false);
        return true;
    }

}
