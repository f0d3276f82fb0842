/*
 * Holds play until the user passes an age check, in one of two layouts chosen by
 * ClientTools.IsMidTypeAgeGate. The first layout asks for a birth date and, depending on
 * ClientTools.isValidDate, stores it, records a 24-hour lock-out and logs the user out, or shows
 * an invalid-date message. The second shows four tick boxes with links to the user agreement and
 * the privacy policy, and it stores a pass flag only when all four are ticked; rejecting kills the
 * process. Results go to the shared preferences file named in FlowLocalData under keys with the
 * current user id appended, so each account is tracked on its own.
 */
package com.quanetra.plugin.flowsdkoversea;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;
import com.quanetra.plugin.flowsdkoversea.tools.CustomClickableSpan;

import java.util.Locale;

public class FlowAgeGate extends Activity {

    /**
     * Tick states for the four boxes of the second layout. All start unticked, and the confirm
     * button reads them together.
     */
    private boolean btn1_check = false;
    private boolean btn2_check = false;
    private boolean btn3_check = false;
    private boolean btn4_check = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientTools.setFullScreenStyle(FlowAgeGate.this);
        // Touching outside the window does not dismiss it, so the gate can only be left through
        // its own buttons.
        setFinishOnTouchOutside(false);
        if(ClientTools.IsMidTypeAgeGate()){
            setContentView(R.layout.flow_agegate_t1);
            SetType1();
        }else {
            setContentView(R.layout.flow_agegate_t2);
            SetType2();
        }

