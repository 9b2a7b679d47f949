/*
 * Tests send comma-separated commands to MainActivity.AfSdk_Event, the first field naming the
 * command and the rest its arguments. They read the effects through Host's replies, ShadowLog, the
 * clipboard, permission requests and media scans. The first test checks what launch leaves in
 * place, and the others depend on that.
 */
package com.unity3d.player.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.WindowManager;

import com.unity3d.player.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The commands that Unity sends through AfSdk_Event, and the launch they rely on. */
@RunWith(RobolectricTestRunner.class)
public class UnityCommandsTest {

    @Test
    public void launchHoldsTheRunningActivityWithScreenOnAndSystemUiListener() {
        MainActivity activity = Host.launch();
        assertSame(activity, MainActivity.SdkActivity);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The listener is registered at launch, and ScreenTest's re-hiding relies on it.
        assertNotNull(shadowOf(activity.getWindow().getDecorView()).getOnSystemUiVisibilityChangeListener());
    }

    @Test
    public void sdkLogWritesOnlyAfterSdkLogIsSetToOne() {
        MainActivity activity = Host.launch();
        activity.SdkLog("before");
        // SetDic stores a key and value; only sdk_log set to 1 turns logging on, so the key
        // "other" leaves it off.
        activity.AfSdk_Event("SetDic,other,1");
        activity.SdkLog("other key");
        // SdkLog writes under the empty tag, and nothing has been written there yet.
        assertTrue(ShadowLog.getLogsForTag("").isEmpty());
        activity.AfSdk_Event("SetDic,sdk_log,1");
        activity.SdkLog("after");
        // Index 0 shows the three earlier calls wrote nothing, and messages are prefixed with
        // "Unity.Java.".
        assertEquals("Unity.Java.after", ShadowLog.getLogsForTag("").get(0).msg);
    }

    @Test
    public void initRepliesImageDirSavePhotoAndPackage() {
        MainActivity activity = Host.launch();
        activity.AfSdk_Event("Init");
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        // The list must match exactly and in order, so Init sends these three replies and nothing
        // else.
        assertEquals(Arrays.asList(
                "SDKManager.JavaEvent: SetDic,ImgDir," + dcim,
                "SDKManager.JavaEvent: SetDic,Event.SavePhoto,1",
                "SDKManager.JavaEvent: SetDic,ComNam,com.britelin.quick857lwsj"), Host.replies());
    }

    @Test
    public void clipboardCopiesTheFirstFieldAndReadsItBack() {
        MainActivity activity = Host.launch();
        activity.AfSdk_Event("getTextFromClipboard");
        // With the clipboard empty, the value after the last comma is empty.
        assertEquals("SetDic,ClipboardText,", Host.lastReply("JavaEvent"));
        // Only the first field after the command, hello, is copied, and world is dropped.
        activity.AfSdk_Event("copyTextToClipboard,hello,world");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.AfSdk_Event("getTextFromClipboard");
        assertEquals("SetDic,ClipboardText,hello", Host.lastReply("JavaEvent"));
        // A trailing comma copies an empty string.
        activity.AfSdk_Event("copyTextToClipboard,");
        Host.idle();
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void askRightRequestsOnlyUngrantedPermissionsAndRepliesRightChange() {
        MainActivity activity = Host.launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(activity.HasRight(Manifest.permission.CAMERA));
        assertFalse(activity.HasRight(Manifest.permission.RECORD_AUDIO));

        activity.AfSdk_Event("AskRight," + Manifest.permission.CAMERA);
        // Every asked permission is already granted, so no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.AfSdk_Event("AskRight," + Manifest.permission.CAMERA + "," + Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(167, request.requestCode);
        // The request uses code 167 and lists only RECORD_AUDIO, since CAMERA is already granted.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // A result for another request code sends no reply.
        assertNull(Host.lastReply("JavaEvent"));
        activity.onRequestPermissionsResult(167, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("RightChange", Host.lastReply("JavaEvent"));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // CanAskRight follows shouldShowRequestPermissionRationale: it is true for RECORD_AUDIO
        // once set and false for CAMERA.
        assertTrue(activity.CanAskRight(Manifest.permission.RECORD_AUDIO));
        assertFalse(activity.CanAskRight(Manifest.permission.CAMERA));
    }

    @Test
    public void savePhotoScansTheFileAsPng() {
        MainActivity activity = Host.launch();
        activity.AfSdk_Event("SavePhoto,/sdcard/DCIM/shot.png");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/shot.png"));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/png"));
    }

    @Test
    public void buglyDropsReportsBeforeInitAndRecordsThemAfter() throws Exception {
        MainActivity activity = Host.launch();
        activity.AfSdk_Event("Bugly,early");
        // Before InitBugly a report only writes this log line, and Bugly records nothing.
        assertEquals("Unity.Java.MainBaseActivity.Bugly没初始化:early", ShadowLog.getLogsForTag("").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("CrashReportInfo").isEmpty());

        // device42, the last field, becomes both Bugly's device id and its user id; the other
        // fields aren't checked here.
        activity.AfSdk_Event("InitBugly,appid0001,1,device42");
        assertTrue(logged("CrashReport", "[param] Set device ID: device42"));
        assertTrue(logged("CrashReportInfo", "[user] set userId : device42"));

        activity.AfSdk_Event("Bugly,boom");
        // Bugly saves the report on its own thread.
        for (int i = 0; i < 100 && !logged("CrashReportInfo", "[crash] save crash success"); i++) Thread.sleep(100);
        assertTrue(logged("CrashReportInfo", "[crash] save crash success"));
    }

    /**
     * Messages are trimmed before comparing, and the list is locked because Bugly's thread may
     * append to it during the loop.
     */
    private static boolean logged(String tag, String message) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        synchronized (items) {
            for (ShadowLog.LogItem item : items) if (message.equals(item.msg.trim())) return true;
        }
        return false;
    }
}
