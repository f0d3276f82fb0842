/*
 * Runs the in-app account login flow as one activity that swaps layouts instead of launching new
 * screens: a chooser of login ways, email sign-in, sign-up, email code verification, forgotten
 * password, password reset, and password change. Each setContent* method calls setContentView and
 * then rebinds listeners with findViewById, because the earlier views are gone after every swap.
 * The actual login, sign-up, reset and change requests are handed to the FlowLogin singleton, with
 * which this activity registers itself while alive. Fields holding the resend countdown and toggle
 * flags survive layout swaps, so leaving and re-entering the verify screen resumes the same
 * countdown.
 */
package com.quanetra.plugin.flowsdkoversea.official;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.FlowConst;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;
import com.quanetra.plugin.flowsdkoversea.tools.CustomClickableSpan;
import com.quanetra.plugin.flowsdkoversea.tools.NetUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowLoginActivity extends Activity{
    /**
     * True from the first countdown tick until onFinish; while set, entering the verify screen
     * resumes the timer instead of sending another code, and the sign-up button refuses to
     * proceed.
     */
    private boolean isCountingDown = false;
    /**
     * Milliseconds left on the running countdown as of the last tick, used to restart the timer
     * where it stopped after a layout swap; reset to 0 when the countdown ends.
     */
    private long countDownTick = 0;
    /**
     * Only one timer may drive the resend label, so any previous instance is cancelled before a
     * new one is made and again in onDestroy.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Receives the results of checkVerifyCode, which arrive in a network callback, and applies
     * them on the looper of the thread that built the activity: what 1 opens the reset password
     * screen with the checked email and code, what 2 toasts the message.
     */
    private Handler checkVerifyCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle data = msg.getData();
                    String email = data.getString("email");
                    String verifyCode = data.getString("verify_code");
                    setContentResetPSW(email, verifyCode);
                    break;
                case 2:
                    String message = msg.getData().getString("msg");
                    Toast.makeText(FlowLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Whether the email postfix dropdown is open; the one flag is shared by every screen that
     * calls setEmailPostfixList.
     */
    private boolean isListShowing = false;
    /**
     * Whether input_password is shown in clear text; reset to false each time
     * setPasswordVisiablity binds a new screen.
     */
    private boolean isPasswordShowing = false;
    /**
     * Same role as isPasswordShowing for input_confirm_password, but nothing in this class resets
     * it when a layout is swapped.
     */
    private boolean isConfirmPasswordShowing = false;
    /**
     * Mirrors the remember-password checkbox; loaded from shared preferences in setChoose and
     * pushed to FlowLogin on every change.
     */
    private boolean isRememberPassword = false;
    /**
     * Mirrors the policy checkbox; sign-in and sign-up are both refused while it is false.
     */
    private boolean isPolicyAgreed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientTools.setFullScreenStyle(this);
        FlowLogin.getInstance().setLoginActivity(this);
        if (getIntent().getIntExtra("action", FlowConst.FlowLoginAction.Default)==FlowConst.FlowLoginAction.ChangePassword) {
            setContentViewModifyPassword();
        } else {
            setContentChooseLoginWay();
        }
    }

    /**
     * Apple, Google and Twitter hand off to FlowLogin and finish this activity at once; the
     * official account choice stays here and swaps to the email sign-in layout.
     */
    private void setContentChooseLoginWay() {
        setContentView(R.layout.flow_login);
        RelativeLayout appleLayout =  findViewById(R.id.apple_rect);
        appleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientTools.FLog("login way", "apple");
                FlowLogin.getInstance().loginApple(FlowLoginActivity.this);
                finish();
            }
        });
        RelativeLayout googleLayout = findViewById(R.id.google_rect);
        googleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientTools.FLog("login way", "google");
                // Google login is given Flow's main activity rather than this one, since this
                // activity finishes right after the call.
                FlowLogin.getInstance().loginGoogle(Flow.getInstance().getMainActivity());
                finish();
            }
        });
        RelativeLayout officialLayout = findViewById(R.id.official_rect);
        officialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientTools.FLog("login way", "flow");
                setContentLoginOfficial();
                FlowLogin.getInstance().setLoginActivity(FlowLoginActivity.this);
            }
        });
        ImageView twitterIcon = findViewById(R.id.twitter_icon);
        twitterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientTools.FLog("login way", "twitter");
                FlowLogin.getInstance().twitterRequestToken(FlowLoginActivity.this);
                finish();
            }
        });
        ImageView backBtn = findViewById(R.id.back_btn);
        // The chooser is the first screen of the flow, so its back button is hidden rather than
        // bound.
        backBtn.setVisibility(View.INVISIBLE);
    }

    private void setContentLoginOfficial() {
        setContentView(R.layout.login_official);
        setLoginUI();
    }

    /**
     * The sign-up layout reuses the input_email, email_postfix and input_password ids, so the
     * shared getters and validators work on it unchanged.
     */
    private void setContentSignup() {
        setContentView(R.layout.login_official_comfirm_password);
        setEmailPostfixList();
        setPasswordVisiablity();
        setConfirmPasswordVisiablity();
        setSignUpButton();
    }

    /**
     * A null or empty password marks the password-reset path; a non-empty one marks registration,
     * and setVerifyUI branches on it.
     */
    private void setContentVerify(final String email, final String password) {
        setContentView(R.layout.login_official_verify_email);
        setVerifyUI(email, password);
    }

    private void setContentForget() {
        setContentView(R.layout.flow_forget_password);
        setEmailPostfixList();
        setForgetButton();
        ImageView back = findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContentLoginOfficial();
            }
        });
    }

    /**
     * The email and verify code come from the what 1 message of checkVerifyCodeHandler and are
     * kept in the button listener for the final reset request.
     */
    private void setContentResetPSW(final String email, final String verifyCode) {
        setContentView(R.layout.login_official_reset_password);
        setResetPSWButton(email, verifyCode);
        ImageView back = findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContentLoginOfficial();
            }
        });
    }

    private void setLoginUI() {
        setEmailPostfixList();
        setPasswordVisiablity();
        setChoose();
        setSignButton();
    }

    /**
     * Reached only from onCreate, so its back button closes the activity instead of returning to
     * another screen.
     */
    private void setContentViewModifyPassword() {
        setContentView(R.layout.login_official_modify_password);
        setPasswordVisiablity();
        setConfirmPasswordVisiablity();
        setModifyPasswordButton();
    }

    private void setVerifyUI(final String email, final String password) {
        // TextUtils.isEmpty treats both null and "" as reset, e.g. setContentVerify(email, null)
        // from the forget screen sends type "reset_password".
        String verifyType = TextUtils.isEmpty(password) ? "reset_password" : "register";
        TextView info = findViewById(R.id.info);
        info.setText(String.format("%s %s",getResources().getString(R.string.email_verify_info), ClientTools.getEmailWithMark(email)));
        final TextView resend = findViewById(R.id.resend_countdown);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSendVerifyCode(email, resend, verifyType);
            }
        });
        final TextView code = findViewById(R.id.input_verify_code);
        TextView doVerify = findViewById(R.id.do_verify);
        doVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Codes shorter than 6 characters are refused locally; longer ones are passed on
                // unchanged.
                if (code.getText().length()<6) {
                    Toast.makeText(FlowLoginActivity.this, getResources().getString(R.string.verify_code_length_error_toast), Toast.LENGTH_SHORT).show();
                } else if (password==null){
                    String verifyCode = code.getText().toString();
                    checkVerifyCode(email, verifyCode);
                } else {
                    FlowLogin.getInstance().VerifyLogin(FlowConst.FlowLoginType.Email, null, null, null, email, password, code.getText().toString(), false);
                }
            }
        });
        // Entering the screen sends a code straight away, unless a countdown from an earlier visit
        // is still running, in which case doSendVerifyCode only resumes it.
        doSendVerifyCode(email, resend, verifyType);
        ImageView back = findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientTools.FLog("back btn", "from email code to official login");
                setContentLoginOfficial();
            }
        });
    }

    /**
     * Disables the resend label and either resumes the running countdown or sends a new code and
     * counts 60 seconds. Example: the user leaves the verify screen with 42000 ms left and comes
     * back; isCountingDown is true, so no email is sent and a 42000 ms timer continues the
     * display.
     */
    private void doSendVerifyCode(final String email, final TextView resend, final String type) {
        resend.setClickable(false);
        resend.setTextColor(getResources().getColor(R.color.gray));
        long countDownMs = 60000;
        if (isCountingDown) {
            countDownMs = countDownTick;
        } else {
            FlowLogin.getInstance().sendEmailVerifyCode(email, type);
        }
        // Cancelling first keeps the old timer from writing to a label that belonged to a layout
        // already replaced.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(countDownMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                isCountingDown = true;
                countDownTick = millisUntilFinished;
                // Integer division truncates, so 59999 ms remaining shows as 59 s and the last
                // tick before onFinish can show 0 s.
                String text = String.format("%s %s s", getResources().getString(R.string.resend_countdown_seconds), millisUntilFinished/1000);
                resend.setText(text);
            }

            @Override
            public void onFinish() {
                isCountingDown = false;
                countDownTick = 0;
                // Restores the label so a tap sends a fresh code; isCountingDown is now false, so
                // the next doSendVerifyCode really sends.
                resend.setTextColor(getResources().getColor(R.color.black));
                resend.setClickable(true);
                resend.setText(getResources().getString(R.string.verify_code_resend));
            }
        }.start();
    }

    /**
     * Asks the server whether the code is valid for a password reset; it does not change the
     * password, which setContentResetPSW collects next with the same email and code.
     */
    private void checkVerifyCode(final String email, final String verifyCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("useby", "reset_password");
            jsonObject.put("verify_code", verifyCode);
            jsonObject.put("type", 1);
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still posted with whatever fields
            // were added.
            ClientTools.HandleJSONException(e);
        }
        String url = NetUtils.getCheckVerifyCodeUrl();
        NetUtils.doPostWithRetry(url, jsonObject.toString(), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String result) {
                ClientTools.FLog("check_verify_code", result);
                String code = null;
                String msg = null;
                try {
                    // If the reply is not JSON or lacks a field, code or msg stays null; a null
                    // code is treated as failure below, and a null msg is toasted as is.
                    JSONObject object = new JSONObject(result);
                    code = object.get("code").toString();
                    msg = object.get("msg").toString();
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                Message message = new Message();
                // Only the exact FlowConst.RespCode.OK string counts as success; any other code
                // sends what 2 with the server's msg.
                if (code!=null && code.equals(FlowConst.RespCode.OK)) {
                    message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", msg);
                    bundle.putString("email", email);
                    bundle.putString("verify_code", verifyCode);
                    message.setData(bundle);
                    checkVerifyCodeHandler.sendMessage(message);
                } else {
                    message.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", msg);
                    message.setData(bundle);
                    checkVerifyCodeHandler.sendMessage(message);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                ClientTools.FLog("check_verify_code", String.format("code:%s, msg:%s", errCode, errMsg));
                Message message = new Message();
                message.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("msg", errMsg);
                message.setData(bundle);
                checkVerifyCodeHandler.sendMessage(message);
            }
        });
    }

    /**
     * One button both opens and closes the postfix list; choosing an item writes it into
     * email_postfix, which getEmail appends to the typed prefix.
     */
    private void setEmailPostfixList() {
        ImageView showListBtn = findViewById(R.id.show_email_postfix_list);
        final ListView emailList = findViewById(R.id.email_postfix_list);
        final TextView emailPostfix = findViewById(R.id.email_postfix);
        showListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isListShowing) {
                    isListShowing = true;
                    emailList.setVisibility(View.VISIBLE);
                    // The adapter is rebuilt from FlowConst.emailData on every open, so changes to
                    // that data show the next time the list opens.
                    final ArrayAdapter arrayAdapter = new ArrayAdapter<String>(FlowLoginActivity.this, R.layout.flow_list_item, FlowConst.emailData);
                    emailList.setAdapter(arrayAdapter);
                    emailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            ClientTools.FLog("email postfix clicked", arrayAdapter.getItem(i).toString());
                            emailPostfix.setText(arrayAdapter.getItem(i).toString());
                            emailList.setVisibility(View.INVISIBLE);
                            isListShowing = false;
                        }
                    });
                } else {
                    isListShowing = false;
                    emailList.setVisibility(View.INVISIBLE);
                    ClientTools.FLog("email postfix", "list is showing but clicked button, close list");
                }
            }
        });
    }

    /**
     * Toggles input_password between clear and masked text, moving the cursor back to the end
     * after each change of transformation.
     */
    private void setPasswordVisiablity() {
        final EditText inputPassword = findViewById(R.id.input_password);
        ImageView showPasswordBtn = findViewById(R.id.password_visiablity);
        // A newly set layout has a new password field, so the flag starts over to keep the first
        // tap revealing the text.
        isPasswordShowing = false;
        showPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPasswordShowing) {
                    isPasswordShowing = true;
                    inputPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    inputPassword.setSelection(inputPassword.getText().length());
                } else {
                    isPasswordShowing = false;
                    inputPassword.setTransformationMethod(new PasswordTransformationMethod());
                    inputPassword.setSelection(inputPassword.getText().length());
                }
            }
        });
    }

    /**
     * Same toggle as setPasswordVisiablity for input_confirm_password, driven by
     * isConfirmPasswordShowing.
     */
    private void setConfirmPasswordVisiablity() {
        final EditText inputPassword = findViewById(R.id.input_confirm_password);
        ImageView showPasswordBtn = findViewById(R.id.password_confirm_visiablity);
        showPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConfirmPasswordShowing) {
                    isConfirmPasswordShowing = true;
                    inputPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    inputPassword.setSelection(inputPassword.getText().length());
                } else {
                    isConfirmPasswordShowing = false;
                    inputPassword.setTransformationMethod(new PasswordTransformationMethod());
                    inputPassword.setSelection(inputPassword.getText().length());
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure: any field empty, new and confirm differ,
     * new equals old, then length. The limit is 6 to 16 characters inclusive, so "abcde" is
     * rejected and a 16-character password is accepted.
     */
    private void setModifyPasswordButton() {
        final EditText old = findViewById(R.id.input_old_password);
        TextView next = findViewById(R.id.next_step);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = old.getText().toString();
                String newPassword = getPassword();
                String newConfirmPassword = getConfirmPassword();
                if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(newConfirmPassword)) {
                    // The log records only whether each field is empty, writing "***" in place of
                    // any entered value.
                    ClientTools.FLog("passwords", String.format("old:%s, new:%s, confirm:%s",
                            TextUtils.isEmpty(oldPassword) ? "empty" : "***",
                            TextUtils.isEmpty(newPassword) ? "empty" : "***",
                            TextUtils.isEmpty(newConfirmPassword) ? "empty" : "***"));
                    Toast.makeText(FlowLoginActivity.this, getResources().getString(R.string.password_input_error_toast), Toast.LENGTH_SHORT).show();
                } else if (!newPassword.equals(newConfirmPassword)) {
                    Toast.makeText(FlowLoginActivity.this, getResources().getString(R.string.password_not_same_toast), Toast.LENGTH_SHORT).show();
                } else if (oldPassword.equals(newPassword)) {
                    Toast.makeText(FlowLoginActivity.this, getResources().getString(R.string.password_same_toast), Toast.LENGTH_SHORT).show();
                } else if (newPassword.length()<6 || newPassword.length()>16) {
                    Toast.makeText(FlowLoginActivity.this, getResources().getString(R.string.password_length_error_toast), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the request is started here; the outcome is left to FlowLogin.
                    FlowLogin.getInstance().changePassword(oldPassword, newPassword);
                }
            }
        });
        ImageView back = findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds the remember-password and policy checkboxes, then restores both and the last login
     * email from shared preferences, filling the saved password only when remember-password was
     * on.
     */
    private void setChoose() {
        final ImageView rememberPassword = findViewById(R.id.remember_password_icon);
        rememberPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRememberPassword) {
                    isRememberPassword = true;
                    rememberPassword.setImageResource(R.mipmap.flow_btn_check);
                    // The choice is sent to FlowLogin at once, so it applies to the next sign-in
                    // from this screen.
                    FlowLogin.getInstance().setRememberPassword(true);
                } else {
                    isRememberPassword = false;
                    rememberPassword.setImageResource(R.mipmap.flow_btn_uncheck);
                    FlowLogin.getInstance().setRememberPassword(false);
                }
            }
        });
        final ImageView agreePolicy = findViewById(R.id.agree_policy_icon);
        agreePolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPolicyAgreed) {
                    isPolicyAgreed = true;
                    agreePolicy.setImageResource(R.mipmap.flow_btn_check);
                    FlowLogin.getInstance().settingsRememberPolicy(true);
                } else {
                    isPolicyAgreed = false;
                    agreePolicy.setImageResource(R.mipmap.flow_btn_uncheck);
                    FlowLogin.getInstance().settingsRememberPolicy(false);
                }
            }
        });
        // The last email is stored whole and split back into the typed prefix and the postfix
        // label, mirroring how getEmail joins them.
        SharedPreferences sharedPreferences = getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Activity.MODE_PRIVATE);
        String email = sharedPreferences.getString(FlowConst.FlowLocalData.LastLoginEmail, null);
        if (email!=null) {
            EditText inputEmail = findViewById(R.id.input_email);
            inputEmail.setText(ClientTools.getEmailPrefix(email));
            TextView emailPostfix = findViewById(R.id.email_postfix);
            emailPostfix.setText(ClientTools.getEmailPostfix(email));
        }
        isRememberPassword = sharedPreferences.getBoolean(FlowConst.FlowLocalData.RememberPassword, false);
        // Pushing the loaded value keeps FlowLogin in step with the checkbox even when the user
        // never taps it.
        FlowLogin.getInstance().setRememberPassword(isRememberPassword);
        if (isRememberPassword) {
            rememberPassword.setImageResource(R.mipmap.flow_btn_check);
            String password = sharedPreferences.getString(FlowConst.FlowLocalData.LastLoginPassword, null);
            if (password!=null) {
                EditText inputPassword = findViewById(R.id.input_password);
                inputPassword.setText(password);
            }
        }
        // The policy flag is read back from preferences but, unlike remember-password, not pushed
        // to FlowLogin here.
        isPolicyAgreed = sharedPreferences.getBoolean(FlowConst.FlowLocalData.AgreePloicy, false);
        if (isPolicyAgreed) {
            agreePolicy.setImageResource(R.mipmap.flow_btn_check);
        }


        TextView forgetPSWBtn = findViewById(R.id.forget_password_text);
        forgetPSWBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientTools.FLog("forget password", "clicked");
                setContentForget();
            }
        });
        TextView agreePolicyText = findViewById(R.id.agreement_text);
        agreePolicyText.setText(getClickableSpan());
        agreePolicyText.setTextColor(getResources().getColor(R.color.black));;
        agreePolicyText.setHighlightColor(getResources().getColor(android.R.color.transparent));
        //必须设置，否则ClickableSpan不响应
        agreePolicyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Makes the user agreement and privacy terms inside agree_policy_text clickable. Each span
     * starts where the localized term is found with indexOf and runs for a length hard-coded per
     * language: 14 and 14 by default, 6 and 11 for Korean, 9 and 10 for Japanese. Those lengths
     * must match the localized term strings, and each term must occur in the sentence, since
     * indexOf gives -1 otherwise and setSpan rejects a range that starts before 0.
     */
    private SpannableString getClickableSpan(){
        String text = getString(R.string.agree_policy_text);
        String lan = Locale.getDefault().getLanguage();
        ClientTools.FLog("get language in login", lan);
        int userAgreementLength = 14;
        int privacyLength = 14;
        if (lan.equals("ko")) {
            userAgreementLength = 6;
            privacyLength = 11;
        } else if (lan.equals("ja")) {
            userAgreementLength = 9;
            privacyLength = 10;
        }
        int userAgreementStart = text.indexOf(getResources().getString(R.string.user_agreement_text));
        int privacyStart = text.indexOf(getResources().getString(R.string.privacy_agreement_text));
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new CustomClickableSpan(FlowConst.ProtocolType.UserAgreement, this), userAgreementStart, userAgreementStart+userAgreementLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomClickableSpan(FlowConst.ProtocolType.Privacy, this), privacyStart, privacyStart+privacyLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Sign-up only needs the policy agreed before moving to the sign-up layout; sign-in validates
     * the full form and then hands email and password to FlowLogin with no verify code.
     */
    private void setSignButton() {
        TextView signUp = findViewById(R.id.sign_up);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientTools.FLog("sign up", "clicked");
                if (checkBeforeDoSignUp()) {
                    ClientTools.FLog("sign up", "agreed policy");
                    setContentSignup();
                }
            }
        });
        TextView signIn = findViewById(R.id.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientTools.FLog("sign in", "clicked");
                if (checkBeforeDoSign()) {
                    ClientTools.FLog("sign in", String.format("with account:%s", getEmail()));
                    FlowLogin.getInstance().VerifyLogin(FlowConst.FlowLoginType.Email, null, null, null, getEmail(), getPassword(), null, false);
                }
            }
        });
        ImageView back = findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientTools.FLog("back btn", "from official login to all login way ui");
                setContentChooseLoginWay();
            }
        });
    }

    /**
     * Validates the sign-up form, then routes to the graphic captcha when FlowLogin has it
     * enabled, or straight to email verification otherwise.
     */
    private void setSignUpButton() {
        TextView next = findViewById(R.id.next_step);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBeforeSignUp()) {
                    ClientTools.FLog("sign in", String.format("with account:%s", getEmail()));
                    // While a countdown from an earlier send is running, the step is refused and
                    // the remaining seconds are toasted, e.g. countDownTick 42000 shows 42 s.
                    if (isCountingDown) {
                        Toast.makeText(FlowLoginActivity.this, String.format("%s %s s", getResources().getString(R.string.resend_countdown_seconds), countDownTick/1000), Toast.LENGTH_SHORT).show();
                    } else {
                        if (FlowLogin.getInstance().getGraphVerifyOpen()) {
                            int type = FlowConst.CaptchaActivityResultRegister;
                            final Intent intent = new Intent(FlowLoginActivity.this, FlowCaptchaActivity.class);
                            intent.putExtra("type", type);
                            // The request code equals the type, and onActivityResult uses it to
                            // tell registration apart from password reset.
                            startActivityForResult(intent, type);
                        } else {
                            if (checkEmailInput()) {
                                setContentVerify(getEmail(), getPassword());
                            }
                        }
                    }
                }
            }
        });
        ImageView back = findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientTools.FLog("back btn", "from sign up to official login");
                setContentLoginOfficial();
            }
        });
    }

    /**
     * The captcha path carries the email in the intent so onActivityResult can read it back from
     * the result data; the direct path checks the input first and opens verification with a null
     * password, which selects the reset flow.
     */
    private void setForgetButton() {
        TextView next = findViewById(R.id.forget_next_step);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FlowLogin.getInstance().getGraphVerifyOpen()) {
                    String email = getEmail();
                    int type = FlowConst.CaptchaActivityResultResetPSW;
                    final Intent intent = new Intent(FlowLoginActivity.this, FlowCaptchaActivity.class);
                    intent.putExtra("type", type);
                    intent.putExtra("email", email);
                    startActivityForResult(intent, type);
                } else {
                    if (checkEmailInput()) {
                        setContentVerify(getEmail(), null);
                    }
                }
            }
        });
    }

    /**
     * The reset layout has its own password and confirm fields, so both visibility toggles are
     * bound again before the button.
     */
    private void setResetPSWButton(final String email, final String verifyCode) {
        setPasswordVisiablity();
        setConfirmPasswordVisiablity();
        TextView confirm = findViewById(R.id.do_reset_password);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBeforeResetPSW()) {
                    String password = getPassword();
                    FlowLogin.getInstance().resetPassword(email, password, verifyCode);
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: policy agreed,
     * email present, at most one '@', password present, then 6 to 16 characters.
     */
    private boolean checkBeforeDoSign() {
        if (!isPolicyAgreed) {
            Toast.makeText(this, getResources().getString(R.string.policy_agree_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(getEmail())) {
            Toast.makeText(this, getResources().getString(R.string.email_input_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (getEmail().split("@").length > 2) {
            Toast.makeText(this, getResources().getString(R.string.email_input_contains_At_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(getPassword())) {
            Toast.makeText(this, getResources().getString(R.string.password_input_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (getPassword().length()<6 || getPassword().length()>16) {
            Toast.makeText(this, getResources().getString(R.string.password_length_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean checkBeforeDoSignUp() {
        if (!isPolicyAgreed) {
            Toast.makeText(this, getResources().getString(R.string.policy_agree_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Same email checks as sign-in, then both passwords must be present and equal before length is
     * checked; the length test uses confirmPassword, which equals password by then.
     */
    private boolean checkBeforeSignUp() {
        if (TextUtils.isEmpty(getEmail())) {
            Toast.makeText(this, getResources().getString(R.string.email_input_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (getEmail().split("@").length > 2) {
            Toast.makeText(this, getResources().getString(R.string.email_input_contains_At_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        String password = getPassword();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getResources().getString(R.string.password_input_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        String confirmPassword = getConfirmPassword();
        if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, getResources().getString(R.string.password_confirm_input_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, getResources().getString(R.string.password_not_same_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (confirmPassword.length()<6 || confirmPassword.length()>16) {
            Toast.makeText(this, getResources().getString(R.string.password_length_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Same password rules as sign-up without the email checks, since the email was fixed on the
     * forget screen.
     */
    private boolean checkBeforeResetPSW() {
        String password = getPassword();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getResources().getString(R.string.password_input_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        String confirmPassword = getConfirmPassword();
        if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, getResources().getString(R.string.password_confirm_input_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, getResources().getString(R.string.password_not_same_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (confirmPassword.length()<6 || confirmPassword.length()>16) {
            Toast.makeText(this, getResources().getString(R.string.password_length_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns null when either the prefix or the postfix is empty, so callers test it with
     * TextUtils.isEmpty before use. Only the prefix is trimmed: " bob " with postfix P gives "bob"
     * followed by P.
     */
    private String getEmail() {
        EditText inputEmail = findViewById(R.id.input_email);
        String prefix = inputEmail.getText().toString();
        TextView emailPostfix = findViewById(R.id.email_postfix);
        String postfix = emailPostfix.getText().toString();
        if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(postfix)) {
            return null;
        } else {
            return String.format("%s%s", prefix.trim(), postfix);
        }
    }

    /**
     * Only the typed prefix is tested for emptiness before getEmail is split, so the '@' check
     * relies on email_postfix holding text.
     */
    private boolean checkEmailInput() {
        EditText inputEmail = findViewById(R.id.input_email);
        if (TextUtils.isEmpty(inputEmail.getText().toString())) {
            Toast.makeText(this, getResources().getString(R.string.email_input_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (getEmail().split("@").length > 2) {
            Toast.makeText(this, getResources().getString(R.string.email_input_contains_At_toast), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private String getPassword() {
        EditText inputPassword = findViewById(R.id.input_password);
        return inputPassword.getText().toString();
    }

    private String getConfirmPassword() {
        EditText inputConfirmPassword = findViewById(R.id.input_confirm_password);
        return inputConfirmPassword.getText().toString();
    }

    /**
     * resultCode is not read; whether the captcha passed comes from FlowLogin's state, and the
     * request code alone selects the flow to continue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FlowConst.CaptchaActivityResultRegister) {
            ClientTools.FLog("back to login activity", "register ticket:"+ FlowLogin.getInstance().getTicket());
            if(FlowLogin.getInstance().getIsCaptchaPass()) {
                if (checkEmailInput()) {
                    setContentVerify(getEmail(), getPassword());
                }
            }
        } else if (requestCode ==FlowConst.CaptchaActivityResultResetPSW) {
            ClientTools.FLog("back to login activity", "reset psw ticket:"+ FlowLogin.getInstance().getTicket());
            if(FlowLogin.getInstance().getIsCaptchaPass()) {
                // The reset flow takes the email from the returned intent, while checkEmailInput
                // still validates whatever is typed on the current screen.
                String email = data.getStringExtra("email");
                ClientTools.FLog("onActivityResult intent data", TextUtils.isEmpty(email) ? "empty email" : email);
                if (checkEmailInput()) {
                    setContentVerify(email, null);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no further tick writes to views of this destroyed activity, then
        // unregisters from FlowLogin before the framework teardown.
        if (countDownTimer != null) countDownTimer.cancel();
        FlowLogin.getInstance().setLoginActivity(null);
        super.onDestroy();
    }
}
