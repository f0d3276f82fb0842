/*
 * Runs the SDK's account lifecycle: login, guest login, auto-login, logout, and password change
 * and reset. Each login path ends in VerifyLogin, which posts a channel-specific body through
 * NetUtils; network callbacks post Message objects to Handlers that update the shared uid, token
 * and login-way fields, persist the record to SharedPreferences and call callbackLoginSucc. init
 * must run first: checkIsCanAutoLogin asks the server, asynchronously, whether the stored token is
 * still valid, and its answer decides whether login and loginVisitor skip verification.
 * setAccountChannel must register a channel's name before VerifyLogin, which looks up its numeric
 * id there. The captcha ticket, remember-password flag and login-screen reference are also held
 * here, set by the screens and read by the request builders.
 */
package com.quanetra.plugin.flowsdkoversea.official;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.FlowAgeGate;
import com.quanetra.plugin.flowsdkoversea.FlowConst;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.apple.AppleLoginWebActivity;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;
import com.quanetra.plugin.flowsdkoversea.tools.NetUtils;
import com.quanetra.plugin.flowsdkoversea.twitter.TwitterLogin;
import com.quanetra.plugin.flowsdkoversea.twitter.TwitterLoginWebActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds login state for the whole process; every screen and callback reaches the same fields
 * through getInstance, so values written by one flow, such as the cached uid, are seen by the
 * next.
 */
public class FlowLogin {
    // 单例
    private static FlowLogin flowLogin;
    /**
     * Lazily creates the single instance on first use; later calls return that same object and its
     * accumulated state.
     */
    public static FlowLogin getInstance(){
        if (null == flowLogin){
            flowLogin = new FlowLogin();
        }
        return flowLogin;
    }

    /**
     * The three fields below are filled by a successful verification or by checkIsCanAutoLogin
     * when a stored record is confirmed; the public getters return them only while isLogin is
     * true.
     */
    private String localEmail;
    private String localToken;
    private String localUid;
    /**
     * Written only in checkIsCanAutoLogin's network callback and reset by logout and
     * tokenInvalied, so a login call made before the user-info response arrives still sees false
     * and shows the login screen.
     */
    private boolean isCanAutoLogin = false;    // 用于记录是否有历史登入记录，有的话可以自动登入，没有的话走登入流程
    private boolean isLogin = false;           // 记录是否已登入，避免重确认
    /**
     * Configuration for the picture-verification page; the setters below replace both values, and
     * the screens read them through the getters.
     */
    private boolean graphVerifyOpen = true;
    private String graphVerifyUrl = "https://resource-global.flowgame.com/sdk/misc/captcha.html?device_os=android";
    /**
     * Channel of the current session, one of the FlowLoginType constants; it picks the welcome
     * icon and whether the welcome toast is shown, and getLoginWay reports 0 instead while logged
     * out.
     */
    private int loginWay = FlowConst.FlowLoginType.Email;
    /**
     * Reference to the open login screen, used to finish it after success and as the toast context
     * for password errors; it is null whenever no login screen has registered itself.
     */
    private Activity loginActivity = null;

    // 处理获取验证码后的返回数据
    private Handler sendCodeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:{// 获取验证码错误信息
                    Bundle bundle = msg.getData();
                    String code = bundle.getString("code");
                    String errMsg = bundle.getString("msg");
                    // The code string is parsed with Integer.parseInt for LoginFail, so only
                    // numeric codes can be reported; onFail supplies the response code as a
                    // decimal string, for example 500 becomes "500".
                    if (!code.equals(FlowConst.RespCode.OK)){
                        Toast.makeText(Flow.getInstance().getMainActivity(), errMsg, Toast.LENGTH_LONG).show();
                        Flow.getInstance().getCpCallback().LoginFail(Integer.parseInt(code), errMsg);
                    }
                    break;
                }
                case 99:{
                    Bundle bundle = msg.getData();
                    String code = bundle.getString("code");
                    // Case 99 carries the numeric data the server returned for a code request and
                    // shows it on the login screen.
                    if (!TextUtils.isEmpty(code)) {
                        Toast.makeText(getLoginActivity(), "验证码：" + code, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    };

    // 处理登入验证后的返回数据
    private Handler verifyLoginHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:{// 登入授权成功
                    Bundle bundle = msg.getData();
                    String uid = bundle.getString("uid");
                    String token = bundle.getString("token");
                    String email = bundle.getString("email");
                    String password = bundle.getString("password");
                    int loginedWay = bundle.getInt("loginedWay");
                    // Success needs both the server user id and the access token; if either is
                    // empty the caller gets LoginFail with the Unknown code instead.
                    if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {
                        // The record is saved first, then the in-memory uid, token and way are
                        // set; callbackLoginSucc reads localUid to build the age-gate keys, so
                        // these assignments must come before it.
                        setLastLoginedAccount(email, loginedWay, uid, token);
                        localUid = uid;
                        localToken = token;
                        loginWay = loginedWay;
                        // Only email logins store the email and, if the remember flag is set, the
                        // password; other channels do not touch the email preferences or
                        // localEmail.
                        if (loginWay == FlowConst.FlowLoginType.Email) {
                            settingsAfterEmailLoginSucc(email, password, isRememberPassword);
                            localEmail = email;
                        }
                        callbackLoginSucc();
                        // The login screen is finished after the success callback, and only when
                        // one is registered.
                        if (getLoginActivity() != null)
                            getLoginActivity().finish();
                    }else {
                        Flow.getInstance().getCpCallback().LoginFail(Integer.parseInt(FlowConst.RespCode.Unknown), "unknown error");
                    }
                    break;
                }
                case 1:{// 登入授权错误信息
                    Bundle bundle = msg.getData();
                    String code = bundle.getString("code");
                    String message = bundle.getString("msg");
                    // These defaults are reported when the message carries no code, for example
                    // when the response body could not be parsed and code stayed null.
                    String errcode = FlowConst.RespCode.Unknown;
                    String errmsg = "unknown error";
                    if (!TextUtils.isEmpty(code) && !code.equals(FlowConst.RespCode.OK)) {
                        // An unregistered account shows a localized string in place of the server
                        // message, but LoginFail still receives the server code and message.
                        if (code.equals(FlowConst.RespCode.NOREGISTED)){
                            Toast.makeText(Flow.getInstance().getMainActivity(),Flow.getInstance().getMainActivity().getResources().getString(R.string.no_registed),Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(Flow.getInstance().getMainActivity(), message, Toast.LENGTH_LONG).show();
                        }
                        errcode = code;
                        errmsg = message;
                    }
                    Flow.getInstance().getCpCallback().LoginFail(Integer.parseInt(errcode), errmsg);
                    break;
                }
                case 2:{
                    // 账号已进入注销流程
                    Bundle bundle = msg.getData();
                    // Empty strings are turned back into null before showAlert, which hands the
                    // values unchanged to a repeated VerifyLogin.
                    int channelType = bundle.getInt("channelType");
                    String uid = bundle.getString("uid");
                    String token = bundle.getString("token");
                    String tokenSecret = bundle.getString("tokenSecret");
                    String email = bundle.getString("email");
                    String password = bundle.getString("password");
                    String code = bundle.getString("code");
                    showAlert(channelType,
                            TextUtils.isEmpty(uid) ? null : uid,
                            TextUtils.isEmpty(token) ? null : token,
                            TextUtils.isEmpty(tokenSecret) ? null : tokenSecret,
                            TextUtils.isEmpty(email) ? null : email,
                            TextUtils.isEmpty(password) ? null : password,
                            TextUtils.isEmpty(code) ? null : code);
                    break;
                }
            }
        }
    };

