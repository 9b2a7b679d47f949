/*
 * Drives Robolectric for the tests. launch takes MainActivity through its start lifecycle and
 * drains the main looper, and idle drains it again after later calls. The reply readers rebuild
 * each message from the log lines UnityPlayer writes under its tag.
 */
package com.unity3d.player.Utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Android's part in the tests: launches MainActivity, runs the main looper, reads Unity's replies. */
public final class Host {
    private Host() {}

    public static MainActivity launch() {
        // setup runs create, start and resume before the instance is returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // This runs the tasks already due on the main looper, such as a runnable a call posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each UnitySendMessage so far, as "object.method: text". */
    static List<String> replies() {
        List<String> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) replies.add(item.msg);
        return replies;
    }

    /** The text of the last reply to SDKManager's method, or null when there is none. */
    static String lastReply(String method) {
        String prefix = "SDKManager." + method + ": ", text = null;
        // text is overwritten on every match, so the last matching reply wins, and it stays null
        // when nothing matches.
        for (String reply : replies()) if (reply.startsWith(prefix)) text = reply.substring(prefix.length());
        return text;
    }
}
