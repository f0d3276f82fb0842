/*
 * Shows an authorization page in a WebView and watches each navigation for the outcome of the
 * login. The page URL and the request token and secret come from the intent extras. A URL carrying
 * "oauth_verifier" hands the verifier and both tokens to FlowLogin for the access-token exchange,
 * while one containing "denied" reports a cancel through the login-fail callback; either outcome
 * closes the activity.
 */
package com.quanetra.plugin.flowsdkoversea.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;

public class TwitterLoginWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flow_webview);
        final WebView webview = findViewById(R.id.webview);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra("url");
        ClientTools.FLog("load url", url);
        final String oauthToken = getIntent().getStringExtra("oauthToken");
        final String oauthTokenSecret = getIntent().getStringExtra("oauthTokenSecret");
        webview.loadUrl(url);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ClientTools.FLog("twitter", "auth callback url: " + url);
                if (!TextUtils.isEmpty(url) && url.contains("oauth_verifier")) {
                    String oauthVerifier = TwitterLogin.getInstance().getOauthVerifier(url);
                    FlowLogin.getInstance().twitterAccessToken(oauthToken, oauthTokenSecret, oauthVerifier);
                    finish();
                } else if (!TextUtils.isEmpty(url) && url.contains("denied")) {
                    Flow.getInstance().getCpCallback().LoginFail(-1, "user canceled");
                    finish();
                } else {
                    webview.loadUrl(url);
                }
                return true;
            }

        });

    }

}