    // 实名制检测结果，目前不做处理
    private Handler checkRealNameHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        }
    };

    // 根据修改密码之后的返回数据进行后续处理
    private Handler changePasswordHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:{// 修改密码时有错误发生的时候需要弹框显示
                    Bundle bundle = msg.getData();
                    String message = bundle.getString("msg");
                    Toast.makeText(loginActivity, message, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };

    private Activity captchaActivity   = null;// 滑动验证码界面，需要记录其指针，在回调成功后直接关闭。
    /**
     * Set by setTicketDataAndFinishActivity only when the captcha reports ret "0", and reset by
     * clearTicket; while true, sendEmailVerifyCode attaches totalCaptchaValue.
     */
    private boolean isCaptchaPass = false;    // 用于标识验证码是否已通过
    private String ticket = null;             // 滑动验证码返回的ticket
    private String randStr = null;            // 滑动验证码返回的randstr
    private String totalCaptchaValue = null;  // 滑动验证码返回的总内容

    /**
     * Written by the login screen through setRememberPassword and read when an email login
     * succeeds, where it decides whether the password is kept in preferences.
     */
    private boolean isRememberPassword = false;// 登入时是否记住密码标识

    private boolean isTwitterInited = false;
    /**
     * onActivityResult forwards results that are not the Google request code to this client, and
     * only when it is non-null.
     */
    private TwitterAuthClient authClient = null;

    /**
     * Drives the two server-side steps of the OAuth 1.0a login: what 1 follows the request-token
     * call and opens the authorization page, and what 2 follows the access-token call and hands
     * the user token to VerifyLogin.
     */
    private Handler TwitterRequestHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:{// twitter 请求 request token 成功，提取 oauth token 和 oauth token secret
                    Bundle bundle = msg.getData();
                    String oauthToken = bundle.getString("oauthToken");
                    String oauthTokenSecret = bundle.getString("oauthTokenSecret");
                    twitterRedirect(oauthToken, oauthTokenSecret);
                    break;
                }
                case 2:{// twitter 授权校验成功
                    Bundle bundle = msg.getData();
                    String token = bundle.getString("token");
                    String tokenSecret = bundle.getString("tokenSecret");
                    String userId = bundle.getString("uid");

                    ClientTools.FLog("twtter login", String.format("get user params->uid:%s", userId));
                    // 执行 登入校验工作
                    getInstance().VerifyLogin(FlowConst.FlowLoginType.Twitter, userId, token, tokenSecret, null, null, null, false);
                    break;
                }
            }
        }
    };

    /**
     * Maps channel names, as produced by getChannelById, to the numeric account_channel_id the
     * server expects; it is filled only by setAccountChannel.
     */
    private Map<String, Integer> loginChannel = new HashMap<String, Integer>();

    // 初始化相关操作
    public boolean init(Activity activity){
        // The && chain stops at the first step that returns false: if Twitter setup fails, Apple
        // and Google are not checked, and only that first failure reaches InitFail.
        // checkIsCanAutoLogin runs first in every case and returns before its request completes.
        boolean tmp = true;
        checkIsCanAutoLogin();
        tmp = tmp && initTwitter(activity);
        tmp = tmp && initApple(activity);
        tmp = tmp && initGoogle(activity);
        return tmp;
    }

    // 登入
    public void login(Activity activity){
        // Auto-login reuses the uid and token already validated by checkIsCanAutoLogin without
        // another verify request; otherwise FlowLoginActivity is started for the user to pick a
        // channel.
        if (isCanAutoLogin()) {
            autoLogin();
        }else {
            Intent intent = new Intent(activity,FlowLoginActivity.class);
            activity.startActivity(intent);
        }
    }

    // 游客登入
    public void loginVisitor(Activity activity){
        // Because loginWay is set to Device before the auto-login check, a stored record from any
        // channel is then reported as a Device login, so callbackLoginSucc shows no welcome toast
        // for it.
        loginWay = FlowConst.FlowLoginType.Device;
        if (isCanAutoLogin())
        {
            autoLogin();
            return;
        }

        // 游客登入不弹登入框，直接校验
        SharedPreferences loginedInfo = activity.getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Context.MODE_PRIVATE);
        // The id cached in preferences wins; the hardware id is asked for only when there is no
        // cache, and a random UUID only when both are empty.
        String cachedDeviceId = loginedInfo.getString(FlowConst.FlowLocalData.LoginedDeviceID, null);
        ClientTools.FLog("try get local value", TextUtils.isEmpty(cachedDeviceId) ? "empty" : cachedDeviceId);
        String deviceId = cachedDeviceId;
        // 获取ID优先顺序 cache -> device id -> random uuid
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ClientTools.getDeviceID(activity);
            ClientTools.FLog("try get device id", TextUtils.isEmpty(deviceId) ? "empty" : deviceId);
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            ClientTools.FLog("try get random uuid", TextUtils.isEmpty(deviceId) ? "empty" : deviceId);
        }

        // 首次生成后，存到本地偏好,游客粘性登入
        if (TextUtils.isEmpty(cachedDeviceId)) {
            SharedPreferences.Editor editor = loginedInfo.edit();
            editor.putString(FlowConst.FlowLocalData.LoginedDeviceID, deviceId);
            editor.commit();
        }
        // The guest id travels as the uid; getChannelVerifyJsonDataThird sends it under the "code"
        // key of the device_code channel.
        VerifyLogin(FlowConst.FlowLoginType.Device, deviceId, null, null, null, null, null, false);
    }

    // 修改密码
    public void modifyPassword(Activity activity){
        // Opens the same login screen as login, tagged with the ChangePassword action extra.
        Intent intent = new Intent(activity,FlowLoginActivity.class);
        intent.putExtra("action", FlowConst.FlowLoginAction.ChangePassword);
        activity.startActivity(intent);
    }

    // 设置登录页面指针，其他地方可能会调用Activity相关操作，所以要设置全局的loginActivity指针
    // 要设置为null以便于finish，以下为锁死的时序
    /*
    * 开启弹框->设置指针->弹框关闭->设置为null
    * */
    protected void setLoginActivity(Activity activity) {
        // The login screen registers itself on open and passes null on close; every caller that
        // finishes it checks getLoginActivity for null first.
        ClientTools.FLog("call setLoginActivity", activity == null ? "set null" : "set activity");
        loginActivity = activity;
    }

    // 获取全局的loginActivity
    protected Activity getLoginActivity() {
        ClientTools.FLog("call getLoginActivity", loginActivity == null ? "get null" : "get activity");
        return loginActivity;
    }

    // 验证码发送处理
    protected void sendEmailVerifyCode(String email, String useby){
        // The body carries the email, type 1, the useby value, and, once the captcha has passed,
        // the whole captcha JSON string (not only its ticket field) under "ticket".
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            // 验证码类型：1 邮箱验证码
            params.put("type", 1);
            if (getIsCaptchaPass()) {
                params.put("ticket", getTotalCaptchaValue());
            }
            params.put("useby", useby);
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }

        // The server answers through the callback below, which forwards the outcome to
        // sendCodeHandler rather than touching the UI itself.
        NetUtils.doPostWithRetry(NetUtils.getMessageCodeUrl(), params.toString(), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String responseText) {
                JSONObject result = null;
                ClientTools.FLog("send email code succ",responseText);
                try {
                    result = new JSONObject(responseText);
                    // A "data" value made only of digits is taken to be the code itself: for data
                    // "482913" a what 99 message shows it and the error check is skipped. A
                    // missing "data" throws, is caught, and falls through to that check.
                    String code = result.get("data").toString();
                    // 返回数据为纯数字时，直接提示验证码
                    if (code.matches("[0-9]+")) {
                        Message message = new Message();
                        message.what = 99;
                        Bundle bundle = new Bundle();
                        bundle.putString("code", code);
                        message.setData(bundle);
                        sendCodeHandler.sendMessage(message);
                        return;
                    }
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                // result is non-null only when the body parsed as JSON; an error is posted only
                // for a non-empty code other than OK, so an OK reply whose data is not numeric
                // sends nothing.
                if (result != null){
                    String code = null;
                    String msg = null;
                    try {
                        code = result.get("code").toString();
                        msg = result.get("msg").toString();
                    } catch (JSONException e) {
                        ClientTools.HandleJSONException(e);
                    }
                    if (!TextUtils.isEmpty(code) && !code.equals(FlowConst.RespCode.OK)){
                        Message message = new Message();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("code", code);
                        bundle.putString("msg", msg);
                        message.setData(bundle);
                        sendCodeHandler.sendMessage(message);
                    }
                }
            }

            @Override
            public void onFail(int responseCode, String errMsg) {
                // A transport failure is reported as what 1 with the response code as text, so the
                // handler shows errMsg and passes the code to LoginFail.
                ClientTools.FLog("send email code fail", String.format("code:%s, msg:%s", responseCode, errMsg));
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("code",String.valueOf(responseCode));
                bundle.putString("msg",errMsg);
                message.setData(bundle);
                sendCodeHandler.sendMessage(message);
            }
        });
    }

    // 校验登入方式
    private JSONObject getChannelVerifyJsonDataThird(int channelType, String uid, String token, String tokenSecret){
        // Builds the inner "authentication" object for non-email channels, each with its own key
        // names; for example, Google gives {"token": token, "user_id": uid}. Only the Twitter case
        // uses tokenSecret, and a type with no case, such as Email, gives an empty object.
        JSONObject params = new JSONObject();
        switch (channelType) {
            case FlowConst.FlowLoginType.Device:{// device_code
                try {
                    params.put("code", uid);
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                break;
            }
            case FlowConst.FlowLoginType.Apple:{// apple
                try {
                    params.put("code", uid);
                    params.put("token", token);
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                break;
            }
            case FlowConst.FlowLoginType.Google:{// google
                try {
                    params.put("token", token);
                    params.put("user_id", uid);
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                break;
            }
            case FlowConst.FlowLoginType.Twitter:{// twitter
                try {
                    params.put("access_token", token);
                    params.put("access_secret", tokenSecret);
                    params.put("user_id", uid);
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                break;
            }
            case FlowConst.FlowLoginType.Esprit:{// esprit
                try {
                    params.put("game_user_id", uid);
                    params.put("session_key", token);
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                break;
            }
            case FlowConst.FlowLoginType.Ourpalm:{// ourpalm
                try {
                    params.put("id",uid);
                    params.put("token_id",token);
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                break;
            }
            case FlowConst.FlowLoginType.Qipa:{// qipa
                try {
                    params.put("token",token);
                    params.put("super_user_id",uid);
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                break;
            }
            case FlowConst.FlowLoginType.Samsung:{// samsung
                try {
                    params.put("token",token);
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                break;
            }
        }
        return params;
    }

    // 校验登入方式
    private JSONObject getChannelVerifyJsonDataEmail(String email, String password, String verifyCode){
        // One body serves both password login and code login: type is always 4, and verify_code is
        // added only when a code was entered. Android's JSONObject.put with a null value removes
        // the key, so a null password leaves "password" out.
        JSONObject params = new JSONObject();
        // 这里兼容发验证码的校验登入
        try {
            params.put("type",4);
            params.put("email", email);
            if (!TextUtils.isEmpty(verifyCode)) {
                params.put("verify_code", verifyCode);
            }
            params.put("password",password);
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }
        return params;
    }

    // isCancelLogoff 为 true 时，请求中带上取消注销的参数
    public void VerifyLogin(int channelType, String uid, String token, String tokenSecret, String email, String password, String verifyCode, boolean isCancelLogoff) {
        // Builds {account_channel_id, authentication: {channelName: {...}}, extra_info: {...}}
        // plus extra_option {cancel_del: true} when isCancelLogoff is set. For a guest login that
        // is authentication {"device_code": {"code": deviceId}}; extra_info always describes this
        // device and app version.
        ClientTools.FLog("do verify login", String.format("channel:%s", getChannelById(channelType)));
        JSONObject params = new JSONObject();
        JSONObject channelParams = new JSONObject();
        JSONObject extraParams = new JSONObject();
        String channel = getChannelById(channelType);
        try {
            if (channelType == FlowConst.FlowLoginType.Email) {
                channelParams.put(channel,getChannelVerifyJsonDataEmail(email, password, verifyCode));
            }else {
                channelParams.put(channel, getChannelVerifyJsonDataThird(channelType, uid, token, tokenSecret));
            }

            extraParams.put("device_id",ClientTools.getDeviceID(Flow.getInstance().getMainActivity()));
            extraParams.put("device_os","android");
            extraParams.put("game_pkg_version",ClientTools.getApkPackageVersion(Flow.getInstance().getMainActivity()));
            extraParams.put("device_model", ClientTools.getPhoneModel());
            extraParams.put("user_agent", ClientTools.getUserAgent(Flow.getInstance().getMainActivity()));

            // The numeric id comes from loginChannel, so setAccountChannel must already have
            // registered the name produced by getChannelById.
            params.put("account_channel_id", getChannelIdByName(channel));
            params.put("authentication", channelParams);
            params.put("extra_info", extraParams);
            // Only the repeat call from showAlert's agree button passes true, asking the server to
            // cancel the pending deletion.
            if (isCancelLogoff) {
                JSONObject tmp = new JSONObject();
                tmp.put("cancel_del", true);
                params.put("extra_option", tmp);
            }
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }
        // Four outcomes reach verifyLoginHandler: an OK reply with an access token gives what 0;
        // an OK reply without a token but with delete_time gives what 2; a non-OK or unreadable
        // code gives what 1; a transport failure gives what 1 with the response code.
        NetUtils.doPostWithRetry(NetUtils.getLoginTokenUrl(), params.toString(), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String responseText) {
                // response get msg and code
                String msg = null;
                String code = null;
                JSONObject result = null;
                ClientTools.FLog("login response succ",responseText);
                try {
                    result = new JSONObject(responseText);
                    code = result.get("code").toString();
                    msg = result.get("msg").toString();
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                String accessToken = null;
                // For an OK reply, data must hold access_token and sdk_user_id. If access_token is
                // missing, get throws, accessToken stays null, and control falls to the deletion
                // check below.
                if (code != null && code.equals(FlowConst.RespCode.OK)) {
                    try {
                        String data = result.get("data").toString();
                        JSONObject dataResult = new JSONObject(data);
                        accessToken = dataResult.get("access_token").toString();
                        String sdkUid = dataResult.get("sdk_user_id").toString();
                        Message message = new Message();
                        message.what = 0;
                        Bundle bundle = new Bundle();
                        bundle.putString("uid", sdkUid);
                        bundle.putString("token", accessToken);
                        bundle.putInt("loginedWay", channelType);
                        bundle.putString("email",email);
                        bundle.putString("password",password);
                        message.setData(bundle);
                        verifyLoginHandler.sendMessage(message);
                    } catch (JSONException e) {
                        ClientTools.HandleJSONException(e);
                    }

                    // 未获取到 token 时，检查账号是否处于注销期
                    if (TextUtils.isEmpty(accessToken)){
                        try {
                            String data = result.get("data").toString();
                            JSONObject dataResult = new JSONObject(data);
                            // If data also has no delete_time, the JSONException is caught and no
                            // message is posted for this reply.
                            String deleteTime = dataResult.get("delete_time").toString();
                            if (!TextUtils.isEmpty(deleteTime)) {
                                // 还在账号进入注销期
                                Message message = new Message();
                                message.what = 2;
                                Bundle bundle = new Bundle();
                                bundle.putInt("channelType",channelType);
                                // The original request arguments, not server values, are packed so
                                // that agreeing in the dialog can repeat the same verification
                                // with the cancel flag set.
                                bundle.putString("uid", uid);
                                bundle.putString("token", token);
                                bundle.putString("tokenSecret",tokenSecret);
                                bundle.putString("email",email);
                                bundle.putString("password",password);
                                bundle.putString("code",verifyCode);
                                message.setData(bundle);
                                verifyLoginHandler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            ClientTools.HandleJSONException(e);
                        }
                    }

                }else {
                    Message message = new Message();
                    message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("code", code);
                    bundle.putString("msg", msg);
                    message.setData(bundle);
                    verifyLoginHandler.sendMessage(message);
                }
            }
            @Override
            public void onFail(int responseCode, String errMsg) {
                ClientTools.FLog("login response fail", String.format("code:%s, msg:%s", responseCode, errMsg));
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("code",responseCode + "");
                bundle.putString("msg", errMsg);
                message.setData(bundle);
                verifyLoginHandler.sendMessage(message);
            }
        });
    }

    // 警告框
    private void showAlert(int channelType, String uid, final String token, String tokenSecret, String email, String password, String code){
        // The dialog is parented on the login screen when one is registered, otherwise on the main
        // activity. Agree dismisses it and repeats VerifyLogin with the same arguments and
        // isCancelLogoff true; disagree only dismisses it and sends no LoginFail.
        Activity activity = getLoginActivity() != null ? getLoginActivity() : Flow.getInstance().getMainActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.flow_alertdlg,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.transparentAlertDlg);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        TextView alertText = view.findViewById(R.id.alert_text);
        alertText.setText(activity.getResources().getString(R.string.account_logoffing));

        Button agree = view.findViewById(R.id.agree);
        Button disAgree = view.findViewById(R.id.disagree);

        agree.setText(activity.getResources().getString(R.string.logoff_cancel_agree));
        disAgree.setText(activity.getResources().getString(R.string.logoff_cancel_disagree));

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                VerifyLogin(channelType, uid, token, tokenSecret, email, password, code, true);
            }
        });

        disAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Saves the record checkIsCanAutoLogin reads on the next start: way, uid, token and a
     * timestamp string, and the account only for email logins, other channels storing the literal
     * "empty". tokenInvalied passes empty strings here so that check stops early.
     */
    protected void setLastLoginedAccount(String account, int loginWay, String uid, String token){
        String loginTime = "" + ClientTools.getCurrentTimestamp();
        SharedPreferences loginedInfo = Flow.getInstance().getMainActivity().getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginedInfo.edit();
        editor.putInt(FlowConst.FlowLocalData.LastLoginWay, loginWay);
        if (loginWay == FlowConst.FlowLoginType.Email) {
            editor.putString(FlowConst.FlowLocalData.LastLoginAccount, account);
        } else {
            editor.putString(FlowConst.FlowLocalData.LastLoginAccount, "empty");
        }
        editor.putString(FlowConst.FlowLocalData.LastLoginUID, uid);
        editor.putString(FlowConst.FlowLocalData.LastLoginToken, token);
        editor.putString(FlowConst.FlowLocalData.LastLoginTime, loginTime);
        editor.commit();
    }

    // 校验传入的token是否已失效，若失效需要清除自动登入的记录
    protected void checkIsCanAutoLogin(){
        // Reads the stored record, with Email as the default way; a missing uid or token clears
        // the flag at once. Otherwise the user-info request runs and its callback later sets the
        // flag and restores uid, token, way and, for email, the account.
        SharedPreferences loginedInfo = Flow.getInstance().getMainActivity().getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Context.MODE_PRIVATE);
        final int loginedWay = loginedInfo.getInt(FlowConst.FlowLocalData.LastLoginWay, FlowConst.FlowLoginType.Email);
        final String uid = loginedInfo.getString(FlowConst.FlowLocalData.LastLoginUID, null);
        final String token = loginedInfo.getString(FlowConst.FlowLocalData.LastLoginToken, null);
        final String email = loginedInfo.getString(FlowConst.FlowLocalData.LastLoginAccount, null);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)){
            isCanAutoLogin = false;
            return;
        }
        NetUtils.doGetWithRetry(NetUtils.getUserInfoUrl(uid,token), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String responseText) {
                JSONObject result = null;
                String code = null;
                ClientTools.FLog("userinfo response succ",responseText);
                try {
                    result = new JSONObject(responseText);
                    code = result.get("code").toString();
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                // Only an OK code confirms the stored token; any other code, an unreadable body or
                // a transport failure leaves auto-login off.
                if (code != null && code.equals(FlowConst.RespCode.OK)){
                    isCanAutoLogin = true;
                    localUid = uid;
                    localToken = token;
                    loginWay = loginedWay;
                    if (loginWay == FlowConst.FlowLoginType.Email) {
                        localEmail = email;
                    }
                }else {
                    isCanAutoLogin = false;
                }
            }

            @Override
            public void onFail(int responseCode, String errMsg) {
                ClientTools.FLog("userinfo response fail", String.format("code:%s, msg:%s", responseCode, errMsg));
                isCanAutoLogin = false;
            }
        });
    }

    // 判断是否有登录信息进行自动登录
    private boolean isCanAutoLogin(){
        return  isCanAutoLogin;
    }

    // 登陆页跳转返回处理
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its results here. The Google request code goes to the
        // sign-in result; any other code goes to authClient when one exists.
        ClientTools.FLog("onActivityResult", String.format("requestCode:%s, resultCode:%s, data:%s", requestCode, resultCode, data));
        if (requestCode == FlowConst.Googele.RC_GET_TOKEN){// google 处理结果
            GoogleSignInAccount googleSignInAccount = null;
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; its status
                // code becomes the LoginFail code. On success the ID token and the account id are
                // verified through the Google channel.
                googleSignInAccount = task.getResult(ApiException.class);
                // Signed in successfully, show authenticated UI.
                String token = googleSignInAccount.getIdToken();
                String id = googleSignInAccount.getId();
                ClientTools.FLog("login", String.format("get google id:%s", id));
                VerifyLogin(FlowConst.FlowLoginType.Google, id, token, null, null, null, null,false);
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                ClientTools.FLog("login", "get google exception:" + e.getMessage());
                ClientTools.FLog("login", "get google exception:" + e.getLocalizedMessage());
                e.printStackTrace();
                Flow.getInstance().getCpCallback().LoginFail(e.getStatusCode(), e.getMessage());
            }
        }else if (null != authClient) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 已有登入记录校验返回处理
    private void autoLogin(){
        // 有登入记录进行的确保登入处理，已获取的localuid,localtoken 进行, 自动登入成功
        callbackLoginSucc();
    }

    ///////////////////////////////
    /////////   getter     ////////
    //////////////////////////////

    public String getUserId(){
        // The getters below return null, or 0 for the login way, while isLogin is false, even when
        // checkIsCanAutoLogin has already cached values.
        return isLogin? localUid : null;
    }
    public String getUserToken(){
        return isLogin? localToken :null;
    }

    public String getUserEmail(){
        return isLogin? localEmail : null;
    }

    public int getLoginWay(){
        return isLogin? loginWay : 0;
    }

    public boolean getIsLogin(){
        return isLogin;
    }

    // token失效时，清除登入信息
    public void tokenInvalied(){
        // Overwrites the stored record with empty uid and token and the Email way, so the next
        // checkIsCanAutoLogin gives up without a request; isLogin and the cached fields are left
        // as they are.
        isCanAutoLogin = false;
        setLastLoginedAccount("", FlowConst.FlowLoginType.Email, "", "");
    }

    // 登录成功后，检查通过的处理
    protected void checkRealName() {
        // Uses the current uid and token. A reply with data.state posts what 1, a NOTREALNAMEED
        // code posts what 2, and anything else logs out. Because msg is read before code, a body
        // with no msg leaves code null and leads to logout; a transport failure is only logged.
        String url = NetUtils.getIsRealNameUrl(localUid, localToken);
        // 走实名制检测相关流程
        NetUtils.doGetWithRetry(url, new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String responseText) {
                JSONObject result = null;
                String code = null;
                String msg = null;
                String state = null;
                String idnum = null;
                String forbidden_login_duration = null;
                ClientTools.FLog("realname succ", responseText);
                try {
                    result = new JSONObject(responseText);
                    msg = result.get("msg").toString();
                    code = result.get("code").toString();
                    String data = result.get("data").toString();
                    if (data != null) {
                        JSONObject dataResult = new JSONObject(data);
                        state = dataResult.get("state").toString();
                        idnum = dataResult.get("idnum").toString();
                        forbidden_login_duration = dataResult.get("forbidden_login_duration").toString();
                    }
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                if (state != null) { // 需要认证
                    Message message = new Message();
                    message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("state", state);
                    bundle.putString("idnum", idnum);
                    bundle.putString("forbidden_login_duration", forbidden_login_duration);
                    message.setData(bundle);
                    checkRealNameHandler.sendMessage(message);
                } else if (code != null && code.equals(FlowConst.RespCode.NOTREALNAMEED)) {// 直接结束
                    Message message = new Message();
                    message.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putString("message", msg);
                    message.setData(bundle);
                    checkRealNameHandler.sendMessage(message);
                } else { // 其余情况登出
                    logout();
                }
            }

            @Override
            public void onFail(int responseCode, String errMsg) {
                ClientTools.FLog("realname fail", String.format("code:%s, msg:%s", responseCode, errMsg));
            }
        });
    }

    // 登出
    public void logout(){
        // Order matters: the heartbeat stops, the stored uid, token, account and time are removed
        // (way, guest id and email settings stay), the logout request is built from the old token
        // and uid, and only then are the in-memory values cleared and the callback told.
        Flow.getInstance().stopHeartBeat();
        // 删除token
        SharedPreferences loginedInfo = Flow.getInstance().getMainActivity().getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginedInfo.edit();
        editor.remove(FlowConst.FlowLocalData.LastLoginUID);
        editor.remove(FlowConst.FlowLocalData.LastLoginToken);
        editor.remove(FlowConst.FlowLocalData.LastLoginAccount);
        editor.remove(FlowConst.FlowLocalData.LastLoginTime);
        editor.commit();

        // 调用登出接口，Post, json
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", localToken);
            params.put("sdk_user_id", localUid == null ? null : Integer.valueOf(localUid));
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }
        // Android's JSONObject.put with null removes the key, so when both token and uid are null
        // the body is empty and no logout request is sent.
        if (params.length() > 0) {
            NetUtils.doPostWithRetry(NetUtils.getLogoutUrl(), params.toString(), new NetUtils.NetCallback() {
                @Override
                public void onSuccess(String responseText) {
                    ClientTools.FLog("logout response succ",responseText);
                }

                @Override
                public void onFail(int responseCode, String errMsg) {
                    ClientTools.FLog("logout response fail", String.format("code:%s, msg:%s", responseCode, errMsg));
                }
            });
        }

        // 切换后，清除用户信息
        localToken = null;
        // Cleared only after the request body above was built, so the server still receives the
        // old token and uid.
        localUid = null;
        localEmail = null;

        isCanAutoLogin = false; // 重置是否可以自动登入
        isLogin = false;        // 重置登入标识

        // 通知CP已登出，CP侧需要进行登入处理
        Flow.getInstance().getCpCallback().LogoutSucc();
    }

    // 登入成功后续处理
    private void callbackLoginSucc(){
        // 检查是否需要显示防沉迷相关
        SharedPreferences loginedInfo = Flow.getInstance().getMainActivity().getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Context.MODE_PRIVATE);
        // The age-gate keys are suffixed with the uid, so each account keeps its own answers and
        // countdown; the countdown is compared with the current timestamp divided by 1000.
        String ageGate1 = loginedInfo.getString(FlowConst.FlowLocalData.AgeGate1+localUid, "");
        String ageGate2 = loginedInfo.getString(FlowConst.FlowLocalData.AgeGate2+localUid, "");
        Long countDownTo = loginedInfo.getLong(FlowConst.FlowLocalData.AgeGateCountDown+localUid, 0);
        ClientTools.FLog("agegate",String.format("uid:%s,key:%s, 1:%s, 2:%s, 3:%s",localUid,FlowConst.FlowLocalData.AgeGateCountDown+localUid,ageGate1,ageGate2, countDownTo));

        boolean isNeedShowAgeGate = false;
        long currentTime = ClientTools.getCurrentTimestamp() / 1000; // 时间戳
        // While the stored countdown lies ahead, for example countDownTo 5000 against a current
        // value of 4000, login is refused: a toast is shown, Flow.logout runs, and isLogin stays
        // false without LoginSuccess.
        if (currentTime < countDownTo) { // 防沉迷封禁期内,登出并吐司不允许登入
            Toast.makeText(Flow.getInstance().getMainActivity(),Flow.getInstance().getMainActivity().getResources().getString(R.string.agegate_under_18),Toast.LENGTH_SHORT).show();
            Flow.getInstance().logout();
            return;
        }else {
            // 不提示的情况下，正常登录
            isLogin = true;
            // isLogin is set before LoginSuccess so the getters return values inside that
            // callback; the heartbeat then starts, and the welcome toast is shown for every way
            // not listed below.
            Flow.getInstance().getCpCallback().LoginSuccess(localUid,localToken);
            // 登入成功提示，展示先于防沉迷
            Flow.getInstance().startHeartBeat();
            // 游客及部分渠道登入不提示
            if (loginWay != FlowConst.FlowLoginType.Device
            && loginWay != FlowConst.FlowLoginType.Esprit
            && loginWay != FlowConst.FlowLoginType.Ourpalm
            && loginWay != FlowConst.FlowLoginType.Qipa
            && loginWay != FlowConst.FlowLoginType.Samsung) {
                showWelcome();
            }
        }

        // 确认是否需要防沉迷
        if (TextUtils.isEmpty(ageGate1) && TextUtils.isEmpty(ageGate2)){
            // The age gate opens only when neither answer is stored for this uid; either stored
            // value skips it. It is checked after the login callback, so the screen opens on top
            // of an already logged-in session.
            isNeedShowAgeGate = true;
            ClientTools.FLog("agegate","need show agegate");
        }else {
            isNeedShowAgeGate = false;
            ClientTools.FLog("agegate","AgeGate1 + localUid or AgeGate2 + localUid is not null");
        }

        // 判断是否需要弹防沉迷
        if (isNeedShowAgeGate) {
            Intent intent = new Intent(Flow.getInstance().getMainActivity(), FlowAgeGate.class);
            Flow.getInstance().getMainActivity().startActivity(intent);
        }
    }

    // 展示登入成功
    private void showWelcome(){
        // The text is the uid followed by a localized welcome string; only Email, Apple, Google
        // and Twitter set an icon, other ways keep the layout's default. The custom view is shown
        // as a long toast at the top.
        LayoutInflater inflater = Flow.getInstance().getMainActivity().getLayoutInflater();
        View toastView = inflater.inflate(R.layout.flow_login_succ,null);
        TextView welcomeUser = toastView.findViewById(R.id.welcome_user);// 欢迎语
        welcomeUser.setText(String.format("%s%s", localUid, Flow.getInstance().getMainActivity().getResources().getString(R.string.flow_welcome_account)));
        ImageView welcomeIcon = toastView.findViewById(R.id.welcome_icon);// 不同登录方式的提示等
        switch (loginWay){
            case FlowConst.FlowLoginType.Email:
                welcomeIcon.setImageResource(R.mipmap.flow_btn_official);
                break;
            case FlowConst.FlowLoginType.Apple:
                welcomeIcon.setImageResource(R.mipmap.flow_btn_apple);
                break;
            case FlowConst.FlowLoginType.Google:
                welcomeIcon.setImageResource(R.mipmap.flow_btn_google);
                break;
            case FlowConst.FlowLoginType.Twitter:
                welcomeIcon.setImageResource(R.mipmap.flow_btn_twitter);
                break;
        }

        Toast toast = new Toast(Flow.getInstance().getMainActivity());
        toast.setGravity(Gravity.TOP, 0, 0);//android:layout_gravity
        toast.setDuration(Toast.LENGTH_LONG);// 时长
        toast.setView(toastView);
        toast.show();
    }

    private void settingsAfterEmailLoginSucc(String account, String newPassword, boolean isRemember){// emaillogin
        // The email is always stored; the password only when remember is on, since
        // SharedPreferences.Editor.putString with null removes the key, so unticking the option
        // deletes a saved password.
        SharedPreferences loginedInfo = Flow.getInstance().getMainActivity().getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginedInfo.edit();
        editor.putString(FlowConst.FlowLocalData.LastLoginEmail, account);
        editor.putString(FlowConst.FlowLocalData.LastLoginPassword, isRemember ? newPassword : null);
        editor.putBoolean(FlowConst.FlowLocalData.RememberPassword, isRemember);
        editor.commit();
    }

    // 记录是否同意协议
    protected void settingsRememberPolicy(boolean isAgree){
        // Saves the user's answer to the policy prompt under the AgreePloicy key.
        SharedPreferences loginedInfo = Flow.getInstance().getMainActivity().getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginedInfo.edit();
        editor.putBoolean(FlowConst.FlowLocalData.AgreePloicy, isAgree);
        editor.commit();
    }

    // 获取修改密码后的相关处理
    protected void changePassword(String oldPassword, String newPassword){
        // Needs a logged-in session: the uid is parsed as an integer and sent with the token and
        // both passwords.
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", localToken);
            params.put("sdk_user_id", Integer.parseInt(localUid));
            params.put("old_password", oldPassword);
            params.put("new_password", newPassword);
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }
        NetUtils.doPostWithRetry(NetUtils.getChangePasswordUrl(), params.toString(), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String responseText) {
                String msg = null;
                String code = null;
                JSONObject result = null;
                ClientTools.FLog("change password succ",responseText);
                try {
                    result = new JSONObject(responseText);
                    code = result.get("code").toString();
                    msg = result.get("msg").toString();
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                // On OK the login screen is closed and Flow.switchAccount runs; any other code,
                // including an unreadable one, is shown through changePasswordHandler.
                if (code != null && code.equals(FlowConst.RespCode.OK)) {
                    if (getLoginActivity() != null)
                        getLoginActivity().finish();
                    Flow.getInstance().switchAccount();
                } else {
                    Message message = new Message();
                    message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("code", code);
                    bundle.putString("msg", msg);
                    message.setData(bundle);
                    changePasswordHandler.sendMessage(message);
                }
            }

            @Override
            public void onFail(int responseCode, String errMsg) {
                ClientTools.FLog("change password fail", String.format("code:%s, msg:%s", responseCode, errMsg));
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("code",String.valueOf(responseCode));
                bundle.putString("msg",errMsg);
                message.setData(bundle);
                changePasswordHandler.sendMessage(message);
            }
        });
    }

    // 处理重置密码后的相关处理
    protected void resetPassword(String account, String newPassword, String code){
        // Sends the email, the new password and the emailed code. On OK the screen is closed and
        // Flow.login restarts login; other replies are handed to this callback's own onFail.
        JSONObject params = new JSONObject();
        try {
            params.put("email", account);
            params.put("password", newPassword);
            params.put("verify_code", code);
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }
        NetUtils.doPostWithRetry(NetUtils.getResetPasswordUrl(), params.toString(), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String responseText) {
                // jump
                ClientTools.FLog("reset password",responseText);
                String code = null;
                String msg = null;
                try {
                    JSONObject result = new JSONObject(responseText);
                    code = result.get("code").toString();
                    msg = result.get("msg").toString();
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
                // Calling equals on the OK constant means a null code, from a body that did not
                // parse, also counts as failure and goes to onFail with -1.
                if (!FlowConst.RespCode.OK.equals(code)) {
                    onFail(-1, msg);
                    return;
                }
                if (getLoginActivity() != null)
                    getLoginActivity().finish();
                Flow.getInstance().login();
            }

            @Override
            public void onFail(int responseCode, String errMsg) {
                ClientTools.FLog("reset password", String.format("code:%s, msg:%s", responseCode, errMsg));
                // shown on the main thread by the handler, as a failed password change is
                Message message = changePasswordHandler.obtainMessage(1);
                message.getData().putString("msg", errMsg);
                message.sendToTarget();
            }
        });
    }

    ///////////////////////////////////////////////
    ///////////// 验证码ticket  相关   ///////////////
    //////////////////////////////////////////////

    /**
     * 设置验证码界面的指针
     */
    protected void setCaptchaActivity(Activity captchaActivity) {
        this.captchaActivity = captchaActivity;
    }

    /**
     * 放置ticket返回值
     */
    protected void setTicketDataAndFinishActivity(String captchaContent) {
        // Parses the JSON returned by the captcha page. It counts as passed only when ret's string
        // form is "0"; then ticket, randstr and the full string are kept. The captcha screen is
        // finished whether or not it passed or parsed.
        JSONObject captchaContentObject = null;

        try {
            captchaContentObject = new JSONObject(captchaContent);
            isCaptchaPass = captchaContentObject.get("ret").toString().equals("0");
            if (isCaptchaPass) {
                this.ticket = captchaContentObject.get("ticket").toString();
                this.randStr = captchaContentObject.get("randstr").toString();
                this.totalCaptchaValue = captchaContent;
            }
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }
        // 同步处理ticket与主动调用finish接口
        if (this.captchaActivity != null) {
            this.captchaActivity.finish();
            this.captchaActivity = null;
        }
    }

    protected boolean getIsCaptchaPass(){
        return isCaptchaPass;
    }

    protected String getTicket(){
        return ticket;
    }

    protected String getRandStr(){
        return randStr;
    }

    protected String getTotalCaptchaValue(){
        return totalCaptchaValue;
    }

    /**
     * Resets all four captcha values together, so later code requests go out without a ticket
     * until the captcha is passed again.
     */
    protected void clearTicket() {
        this.isCaptchaPass = false;
        this.ticket = null;
        this.randStr = null;
        this.totalCaptchaValue = null;
    }

    /**
     * Works on a copy because the set returned by getStringSet must not be modified in place.
     * Adding an existing account or removing a missing one changes nothing; an action other than
     * Add or Remove returns without writing.
     */
    private void setHistoryAccountList(String account, int type){ // 1=add 2=delete
        SharedPreferences loginedInfo = Flow.getInstance().getMainActivity().getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Context.MODE_PRIVATE);
        Set<String> valueList = new HashSet<>(loginedInfo.getStringSet(FlowConst.FlowLocalData.AccountList, new HashSet<>()));
        if (type == FlowConst.AccountListAction.Add) {
            if (!valueList.contains(account)) {
                valueList.add(account);
            }
        }else if (type == FlowConst.AccountListAction.Remove) {
            if (!valueList.isEmpty() && valueList.contains(account)) {
                valueList.remove(account);
            }
        }else {
            return;
        }
        SharedPreferences.Editor editor = loginedInfo.edit();
        editor.putStringSet(FlowConst.FlowLocalData.AccountList, valueList);
        editor.commit();
    }

    protected void setRememberPassword(boolean isRememberPassword) {
        this.isRememberPassword = isRememberPassword;
    }

    /**
     * Returns a copy, so callers can change the set without affecting the stored one.
     */
    private Set<String> getHistoryAccountList(){
        SharedPreferences loginedInfo = Flow.getInstance().getMainActivity().getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, Context.MODE_PRIVATE);
        return new HashSet<>(loginedInfo.getStringSet(FlowConst.FlowLocalData.AccountList, new HashSet<>()));
    }

    ///////////////////////////////
    ////////   twitter   //////////
    ///////////////////////////////
    // 初始化 twitter 配置
    private boolean initTwitter(Activity activity){
        // Both values come from string resources; if either is empty, InitFail is reported and
        // false returned, otherwise they are handed to TwitterLogin for signing the OAuth requests
        // later.
        String consumerKey = activity.getString(com.quanetra.plugin.flowsdkoversea.R.string.consumer_key);
        String consumerSecret = activity.getString(com.quanetra.plugin.flowsdkoversea.R.string.consumer_secret);

        if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret)) {
            Flow.getInstance().getCpCallback().InitFail(-1, "twitter consumer_key or consumer_secret are missing in strings.xml");
            return false;
        }else {
            TwitterLogin.getInstance().setAuthConfig(consumerKey, consumerSecret);
            return true;
        }
    }

    /**
     * Only checks that the client id and redirect URL resources are set; nothing is stored, and
     * loginApple depends on this check having passed during init.
     */
    private boolean initApple(Activity activity){
        // apple 校验必要参数, client id, redirect url
        String appleClientId = activity.getString(com.quanetra.plugin.flowsdkoversea.R.string.apple_login_client_id);
        String appleRedirectUrl = activity.getString(com.quanetra.plugin.flowsdkoversea.R.string.apple_login_redirect_url);
        if (TextUtils.isEmpty(appleClientId) || TextUtils.isEmpty(appleRedirectUrl)) {
            ClientTools.FLog("apple init fail", "client id or redirect url not in strings.xml");
            Flow.getInstance().getCpCallback().InitFail(-1, "client id or redirect url not in strings.xml");
            return false;
        }
        return true;
    }

    // google login
    protected void loginGoogle(Activity activity) {
        // Asks for an ID token for the server client id in resources; the result comes back
        // through the given activity's onActivityResult with RC_GET_TOKEN, which must be forwarded
        // to this class.
        String serverClientID = activity.getString(com.quanetra.plugin.flowsdkoversea.R.string.server_client_id);
        // login config
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientID)
                .build();
        // start
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity,gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ClientTools.FLog("login","start activity with google intent");
        activity.startActivityForResult(signInIntent,FlowConst.Googele.RC_GET_TOKEN);
    }

    // 登录推特之前发送请求 request token
    protected void twitterRequestToken(Activity activity){
        // First OAuth 1.0a step: a header signed with the consumer pair and no user token is
        // posted with an empty body. The oauth token and secret parsed from the reply go to
        // TwitterRequestHandler as what 1; a failure goes straight to LoginFail.
        String key = TwitterLogin.getInstance().getConsumerKey();
        String secret = TwitterLogin.getInstance().getConsumerSecret();
        TwitterLogin.getInstance().OAuth1aParameters(new TwitterAuthConfig(key,secret),null,
                "twittersdk://callback","POST","https://api.twitter.com/oauth/request_token",null);
        String auth = TwitterLogin.getInstance().getAuthorizationHeader();
        ClientTools.FLog("twitter params",auth);
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Authorization",auth);
        NetUtils.doPostWithRetry("https://api.twitter.com/oauth/request_token", "", headers, new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String responseText) {
                ClientTools.FLog("twitterRequestToken succ",responseText);
                String oauthToken = TwitterLogin.getInstance().getOauthTokenFromRequestTokenResult(responseText);
                String oauthTokenSecret = TwitterLogin.getInstance().getOauthTokenSecretFromRequestResult(responseText);
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("oauthToken",oauthToken);
                bundle.putString("oauthTokenSecret",oauthTokenSecret);
                message.setData(bundle);
                TwitterRequestHandler.sendMessage(message);
            }

            @Override
            public void onFail(int responseCode, String errMsg) {
                ClientTools.FLog("twitterRequestToken fail", String.format("code:%s, msg:%s", responseCode, errMsg));
                Flow.getInstance().getCpCallback().LoginFail(responseCode, errMsg);
            }
        });
    }

    /**
     * Opens the web screen on the authorization page for this request token, passing the token and
     * its secret as extras for the access-token step.
     */
    private void twitterRedirect(String oauthToken, String oauthTokenSecret){
        String url = String.format("https://api.twitter.com/oauth/authenticate?oauth_token=%s",oauthToken);
        Intent intent = new Intent(Flow.getInstance().getMainActivity(), TwitterLoginWebActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("oauthToken",oauthToken);
        intent.putExtra("oauthTokenSecret",oauthTokenSecret);
        Flow.getInstance().getMainActivity().startActivity(intent);
    }

    /**
     * Last OAuth step: signs with the request token pair and posts the verifier as a form body
     * whose Content-Length is that body's length. The token, secret and user id parsed from the
     * reply go to TwitterRequestHandler as what 2; a failure is only logged.
     */
    public void twitterAccessToken(String oauthToken, String oauthToken_secret, String oauth_verifier){
        String key = TwitterLogin.getInstance().getConsumerKey();
        String secret = TwitterLogin.getInstance().getConsumerSecret();
        TwitterLogin.getInstance().OAuth1aParameters(new TwitterAuthConfig(key,secret),new TwitterAuthToken(oauthToken,oauthToken_secret),
                "twittersdk://callback","POST","https://api.twitter.com/oauth/access_token",null);

        String auth = TwitterLogin.getInstance().getAuthorizationHeader();
        ClientTools.FLog("twitter params",auth);

        String params = String.format("oauth_verifier=%s",oauth_verifier);
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Authorization",auth);
        headers.put("Content-Length",String.valueOf(params.length()));

        NetUtils.doPostWithRetry("https://api.twitter.com/oauth/access_token", params, headers, new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String responseText) {
                ClientTools.FLog("twitterAccessToken succ",responseText);
                String token = TwitterLogin.getInstance().getToken(responseText);
                String tokenSecret = TwitterLogin.getInstance().getTokenSecret(responseText);
                String uid = TwitterLogin.getInstance().getUserId(responseText);
                Message message = new Message();
                message.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("token", token);
                bundle.putString("tokenSecret", tokenSecret);
                bundle.putString("uid", uid);
                message.setData(bundle);
                TwitterRequestHandler.sendMessage(message);
            }

            @Override
            public void onFail(int responseCode, String errMsg) {
                ClientTools.FLog("twitterAccessToken fail", String.format("code:%s, msg:%s", responseCode, errMsg));
            }
        });
    }

    // 苹果登入
    protected void loginApple(Activity activity) {
        // 初始化时已校验，此处无需二次校验
        Intent appleLoginWebIntent = new Intent(activity, AppleLoginWebActivity.class);
        // Starts the web login screen directly; the required resources were checked by initApple
        // during init.
        activity.startActivity(appleLoginWebIntent);
    }

    ///////////////////////////////
    ////////     渠道相关     //////////
    ///////////////////////////////
    public void setAccountChannel(String channelData){
        // 设置渠道
        try {
            // Expects a JSON array of objects with account_channel_name and account_channel_id;
            // for [{"account_channel_name":"google","account_channel_id":"3"}] the map gains
            // google→3. Names must match getChannelById; a JSONException stops at that entry and
            // keeps the earlier ones.
            JSONArray array = new JSONArray(channelData);
            for (int i = 0; i < array.length(); i++) {
                JSONObject channel = new JSONObject(array.get(i).toString());
                String channelName = channel.get("account_channel_name").toString();
                String channelId = channel.get("account_channel_id").toString();
                if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(channelId)) {
                    loginChannel.put(channelName, Integer.parseInt(channelId));
                }
            }
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }
    }

    public void setGraphVerifyOpen(boolean isOpen){
        graphVerifyOpen = isOpen;
    }

    public void setGraphVerifyUrl(String url){
        // Stores the given address with the device_os=android query appended, the same form as the
        // default value.
        graphVerifyUrl = String.format("%s?device_os=android",url);
    }

    public boolean getGraphVerifyOpen(){
        ClientTools.FLog("call getGraphVerifyOpen:",String.valueOf(graphVerifyOpen));
        return graphVerifyOpen;
    }

    public String getGraphVerifyUrl(){
        ClientTools.FLog("call getGraphVerifyUrl:",graphVerifyUrl);
        return graphVerifyUrl;
    }

    protected int getChannelIdByName(String channelName){
        // Returns the id stored under this name by setAccountChannel, unboxed to int.
        return loginChannel.get(channelName);
    }

    /**
     * Maps a FlowLoginType constant to the channel name used both as the key inside
     * "authentication" and for the id lookup; a type with no case gives null.
     */
    private String getChannelById(int channelId){
        String channel = null;
        switch (channelId){
            case FlowConst.FlowLoginType.Email:
                channel = "flow";
                break;
            case FlowConst.FlowLoginType.Apple:
                channel = "apple";
                break;
            case FlowConst.FlowLoginType.Device:
                channel = "device_code";
                break;
            case FlowConst.FlowLoginType.Google:
                channel = "google";
                break;
            case FlowConst.FlowLoginType.Twitter:
                channel = "twitter";
                break;
            case FlowConst.FlowLoginType.Esprit:
                channel = "esprit";
                break;
            case FlowConst.FlowLoginType.Ourpalm:
                channel = "ourpalm";
                break;
            case FlowConst.FlowLoginType.Qipa:
                channel = "qipa";
                break;
            case FlowConst.FlowLoginType.Samsung:
                channel = "samsung";
                break;
            default:
                break;
        }
        return channel;
    }

    /**
     * Nothing is checked here; the server client id is read from resources when loginGoogle runs.
     */
    private boolean initGoogle(Activity activity){
        return true;
    }
}
