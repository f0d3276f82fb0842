/*
 * Clickable text span for agreement links: a click logs which protocol type was tapped, then asks
 * Flow to show that agreement. The type given at construction picks both the log label and the
 * link colour, and the context supplies the colour resources.
 */
package com.quanetra.plugin.flowsdkoversea.tools;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.FlowConst;
import com.quanetra.plugin.flowsdkoversea.R;

public class CustomClickableSpan extends ClickableSpan {
    public int type = 0;
    private Context context;

    public CustomClickableSpan(int type, Context context) {
        this.type = type;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        if (type == FlowConst.ProtocolType.UserAgreement) {
            ClientTools.FLog("agreement clicked: ", "1用户协议");
        } else if (type == FlowConst.ProtocolType.Privacy) {
            ClientTools.FLog("agreement clicked: ", "2隐私政策");
        } else if (type == FlowConst.ProtocolType.ChildPrivacy) {
            ClientTools.FLog("agreement clicked: ", "3儿童隐私协议");
        } else if (type == FlowConst.ProtocolType.LogoffAgreement) {
            ClientTools.FLog("agreement clicked: ", "4注销协议");
        } else {
            // Types that match no known protocol are logged by number but are still passed on to
            // showAgreement.
            ClientTools.FLog("agreement clicked: ", String.valueOf(type));
        }
        jump2Protocol();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base class styles the link, including the underline; only the colour is replaced
        // after it.
        super.updateDrawState(ds);
        // Type 0 draws red and every other type draws blue.
        if (type == 0){
            ds.setColor(context.getResources().getColor(R.color.red));
        }else {
            ds.setColor(context.getResources().getColor(R.color.blue));
        }
    }

    private void jump2Protocol() {
        Flow.getInstance().showAgreement(type);
    }
}
