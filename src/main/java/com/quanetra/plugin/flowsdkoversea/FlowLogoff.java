/*
 * Runs an account-deletion confirmation screen. It reads role records passed in the launching
 * intent as JSON and requires the agreement box to be ticked. The first confirm press lists those
 * roles, and a later press opens a final yes/no dialog that posts the deletion request. Replies
 * come back through logoffCallback: success dismisses the dialog, closes the screen and logs out,
 * and any error is passed to handler, which shows it as a toast. alertDialog is set by showAlert,
 * so the request can only be sent after that dialog exists.
 */
package com.quanetra.plugin.flowsdkoversea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;
import com.quanetra.plugin.flowsdkoversea.tools.CustomClickableSpan;
import com.quanetra.plugin.flowsdkoversea.tools.NetUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowLogoff extends Activity {
    private String agreement_text;
    /**
     * Toggled by the check image. Until it is true, confirm only shows a toast.
     */
    private boolean agreementCheck = false;
    /**
     * Parsed from the "allInfo" value of the "accountInfo" extra. It stays null if parsing fails,
     * and then the role-list step is skipped.
     */
    private JSONArray roleInfo = null;
    /**
     * Created in showAlert and dismissed by both the dialog's no button and every callback path.
     */
    private AlertDialog alertDialog = null;
    /**
     * Makes the role list a one-time step: the first confirm press shows the roles, and a later
     * press opens the dialog.
     */
    private boolean isRoleListShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientTools.setFullScreenStyle(this);
        // Touching outside the window does not close it, so only the cancel and back buttons leave
        // without deleting.
        setFinishOnTouchOutside(false);
        this.setContentView(R.layout.flow_logoff_confirm);
        final ImageView isCheck = findViewById(R.id.agree_check);
        Intent intent = getIntent();
        String accountInfo = intent.getStringExtra("accountInfo");
        String allInfoOut = "";

        try {

            JSONObject allInfoJSON = new JSONObject(accountInfo);
            // The value is turned into text and parsed again, so it works whether "allInfo" holds
            // a JSON array or a string containing array text.
            allInfoOut = allInfoJSON.get("allInfo").toString();
            roleInfo = new JSONArray(allInfoOut);

        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }

        final RelativeLayout text_area = findViewById(R.id.text_area);
        final RelativeLayout info_area = findViewById(R.id.info_area);
        final LinearLayout role_info_linear = findViewById(R.id.role_info_linear);
        isCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreementCheck) {
                    agreementCheck = false;
                    isCheck.setImageResource(R.mipmap.flow_btn_uncheck);
                } else {
                    agreementCheck = true;
                    isCheck.setImageResource(R.mipmap.flow_btn_check);
                }
            }
        });

        Button cancelBtn = findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button confirmBtn = findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press without agreement never reaches the role list or the dialog.
                if (!agreementCheck) {
                    String agree_logoff_agreement = FlowLogoff.this.getResources().getString(R.string.agree_logoff_agreement);
                    Toast.makeText(FlowLogoff.this, agree_logoff_agreement, Toast.LENGTH_SHORT).show();
                } else {
                    // If roleInfo is null, the role step is skipped and the dialog opens on the
                    // first confirmed press.
                    if (roleInfo != null && !isRoleListShowed) {
                        isRoleListShowed = true;
                        for (int i = 0; i < roleInfo.length(); i ++) {
                            String serverName, roleName, roleLevel;

                            try {

                                // An entry missing any of the three fields throws JSONException.
                                // That entry is skipped with a stack trace, and the remaining rows
                                // are still added.
                                JSONObject roleInfoContent = (JSONObject) roleInfo.get(i);
                                serverName = roleInfoContent.getString("server_name");
                                roleName = roleInfoContent.getString("role_name");
                                roleLevel = roleInfoContent.getString("role_level");

                                View roleInfoItem = getLayoutInflater().inflate(R.layout.flow_roleinfo_item, null, false);
                                ((TextView)roleInfoItem.findViewById(R.id.roleinfo_server)).setText(serverName);
                                ((TextView)roleInfoItem.findViewById(R.id.roleinfo_name)).setText(roleName);
                                ((TextView)roleInfoItem.findViewById(R.id.roleinfo_level)).setText(roleLevel);
                                role_info_linear.addView(roleInfoItem);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Swaps the agreement text for the role list. The return below means the
                        // next press takes the dialog path, because isRoleListShowed is now true.
                        text_area.setVisibility(View.GONE);
                        info_area.setVisibility(View.VISIBLE);

                        return;
                    }
                    // Reached on the second confirmed press, or on the first when there is no role
                    // data.
                    showAlert();
                }
            }
        });

        // agreement text
        agreement_text = getString(R.string.read_logoff);
        TextView agreementView = findViewById(R.id.agreement_text);

        agreementView.setText(getClickableSpan());
        agreementView.setTextColor(getResources().getColor(R.color.deepgrey));
        agreementView.setHighlightColor(this.getResources().getColor(android.R.color.transparent));
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private SpannableString getClickableSpan() {
        SpannableString spannable = new SpannableString(agreement_text);
        String language = Locale.getDefault().getLanguage();
        ClientTools.FLog("get language in logoff", language);
        int agreement_name_len;

        // The span length is fixed per language, at 12 characters for Korean and 29 otherwise. It
        // must equal the length of logoff_agreement_text in that locale, or the link covers the
        // wrong characters.
        if (language.equals("ko")) {
            agreement_name_len = 12;
        } else {
            agreement_name_len = 29;
        }

        // The start is the first occurrence of the agreement name inside the read_logoff sentence.
        int startIndex = agreement_text.indexOf(getResources().getString(R.string.logoff_agreement_text));

        // For example, with startIndex 5 in a non-Korean locale, characters 5 to 33 become the
        // clickable link to the deletion agreement.
        spannable.setSpan(new CustomClickableSpan(FlowConst.ProtocolType.LogoffAgreement, this), startIndex, startIndex + agreement_name_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    private void showAlert() {
        View dlgView = LayoutInflater.from(this).inflate(R.layout.flow_alertdlg, null);
        // The transparent style leaves all visible styling to the inflated flow_alertdlg layout.
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this, R.style.transparentAlertDlg);

        alertDialogBuilder.setView(dlgView);
        alertDialog = alertDialogBuilder.create();

        TextView alertText = dlgView.findViewById(R.id.alert_text);
        alertText.setText(getResources().getString(R.string.confirm_logoff_text));

        Button yesBtn = dlgView.findViewById(R.id.agree);
        Button noBtn = dlgView.findViewById(R.id.disagree);
        yesBtn.setText(getString(R.string.confirm));
        noBtn.setText(getString(R.string.cancel));

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open while the request runs, and the callback dismisses it.
                doAccLogoff();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void doAccLogoff() {
        String url = NetUtils.getAccLogoffUrl();
        JSONObject logoffData = new JSONObject();

        try {
            logoffData.put("access_token", FlowLogin.getInstance().getUserToken());
            // The stored user id must be a decimal integer string, because it is sent as a number.
            logoffData.put("sdk_user_id", Integer.parseInt(FlowLogin.getInstance().getUserId()));
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }

        // The result arrives in logoffCallback.
        NetUtils.doPostWithRetry(url, logoffData.toString(), logoffCallback);
    }

    /**
     * Treats a response as success only when its "code" text equals RespCode.OK. Any other code,
     * or an unparsable body, goes to the error path.
     */
    NetUtils.NetCallback logoffCallback = new NetUtils.NetCallback() {
        @Override
        public void onSuccess(String response) {
            String errorMsg = null;
            String ret = null;

            try {
                JSONObject reply = new JSONObject(response);
                ret = reply.get("code").toString();

                if (!ret.equals(FlowConst.RespCode.OK)) {
                    // Only read for non-OK codes. If the body cannot be parsed, ret and errorMsg
                    // both stay null.
                    errorMsg = reply.get("msg").toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (ret != null && ret.equals(FlowConst.RespCode.OK)) {
                alertDialog.dismiss();
                // The screen is finished before logout is requested, so the deletion screen does
                // not stay on top after logout.
                finish();
                Flow.getInstance().logout();
            } else {
                alertDialog.dismiss();
                // Errors are posted to handler with what 1 and the text under key "msg", so the
                // toast is shown by handler rather than directly from the callback.
                Message msg = new Message();

                msg.what = 1;

                Bundle data = new Bundle();
                data.putString("msg", errorMsg);

                msg.setData(data);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onFail(int error, String msg) {
            // Transport failures use the same what 1 message as server errors, carrying the
            // failure text from NetUtils.
            alertDialog.dismiss();
            Message errorMsg = new Message();

            errorMsg.what = 1;

            Bundle data = new Bundle();
            data.putString("msg", msg);

            errorMsg.setData(data);
            handler.sendMessage(errorMsg);
        }
    };

    /**
     * Built without a Looper argument while the activity object is being created, so it handles
     * messages on that thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is handled, and any other value is ignored.
            switch (msg.what) {
                case 1:
                    Bundle data = msg.getData();
                    String ErrorMsg = data.getString("msg");
                    Toast.makeText(FlowLogoff.this, ErrorMsg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
