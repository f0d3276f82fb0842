/*
 * Shows the signed-in account's details and sends each settings row to another flow. On creation
 * it reads the login way and user id from the FlowLogin singleton, fills in the account label and
 * uid, and sets click handlers that copy the uid, switch account, change the password, open the
 * privacy policy, start the log-off screen, open customer service or close the screen. The
 * "accountInfo" extra from the launching intent is not shown here; it is only passed on to
 * FlowLogoff.
 */
package com.quanetra.plugin.flowsdkoversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;

public class FlowAccountSettings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ClientTools.setFullScreenStyle(FlowAccountSettings.this);
        setContentView(R.layout.flow_settings);
        // Declared final so the log-off listener can capture it; getStringExtra gives null when
        // the launcher did not set this extra, and that null is then forwarded as is.
        final String accountInfo = getIntent().getStringExtra("accountInfo");

        int loginWay = FlowLogin.getInstance().getLoginWay();
        final String uid = FlowLogin.getInstance().getUserId();
        TextView account = findViewById(R.id.phone_number);
        // The label depends on the login way. Email users see their address after
        // getEmailWithMark, or a generic email label when no address is stored. The other four
        // known types get a fixed label, and any other value leaves the layout's default text.
        if(loginWay == FlowConst.FlowLoginType.Email){
            String userName = FlowLogin.getInstance().getUserEmail();
            if(TextUtils.isEmpty(userName)){
                userName = getResources().getString(R.string.email_user);
            }else {
                userName = ClientTools.getEmailWithMark(userName);
            }
            account.setText(userName);
        }else if(loginWay == FlowConst.FlowLoginType.Twitter){
            account.setText(getResources().getString(R.string.twitter_user));
        }else if(loginWay == FlowConst.FlowLoginType.Google){
            account.setText(getResources().getString(R.string.google_user));
        }else if(loginWay == FlowConst.FlowLoginType.Apple){
            account.setText(getResources().getString(R.string.apple_user));
        }else if(loginWay == FlowConst.FlowLoginType.Device){
            account.setText(getResources().getString(R.string.guest_user));
        }

        TextView userId = findViewById(R.id.uid);
        userId.setText(uid);

        TextView copyUID = findViewById(R.id.copy_uid);
        // Built once at creation, so the toast is the uid followed by the copied string; uid 12345
        // gives "12345" plus that resource.
        final String toastMsg = uid + getResources().getString(R.string.copyed);
        copyUID.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ClientTools.copyToClipboard(uid,FlowAccountSettings.this,toastMsg);
            }
        });

        Button logoutBtn = findViewById(R.id.switch_account);
        // Closes this screen and asks Flow to switch account.
        logoutBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
                Flow.getInstance().switchAccount();
                finish();
            }
        });

        // A final copy lets the anonymous listener below capture the login way.
        final int way = loginWay;
        RelativeLayout changePassword = findViewById(R.id.change_password_area);
        changePassword.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ClientTools.FLog("clicked","modify passowrd");
                // Only email accounts can change their password here. This screen is finished
                // first, and the change-password flow runs on Flow's main activity. Other login
                // types only get a toast, and the screen stays open.
                if(way == FlowConst.FlowLoginType.Email){
                    finish();
                    FlowLogin.getInstance().modifyPassword(Flow.getInstance().getMainActivity());
                }else {
                    Toast.makeText(FlowAccountSettings.this, getResources().getString(R.string.third_no_change_psw), Toast.LENGTH_SHORT).show();
                }
            }
        });

        RelativeLayout policy = findViewById(R.id.policy_area);
        policy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ClientTools.FLog("clicked","privacy policy");
                Flow.getInstance().showAgreement(FlowConst.ProtocolType.Privacy);
            }
        });

        RelativeLayout logOff = findViewById(R.id.logoff_area);
        logOff.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ClientTools.FLog("clicked","logoff");
                // The log-off screen receives the same accountInfo extra this screen was started
                // with. This screen is finished so that back does not return to it.
                Intent intent = new Intent(FlowAccountSettings.this,FlowLogoff.class);
                intent.putExtra("accountInfo",accountInfo);
                FlowAccountSettings.this.startActivity(intent);
                finish();
            }
        });

        RelativeLayout contact = findViewById(R.id.contact_area);
        contact.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ClientTools.FLog("clicked","contact");
                Flow.getInstance().customerService();
            }
        });

        // The back arrow only closes this screen.
        ImageView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
