/*
 * Gets an OAuth authorization code for Unity by showing the consent page in a WebView inside this
 * activity. StartGenerateRefreshTokenRequest builds the authorization URL with offline access and
 * passes it, along with the redirect URL, as extras; onStart loads it once. The nested client
 * watches each page load for the redirect URL and passes the code to RefreshTokenCodeReceived,
 * which reports "1|code" and finishes. If the activity finishes without a code, onStop reports "0"
 * instead.
 */
package com.quanetra.plugin.androidnative;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class OAuthProxyActivity extends Activity
{
    /**
     * Set before finish so that onStop does not also send the failure message.
     */
    public boolean   codeReceived   = false;

    /**
     * Built on the first onStart only, so that a return from the background keeps the page.
     */
    public WebView   webView        = null;

    public class OAuthProxyWebViewClient extends WebViewClient {
        public OAuthProxyActivity    activity;
        public String                redirectUrl;

        public OAuthProxyWebViewClient(OAuthProxyActivity act, String redirect_url) {

            activity = act;
            redirectUrl = redirect_url;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Matching is by prefix, so the redirect URL followed by any query string such as
            // "?code=abc" still counts.
            if (url.startsWith(redirectUrl)) {

                // the code is the redirect's "code" parameter; a denial carries "error" instead,
                // and finishing without a code reports the failure
                String code = Uri.parse(url).getQueryParameter("code");
                if (code != null) {
                    activity.RefreshTokenCodeReceived(code);
                } else {
                    activity.finish();
                }

            }
        }
    }

    public static void StartGenerateRefreshTokenRequest(String _redirectUrl, String _clientId) {

        Log.d("AndroidNative", "OAuthProxyActivity::StartGenerateRefreshTokenRequest");

        // Offline access requests a code that can be exchanged for a refresh token. The redirect
        // and client id are appended without URL encoding, so they must already be safe to place
        // in a query.
        String generateRefreshUrl = "https://accounts.google.com/o/oauth2/auth?scope=https://www.googleapis.com/auth/androidpublisher&response_type=code&access_type=offline&redirect_uri=";
        generateRefreshUrl += _redirectUrl;
        generateRefreshUrl += "&client_id=";
        generateRefreshUrl += _clientId;


        Intent intent = new Intent(UnityPlayer.currentActivity, OAuthProxyActivity.class);
        intent.putExtra("TASK_ID", 10101);
        intent.putExtra("REDIRECT_URL", _redirectUrl);
        intent.putExtra("GENERATE_REFRESH_TOKEN_URL", generateRefreshUrl);

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void RefreshTokenCodeReceived(String code)
    {
        Log.d("AndroidNative", "OAuthProxyActivity::RefreshTokenCodeReceived code " + code);
        codeReceived = true;
        UnityPlayer.UnitySendMessage("AndroidNativeUtility", "RefreshTokenCodeReceived", "1|" + code);
        finish();
    }

    @Override
    public void onStart() {

        Intent intent = getIntent();
        int intentId = intent.getIntExtra("TASK_ID", -1);

        Log.d("AndroidNative", "OAuthProxyActivity::onStart taskId:" + intentId);

        // Only task 10101 builds the page; any other id just completes onStart and leaves the
        // activity empty.
        switch(intentId) {
        case 10101:
            if (webView != null) {
                break;
            }
            Log.d("AndroidNative", "Time to start Generate Refresh Token request");

            webView = new WebView(this);

            WebViewClient webClient = new OAuthProxyWebViewClient(this, intent.getStringExtra("REDIRECT_URL"));
            webView.setWebViewClient(webClient);


            // The cache and history are cleared before loading, so the page does not reuse data
            // from an earlier session in this WebView.
            webView.clearCache(true);
            webView.clearHistory();


            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            setContentView(webView);

            webView.loadUrl(intent.getStringExtra("GENERATE_REFRESH_TOKEN_URL"));
            break;
        }

        // Runs for every id, including a restart where the existing page is kept.
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("AndroidNative", "OAuthProxyActivity::onStop");
        // onStop also runs when the activity just goes to the background, where a code may still
        // arrive later, so "0" is sent only when the activity is leaving.
        if(!codeReceived && isFinishing()) {
            UnityPlayer.UnitySendMessage("AndroidNativeUtility", "RefreshTokenCodeReceived", "0");
        }
        super.onStop();
    }

}
