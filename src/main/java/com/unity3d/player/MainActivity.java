/*
 * Makes the activity record itself in SdkActivity when created, so a later launch replaces the
 * instance held there.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.Utils.MainBaseActivity;

/** The launcher. Unity's scripts call the public methods of the running instance, SdkActivity. */
public class MainActivity extends MainBaseActivity {
    public static Activity SdkActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate, so SdkActivity already holds this instance while the
        // base class's onCreate runs.
        SdkActivity = this;
        super.onCreate(savedInstanceState);
    }
}
