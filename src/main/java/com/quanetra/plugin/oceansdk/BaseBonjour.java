/*
 * Holds the state that the game's bridge and its ONotify share: the activity, the notifier, the
 * user and platform data, and the init and login flags. The common methods only change that state.
 * recordToken and onLogoutCommon add and remove the two login keys in userInfo, and the flag
 * setters just copy what they are given.
 */
package com.quanetra.plugin.oceansdk;

import android.app.Activity;
import android.content.Intent;

/**
 * The bridge that Unity's scripts call. BaseMainActivity hands it the activity, the notifier and
 * the platform data; a game's bridge implements each sdk* call.
 */
public abstract class BaseBonjour {

    /**
     * Null until BaseMainActivity.setupBonjour sets it.
     */
    public Activity appActivity;

    /**
     * Made by setupBonjour, with this bridge passed in.
     */
    public ONotify notify;

    /**
     * Holds the game's role keys (role_id, role_name and so on) as well as the login keys from
     * recordToken.
     */
    public OData.UserInfoData userInfo = new OData.UserInfoData();

    /**
     * setupBonjour puts sub_channel_id here.
     */
    public OData.BaseData platformData = new OData.BaseData();

    public boolean isInitFinish = false;

    public boolean isLogin = false;

    public void onInitFinishCommon(boolean result) {
        // The flag takes the result as given, so a failed init sets it back to false.
        isInitFinish = result;
    }

    public void updateLoginState(boolean login) {
        isLogin = login;
    }

    /**
     * Keeps the login where ONotify.fillCommonData copies it from.
     */
    public void recordToken(String userId, String token) {
        userInfo.SetData("user_id", userId);
        userInfo.SetData("user_token", token);
    }

    /**
     * A failed logout changes nothing. A successful one clears the flag and only the two login
     * keys, so role data such as role_id stays for the next login.
     */
    public void onLogoutCommon(boolean result) {
        if (result) {
            updateLoginState(false);
            userInfo.m_attMap.remove("user_id");
            userInfo.m_attMap.remove("user_token");
        }
    }

    /**
     * setupBonjour calls this after appActivity and notify are set, so an implementation may use
     * both.
     */
    public abstract String sdkGetSubChannelID();

    public abstract void sdkInit();

    public abstract void sdkLogin(OData.BaseData data);

    public abstract void sdkGetProductsInfo(OData.BaseData data);

    public abstract void sdkInvite(OData.BaseData data);

    public abstract void sdkPay(OData.PayInfoData data);

    public abstract void sdkShare(OData.BaseData data);

    public abstract void sdkSwitchAccount();

    public abstract void sdkSwitchAccount(String accountInfo);

    public abstract void sdkLogout();

    public abstract void sdkExit();

    public abstract void sdkSendPlayerInfo(String funcName);

    public abstract void sdkSendPlayerInfoJson(String funcName);

    public abstract void sdkShowPersonCenter();

    public abstract void sdkHidePersonCenter();

    public abstract void sdkReportBuriedPoint(String funcName);

    public abstract void sdkUpgradeGuest(OData.BaseData data);

    public abstract void sdkShowToolBar();

    public abstract void sdkHideToolBar();

    public abstract void sdkReportCrash(String lua);

    public abstract void sdkOnResume();

    public abstract void sdkOnPause();

    public abstract void sdkOnDestroy();

    public abstract void sdkOnNewIntent(Intent data);

    public abstract void sdkOnRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public abstract void sdkOnStart();

    public abstract void sdkOnStop();

    public abstract void sdkOnRestart();

    public abstract void sdkOnActivityResult(int requestCode, int resultCode, Intent data);
}