        // The back arrow is hidden but keeps its layout space (INVISIBLE, not GONE), so the gate
        // cannot be closed that way.
        ImageView backBtn = findViewById(R.id.back_btn);
        backBtn.setVisibility(View.INVISIBLE);
    }

    // The system back key does not close the gate either.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void SetType1(){
        TextView verifyBtn = findViewById(R.id.verify_agegate);
        final EditText input = findViewById(R.id.input_birth);
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                ClientTools.FLog("agegate t1",text);
                // isValidDate returns an int status. 2 stores the date and closes, 1 treats the
                // user as under age, and any other value is shown as an invalid birth date with
                // the screen left open.
                int statue = ClientTools.isValidDate(text);
                ClientTools.FLog("agegate",String.format("isValidDate result:%s, uid:%s",statue, FlowLogin.getInstance().getUserId()));
                if(statue == 2){
                    SharedPreferences prefs = getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences,MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The raw text the user typed is stored under AgeGate1 plus the uid; uid 42
                    // gives key "flowAgeGate142".
                    editor.putString(FlowConst.FlowLocalData.AgeGate1 + FlowLogin.getInstance().getUserId(),text);
                    // commit writes synchronously, so the value is saved before the screen closes.
                    editor.commit();
                    finish();
                }else if(statue == 1){
                    Toast.makeText(FlowAgeGate.this,getResources().getString(R.string.agegate_under_18),Toast.LENGTH_SHORT).show();
                    SharedPreferences prefs = getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences,MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The stored value is the current timestamp divided by 1000, plus 86400 (24 ×
                    // 3600). A timestamp of 5,000,000 gives 5,000 + 86,400 = 91,400. The key is
                    // AgeGateCountDown plus the uid.
                    editor.putLong(FlowConst.FlowLocalData.AgeGateCountDown + FlowLogin.getInstance().getUserId(),ClientTools.getCurrentTimestamp() / 1000 + 24 * 3600);
                    ClientTools.FLog("agegate",String.format("store Key:%s, value:%s",FlowConst.FlowLocalData.AgeGateCountDown + FlowLogin.getInstance().getUserId(),ClientTools.getCurrentTimestamp() / 1000 + 24 * 3600));
                    editor.commit();
                    // The user is logged out only after the lock-out value is saved, and then the
                    // gate closes.
                    Flow.getInstance().logout();
                    finish();
                }else {
                    Toast.makeText(FlowAgeGate.this,getResources().getString(R.string.agegate_invaild_birth),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the first agreement line with a clickable span that opens the user agreement. The
     * span starts where the user_agreement_text resource is found in agegate_item1. It runs a
     * fixed number of characters chosen by device language: 6 for ko, 9 for ja, 14 otherwise. The
     * length is not taken from the found text, so each language's resources have to match these
     * counts for the link to cover the right words.
     */
    private SpannableString getClickableSpanUser() {
        String showTxt = getString(R.string.agegate_item1);
        String language = Locale.getDefault().getLanguage();
        ClientTools.FLog("get language in agegate",language);
        int endLength = 14;
        if(language.equals("ko")){
            endLength = 6;
        } else if(language.equals("ja")){
            endLength = 9;
        }

        int extStart = showTxt.indexOf(getResources().getString(R.string.user_agreement_text));
        SpannableString clickUser = new SpannableString(showTxt);
        clickUser.setSpan(new CustomClickableSpan(FlowConst.ProtocolType.UserAgreement, FlowAgeGate.this), extStart, extStart + endLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return clickUser;
    }

    /**
     * Works like getClickableSpanUser, but for agegate_item2 and the privacy policy, with span
     * lengths of 11 for ko, 10 for ja and 14 otherwise.
     */
    private SpannableString getClickableSpanPrivacy() {
        String showTxt = getString(R.string.agegate_item2);
        String language = Locale.getDefault().getLanguage();
        ClientTools.FLog("get language in agegate",language);
        int endLength = 14;
        if(language.equals("ko")){
            endLength = 11;
        } else if(language.equals("ja")){
            endLength = 10;
        }

        int extStart = showTxt.indexOf(getResources().getString(R.string.privacy_agreement_text));
        SpannableString clickPrivacy = new SpannableString(showTxt);
        clickPrivacy.setSpan(new CustomClickableSpan(FlowConst.ProtocolType.Privacy, FlowAgeGate.this), extStart, extStart + endLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return clickPrivacy;
    }

    private void SetType2(){
        final ImageView btn1 = findViewById(R.id.agree_check_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the first three boxes toggles only its own flag and image; it never
                // changes the fourth box.
                if(btn1_check){
                    btn1_check = false;
                    btn1.setImageResource(R.mipmap.flow_btn_uncheck);
                }else {
                    btn1_check = true;
                    btn1.setImageResource(R.mipmap.flow_btn_check);
                }
            }
        });
        TextView textView = findViewById(R.id.agreement_text_1);
        textView.setText(getClickableSpanUser());
        textView.setTextColor(getResources().getColor(R.color.black));
        // A transparent highlight hides the press color on the link, and LinkMovementMethod is
        // what lets the span receive clicks.
        textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        final ImageView btn2 = findViewById(R.id.agree_check_2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btn2_check){
                    btn2_check = false;
                    btn2.setImageResource(R.mipmap.flow_btn_uncheck);
                }else {
                    btn2_check = true;
                    btn2.setImageResource(R.mipmap.flow_btn_check);
                }
            }
        });
        TextView textView2 = findViewById(R.id.agreement_text_2);
        textView2.setText(getClickableSpanPrivacy());
        textView2.setTextColor(getResources().getColor(R.color.black));
        textView2.setHighlightColor(getResources().getColor(android.R.color.transparent));
        textView2.setMovementMethod(LinkMovementMethod.getInstance());

        TextView textView3 = findViewById(R.id.agreement_text_3);
        // agegate_item3 is a format string, and GetAgeGateNum supplies its argument.
        String item3Txt = String.format(getResources().getString(R.string.agegate_item3),ClientTools.GetAgeGateNum());
        textView3.setText(item3Txt);

        final ImageView btn3 = findViewById(R.id.agree_check_3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btn3_check){
                    btn3_check = false;
                    btn3.setImageResource(R.mipmap.flow_btn_uncheck);
                }else {
                    btn3_check = true;
                    btn3.setImageResource(R.mipmap.flow_btn_check);
                }
            }
        });

        final ImageView btn4 = findViewById(R.id.agree_check_4);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fourth box acts as select-all. If it is ticked, a click clears all four;
                // otherwise a click ticks all four, whatever the others were.
                if(btn4_check){
                    btn1_check = false;
                    btn2_check = false;
                    btn3_check = false;
                    btn4_check = false;
                    btn1.setImageResource(R.mipmap.flow_btn_uncheck);
                    btn2.setImageResource(R.mipmap.flow_btn_uncheck);
                    btn3.setImageResource(R.mipmap.flow_btn_uncheck);
                    btn4.setImageResource(R.mipmap.flow_btn_uncheck);
                }else {
                    btn1_check = true;
                    btn2_check = true;
                    btn3_check = true;
                    btn4_check = true;
                    btn1.setImageResource(R.mipmap.flow_btn_check);
                    btn2.setImageResource(R.mipmap.flow_btn_check);
                    btn3.setImageResource(R.mipmap.flow_btn_check);
                    btn4.setImageResource(R.mipmap.flow_btn_check);
                }
            }
        });

        Button rejectBtn = findViewById(R.id.cancel);
        rejectBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Declining ends the whole app process, not just this screen.
                ClientTools.killProcess(FlowAgeGate.this);
            }
        });

        Button agreeBtn = findViewById(R.id.confirm);
        agreeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Every flag must be true. Ticking box 4 and then unticking box 1 leaves
                // btn1_check false while btn4_check stays true, so confirm shows the notice.
                if(btn1_check && btn2_check && btn3_check && btn4_check){
                    SharedPreferences prefs = getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences,MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Unlike the first layout, the stored value is the fixed string "pass", saved
                    // under AgeGate2 plus the uid.
                    editor.putString(FlowConst.FlowLocalData.AgeGate2 + FlowLogin.getInstance().getUserId(),"pass");
                    editor.commit();
                    finish();
                }else {
                    Toast.makeText(FlowAgeGate.this,getResources().getString(R.string.agegate_agree_notice),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
