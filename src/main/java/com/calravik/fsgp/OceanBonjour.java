/*
 * Maps the base bonjour contract onto the Flow SDK singleton: each sdk* override either forwards
 * to a Flow call, reads fields from an OData object first, or does nothing. sdkInit registers one
 * callback object whose methods log, update state kept in the base class (init result, login
 * state, recorded token) and report to the game layer through the inherited notify object. Login,
 * payment and logout outcomes are reported through that callback. Player info is read from the
 * inherited userInfo data, not from the method argument. One instance is shared through a holder
 * class.
 */
package com.calravik.fsgp;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.FlowCallback;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;
import com.quanetra.plugin.nativeutils.SystemUtil;
import com.quanetra.plugin.oceansdk.BaseBonjour;
import com.quanetra.plugin.oceansdk.OData;

public class OceanBonjour extends BaseBonjour
{
    /**
     * The JVM initializes this holder, and so builds the instance, only on the first Instance()
     * call, giving lazy creation that is thread-safe without locking.
     */
    private static class SingletonHandler
    {
        static final OceanBonjour instance = new OceanBonjour();
    }

    /**
     * Adds Flow's own game id and app key in front of the three caller-supplied values.
     */
    public void setTorjanHorse(String elementId, String elementName, String content) {
        Flow.getInstance().TrojanHorse(Flow.getInstance().getGameId(), Flow.getInstance().getAppKey(), elementId, elementName, content);
    }

    public static OceanBonjour Instance()
    {
        return SingletonHandler.instance;
    }

    @Override
    public String sdkGetSubChannelID() {
        // Fixed identifier; it does not follow the region read in sdkSendPlayerInfo.
        return "sea";
    }

    @Override
    public void sdkInit() {
        // appActivity is inherited from the base class and is passed to Flow here, so it must
        // already be set.
        Flow.getInstance().init("YOUR_GAME_ID", "YOUR_CLIENT_KEY", appActivity, new FlowCallback() {
            @Override
            public void InitSuccess() {
                Log.i("--flow", "InitSuccess");
                // The base class records the result before notify.init runs; on failure notify is
                // not called at all.
                onInitFinishCommon(true);
                notify.init();
            }
            @Override
            public void InitFail(int code, String msg ) {
                Log.i("--flow", "InitFail");
                onInitFinishCommon(false);
            }
            @Override
            public void LoginSuccess(String userId, String token) {
                Log.i("--flow",  String.format("LoginSuccess with uid:%s", userId));
                // Login state is set and the token recorded before notify.sendToken; LoginFail
                // changes neither and only forwards the message.
                updateLoginState(true);

                recordToken(userId, token);
                notify.sendToken();
            }
            @Override
            public void LoginFail(int code, String msg) {
                Log.i("--flow", String.format("LoginFail with code:%s, msg:%s", code, msg));
                notify.loginFail(msg);
            }
            @Override
            public void LogoutSucc() {
                Log.i("--flow", "LogoutSucc");
                // Base logout handling runs before the game layer is told.
                onLogoutCommon(true);
                notify.logout();
            }
            @Override
            public void PaySuccess(String orderId, String goodsId) {
                Log.i("--flow",  String.format("PaySuccess with orderid:%s, productid:%s", orderId, goodsId));
                notify.paySucc(orderId, goodsId);

            }
            @Override
            public void PayFail(int code, String msg, String triOrderID) {
                Log.i("--flow",  "PayFail");
                // Only code and msg reach the game layer; triOrderID is not passed on.
                notify.payFail(code, msg);
            }
            @Override
            public void OnCreateOrder(boolean isSucceed, String productId, String reason) {
                // This handler and the two after it only log; their arguments are not used.
                Log.i("--flow", "OnCreateOrder");
            }

            @Override
            public void OnUserInfo(boolean isLogin, boolean isAdult, String extInfo) {

                Log.i("--flow", "OnUserInfo");
            }

            @Override
            public void OnPrivacyAgreed() {
                Log.i("--flow", "OnPrivacyAgreed");
            }
        });
    }

    @Override
    public void sdkLogin(OData.BaseData data) {
        Flow.getInstance().login();
    }

