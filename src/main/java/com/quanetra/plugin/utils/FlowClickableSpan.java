/*
 * Link span that opens one of four fixed agreement pages in the SDK's web view, chosen by its
 * type, and draws its text in the orange colour resource. The activity, game, key and user values
 * are passed on to SDKTool.showWebview when clicked.
 */
package com.quanetra.plugin.utils;

import android.app.Activity;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.quanetra.plugin.oceansdk.OConst;
import com.quanetra.plugin.oceansdk.R;

public class FlowClickableSpan extends ClickableSpan {
    // 用于打开网页的 Activity 对象
    public Activity activity;
    public String gameId;
    public String appKey;
    public int type;
    public String userId;

    public FlowClickableSpan(Activity activity, int type, String gameId, String appKey, String userId) {
        this.activity = activity;
        this.type = type;
        this.gameId = gameId;
        this.appKey = appKey;
        this.userId = userId;
    }

    /** 打开Webview链接 */
    public final void openUrl(String url) {
        // An empty url, which onClick leaves for an unknown type, opens nothing.
        if (!TextUtils.isEmpty(url)) {

            SDKTool.showWebview(this.activity, url, this.userId, this.gameId, this.appKey);
        }
    }

    @Override
    public void onClick(View widget) {
        String url = "";
        if (this.type == OConst.ProtocolType.UserAgreement) {
            url = "http://resource.example/agreement/figurestory/User-Protocol.html";
        } else if (this.type == OConst.ProtocolType.Privacy) {
            url = "http://resource.example/agreement/figurestory/Privacy-Protocol.html";
        } else if (this.type == OConst.ProtocolType.ChildPrivacy) {
            url = "http://resource.example/agreement/figurestory/Children-Privacy.html";
        } else if (this.type == OConst.ProtocolType.LogoffAgreement) {
            url = "http://resource.example/agreement/figurestory/Logoff-Protocol.html";
        } else {
            // An unknown type is only logged, and url stays empty.
            Log.i("--flowsdk clicked: ", String.valueOf(this.type));
        }

        openUrl(url);
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        // super keeps the default link underline, and only the colour is replaced.
        super.updateDrawState(ds);
        ds.setColor(activity.getResources().getColor(R.color.orange));
    }
}
