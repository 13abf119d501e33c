/*
 * Stand-in for Unity's UnityPlayerActivity: the activity the game runs in; once created it is
 * UnityPlayer.currentActivity.
 */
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
