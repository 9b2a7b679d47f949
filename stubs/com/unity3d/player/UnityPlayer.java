// Stands in for Unity's engine: instead of reaching a script, each message is written to the
// Android log under the tag "Unity", as "object.method: text", for a run or a test to read.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String object, String method, String text) {
        Log.i(TAG, object + "." + method + ": " + text);
    }
}
