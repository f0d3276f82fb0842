// Stand-in for the Unity engine (host program, not available here): the activity a Unity game
// runs in. It only makes itself the current activity, as the engine does at start.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
