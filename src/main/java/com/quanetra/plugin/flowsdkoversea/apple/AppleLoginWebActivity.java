/*
 * Runs Sign in with Apple inside a WebView. It builds the authorize URL from the client id and
 * redirect URI string resources, loads it, and inspects each navigation the page attempts. When a
 * navigation targets the redirect URI, the identity token is read from that URL and passed to
 * FlowLogin for verification under the Apple login type, and the activity closes. Any other URL is
 * loaded in the same WebView.
 */
package com.quanetra.plugin.flowsdkoversea.apple;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quanetra.plugin.flowsdkoversea.FlowConst;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;

public class AppleLoginWebActivity extends Activity
{
    private String urlFormat;
    private String appleLoginClientId;
    private String appleLoginRedirectUrl;
    private String requestUrl;

    public AppleLoginWebActivity()
    {
        // The two placeholders are filled in onCreate, client id first and redirect URI second,
        // because string resources can only be read once the activity has a context.
        urlFormat = "https://appleid.apple.com/auth/authorize?client_id=%s&redirect_uri=%s&response_type=code id_token";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flow_webview);
        this.appleLoginClientId = this.getString(R.string.apple_login_client_id);
        this.appleLoginRedirectUrl = this.getString(R.string.apple_login_redirect_url);
        // The redirect URI built into this request is also the prefix that
        // shouldOverrideUrlLoading watches for, so both come from the same resource value.
        this.requestUrl = String.format(urlFormat, appleLoginClientId, appleLoginRedirectUrl);
        ClientTools.FLog("apple", "auth url: " + requestUrl);
        WebView webview = findViewById(R.id.webview);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        // JavaScript is turned on so the authorization page can run its own scripts.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(requestUrl);
        webview.setWebViewClient(
            new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    ClientTools.FLog("apple", "auth callback url: " + url);
                    // the redirect back to our own url carries the authorization result
                    if (!TextUtils.isEmpty(url) && url.startsWith(appleLoginRedirectUrl))
                    {
                        // The result is read from the fragment of the redirect URL, where it comes
                        // when no response_mode is asked for, or else from its query part.
                        Uri uri = Uri.parse(url);
                        // Uri only parses query parameters, so the fragment is copied into the
                        // query. For example, a redirect ending in #code=a&id_token=b gets the
                        // query code=a&id_token=b, and getQueryParameter("code") then returns "a".
                        if (uri.getEncodedFragment() != null) uri = uri.buildUpon().encodedQuery(uri.getEncodedFragment()).build();
                        String authorizationCode = uri.getQueryParameter("code");
                        String idToken = uri.getQueryParameter("id_token");
                        // Only whether each value is present is logged; the token text itself is
                        // not written out.
                        ClientTools.FLog("apple", String.format("code received:%s, id_token received:%s",
                                !TextUtils.isEmpty(authorizationCode), !TextUtils.isEmpty(idToken)));
                        // Only the identity token goes to the verification call; the authorization
                        // code is read only so its presence can be logged.
                        FlowLogin.getInstance().VerifyLogin(FlowConst.FlowLoginType.Apple, null, idToken, null, null, null, null, false);
                        AppleLoginWebActivity.this.finish();
                    }
                    else {
                        // Because this method returns true, the WebView does not navigate by
                        // itself, so other URLs are loaded here explicitly.
                        webview.loadUrl(url);
                    }
                    return true;
                }
            }
        );

    }
}