    @Override
    public void sdkGetProductsInfo(OData.BaseData data) {

    }

    @Override
    public void sdkInvite(OData.BaseData data) {
    }

    @Override
    public void sdkPay(OData.PayInfoData data) {
        // Logs the whole pay data, then passes product_id, open_order_id, extra (as the game user
        // id) and pay_call_back_url to Flow.sdkPay in that order.
        ClientTools.FLog("oceanbonjour", data.DataToString());
        String goodid = data.GetData("product_id");
        String orderId = data.GetData("open_order_id");

        String gameUserId =  data.GetData("extra");
        String notifyUrl =  data.GetData("pay_call_back_url");
        data.GetData("product_type");
        Flow.getInstance().sdkPay(goodid, orderId, gameUserId, notifyUrl);
    }

    @Override
    public void sdkShare(OData.BaseData data) {

    }

    @Override
    public void sdkSwitchAccount() {

        // The no-argument overload opens Flow's account switch; the string overload below opens
        // account settings with the given info.
        Flow.getInstance().switchAccount();
    }

    @Override
    public void sdkSwitchAccount(String accountInfo) {
        Flow.getInstance().showAccountSettings(accountInfo);
    }

    @Override
    public void sdkLogout() {

        Flow.getInstance().logout();
    }

    @Override
    public void sdkExit() {
        // Exit is confirmed by a system dialog rather than through Flow.
        SystemUtil.showExitConfirm(appActivity);
    }

    public void customerService(String loginPlatform)
    {
    }

    @Override
    public void sdkSendPlayerInfo(String funcName) {

        Log.i("--flow upload", funcName);

        String role_id = userInfo.GetData("role_id");
        String role_name = userInfo.GetData("role_name");
        // parseInt throws NumberFormatException when role_level is missing or not numeric, so
        // nothing is uploaded then.
        int level = Integer.parseInt(userInfo.GetData("role_level"));
        String serverId = userInfo.GetData("server_id");
        String strRegion = userInfo.GetData("region");
        // TextUtils.isEmpty treats null and "" alike, so either defaults the region to "SEA".
        if(TextUtils.isEmpty(strRegion))
            strRegion = "SEA";
        // funcName picks the upload type: createRole gives 1, enterGame gives 2 and then calls
        // onEnterGame, showExit gives 3; any other name uploads nothing. Example: "enterGame" with
        // an empty region uploads type 2 with "SEA".
        if(funcName.equals("createRole")) {
            Flow.getInstance().sdkUpload(role_id, role_name, level, serverId, 1, strRegion);
        } else if (funcName.equals("enterGame")) {
            Flow.getInstance().sdkUpload(role_id, role_name, level, serverId, 2, strRegion);
            Flow.getInstance().onEnterGame();
        } else if (funcName.equals("showExit")) {
            Flow.getInstance().sdkUpload(role_id, role_name, level, serverId, 3, strRegion);
        }
    }

    @Override
    public void sdkSendPlayerInfoJson(String funcName) {

    }

    @Override
    public void sdkShowPersonCenter() {

    }

    @Override
    public void sdkHidePersonCenter() {

    }

    @Override
    public void sdkReportBuriedPoint(String funcName) {

    }

    /**
     * This lifecycle hook and the ones after it are empty; among them only activity results reach
     * Flow.
     */
    @Override
    public void sdkOnResume() {

    }

    @Override
    public void sdkOnPause() {

    }

    @Override
    public void sdkOnDestroy() {
    }

    @Override
    public void sdkOnNewIntent(Intent data) {
    }

    @Override
    public void sdkOnRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void sdkOnStart() {

    }

    @Override
    public void sdkOnStop() {

    }

    @Override
    public void sdkOnRestart() {

    }

    @Override

    public void sdkUpgradeGuest(OData.BaseData data){
        // Guest upgrade is accepted and ignored.
        return;
    };

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data){
        // Passes request code, result code and intent through unchanged to Flow.
        Flow.getInstance().onActivityResult( requestCode,  resultCode,  data);
    };

    @Override
    public void sdkShowToolBar() {

    }

    @Override
    public void sdkHideToolBar() {

    }

    @Override
    public void sdkReportCrash(String lua) {

    }



}
