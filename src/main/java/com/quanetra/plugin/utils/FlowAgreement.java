/*
 * Shows a full-screen consent screen that cannot be dismissed, links two phrases in its text to
 * hosted agreement pages, and records the player's answer. onCreate reads gameId and appKey from
 * the launching intent, builds the linked text through createAgreementSpan, and wires two buttons.
 * Agreeing stores a flag in the FlowLocalData preferences, clears SDKTool.isAgreementShowing and
 * notifies SDKTool.LocalAgreementCallback. Disagreeing ends the whole process.
 */
package com.quanetra.plugin.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quanetra.plugin.oceansdk.OAnalytics;
import com.quanetra.plugin.oceansdk.OConst;
import com.quanetra.plugin.oceansdk.R;

public class FlowAgreement extends Activity {
    public String agreementContent;
    public String gameId;
    public String appKey;

    /**
     * Makes the first occurrence of each label clickable, and each span opens its page with this
     * activity's gameId and appKey. Each span covers exactly four characters from the label's
     * start, so both labels must occur in agreementContent and be four characters long.
     */
    public final SpannableString
    createAgreementSpan() {
        SpannableString spannableString = new SpannableString(agreementContent);
        // 获取“用户协议”和“隐私政策”在字符串中的位置
        int userAgreementStart = agreementContent.indexOf(getString(R.string.user_agreement));
        int privacyAgreementStart = agreementContent.indexOf(getString(R.string.privacy_agreement));
        // 设置“用户协议”的点击事件
        ClickableSpan userAgreementClick = new FlowClickableSpan(this, OConst.ProtocolType.UserAgreement, gameId, appKey, "");
        // 设置“隐私政策”的点击事件
        ClickableSpan privacyPolicyClick = new FlowClickableSpan(this, OConst.ProtocolType.Privacy, gameId, appKey, "");
        // 设置“用户协议”的可点击文本
        spannableString.setSpan(userAgreementClick, userAgreementStart, userAgreementStart + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置“隐私政策”的可点击文本
        spannableString.setSpan(privacyPolicyClick, privacyAgreementStart, privacyAgreementStart + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the rest of the SDK sees the screen as showing for its
        // whole lifetime; only the agree button clears it.
        SDKTool.isAgreementShowing = true;
        super.onCreate(savedInstanceState);
        // 设置透明背景
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 隐藏导航栏，沉浸模式
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);

        setContentView(R.layout.agreement);

        setFinishOnTouchOutside(false);

        // Read before the text is built below, because the spans copy these values when they are
        // created.
        gameId = getIntent().getStringExtra("gameId");
        appKey = getIntent().getStringExtra("appKey");
        agreementContent = this.getString(R.string.agreement_content);

        // 设置可选文字效果
        TextView tv = this.findViewById(R.id.permission_text);
        tv.setText(createAgreementSpan());
        tv.setTextColor(this.getResources().getColor(R.color.black));
        tv.setHighlightColor(this.getResources().getColor(android.R.color.transparent));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        //注册按钮点击事件
        Button btn = this.findViewById(R.id.permission_button_agree);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit writes synchronously, so PermissionAgreed is on disk before the callback
                // runs and the screen closes.
                SharedPreferences sharedPreferences = getApplication().getSharedPreferences("FlowLocalData", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("PermissionAgreed", true);
                editor.commit();
                SDKTool.isAgreementShowing = false;
                // Without a registered callback, setIsAgreementChecked is skipped and only the two
                // flags change.
                if (SDKTool.LocalAgreementCallback != null){
                    SDKTool.LocalAgreementCallback.OnPrivacyAgreed();
                    OAnalytics.setIsAgreementChecked(true);
                }
                FlowAgreement.this.finish();
            }
        });

        btn = this.findViewById(R.id.permission_button_disagree);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes this task's activities, then System.exit(0) ends the
                // process, so a refusal never returns to the caller.
                finishAffinity();
                System.exit(0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed and outside touches are ignored, so the player can only leave through
        // one of the two buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
