/*
 * A game activity extends this and calls setupBonjour once it has its bridge. Each lifecycle and
 * result override runs the platform's super method first and then forwards to the matching sdkOn*
 * method. Until setupBonjour has run, bonjour is null and every forward is skipped.
 */
package com.quanetra.plugin.oceansdk;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. It registers the bridge and forwards its lifecycle and results to the
 * bridge's sdkOn* methods.
 */
public class BaseMainActivity extends UnityPlayerActivity {

    protected BaseBonjour bonjour;

    /**
     * The order matters: appActivity and notify are set before sdkGetSubChannelID is called, so
     * that method can already use them. Calling this again replaces the bridge and gives it a new
     * ONotify.
     */
    public void setupBonjour(BaseBonjour inBonjour) {
        bonjour = inBonjour;
        bonjour.appActivity = this;
        bonjour.notify = new ONotify(bonjour);
        bonjour.platformData.SetData("sub_channel_id", bonjour.sdkGetSubChannelID());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bonjour != null) bonjour.sdkOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bonjour != null) bonjour.sdkOnPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bonjour != null) bonjour.sdkOnDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bonjour != null) bonjour.sdkOnNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The bridge also gets this activity, since its signature asks for one.
        if (bonjour != null) bonjour.sdkOnRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (bonjour != null) bonjour.sdkOnStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bonjour != null) bonjour.sdkOnStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (bonjour != null) bonjour.sdkOnRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded, so the bridge has to pick out its own codes.
        if (bonjour != null) bonjour.sdkOnActivityResult(requestCode, resultCode, data);
    }
}
