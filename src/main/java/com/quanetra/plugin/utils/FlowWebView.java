/*
 * Hosts a WebView page for the SDK, loads the url from the intent with signed and identifying
 * request headers, and lets pages upload images. While it is open, SDKTool.isWebViewShowing stays
 * true; it is cleared on back or destruction. A page's file chooser request asks for camera
 * permission, stores the WebView callback and starts a system picker with request code 101.
 * onActivityResult turns the picker's answer into the URI array the callback expects.
 */
package com.quanetra.plugin.utils;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quanetra.plugin.oceansdk.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FlowWebView extends AppCompatActivity {
    /**
     * Holds the pending chooser callback from onShowFileChooser until onActivityResult answers it;
     * it is null when no chooser is open.
     */
    public ValueCallback filePathCallback;
    public final void requestCameraPermission() {
        // SDKTool.requestPermission takes a JSON array of permission names as text, here with a
        // single entry.
        JSONArray permissionArr = new JSONArray();
        try {
            permissionArr.put(0, Manifest.permission.CAMERA);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKTool.requestPermission(this, permissionArr.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 matches the code used in onShowFileChooser; results from other requests are left
        // alone.
        if (requestCode == 101 && this.filePathCallback != null) {
            Uri[] results=null;
            if (resultCode == RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A single data string replaces any clip list, so a result holding both yields one
                // URI. A cancelled or empty result passes null, which tells the WebView nothing
                // was chosen.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared so that each callback is answered only once.
            filePathCallback = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SDKTool.isWebViewShowing = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        WebSettings settings;

        final WebView webView = findViewById(R.id.webview);
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        String url = this.getIntent().getStringExtra("url");
        String gameId = this.getIntent().getStringExtra("gameId");
        String appKey = this.getIntent().getStringExtra("appKey");
        String userId = this.getIntent().getStringExtra("userId");

        Log.i("--flowsdk webview",url);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        // 添加自定义 Header
        if (url.contains("?")) {
            String postRequest = url.split("\\?")[1];
            String sign = SDKTool.getSignedData(appKey, postRequest, gameId);
            headers.put("Sign", sign);
        }
        headers.put("X-Game-ID", gameId);
        // The user header and every SDKTool.XData entry are added only when userId is non-empty.
        if (!TextUtils.isEmpty(userId)) {
            headers.put("X-User-ID", userId);
            if (!SDKTool.XData.isEmpty()) {
                Iterator iterator = SDKTool.XData.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    headers.put(key, SDKTool.XData.get(key));
                }
            }
        }

        // These headers go only with this first load. Links followed later pass through
        // shouldOverrideUrlLoading, which reloads them without custom headers.
        webView.loadUrl(url, headers);

        webView.setWebChromeClient(new WebChromeClient() {
            // 加载进度条
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            /**
             * 处理JavaScript Alert事件
             *
             * @param view 设置WebChromeClient的WebView
             * @param url 当前页面的url
             * @param message Alert消息内容
             * @param result Alert处理结果
             * @return 已处理
             */
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
                builder.setMessage(message)
                        .setPositiveButton("ok", null);

                // 弹框不可取消
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();
                dialog.show();
                // The alert is confirmed at once, so the page's script continues without waiting
                // for the player to press ok.
                result.confirm();
                return true;
            }

            /*
             * 文件上传
             */
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                FlowWebView.this.requestCameraPermission();
                FlowWebView.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");//仅选择图片
                startActivityForResult(Intent.createChooser(intent, "File Browser"), 101);
                // Returning true tells the WebView that the callback will be answered later,
                // through onActivityResult.
                return true;
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Page scripts reach this activity under the name android.
        webView.addJavascriptInterface(this, "android");

        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); //支持js
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存

        //设置手势缩放
        settings.setSupportZoom(true);//开启缩放
        // These later settings override the earlier calls, so zoom and the built-in controls end
        // up enabled.
        settings.setBuiltInZoomControls(true);//开启缩放控件
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the page instead of stepping back through its history.
            SDKTool.isWebViewShowing = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        SDKTool.isWebViewShowing = false;
        super.onDestroy();
    }
}
