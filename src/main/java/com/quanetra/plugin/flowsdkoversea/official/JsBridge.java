/*
 * Receives captcha data from page script through jsBridge.getData and passes it to FlowLogin.
 */
package com.quanetra.plugin.flowsdkoversea.official;

import android.webkit.JavascriptInterface;

import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;

public class JsBridge{
    @JavascriptInterface
    public void getData(String data)
    {
        ClientTools.FLog("captcha data", data);
        FlowLogin.getInstance().setTicketDataAndFinishActivity(data);
    }
}
