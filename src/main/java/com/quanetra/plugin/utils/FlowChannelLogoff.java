/*
 * Runs a two-step account deletion flow. The player must tick a consent box, may review the roles
 * tied to the account, and then confirms in a dialog that posts the deletion request. onCreate
 * reads the account, game and channel identifiers from the intent and parses the role list. The
 * confirm button moves step from 0 to 1, and showLogoffDialog builds the final dialog held in the
 * dialog field. sendLogoffRequest posts through SDKTool; on success it closes the screen and fires
 * SDKTool.logOffCallback once, otherwise it routes the server message through messageHandler to a
 * toast.
 */
package com.quanetra.plugin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetra.plugin.oceansdk.OConst;
import com.quanetra.plugin.oceansdk.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowChannelLogoff extends Activity {
    /**
     * Tracks the consent checkbox; while this is false the confirm button only shows a toast.
     */
    public boolean agreed = false;
    public String agreementText;
    public Context context = null;
    /**
     * Stays 0 until the confirm button is first pressed with consent given, then becomes 1; at 1
     * every press opens the confirmation dialog.
     */
    public int step = 0;
    /**
     * Null when the intent's account info could not be parsed, and in that case the role page is
     * skipped.
     */
    public JSONArray roleInfos = null;
    public AlertDialog dialog = null;
    public String gameId = null;
    public String channelId = null;
    public String subChannelId = null;
    public String appKey = null;
    public String userId = null;
    public String userToken = null;
    public boolean firstLaunch = false;

    /**
     * Makes characters 9 through 18 of the read_logoff text a link to the deletion agreement page,
     * since end index 19 is exclusive. The offsets are fixed, so that string must be at least 19
     * characters long. Unlike the consent screen's links, this span also carries userId.
     */
    public final SpannableString createAgreementSpan() {
        SpannableString spannableString = new SpannableString(agreementText);
        int spanStart = 9;
        int spanEnd = 19;
        ClickableSpan logoffAgreementClick = new FlowClickableSpan(this, OConst.ProtocolType.LogoffAgreement, gameId, appKey, userId);
        spannableString.setSpan(logoffAgreementClick, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public final void sendLogoffRequest() {
        // userToken is quoted but userId is inserted bare. sdk_user_id therefore goes into the
        // body as a raw JSON value, and userId must be numeric text for the body to parse.
        String jsonRequest = String.format("{\"access_token\":\"%s\",\"sdk_user_id\":%s}",
            userToken, userId);
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");

        SDKTool.NetCallback callback =
            new SDKTool.NetCallback() {
            @Override
            public void onReceive(boolean succ, String code, String result) {
                String msg = null;
                JSONObject jsonObject = null;
                String replyCode = null;

                // JSON解析
                try {
                    // A reply that is not JSON or lacks "code" leaves replyCode null, which falls
                    // through to the failure branch with msg still null.
                    jsonObject = new JSONObject(result);
                    replyCode = jsonObject.get("code").toString();
                    if (!replyCode.equals("0"))
                        msg = jsonObject.get("msg").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only a code of exactly "0" counts as success. The callback is cleared after it
                // fires, so a second success cannot report twice.
                if (replyCode != null && replyCode.equals("0")) {
                    dialog.dismiss();
                    FlowChannelLogoff.this.finish();
                    // 注销成功，退出 sdk，并回调
                    if (SDKTool.logOffCallback != null) {
                        SDKTool.logOffCallback.OnLogOffSucc();
                        SDKTool.logOffCallback = null;
                    }

                } else {
                    // The failure text is posted to messageHandler rather than shown here, so the
                    // toast is raised on the thread that created the handler.
                    dialog.dismiss();
                    Message message = new Message();
                    message.what = 1;
                    Bundle b = new Bundle();
                    b.putString("msg", msg);
                    message.setData(b);
                    messageHandler.sendMessage(message);
                }
            }
        };
        String urlLogoff = SDKTool.getUrlLogoff(OConst.FlowServerApi.Server);
        SDKTool.doPostWithRetry(appKey, gameId, urlLogoff, jsonRequest, headers, callback);

    }

    /**
     * Bound to the thread that constructs the activity. A message with what 1 carries the server
     * text under the "msg" key; other values are ignored.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
                Bundle b = msg.getData();
                String dataMsg = b.getString("msg");
                Toast.makeText(FlowChannelLogoff.this.context,
                               dataMsg, Toast.LENGTH_LONG)
                    .show();
                break;
            default:
                break;
            }
        }
    };


    /**
     * Builds a new dialog on each call and replaces the dialog field, which the request's reply
     * handler dismisses. The dialog stays open while the request is in flight.
     */
    public final void showLogoffDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.flow_alertdlg, null);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(FlowChannelLogoff.this.context,
                                    R.style.transparentAlertDlg);
        builder.setView(layout);
        dialog = builder.create();
        TextView contentText = layout.findViewById(R.id.alert_text);
        contentText.setText("点击确定后您的帐号将在15天未登录后注销，请再次"
                            + "确认是否注销帐号");
        Button ageeBtn = layout.findViewById(R.id.agree);
        Button disageeBtn = layout.findViewById(R.id.disagree);
        ageeBtn.setText(getString(R.string.confirm));
        disageeBtn.setText(getString(R.string.cancel));

        ageeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 确认按钮，发送注销请求
                FlowChannelLogoff.this.sendLogoffRequest();
                // The event is uploaded together with the request, whether or not the request
                // later succeeds.
                SDKTool.uploadEvent(8, "logoff", firstLaunch, gameId, SDKTool.getApkPackageVersion(FlowChannelLogoff.this),
                        SDKTool.getDeviceID(FlowChannelLogoff.this), null, channelId, subChannelId, appKey);
            }
        });
        disageeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 取消按钮
                FlowChannelLogoff.this.dialog.dismiss();
            }
        });
        dialog.show();
        SDKTool.uploadEvent(7, "logoffconfirm", firstLaunch, gameId, SDKTool.getApkPackageVersion(this),
                SDKTool.getDeviceID(this), null, channelId, subChannelId, appKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置透明背景
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 隐藏导航栏，沉浸模式
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        setFinishOnTouchOutside(false);

        this.context = this;
        setContentView(R.layout.flow_logoff_channel);
        final ImageView imgAgreeCheckImgV = findViewById(R.id.agree_check);
        SharedPreferences sharedPreferences =
            this.getSharedPreferences("FlowLocalData", MODE_PRIVATE);
        // Defaults to false when the key was never written; the value is only forwarded with each
        // uploaded event.
        this.firstLaunch = sharedPreferences.getBoolean("IsFirstLaunch", false);

        String userInfo = this.getIntent().getStringExtra("accountInfo");
        this.gameId = this.getIntent().getStringExtra("gameId");
        this.channelId = this.getIntent().getStringExtra("channelId");
        this.subChannelId = this.getIntent().getStringExtra("subChannelId");
        this.appKey = this.getIntent().getStringExtra("appKey");
        this.userId = this.getIntent().getStringExtra("userId");
        this.userToken = this.getIntent().getStringExtra("userToken");
        try {
            JSONObject jsonRoot = new JSONObject(userInfo);
            // allInfo is turned into text and parsed again, which works whether the field holds an
            // array or a string containing one. Any failure leaves roleInfos null.
            String sAllInfo = jsonRoot.get("allInfo").toString();
            this.roleInfos = new JSONArray(sAllInfo);
        } catch (JSONException e) {
            e.printStackTrace();  // 没有role信息，仍可注销
        }

        RelativeLayout textArea = this.findViewById(R.id.text_area);
        RelativeLayout infoArea = this.findViewById(R.id.info_area);
        LinearLayout roleinfoLL = this.findViewById(R.id.role_info_linear);

        // 勾选事件
        imgAgreeCheckImgV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unticking reports nothing, and each new tick uploads another consent event.
                if (FlowChannelLogoff.this.agreed) {
                    FlowChannelLogoff.this.agreed = false;
                    imgAgreeCheckImgV.setImageResource(R.mipmap.flow_btn_uncheck);
                } else {
                    FlowChannelLogoff.this.agreed = true;
                    imgAgreeCheckImgV.setImageResource(R.mipmap.flow_btn_check);
                    SDKTool.uploadEvent(5, "protocolagree", firstLaunch, gameId, SDKTool.getApkPackageVersion(FlowChannelLogoff.this),
                            SDKTool.getDeviceID(FlowChannelLogoff.this), null, channelId, subChannelId, appKey);
                }
            }

        });

        //注册按钮 返回点击事件
        Button cancelBtn = this.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlowChannelLogoff.this.finish();
            }
        });

        // 下一步
        Button confirmBtn = this.findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 没有勾选注销协议
                if (!FlowChannelLogoff.this.agreed) {
                    Toast.makeText(FlowChannelLogoff.this.context,
                                   FlowChannelLogoff.this.getResources()
                                       .getString(R.string.agree_logoff_agreement),
                                   Toast.LENGTH_SHORT)
                        .show();

                } else {
                    // Example: with two roles, the first press sets step to 1, adds two rows and
                    // swaps the text area for the role area; the second press opens the dialog.
                    // With no role list, the first press opens the dialog at once and still sets
                    // step to 1.
                    if (0 == FlowChannelLogoff.this.step) {
                        FlowChannelLogoff.this.step = 1;
                        // 显示角色信息
                        if (roleInfos != null) {
                            for (int i = 0; i < roleInfos.length(); i++) {
                                try {
                                    // A role missing any of the three fields is skipped without
                                    // stopping the loop, and rows already added stay in place.
                                    JSONObject roleinfo = (JSONObject)roleInfos.get(i);
                                    String serverName = roleinfo.getString("server_name");
                                    String roleName = roleinfo.getString("role_name");
                                    String roleLevel = roleinfo.getString("role_level");
                                    View v = getLayoutInflater().inflate(
                                        R.layout.flow_roleinfo_item_channel, null, false);
                                    TextView testV = v.findViewById(R.id.roleinfo_server);
                                    testV.setText(serverName);
                                    testV = v.findViewById(R.id.roleinfo_name);
                                    testV.setText(roleName);
                                    testV = v.findViewById(R.id.roleinfo_level);
                                    testV.setText(roleLevel);
                                    roleinfoLL.addView(v);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            textArea.setVisibility(View.GONE);
                            infoArea.setVisibility(View.VISIBLE);
                        } else {
                            // 无角色信息，直接显示弹框
                            FlowChannelLogoff.this.showLogoffDialog();
                        }
                    } else if (1 == FlowChannelLogoff.this.step) {
                        // 显示注销确认弹框
                        FlowChannelLogoff.this.showLogoffDialog();
                    }
                }
            }
        });

        // 设置可选文字效果
        this.agreementText = this.getString(R.string.read_logoff);
        TextView tv = this.findViewById(R.id.agreement_text);
        tv.setText(this.createAgreementSpan());
        tv.setTextColor(this.getResources().getColor(R.color.black));
        tv.setHighlightColor(this.getResources().getColor(android.R.color.transparent));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // 返回按钮
        ImageView backBtn = this.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlowChannelLogoff.this.finish();
            }
        });
    }
}
