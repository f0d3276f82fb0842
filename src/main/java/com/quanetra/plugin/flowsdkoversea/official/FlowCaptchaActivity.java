/*
 * Shows the captcha web page in a dialog-style activity and sets its activity result up front. The
 * page's script hands the captcha result back through the JsBridge object registered as
 * "jsBridge", which forwards it to the FlowLogin singleton. onCreate builds the WebView and starts
 * loading the page before InitData registers this activity with FlowLogin, clears its ticket and
 * sets the result.
 */
package com.quanetra.plugin.flowsdkoversea.official;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetra.plugin.flowsdkoversea.FlowConst;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;

public class FlowCaptchaActivity extends Activity {

    private WebView webView;
    private WebSettings webSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flow_captcha);
        InitView();
        InitData();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void InitView()
    {
        // Touches outside the window do not close the captcha, so the user must finish it or back
        // out.
        setFinishOnTouchOutside(false);
        webView = findViewById(R.id.webview);
        // The view stays hidden until onPageFinished makes it visible, so a half-loaded page is
        // never shown.
        webView.setVisibility(View.GONE);
        webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // The cache is skipped, so each visit fetches a fresh captcha page.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads links of the captcha page's own origin in this same WebView, where page
                // script reaches jsBridge; links to any other origin are not loaded. Returning true
                // stops the system from opening another app or browser.
                Uri page = Uri.parse(FlowLogin.getInstance().getGraphVerifyUrl()), link = Uri.parse(url);
                if (TextUtils.equals(page.getScheme(), link.getScheme()) && TextUtils.equals(page.getEncodedAuthority(), link.getEncodedAuthority())) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ClientTools.FLog("webview", "page finished");
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });

        // Page script can call jsBridge.getData only because JavaScript is enabled and the bridge
        // is added before the page loads.
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "jsBridge");

        //网页加载地址
        webView.loadUrl(FlowLogin.getInstance().getGraphVerifyUrl());
    }

    private void InitData()
    {
        // Registers this activity with FlowLogin and clears its stored ticket before the page can
        // send a new one.
        FlowLogin.getInstance().setCaptchaActivity(this);
        FlowLogin.getInstance().clearTicket();

        // A missing "type" extra falls back to the register result code.
        int type = getIntent().getIntExtra("type", FlowConst.CaptchaActivityResultRegister);
        String email = getIntent().getStringExtra("email");

        ClientTools.FLog("FlowCaptchaActivity get email", TextUtils.isEmpty(email) ? "empty email" : email);

        // The result is set here, before the activity finishes, so the caller gets this code as
        // resultCode whenever it closes; the email goes back as an extra only when it is
        // non-empty.
        if (! TextUtils.isEmpty(email)){
            Intent intent = new Intent();
            intent.putExtra("email", email);

            setResult(type, intent);
        }else {
            setResult(type);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
