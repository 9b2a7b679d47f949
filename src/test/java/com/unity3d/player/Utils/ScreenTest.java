/*
 * Checks GetLiuHai's cutout height for each manufacturer, the OPPO-only cutout layout and full
 * screen, and the system UI hiding that SetCtrlSystemUI turns on and off. The manufacturer and
 * device hooks are set through Robolectric shadows and through the FtFeature and HwNotchSizeUtil
 * test classes.
 */
package com.unity3d.player.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.FtFeature;
import android.view.View;
import android.view.WindowManager;

import com.huawei.android.util.HwNotchSizeUtil;
import com.unity3d.player.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/** Cutout detection, full screen and system UI hiding. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Resets _iLiuHai to -1 before asking, then asks again after the looper has run, so the answer
     * reflects this manufacturer rather than an earlier call.
     */
    private static int liuHai(MainActivity activity, String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        activity._iLiuHai = -1;
        activity.GetLiuHai();
        Host.idle();
        return activity.GetLiuHai();
    }

    @Test
    public void getLiuHaiAnswersByManufacturer() {
        MainActivity activity = Host.launch();
        assertEquals(0, liuHai(activity, "Google"));

        HwNotchSizeUtil.notch = false;
        assertEquals(0, liuHai(activity, "HUAWEI"));
        HwNotchSizeUtil.notch = true;
        // With a notch reported, HUAWEI answers 64.
        assertEquals(64, liuHai(activity, "HUAWEI"));

        assertEquals(0, liuHai(activity, "Xiaomi"));
        ShadowSystemProperties.override("ro.miui.notch", "1");
        // Setting the system property ro.miui.notch to 1 turns the Xiaomi answer to 64.
        assertEquals(64, liuHai(activity, "Xiaomi"));

        assertEquals(0, liuHai(activity, "OPPO"));
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        // "oppo" in lower case answers like OPPO once the feature is set, so the manufacturer
        // match ignores case.
        assertEquals(64, liuHai(activity, "oppo"));

        FtFeature.notch = null;
        // A null from FtFeature counts as no notch.
        assertEquals(0, liuHai(activity, "vivo"));
        FtFeature.notch = true;
        assertEquals(64, liuHai(activity, "vivo"));

        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(statusBar > 0);
        // Any other manufacturer answers with the system status bar height in pixels.
        assertEquals(statusBar, liuHai(activity, "samsung"));
    }

    @Test
    public void onlyOppoLaysOutIntoTheCutoutAndIsFullScreen() {
        MainActivity other = Host.launch();
        assertFalse(other.IsFullScreen());
        assertEquals("0,0,0,0", other.GetSafeInsets());

        // This is set before the launch, because the cutout mode is applied while the activity
        // starts.
        ShadowBuild.setManufacturer("OPPO");
        MainActivity oppo = Host.launch();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                oppo.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(oppo.IsFullScreen());
        // The insets read 0,0,0,0 for both launches.
        assertEquals("0,0,0,0", oppo.GetSafeInsets());
    }

    @Test
    public void hiddenSystemUiIsHiddenAgainSevenSecondsAfterItShows() throws Exception {
        MainActivity activity = Host.launch();
        View decor = activity.getWindow().getDecorView();
        int saved = decor.getSystemUiVisibility();

        activity.SetCtrlSystemUI(true);
        // SetCtrlSystemUI(true) sets the decor's visibility to exactly 2, replacing the earlier
        // flags.
        assertEquals(2, decor.getSystemUiVisibility());

        // The user swipes the bars in.
        decor.setSystemUiVisibility(saved);
        // Dispatching the change makes the listener registered at launch react as if the bars had
        // shown.
        decor.dispatchSystemUiVisibilityChanged(saved);
        Host.idle();
        // Right after the change the bars stay shown; hiding is not immediate.
        assertEquals(saved, decor.getSystemUiVisibility());
        // 8000 ms of real sleep passes the seven seconds, so the re-hide is due when idle runs.
        Thread.sleep(8000);
        Host.idle();
        assertEquals(2, decor.getSystemUiVisibility());

        activity.SetCtrlSystemUI(false);
        // Turning it off restores the visibility read before SetCtrlSystemUI(true).
        assertEquals(saved, decor.getSystemUiVisibility());
    }
}
