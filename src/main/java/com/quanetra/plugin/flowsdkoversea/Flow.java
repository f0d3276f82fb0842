/*
 * Acts as the single entry point a game calls into for the overseas SDK. It initializes login and
 * Google billing, loads channel settings and remote config, and forwards login, payment, agreement
 * and web view requests to their handlers. Initialization runs in a fixed order: local overrides
 * from a persistent file, the login module, the bundled channel_cfg.json asset, a background fetch
 * of per-app overrides, the remote config request, then Google billing setup. The remote config
 * fills the agreement URLs, heartbeat interval and pay channel ids that later calls read, and its
 * outcome reaches the game through FlowCallback as InitSuccess or InitFail.
 */
package com.quanetra.plugin.flowsdkoversea;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.quanetra.plugin.flowsdkoversea.google.GooglePay;
import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;
import com.quanetra.plugin.flowsdkoversea.tools.NetConst;
import com.quanetra.plugin.flowsdkoversea.tools.NetUtils;
import com.quanetra.plugin.utils.FlowWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flow {
    /**
     * Shared instance returned by getInstance; every field below lives in it, so all callers see
     * the same ids, callback and config.
     */
    private static Flow flow;

    /**
     * Game callback that receives InitSuccess or InitFail; doInit and getConfig call it directly,
     * so an init overload must have set it before a failure can be reported.
     */
    private FlowCallback cpCallback = null;
    private String appKey = "";
    private String gameId = "";
    private Activity mainActivity;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Extra key/value data supplied by the game through setXData; entries accumulate across calls
     * until an empty JSON object clears them.
     */
    private Map<String, String> XData = new HashMap<>();
    /**
     * Agreement URLs and the anti-addiction text, keyed by the names getAgreement accepts; in this
     * class only getConfig puts entries here.
     */
    private Map<String, String> agreements = new HashMap<>();

    public static Flow getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (flow == null) {
            flow = new Flow();
        }
        return flow;
    }

    private String channelName = null;
    private String subChannelName = null;
    private String env = null;
    private boolean isInit = false;
    /**
     * Heartbeat period in seconds, 300 until the config's heartbeat_interval or a heartbeat
     * response's heartbeat_tick_interval replaces it.
     */
    private int heartBeatCountdown = 5 * 60;
    /**
     * Stage reached while reading config; on a JSONException it becomes a negative InitFail code,
     * e.g. stage 4 gives -4 with getConfigErrorText's heartbeat message.
     */
    private int configStep = 0;
    private Thread heartbeatThread = null;
    /**
     * Pay channel name to numeric id, filled from the config's pay_channel array and read by
     * getPayChannelIdByName.
     */
    private Map<String, Integer> payChannel = new HashMap<>();
    private long localThreadId;

    /**
     * 直接从unity中获取activity进行初始化
     * @param id 游戏id
     * @param key 游戏key
     * @param callback cp回调
     */
    public void init(String id, String key, FlowCallback callback) {
        // Uses whatever activity Unity currently reports; doInit calls getPackageName on it, so
        // Unity must already have a current activity.
        mainActivity = UnityPlayer.currentActivity;
        gameId = id;
        appKey = key;
        // The callback is stored before doInit because doInit and the config request report
        // failures through it.
        cpCallback = callback;
        doInit(mainActivity, id, key);
    }

    /**
     * 从参数中传入activity，该初始化和其他初始化方式内实现一致
     * @param id 游戏id
     * @param key 游戏key
     * @param activity 入口activity
     * @param callback cp回调
     */
    public void init(String id, String key, Activity activity, FlowCallback callback) {
        gameId = id;
        appKey = key;
        mainActivity = activity;
        cpCallback = callback;
        doInit(activity, id, key);
    }

    /**
     * 增加server参数传递的初始化
     * @param id 游戏id
     * @param key 游戏key
     * @param serverId 非空且与当前服务器地址不同时替换服务器地址
     * @param callback cp回调
     */
    public void init(String id, String key, String serverId, FlowCallback callback) {
        mainActivity = UnityPlayer.currentActivity;
        gameId = id;
        appKey = key;
        cpCallback = callback;
        // A non-empty serverId that differs from the shared server address replaces it before
        // doInit, so later requests use it unless the persistent override file read in doInit sets
        // another.
        if(!TextUtils.isEmpty(serverId) && !serverId.equals(NetConst.ServerApi.Server)){
            NetConst.ServerApi.Server = serverId;
        }
        doInit(mainActivity, id, key);
    }

    /**
     * 覆盖appid、appkey、日志开关、环境和服务器地址，已设置回调时重新初始化
     */
    public void TrojanHorse(String newAppId, String newAppKey, String test_log, String new_env, String sdk_server) {

        // Each argument overrides only when non-empty, so callers pass empty strings to keep the
        // current values.
        if (!TextUtils.isEmpty(newAppId)) gameId = newAppId;
        if (!TextUtils.isEmpty(newAppKey)) appKey = newAppKey;
        // Any non-empty value other than "1" turns test logging off.
        if (!TextUtils.isEmpty(test_log))
            FlowConst.useTestLog = test_log.equals("1");
        if (!TextUtils.isEmpty(new_env)) env = new_env;

        if (!TextUtils.isEmpty(sdk_server)) {
            if (!sdk_server.equals(NetConst.ServerApi.Server)) {
                NetConst.ServerApi.Server = sdk_server;
            }
        }
        // Re-initializes only once an init overload has stored a callback; before that the values
        // are just kept for the later init. doInit first re-reads the persistent override file,
        // which may replace them again.
        if (getCpCallback() != null) {
            doInit(mainActivity, gameId, appKey);
        }
    }

    /**
     * 执行登录
     */
    public void login() {
        // Delegates to FlowLogin with the activity stored by init, so an init overload has to run
        // first.
        FlowLogin.getInstance().login(mainActivity);
    }

    public void loginVisitor() {
        FlowLogin.getInstance().loginVisitor(mainActivity);
    }

    /**
     * 注销
     */
    public void logout() {
        FlowLogin.getInstance().logout();
    }

    public void customerService() {
    }

    public void trackEvent() {
    }

    /**
     * 切换账号，先logout再login
     */
    public void switchAccount() {
        // logout is issued before login, so the new login request follows the sign-out request.
        logout();
        login();
    }

    public void userCenter() {
    }

    /**
     * 在内部网页界面中打开网址
     * @param url 网址
     */
    public void showWebview(String url){
        // Opens the in-app FlowWebView activity from the stored activity, passing the address
        // under the "url" extra key.
        Intent intent = new Intent(mainActivity, FlowWebView.class);
        intent.putExtra("url", url);
        mainActivity.startActivity(intent);
    }

    public void showAccountSettings(String accountInfo){
        // Only a logged-in user gets the settings screen, with accountInfo under the "accountInfo"
        // extra; otherwise the login flow starts and the screen is not opened.
        if (FlowLogin.getInstance().getIsLogin()){
            Intent intent = new Intent(mainActivity, FlowAccountSettings.class);
            intent.putExtra("accountInfo", accountInfo);
            mainActivity.startActivity(intent);
        }else{
            login();
        }
    }

    public void showAgreement(int type) {
        // 1，用户协议,2，隐私协议,3，儿童隐私协议,4，注销协议,5，第三方信息共享
        // 其他或未读取到信息,显示默认用户协议
        String protocolUrl = null;
        // Maps the protocol type to its agreements key; an unknown type leaves protocolUrl null.
        switch (type) {
            case FlowConst.ProtocolType.UserAgreement:
                protocolUrl = getAgreement("userProtocol");
                break;
            case FlowConst.ProtocolType.Privacy:
                protocolUrl = getAgreement("privacyProtocol");
                break;
            case FlowConst.ProtocolType.ChildPrivacy:
                protocolUrl = getAgreement("childPrivacy");
                break;
            case FlowConst.ProtocolType.LogoffAgreement:
                protocolUrl = getAgreement("logoffProtocol");
                break;
            case FlowConst.ProtocolType.ThirdParty:
                protocolUrl = getAgreement("thirdInfoSharing");
                break;
            default:
                break;
        }
        // Falls back to the user agreement when the type is unknown or has no stored URL;
        // getConfig stores only the privacy, user and logoff URLs, so ChildPrivacy and ThirdParty
        // also show the user agreement.
        if (protocolUrl == null) {
            protocolUrl = getAgreement("userProtocol");
        }
        // If even the user agreement is missing, e.g. before a config reply succeeded, nothing
        // opens and only a log line is written.
        if (!TextUtils.isEmpty(protocolUrl)) {
            ClientTools.FLog("show protocol", protocolUrl);
            showWebview(protocolUrl);
        } else {
            ClientTools.FLog("show protocol", "error no url in config");
        }
    }

    public void sdkPay(String productId, String orderId, String extend, String notifyUrl){
        // Every payment goes through the Google billing path.
        payGoogle(productId, orderId, extend, notifyUrl);
    }

    /**
     * 把Activity的返回结果交给登录模块处理
     *
     * @param requestCode 返回码
     * @param resultCode 结果码
     * @param data 返回值数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only FlowLogin receives activity results here; the game's activity has to forward its
        // results to this method.
        FlowLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 进入游戏时调用，已登录时检查Google支付
     */
    public void onEnterGame() {
        // GooglePay's check runs only for a logged-in user; otherwise it is skipped and logged.
        if (FlowLogin.getInstance().getIsLogin()) {
            GooglePay.getInstance().doCheck();
        } else {
            ClientTools.FLog("google do check", "not login yet");
        }
    }

    public FlowCallback getCpCallback() {
        return cpCallback;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getGameId() {
        return gameId;
    }

    public String getEnv() {
        return env;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getSubChannelName() {
        return subChannelName;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * cp提供的扩展数据
     *
     * @return cp提供的key,value
     */
    public Map<String, String> getXData() {
        // Returns the live map itself, so changes made by a caller show up in what this class
        // holds.
        return XData;
    }

    /**
     * 把JSON字符串中的key,value存入扩展数据，空JSON时清空
     *
     * @param jsonString JSON格式字符串
     */
    public void setXData(String jsonString) {
        // Malformed JSON is passed to HandleJSONException and leaves XData unchanged.
        try {
            JSONObject obj = new JSONObject(jsonString);
            Iterator<String> keys = obj.keys();
            // An empty object such as {} is the only input that clears the map; any other object
            // merges into it.
            if (!keys.hasNext()) {
                XData.clear();
                return;
            }
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    // Values are stored as text: {"lv":3} stores "3", a nested object stores its
                    // JSON text, a JSON null stores "null", and a key already present is
                    // overwritten.
                    String value = obj.get(key).toString();
                    XData.put(key, value);
                }
            }
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }
    }

    /**
     * 已登录时按心跳间隔定时上报心跳
     */
    public void startHeartBeat() {
        // Heartbeats carry the login token and user id, so nothing is scheduled before login.
        if(!FlowLogin.getInstance().getIsLogin()){
            return;
        }
        // Shuts down any earlier executor first so repeated calls do not leave two schedules
        // running.
        stopHeartBeat();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first run starts at once (delay 0), then each run starts heartBeatCountdown seconds
        // after the previous one ends; the period is read only here, so a new value takes effect
        // only through a restart.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject json = new JSONObject();
                    json.put("access_token", FlowLogin.getInstance().getUserToken());
                    // The user id is sent as a number, so it must be decimal text; e.g. "1024" is
                    // sent as 1024.
                    int sdkUserId = Integer.parseInt(FlowLogin.getInstance().getUserId());
                    json.put("sdk_user_id", sdkUserId);
                    NetUtils.doPostWithRetry(NetUtils.getHeartBeatUrl(), json.toString(), new NetUtils.NetCallback() {
                        @Override
                        public void onSuccess(String BackString) {
                            ClientTools.FLog("heartbeat response succ", BackString);
                            String code = null;
                            JSONObject data = null;
                            try {
                                // If code or msg is missing, the exception is logged, but data,
                                // once parsed, is still used for the interval below.
                                data = new JSONObject(BackString);
                                code = data.get("code").toString();
                                data.get("msg").toString();
                            } catch (JSONException e){
                                ClientTools.HandleJSONException(e);
                            }
                            if (data != null){
                                try {
                                    // Example: with 300 seconds and a reply interval of "60", the
                                    // values differ, so the field becomes 60 and the schedule
                                    // restarts, sending one heartbeat at once and then every 60
                                    // seconds; an equal value leaves the schedule as it is.
                                    String newCount = data.getJSONObject("data").get("heartbeat_tick_interval").toString();
                                    if (heartBeatCountdown != Integer.parseInt(newCount) ){
                                        heartBeatCountdown = Integer.parseInt(newCount);
                                        restartHeartBeatWithNewInterval();
                                        ClientTools.FLog("time changed to", newCount);
                                    }
                                } catch (JSONException e){
                                    ClientTools.HandleJSONException(e);
                                }
                            }
                            // Only the invalid-token code triggers an action, handing over to
                            // FlowLogin; the two anti-addiction codes are recognised but ignored.
                            if (code != null) {
                                if (code.equals(FlowConst.RespCode.TOKENIVALIED)) {
                                    FlowLogin.getInstance().tokenInvalied();
                                } else if (code.equals(FlowConst.RespCode.AntiAddictionLougout)) {
                                    // 不做处理
                                } else if (code.equals(FlowConst.RespCode.AntiAddictionExit)) {
                                    // 不做处理
                                }
                            }
                        }

                        @Override
                        public void onFail(int code, String info) {
                            ClientTools.FLog("heartbeat response fail", String.format("code:%s, msg:%s", code, info));
                        }
                    });
                } catch (JSONException e) {
                    ClientTools.HandleJSONException(e);
                }
            }
        }, 0, heartBeatCountdown, TimeUnit.SECONDS);
    }

    /**
     * Stopping and then starting replaces the executor; startHeartBeat's login check means no new
     * schedule is made if the user has logged out in the meantime.
     */
    private void restartHeartBeatWithNewInterval() {
        stopHeartBeat();
        startHeartBeat();
    }

    public void stopHeartBeat(){
        // shutdownNow also interrupts a run in progress; a null or already shut executor needs
        // nothing.
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * 初始化
     *
     * @param activity    入口activity
     * @param inGameAppId 游戏id
     * @param inGameAppKey 游戏key
     */
    private void doInit(Activity activity, String inGameAppId, String inGameAppKey) {
        // Persistent overrides are read first so env, server, ids and test logging are set before
        // the login module and the config request use them.
        readTrojanHorse();

        ClientTools.getApkSignature(activity, activity.getPackageName());

        // If the login module fails to initialize, doInit stops here without calling the game's
        // callback.
        if(!FlowLogin.getInstance().init(activity)){
            return;
        }


        // 读取和设置Channel

        configStep = 2;
        // With configStep at 2, a parse error below reports InitFail(-2, "channel_cfg not found or
        // params missing").
        String filename = "channel_cfg.json";
        String jsonStr = ClientTools.getFromAssets(activity, filename);
        // Empty asset text skips channel setup entirely.
        if (jsonStr.length() > 0) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // channel_name must be present; env is read, and so required, only when no
                // override has set env already.
                this.channelName = json.get("channel_name").toString();
                ClientTools.FLog("set channel:", this.channelName);
                // the dev file's or setTorjanHorse's env, read before, is kept
                if (TextUtils.isEmpty(this.env)) {
                    this.env = json.get("env").toString();
                }
                ClientTools.FLog("set env:", this.env);
            } catch (JSONException e) {
                ClientTools.HandleJSONException(e);
                cpCallback.InitFail(configStep * -1, getConfigErrorText());
                return;
            }
        }

        //从内网服务器读取指定的appid和appkey
        readFormInternalServer(inGameAppId, inGameAppKey);

        // readFormInternalServer above runs on its own thread and is not awaited; it gets the ids
        // passed to doInit, not the ones readTrojanHorse may have put in the fields. Without a
        // channel name no config is requested, so isInit stays false and the game gets no
        // InitSuccess or InitFail from here.
        if (!TextUtils.isEmpty(this.channelName)) {
            getConfig(channelName, subChannelName);
        }

        // Reached whenever the login module initialized and any channel file parsed, before the
        // asynchronous config result arrives.
        GooglePay.getInstance().init(activity);
    }

    private void getConfig(String inChannel, String inSubChannel) {
        // Config is fetched with NetUtils' retrying GET; onSuccess parses the reply and reports
        // the init outcome, and onFail passes the network code and text straight to InitFail.
        NetUtils.doGetWithRetry(NetUtils.getConfigUrl(inChannel, inSubChannel), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String BackString) {
                ClientTools.FLog("config response succ", BackString);
                try {
                    JSONObject json = new JSONObject(BackString);
                    String code = json.get("code").toString();
                    String msg = json.get("msg").toString();

                    // Any code other than OK fails init with the server's code and message, so the
                    // code must be numeric text for parseInt.
                    if (!code.equals(FlowConst.RespCode.OK)) {
                        ClientTools.FLog("config response error", String.format("code:%s, msg:%s", code, msg));
                        //反馈错误
                        cpCallback.InitFail(Integer.parseInt(code), msg);
                        return;
                    }

                    configStep = 3;
                    // These agreement URLs are fixed values set here, not read from the reply;
                    // each successful config writes them again.
                    agreements.put("privacyProtocol","https://resource-global.publisher.example/agreement/eng/privacy-policy-en.html");
                    agreements.put("userProtocol","https://resource-global.publisher.example/agreement/eng/user-agreement-en.html");
                    agreements.put("logoffProtocol", "https://resource-global.publisher.example/agreement/eng/account-deletion-agreement-en.html");

                    configStep = 4;
                    //心跳间隔
                    String heartbeatInterval = json.getJSONObject("data").get("heartbeat_interval").toString();
                    // Each lookup under data throws if its key is missing, and the current
                    // configStep becomes the failure code, e.g. no heartbeat_interval gives
                    // InitFail(-4, ...). A running heartbeat keeps its old period; the next
                    // startHeartBeat uses this one.
                    heartBeatCountdown = Integer.parseInt(heartbeatInterval);

                    configStep = 5;
                    //登录渠道
                    String login_channels = json.getJSONObject("data").get("account_channel").toString();
                    // account_channel is forwarded as raw text for FlowLogin to interpret.
                    setAccountChannel(login_channels);
                    //支付渠道id
                    String pay_channel = json.getJSONObject("data").get("pay_channel").toString();
                    // pay_channel arrives as text and setPayChannel parses it as an array; its own
                    // parse errors are logged there and do not fail init.
                    setPayChannel(pay_channel);

                    configStep = 6;
                    //需要展示的文本
                    String anti_addiction_text = json.getJSONObject("data").getJSONObject("anti_addiction").get("text").toString();
                    // Stored beside the agreement URLs so getAgreement("antiAddictionText") can
                    // return it.
                    agreements.put("antiAddictionText", anti_addiction_text);

                    // enabled is compared as text, so a JSON true or the string "true" turns graph
                    // verification on and anything else off; a missing graph_captcha key still
                    // reports stage 6.
                    boolean isOpen = json.getJSONObject("data").getJSONObject("graph_captcha").get("enabled").toString().equals("true");
                    String url = json.getJSONObject("data").getJSONObject("graph_captcha").get("url").toString();
                    FlowLogin.getInstance().setGraphVerifyOpen(isOpen);
                    FlowLogin.getInstance().setGraphVerifyUrl(url);

                    configStep = 0;
                }catch(JSONException e){
                    ClientTools.HandleJSONException(e);
                    cpCallback.InitFail(configStep * -1, getConfigErrorText());
                    return;
                }
                // Success is reported, and isInit set, only after every field above was read
                // without error; configStep has already returned to 0.
                cpCallback.InitSuccess();
                isInit = true;
            }

            @Override
            public void onFail(int code, String info) {
                ClientTools.FLog("config response fail", String.format("code:%s, msg:%s", code, info));
                cpCallback.InitFail(code, info);
            }
        });
    }

    /**
     * 按当前配置步骤返回init报错的文本
     *
     * @return String 文本返回
     */
    private String getConfigErrorText() {
        // Maps the stage left in configStep to the message sent with InitFail; 0 and any unlisted
        // stage give "done".
        switch (configStep){
            case 1:
                return "client id or redirect url not in strings.xml";
            case 2:
                return "channel_cfg not found or params missing";
            case 3:
                return "get agreement url error";
            case 4:
                return "get heartbeat interval error";
            case 5:
                return "get channel id error";
            case 6:
                return "get anti addition text error";
            default:
                break;
        }
        return "done";
    }

    private void setAccountChannel(String inString) {
        // The raw account_channel text goes to FlowLogin unchanged.
        FlowLogin.getInstance().setAccountChannel(inString);
    }

    /**
     * 解析pay_channel配置，保存支付渠道名与id
     * @param inString 参数列表字符串
     */
    private void setPayChannel(String inString) {
        try {
            // Expects an array of objects like [{"pay_channel_name":"card","pay_channel_id":"3"}];
            // each becomes one map entry, here card maps to 3.
            JSONArray jsonArray = new JSONArray(inString);
            for (int i = 0; i < jsonArray.length(); i++) {
                String jsonStr = jsonArray.get(i).toString();
                JSONObject tmpData = new JSONObject(jsonStr);
                String pChannelName = tmpData.get("pay_channel_name").toString();
                String idStr = tmpData.get("pay_channel_id").toString();

                // Entries with an empty name or id are skipped; a repeated name keeps the last id,
                // and entries from an earlier config stay in the map.
                if( TextUtils.isEmpty(pChannelName) || TextUtils.isEmpty(idStr) ){continue;}
                // The id text is parsed as an int, so "3" and a JSON 3 both give 3.
                payChannel.put(pChannelName, Integer.parseInt(idStr));
            }

        } catch (JSONException e) {
            // An invalid array or entry ends the loop; entries stored before it remain.
            ClientTools.HandleJSONException(e);
        }
    }

    public int getPayChannelIdByName(String name) {
        // Returns -1 both when no config has filled the map yet and when the name is unknown, so
        // callers cannot tell the two apart.
        if (payChannel.isEmpty()) {
            return -1;
        }
        Integer id = payChannel.get(name);
        return id == null ? -1 : id;
    }

    public String getAgreement(String inType) {
        String url = null;
        // Only the listed keys are looked up; any other string returns null, as does a listed key
        // that was never stored.
        switch (inType) {
            case "privacyProtocol":
                url = agreements.get("privacyProtocol");
                break;
            case "userProtocol":
                url = agreements.get("userProtocol");
                break;
            case "logoffProtocol":
                url = agreements.get("logoffProtocol");
                break;
            case "childPrivacy":
                url = agreements.get("childPrivacy");
                break;
            case "thirdInfoSharing":
                url = agreements.get("thirdInfoSharing");
                break;
            case "antiAddictionText":
                url = agreements.get("antiAddictionText");
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * google game pay 方案的支付
     */
    private void payGoogle(String inProductId, String inOrderId, String inExtension, String inNotifyUrl) {
        // Hands the product id, order id, extension and notify URL to GooglePay, which starts the
        // purchase by querying product details.
        GooglePay.getInstance().queryFlowSdkProductDetails(inProductId, inOrderId, inExtension, inNotifyUrl);
    }

    public void uploadLog(String eventName, String logLevel, String message, String extra, int payChannelId){
        // A JSONException stops filling fields, but the partly built body is still posted below.
        JSONObject json = new JSONObject();
        try {
            json.put("channel_name", getChannelName());
            json.put("device_id", ClientTools.getDeviceID(mainActivity));
            json.put("device_model", ClientTools.getPhoneModel());
            json.put("device_os", "android");
            json.put("message", message);
            json.put("game_pkg_version", ClientTools.getApkPackageVersion(mainActivity));

            // Empty values are sent as the literal text "null" rather than left out.
            String sub_channel_name = TextUtils.isEmpty(getSubChannelName()) ? "null" : getSubChannelName();
            json.put("sub_channel_name", sub_channel_name);

            JSONObject extra_info = new JSONObject();
            if (TextUtils.isEmpty(extra)) {
                extra_info.put("extra", "null");
            } else {
                extra_info.put("extra", extra);
            }
            extra_info.put("pay_channel_id", payChannelId);
            json.put("extra_info",extra_info);

            json.put("event_name", eventName);
            // event_time is in whole seconds, e.g. 12345678 ms becomes 12345.
            long sec = ClientTools.getCurrentTimestamp() / 1000;
            json.put("event_time", sec);
            json.put("level", logLevel);
            // Events sent while logged out carry user id 0; logged-in ones parse the user id as an
            // int.
            int sdkId = FlowLogin.getInstance().getIsLogin() ? Integer.parseInt(FlowLogin.getInstance().getUserId()) : 0;
            json.put("sdk_user_id", sdkId);
            json.put("game_id", gameId);

        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }

        // Posted with retry; the outcome is only logged and never reported to the game.
        NetUtils.doPostWithRetry(NetUtils.getLogUploadUrl(), json.toString(), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String BackString) {
                ClientTools.FLog("log upload succ", BackString);
            }

            @Override
            public void onFail(int code, String info) {
                ClientTools.FLog("log upload fail", String.format("code:%s, msg:%s", code, info));
            }
        });

    }

    public void uploadLog(String eventName, String logLevel, String message, String extra) {
        // -1 marks events with no pay channel, the same value getPayChannelIdByName returns for an
        // unknown name.
        uploadLog(eventName, logLevel, message, extra, -1);
    }

    /**
     * flow数据上报
     * @param role_id sdk角色id
     * @param role_name sdk角色名字
     * @param role_level sdk角色等级
     * @param server_id 服务器id
     * @param event 事件类型
     * @param region 地区
     */
    public void sdkUpload(String role_id, String role_name, int role_level, String server_id, int event, String region) {
        // Without a token nothing is sent; an error_event is uploaded through uploadLog instead,
        // so the missing token is recorded.
        if (TextUtils.isEmpty(FlowLogin.getInstance().getUserToken())){
            ClientTools.FLog("upload error token is empty", "check if 4+1");
            uploadLog("error_event", "error", "do upload with no sdk token", null);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", FlowLogin.getInstance().getUserToken());
            json.put("role_id", role_id);
            json.put("role_name", role_name);
            // The user id is sent as a number and must parse as an int.
            json.put("sdk_user_id", Integer.parseInt(FlowLogin.getInstance().getUserId()));
            json.put("server_id", server_id);
            json.put("role_level", role_level);
            json.put("event_type", event);
            json.put("game_pkg_version", ClientTools.getApkPackageVersion(getMainActivity()));
            json.put("region", region);
        } catch (JSONException e) {
            ClientTools.HandleJSONException(e);
        }

        // The role upload's result is only logged.
        NetUtils.doPostWithRetry(NetUtils.getUploadUrl(), json.toString(), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String BackString) {
                ClientTools.FLog("upload succ", BackString);
            }

            @Override
            public void onFail(int code, String info) {
                ClientTools.FLog("upload fail", String.format("code:%s, msg:%s", code, info));
            }
        });
    }

    /**
     * 读取持久化目录下Trojan&Horse&SDK文件中的内容，格式为 {
     * "env":"", 环境设置
     * "server":"", 服务器地址
     * "test_log":"", log启动控制
     * "app_id":"", 游戏id
     * "app_key":"", 游戏密钥
     * "location":"", 地区
     * }
     */
    private void readTrojanHorse() {
        // Reads the override file from the persistent path; a null or empty result means no
        // overrides apply.
        String jsonStr = ClientTools.getFromPersistentPath(mainActivity, "/bundles/android/", "Trojan&Horse&SDK");
        if (jsonStr != null && jsonStr.length() > 0) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // All six keys are read before any value is applied, so a file missing any one of
                // them throws here and changes nothing.
                String env = json.get("env").toString();
                String server = json.get("server").toString();
                String test_log = json.get("test_log").toString();
                String app_id = json.get("app_id").toString();
                String app_key = json.get("app_key").toString();
                String location = json.get("location").toString();

                // test_log "1" enables test logging and any other non-empty value disables it.
                if (!TextUtils.isEmpty(test_log)) {
                    FlowConst.useTestLog = test_log.equals("1");
                    ClientTools.FLog("from Trojan&Horse&SDK test log opened?", test_log);
                }
                if (!TextUtils.isEmpty(env)) {
                    // env and server treat the text "null" as unset; app_id, app_key and location
                    // have no such check.
                    if (!env.equals("null")) {
                        this.env = env;
                        ClientTools.FLog("from Trojan&Horse&SDK env change to", env);
                    }
                }
                if (!TextUtils.isEmpty(server)) {
                    if (!server.equals("null")) {
                        if (server != null && !server.equals(NetConst.ServerApi.Server)) {
                            NetConst.ServerApi.Server = server;
                        }
                        ClientTools.FLog("from Trojan&Horse&SDK sdk server change to", server);
                    }
                }
                if (!TextUtils.isEmpty(app_id)) {
                    gameId = app_id;
                    ClientTools.FLog("from Trojan&Horse&SDK sdk app id change to", app_id);
                }
                if (!TextUtils.isEmpty(app_key)) {
                    appKey = app_key;
                    ClientTools.FLog("from Trojan&Horse&SDK sdk app key change to", app_key);
                }
                // location goes to the shared ClientTools.whereAmI field rather than to this
                // object.
                if (!TextUtils.isEmpty(location)) {
                    ClientTools.whereAmI = location;
                    ClientTools.FLog("from Trojan&Horse&SDK whereAmI:", location);
                }
            } catch (JSONException e) {
                // Parse failures are only printed, and init continues with the values it already
                // had.
                e.printStackTrace();
            }
        }
    }

    private void readFormInternalServer(String inAppId, String inAppKey) {
        // Runs the blocking HTTP request on a new thread so doInit returns at once; the overrides
        // land whenever the reply arrives, which can be after getConfig has started.
        Thread getRequestThread = new Thread() {
            @Override
            public void run() {
                doReadFormInternalServer(inAppId, inAppKey);
            }
        };
        getRequestThread.start();
    }

    private void doReadFormInternalServer(String inAppId, String inAppKey) {
        Log.i("--flow InternalServer", "do readFormInternalServer");
        // Fetches sdk_params.txt from the params server with a plain GET; any status other than
        // 200 leaves responseText null.
        String url = NetConst.ServerApi.ParamsServer + "/sdk_params.txt";
        String responseText = null;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = reader.readLine()) != null) {
                    // Lines are joined without line breaks; JSON does not need them between
                    // tokens.
                    response.append(inputLine);
                }

                reader.close();

                responseText = response.toString();

                Log.i("--flow InternalServer", "get config:" + responseText);
            }
            connection.disconnect();
        } catch (MalformedURLException e) {
            Log.i("--flow InternalServer", "MalformedURLException:" + e.getMessage());
        } catch (IOException e) {
            Log.i("--flow InternalServer", "IOException:" + e.getMessage());
        }

        // Expected shape: an object keyed by app id, each holding an object keyed by app key whose
        // value is a string of JSON with log, newAppKey, newAppId, serverType and env.
        if (!TextUtils.isEmpty(responseText)){

            try {
                JSONObject keyData = new JSONObject(responseText);
                // A missing app id key makes get throw, so an unlisted app ends in the
                // JSONException log and keeps its settings.
                if (!TextUtils.isEmpty( keyData.get(inAppId).toString() )){

                    // getString also throws for an unknown app key, so the else branch below runs
                    // only when the stored string is empty.
                    String inAppString = keyData.getJSONObject(inAppId).getString(inAppKey);
                    if (!TextUtils.isEmpty(inAppString)) {

                        JSONObject targetJSON = new JSONObject(inAppString);

                        // log "1" turns test logging on; other values leave it as it is, unlike
                        // readTrojanHorse.
                        if (targetJSON.getString("log").equals("1")){
                            FlowConst.useTestLog = true;
                            ClientTools.FLog("InternalServer","open log");
                        }

                        // newAppKey is applied before newAppId is read, so a reply lacking
                        // newAppId still changes appKey before the exception ends the update.
                        appKey = targetJSON.getString("newAppKey");
                        ClientTools.FLog("InternalServer","change appKey:"+this.appKey);
                        gameId = targetJSON.getString("newAppId");
                        ClientTools.FLog("InternalServer","change appId:" + this.gameId);

                        String serverType = targetJSON.getString("serverType");
                        // serverType "pre" or "dev" switches to that predefined server; any other
                        // value keeps the current one.
                        if (serverType.equals("pre")){
                            NetConst.ServerApi.Server = NetConst.ServerApi.ServerPre;
                            ClientTools.FLog("InternalServer","change server to pre");
                        }else if (serverType.equals("dev")){
                            NetConst.ServerApi.Server = NetConst.ServerApi.ServerDev;
                            ClientTools.FLog("InternalServer","change server to dev");
                        }

                        // env is replaced whenever the key exists, even by an empty string.
                        env = targetJSON.getString("env");
                        ClientTools.FLog("InternalServer", "change env: " + env);
                    }else{
                        Log.i("--flow InternalServer", String.format("appkey no match, param:%s, server:%s", appKey, inAppString));
                    }
                }
            } catch (JSONException e) {
                Log.i("--flow InternalServer", "JSONException:" + e.getMessage());
            }
        }else{
            // Reached when the request failed or returned empty text; all settings stay as they
            // were.
            Log.i("--flow InternalServer", "read from server but context is null");
        }
    }
}
