/*
 * Turns results from the native SDK side into string messages sent to the Unity object "TypeSDK",
 * one receiver function for each kind of event: login, payment, logout, exit, push, image pick,
 * location and other messages. Most notify methods clear the shared eventData buffer, fill it, and
 * send its serialized form. The SDK login path, sendTokenSDK, saves its parameters in static
 * pendingLogoffParams and posts a JSON request through SDKTool. The result comes back in
 * netCallback, which sends a login, sends a login failure, or posts a message to handler so that
 * showLogoffDialog runs. If the user agrees in that dialog, the saved parameters are read back and
 * sent again with the cancel-deletion option.
 */
package com.quanetra.plugin.oceansdk;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.quanetra.plugin.utils.SDKTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ONotify {

    /**
     * Gives access to the shared userInfo and platformData and to the activity used for device
     * queries and the dialog.
     */
    public BaseBonjour sdkContext;

    /**
     * Reused buffer for outgoing payloads; each notify method clears or rebuilds it before
     * sending, so its contents belong to the most recent notification.
     */
    public OData.BaseData eventData;

    /**
     * Null whenever no dialog exists; both buttons set it back to null, so the next
     * showLogoffDialog builds a fresh one.
     */
    public AlertDialog logoffDialog = null;

    /**
     * Static serialized copy of the last sendTokenSDK arguments, written by saveSdkParams and read
     * by the agree button. It is shared across instances, and the latest save wins.
     */
    public static String pendingLogoffParams;

    /**
     * Sends data to the Unity receiver named by funcName on the fixed object "TypeSDK"; name only
     * appears in the log line.
     */
    public static void SendUintyEvent(String name, String funcName, String data) {
        OLog.e(String.format("Send unity event %s to func %s, %s", name, funcName, data));
        UnityPlayer.UnitySendMessage("TypeSDK", funcName, data);
    }

    public ONotify(BaseBonjour context) {
        sdkContext = context;
        eventData = new OData.BaseData();
    }

    /**
     * Receiver method names on the Unity side, used as the funcName argument of SendUintyEvent.
     */
    public static final class ReceiveFunction {

        public static final String MSG_LOGIN = "NotifyLogin";
        public static final String MSG_LOGOUT = "NotifyLogout";
        public static final String MSG_RELGOIN = "NotifyRelogin";
        public static final String MSG_LOGINFAIL = "NotifyLoginFail";
        public static final String MSG_LOGINCANCEL = "NotifyLoginCancel";
        public static final String MSG_PAYRESULT = "NotifyPayResult";
        public static final String MSG_PAYRCANCEL = "NotifyPayCancel";
        public static final String MSG_INITFINISH = "NotifyInitFinish";
        public static final String MSG_SHARERESULT = "NotifyShareResult";
        public static final String MSG_UPDATEFINISH = "NotifyUpdateFinish";
        public static final String MSG_USER_FRIENDS = "NotifyUserFriends";
        public static final String MSG_PRODUCTS_INFO = "NotifyProductsInfo";
        public static final String MSG_EXTRA_FUNCTION = "NotifyExtraFunction";
        public static final String MSG_SETPHONEINFO = "NotifyGetPhoneInfo";
        public static final String MSG_EXIT_GAME = "NotifyExitGame";
        public static final String MSG_EXIT_GAME_FLOW = "NotifyExitGameFlow";
        public static final String MSG_EXITGAMECANCEL = "NotifyCancelExitGame";
        public static final String MSG_UPGRADE_GUEST = "NotifyUpgradeGuest";
        public static final String MSG_OTHER_MSG_NOTIFY = "NotifyGetOtherMsg";
        public static final String MSG_PUSH_TOKEN = "NotifyPushToken";
        public static final String MSG_RECEIVE_PUSH = "NotifyReceivePush";
        public static final String MSG_PICK_IMAGE = "NotifyPickImage";
        public static final String MSG_GET_LOCATION = "NotifyGetLocation";
    }

    /**
     * Human-readable labels that are only passed into the log line of SendUintyEvent.
     */
    public static class EventType {
        public static String AND_EVENT_LOGIN = "login event";
        public static String AND_EVENT_LOGOUT = "logout event";
        public static String AND_EVENT_RELOGIN = "relogin event";
        public static String AND_EVENT_LOGIN_FAIL = "login fail";
        public static String AND_EVENT_LOGIN_CANCEL = "login cancel";
        public static String AND_EVENT_PAY_RESULT = "pay result event";
        public static String AND_EVENT_PAY_CANCEL = "pay cancel event";
        public static String AND_EVENT_SHARE_RESULT = "share result event";
        public static String AND_EVENT_INIT_FINISH = "init finish";
        public static String AND_EVENT_UPDATE_FINISH = "update finish";
        public static String AND_EVENT_GET_PRODUCTS_INFO = "get products info";
        public static String AND_EVENT_USER_FRIENDS = "local user friends";
        public static String AND_EVENT_EXIT_GAME = "exit game";
        public static String AND_EVENT_UPGRADE_GUEST = "upgrade guest";
        public static String AND_EVENT_OTHER_MSG_NOTIFY = "other msg notify";
        public static String AND_EVENT_SEND_NOTI_TOKEN = "send notification token";
        public static String AND_EVENT_LOCAL_PUSH = "local push event";
        public static String AND_EVENT_PICK_IMAGE = "pick image finish";
        public static String AND_EVENT_GET_LOCATION = "get location finish";
    }

    /**
     * Order matters because later writes overwrite earlier ones. The user id and token come from
     * userInfo and channel_id from platformData, then a non-null channelId replaces that
     * channel_id, and finally extraData can overwrite any of these keys.
     */
    public final void fillCommonData(String channelId, OData.BaseData extraData)
    {
        eventData.Clear();

        eventData.SetData("platform", "android");
        eventData.CopyAtt(sdkContext.userInfo, "user_id");
        eventData.CopyAtt(sdkContext.userInfo, "user_token");
        eventData.CopyAtt(sdkContext.platformData, "channel_id");

        if (channelId != null) {
            eventData.SetData("channel_id", channelId);
        }

        if (extraData != null) {
            eventData.CopyAttByData(extraData);
        }
    }

    /**
     * Keeps the login arguments as one serialized string so that the cancel-deletion request can
     * repeat them later. A null data becomes an empty "additional" entry, which the agree button
     * reads back as null.
     */
    public final void saveSdkParams(String url, String game_id, String appKey, String sdkInfo, OData.BaseData data) {
        OData.BaseData bd = new OData.BaseData();
        bd.SetData("url", url);
        bd.SetData("game_id", game_id);
        bd.SetData("appKey", appKey);
        bd.SetData("sdkInfo", sdkInfo);
        bd.SetData("additional", (data == null ? "" : data.DataToString()));
        pendingLogoffParams = bd.DataToString();
        bd.Clear();
    }

    /**
     * Builds its own UserInfoData instead of using eventData, so it is static and leaves the
     * shared buffer untouched.
     */
    public static void sendNotificationToken(String regToken, String regType)
    {
        OData.BaseData pushData = new OData.UserInfoData();
        pushData.SetData("push_id", regToken);
        pushData.SetData("push_type", regType);
        SendUintyEvent(EventType.AND_EVENT_SEND_NOTI_TOKEN, ReceiveFunction.MSG_PUSH_TOKEN, pushData.DataToString());
    }

    public void activateByNotification(String data)
    {
        SendUintyEvent(EventType.AND_EVENT_LOCAL_PUSH, ReceiveFunction.MSG_RECEIVE_PUSH, data);
    }

    /**
     * A null reason leaves pay_result_reason out instead of sending an empty value.
     */
    public void pay(boolean result, String reason) {
        eventData.Clear();
        eventData.SetBool("pay_result", result);

        if (reason != null) {
            eventData.SetData("pay_result_reason", reason);
        }

        SendUintyEvent(EventType.AND_EVENT_PAY_RESULT, ReceiveFunction.MSG_PAYRESULT, eventData.DataToString());
    }

    /**
     * Forwards an already-built result as it is; a null result sends an empty string to the same
     * receiver.
     */
    public void pay(OData.BaseData result) {
        String res = (result == null ? "" : result.DataToString());
        SendUintyEvent(EventType.AND_EVENT_PAY_RESULT, ReceiveFunction.MSG_PAYRESULT, res);
    }

    public void payCancel(String reason) {
        eventData.Clear();
        eventData.SetBool("pay_result", false);

        if (reason != null) {
            eventData.SetData("pay_result_reason", reason);
        }

        SendUintyEvent(EventType.AND_EVENT_PAY_CANCEL, ReceiveFunction.MSG_PAYRCANCEL, eventData.DataToString());
    }

    public void payCancel(OData.BaseData result) {
        String res = (result == null ? "" : result.DataToString());
        SendUintyEvent(EventType.AND_EVENT_PAY_CANCEL, ReceiveFunction.MSG_PAYRCANCEL, res);
    }

    /**
     * Empty or null identifiers are left out, so the payload may carry only pay_result=true.
     */
    public void paySucc(String transactionId ,String productId){
        eventData.Clear();
        eventData.SetBool("pay_result", true);

        if(!TextUtils.isEmpty(transactionId)){
            eventData.SetData("open_order_id", transactionId);
        }

        if(!TextUtils.isEmpty(productId)){
            eventData.SetData("product_id", productId);
        }

        SendUintyEvent(EventType.AND_EVENT_PAY_RESULT, ReceiveFunction.MSG_PAYRESULT, eventData.DataToString());
    }

    public void payFail(String reason) {
        eventData.Clear();
        eventData.SetBool("pay_result", false);

        if (reason != null) {
            eventData.SetData("pay_result_reason", reason);
        }

        SendUintyEvent(EventType.AND_EVENT_PAY_RESULT, ReceiveFunction.MSG_PAYRESULT, eventData.DataToString());

    }

    /**
     * Same as payFail(String), but also adds the numeric pay_result_code; payCancel(int, String)
     * builds the same payload for the cancel receiver.
     */
    public void payFail(int errorCode, String reason) {
        eventData.Clear();
        eventData.SetBool("pay_result", false);
        eventData.SetInt("pay_result_code", errorCode);
        if (reason != null) {
            eventData.SetData("pay_result_reason", reason);
        }

        SendUintyEvent(EventType.AND_EVENT_PAY_RESULT, ReceiveFunction.MSG_PAYRESULT, eventData.DataToString());
    }

    public void payCancel(int errorCode, String reason) {
        eventData.Clear();
        eventData.SetBool("pay_result", false);
        eventData.SetInt("pay_result_code", errorCode);
        if (reason != null) {
            eventData.SetData("pay_result_reason", reason);
        }

        SendUintyEvent(EventType.AND_EVENT_PAY_CANCEL, ReceiveFunction.MSG_PAYRCANCEL, eventData.DataToString());
    }

    /**
     * Sends a login built only from the stored user data and extraData, without any network round
     * trip.
     */
    public void sendToken(OData.BaseData extraData) {
        fillCommonData(null, extraData);

        SendUintyEvent(EventType.AND_EVENT_LOGIN, ReceiveFunction.MSG_LOGIN, eventData.DataToString());
    }

    /**
     * path and reason are set without a null check, unlike the reason in the pay methods.
     */
    public void pickImage(boolean result, String path, String reason)
    {

        eventData.Clear();
        eventData.SetBool("common_result", result);
        eventData.SetData("image_file_path", path);
        eventData.SetData("common_reason", reason);

        SendUintyEvent(EventType.AND_EVENT_PICK_IMAGE, ReceiveFunction.MSG_PICK_IMAGE, eventData.DataToString());
    }

    /**
     * Latitude and longitude go in as floats next to the result flag, reason and city name.
     */
    public void getLocation(boolean result, String reason, String name, float latitude, float longitude)
    {

        eventData.Clear();
        eventData.SetBool("common_result", result);
        eventData.SetData("common_reason", reason);
        eventData.SetData("city_name", name);
        eventData.SetFloat("latitude", latitude);
        eventData.SetFloat("longitude", longitude);

        SendUintyEvent(EventType.AND_EVENT_GET_LOCATION, ReceiveFunction.MSG_GET_LOCATION, eventData.DataToString());
    }

    /**
     * Starts the server-side login: saves the arguments for a possible cancel-deletion retry, then
     * posts the credential JSON. netCallback reports the outcome to Unity later, so this method
     * sends nothing itself.
     */
    public void sendTokenSDK(String url, String game_id, String appKey, String certText, OData.BaseData extraData) {

        saveSdkParams(url, game_id, appKey, certText, extraData);

        fillCommonData(null, extraData);

        // Records the user id and token as they stand before the server replies; netCallback later
        // overwrites user_id and user_token in userInfo with the server values.
        sdkContext.userInfo.SetData("sdk_user_id", eventData.GetData("user_id"));
        sdkContext.userInfo.SetData("sdk_user_token", eventData.GetData("user_token"));

        String deviceID = SDKTool.getDeviceID(sdkContext.appActivity);
        String versionStr = SDKTool.getApkPackageVersion(sdkContext.appActivity);
        String deviceModel = SDKTool.getPhoneModel();

        // certText is placed as raw text inside the braces, so it has to be JSON member text such
        // as "k":"v" for the body to parse. The sub-channel name serves both as the authentication
        // key and, through getGameIDByName, as the unquoted channel_type.
        String postData = String.format("{\"channel_type\":%s,\"authentication\":{\"%s\":{%s}},\"extra_info\":{\"device_id\":\"%s\",\"device_os\":\"android\",\"game_pkg_version\":\"%s\",\"device_model\":\"%s\"}}",
                SDKTool.getGameIDByName(sdkContext.platformData.GetData("sub_channel_id")), sdkContext.platformData.GetData("sub_channel_id") ,certText, deviceID, versionStr, deviceModel);

        Map<String,String> httpHeaders = new HashMap<String,String>();
        httpHeaders.put("Content-Type","application/json");

        // The reply arrives in netCallback; appKey and game_id go to SDKTool together with the URL
        // and the body.
        SDKTool.doPostWithRetry(appKey, game_id, url, postData, httpHeaders, netCallback);

        SDKTool.apkVersion = versionStr;
    }

    /**
     * Builds the same body as sendTokenSDK plus extra_option.cancel_del=true, and it does not save
     * parameters, so a repeated cancel request reuses the ones saved by the first login.
     */
    public void sendTokenSDKCancelLogoff(String url, String game_id, String appKey, String certText, OData.BaseData data) {

        fillCommonData(null, data);

        String deviceID = SDKTool.getDeviceID(sdkContext.appActivity);
        String versionStr = SDKTool.getApkPackageVersion(sdkContext.appActivity);
        String deviceModel = SDKTool.getPhoneModel();

        String postData = String.format("{\"channel_type\":%s,\"authentication\":{\"%s\":{%s}},\"extra_info\":{\"device_id\":\"%s\",\"device_os\":\"android\",\"game_pkg_version\":\"%s\",\"device_model\":\"%s\"},\"extra_option\":{\"cancel_del\":true}}",
                SDKTool.getGameIDByName(sdkContext.platformData.GetData("sub_channel_id")), sdkContext.platformData.GetData("sub_channel_id") ,certText, deviceID, versionStr, deviceModel);

        Map<String,String> httpHeaders = new HashMap<String,String>();
        httpHeaders.put("Content-Type","application/json");

        SDKTool.doPostWithRetry(appKey, game_id, url, postData, httpHeaders, netCallback);

        SDKTool.apkVersion = versionStr;
    }

    /**
     * Decides among three outcomes. A reply with data.sdk_user_id and data.access_token stores
     * both and sends a login. A reply without a token but with data.delete_time opens the deletion
     * dialog. Any other reply that parses and has code and msg sends msg as a login failure. A
     * body that cannot be parsed sends nothing at all.
     */
    public SDKTool.NetCallback netCallback = new SDKTool.NetCallback() {
        @Override
        public void onReceive(boolean isSuccess, String code, String jsonStr) {
            JSONObject jsonObject = null;
            String user_id = null;
            String user_token = null;

            try {
                jsonObject = new JSONObject(jsonStr);
                // Either missing key throws JSONException, and the code continues below with
                // user_token still null.
                user_id = jsonObject.getJSONObject("data").get("sdk_user_id").toString();
                user_token = jsonObject.getJSONObject("data").get("access_token").toString();
                sdkContext.userInfo.SetData("user_id", user_id);
                sdkContext.userInfo.SetData("user_token", user_token);

                // Adds to whatever eventData holds at this moment, usually the common data filled
                // by the request method, before sending the login.
                eventData.SetData("user_id", user_id);
                eventData.SetData("user_token", user_token);
                SendUintyEvent(EventType.AND_EVENT_LOGIN, ReceiveFunction.MSG_LOGIN, eventData.DataToString());

                SDKTool.isLogin = true;
                SDKTool.userID = user_id;

                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // an account pending deletion asks whether to cancel the deletion
            if(user_token == null && jsonObject != null) {
                String deleteTime = null;
                try {
                    deleteTime = jsonObject.getJSONObject("data").get("delete_time").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(deleteTime != null) {
                    Message message = new Message();
                    // The dialog is opened through handler rather than directly, so it is created
                    // on the thread that owns handler's looper, not on the thread that runs this
                    // callback.
                    message.what = 5;
                    handler.sendMessage(message);
                    return;
                }
            }

            // Parses the body again; if "code" or "msg" is missing, the exception is only printed
            // and Unity receives no failure event.
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj.get("code").toString();
                String msg = jsonObj.get("msg").toString();
                SendUintyEvent(EventType.AND_EVENT_LOGIN_FAIL, ReceiveFunction.MSG_LOGINFAIL, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this ONotify. What 5 is the only message it acts on.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    showLogoffDialog();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * A non-null channelId replaces the channel_id copied from platformData.
     */
    public void sendToken(String channelId) {
        fillCommonData(channelId, null);

        SendUintyEvent(EventType.AND_EVENT_LOGIN, ReceiveFunction.MSG_LOGIN, eventData.DataToString());
    }

    public void sendToken() {
        fillCommonData(null, null);

        SendUintyEvent(EventType.AND_EVENT_LOGIN, ReceiveFunction.MSG_LOGIN, eventData.DataToString());
    }

    /**
     * Sends only channel_id, or an empty payload when channelId is null; user data is not
     * included.
     */
    public void logout(String channelId) {
        eventData.Clear();
        if (channelId != null) {
            eventData.SetData("channel_id", channelId);
        }

        SendUintyEvent(EventType.AND_EVENT_LOGOUT, ReceiveFunction.MSG_LOGOUT, eventData.DataToString());
    }

    public void logout() {
        logout(null);
    }

    public void reLogin() {
        SendUintyEvent(EventType.AND_EVENT_RELOGIN, ReceiveFunction.MSG_RELGOIN, "");
    }

    public void loginCancel(String channelId) {
        eventData.Clear();
        if (channelId != null) {
            eventData.SetData("channel_id", channelId);
        }

        SendUintyEvent(EventType.AND_EVENT_LOGIN_CANCEL, ReceiveFunction.MSG_LOGINCANCEL, eventData.DataToString());
    }

    public void loginCancel() {
        loginCancel(null);
    }

    /**
     * A null reason becomes an empty string so that Unity always receives a string.
     */
    public void loginFail(String reason) {
        if (reason == null) {
            reason = "";
        }

        SendUintyEvent(EventType.AND_EVENT_LOGIN_FAIL, ReceiveFunction.MSG_LOGINFAIL, reason);
    }

    /**
     * Sends the same platformData twice, first to the init receiver and then to the update
     * receiver.
     */
    public void init() {
        SendUintyEvent(EventType.AND_EVENT_INIT_FINISH, ReceiveFunction.MSG_INITFINISH, sdkContext.platformData.DataToString());
        SendUintyEvent(EventType.AND_EVENT_UPDATE_FINISH, ReceiveFunction.MSG_UPDATEFINISH, sdkContext.platformData.DataToString());
    }

    public void sendProductInfo(OData.BaseData data) {
        String res = (data == null ? "" : data.DataToString());
        SendUintyEvent(EventType.AND_EVENT_GET_PRODUCTS_INFO, ReceiveFunction.MSG_PRODUCTS_INFO, res);
    }

    /**
     * Shares its label with exit() and differs only in the receiver, NotifyExitGameFlow instead of
     * NotifyExitGame.
     */
    public void exitflow() {
        SendUintyEvent(EventType.AND_EVENT_EXIT_GAME, ReceiveFunction.MSG_EXIT_GAME_FLOW, "");
    }

    public void exit() {
        SendUintyEvent(EventType.AND_EVENT_EXIT_GAME, ReceiveFunction.MSG_EXIT_GAME, "");
    }

    /**
     * The payload holds only is_guest_account, copied from userInfo.
     */
    public void upgradeGuest() {
        eventData.Clear();
        eventData.CopyAtt(sdkContext.userInfo, "is_guest_account");
        SendUintyEvent(EventType.AND_EVENT_UPGRADE_GUEST, ReceiveFunction.MSG_UPGRADE_GUEST, eventData.DataToString());
    }

    public void getCommonMsg(String type, String data) {
        eventData.Clear();
        // other_msg_type is set after parsing, so it overwrites any key of that name that came in
        // with data.
        eventData.StringToData(data, true);
        eventData.SetData("other_msg_type", type);
        SendUintyEvent(EventType.AND_EVENT_OTHER_MSG_NOTIFY, ReceiveFunction.MSG_OTHER_MSG_NOTIFY, eventData.DataToString());
    }

    /**
     * Shows the existing dialog if one is kept, and only when it is not already showing. Otherwise
     * it inflates the layout, sets the fixed prompt and the two button labels, wires the buttons,
     * and shows the new dialog.
     */
    public final void showLogoffDialog()
    {
        if(logoffDialog != null) {
            if (!logoffDialog.isShowing()) {
                logoffDialog.show();
            }
        } else {
            LayoutInflater inflater = LayoutInflater.from(sdkContext.appActivity);
            View layout = inflater.inflate(R.layout.flow_alertdlg, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    sdkContext.appActivity, R.style.transparentAlertDlg);
            builder.setView(layout);
            logoffDialog = builder.create();
            TextView text = layout.findViewById(R.id.alert_text);
            text.setText("帐号正在注销，是否继续注销");
            Button agreeButton = layout.findViewById(R.id.agree);
            Button disagreeButton = layout.findViewById(R.id.disagree);
            agreeButton.setText(sdkContext.appActivity.getString(R.string.logoff_cancel_agree));
            disagreeButton.setText(sdkContext.appActivity.getString(R.string.logoff_cancel_disagree));
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no saved parameters the agree button only closes the dialog and sends
                    // no request.
                    if (pendingLogoffParams != null) {
                        OData.BaseData bd = new OData.BaseData();
                        bd.StringToData(pendingLogoffParams);
                        String url = bd.GetData("url");
                        String game_id = bd.GetData("game_id");
                        String appKey = bd.GetData("appKey");
                        String sdkInfo = bd.GetData("sdkInfo");
                        String additional = bd.GetData("additional");
                        OData.BaseData data;
                        // An empty "additional" entry means saveSdkParams received null data, so
                        // null is passed on again.
                        if(TextUtils.isEmpty(additional)) {
                            data = null;
                        } else {
                            data = new OData.BaseData();
                            data.StringToData(additional);
                        }
                        sendTokenSDKCancelLogoff(url, game_id, appKey, sdkInfo, data);
                    }
                    // Dismissing and clearing the field means a later deletion reply builds the
                    // dialog again instead of reusing this one.
                    logoffDialog.dismiss();
                    logoffDialog = null;
                }
            });
            disagreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining sends nothing, so the login started by sendTokenSDK gets no login
                    // or failure event.
                    logoffDialog.dismiss();
                    logoffDialog = null;
                }
            });
            logoffDialog.show();
        }
    }
}
