/*
 * Tests schedule notifications through UnityNotificationManager's static methods and find the
 * alarm recorded by Robolectric's AlarmManager shadow. They fire that alarm by hand and drain the
 * main looper so the receiver can post. They then check the alarm's type, time and interval, the
 * posted notification's fields and channel, that nothing is posted while MainActivity is
 * foreground, and what the two cancel calls remove.
 */
package com.unity3d.player.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Process;

import com.britelin.quick857lwsj.R;
import com.unity3d.player.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications: alarms set through UnityNotificationManager, fired by Android. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * This shadow records set alarms and fires them only when a test asks.
     */
    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void addNotificationPostsWhenTheAlarmGoesOffAndOpensMainActivity() throws Exception {
        MainActivity activity = Host.launch();
        long before = System.currentTimeMillis();
        // Id 7 keys both the alarm and the posted notification, and 60000 is the delay in
        // milliseconds from now.
        UnityNotificationManager.AddNotification(7, 60000, "Title", "Text");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time must fall between the clock read before and after the call, each plus
        // 60000, because AddNotification reads the clock in between.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        // Firing sends the alarm's pending intent; idle then lets the receiver run and post
        // notification 7.
        alarms(activity).fireAlarm(alarm);
        Host.idle();
        Notification notification = shadowOf(notifications(activity)).getNotification(7);
        assertEquals("Title", shadowOf(notification).getContentTitle());
        assertEquals("Text", shadowOf(notification).getContentText());
        assertEquals("Text", notification.tickerText);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertEquals(1000, notification.vibrate[1]);
        assertEquals(Color.GREEN, notification.ledARGB);
        assertEquals(R.mipmap.app_icon, notification.getSmallIcon().getResId());
        // The notification's channel id must name a channel already created on the manager, which
        // Android 8 and later require.
        assertNotNull(notifications(activity).getNotificationChannel(notification.getChannelId()));

        // Sending the content intent starts the activity from the application context, so the
        // start is recorded on the application's shadow.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNotificationIsPostedWhileMainActivityIsOnTop() {
        MainActivity activity = Host.launch();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(activity, MainActivity.class);
        ShadowActivityManager activityManager = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        // A task list topped by MainActivity makes the app look foreground.
        activityManager.setTasks(Collections.singletonList(top));
        // A delay of 0 still goes through the alarm, which the test fires by hand.
        UnityNotificationManager.AddNotification(7, 0, "Title", "Text");
        alarms(activity).fireAlarm(alarms(activity).peekNextScheduledAlarm());
        Host.idle();
        assertEquals(0, shadowOf(notifications(activity)).size());

        // The app went to the background: its own task still has MainActivity on top.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        // A cached importance for this process marks the app as background, and that wins over the
        // task list, which still shows MainActivity on top.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        activityManager.setProcesses(Collections.singletonList(process));
        UnityNotificationManager.AddNotification(7, 0, "Title", "Text");
        alarms(activity).fireAlarm(alarms(activity).peekNextScheduledAlarm());
        Host.idle();
        // One notification is now posted, since the earlier suppressed alarm posted nothing.
        assertEquals(1, shadowOf(notifications(activity)).size());
    }

    @Test
    public void addRepeatingNotificationRepeatsAndPosts() {
        MainActivity activity = Host.launch();
        // The first alarm comes 1000 ms from now and then repeats every 86400000 ms, one day.
        UnityNotificationManager.AddRepeatingNotification(8, 1000, "Daily", "Come back", 86400000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).peekNextScheduledAlarm();
        assertEquals(86400000, alarm.getIntervalMs());
        alarms(activity).fireAlarm(alarm);
        Host.idle();
        assertEquals("Daily", shadowOf(shadowOf(notifications(activity)).getNotification(8)).getContentTitle());
    }

    @Test
    public void cancelNotificationCancelsOnlyThatAlarmAndCancelNotificationsClearsShownOnes() {
        MainActivity activity = Host.launch();
        UnityNotificationManager.AddNotification(1, 1000, "One", "1");
        UnityNotificationManager.AddNotification(2, 2000, "Two", "2");
        // Cancelling id 1 removes only its alarm, and id 2's stays, as the count of one shows.
        UnityNotificationManager.CancelNotification(1);
        assertEquals(1, alarms(activity).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm left = alarms(activity).peekNextScheduledAlarm();
        // The one left is id 2's, so firing it posts notification 2, titled Two.
        alarms(activity).fireAlarm(left);
        Host.idle();
        assertEquals("Two", shadowOf(shadowOf(notifications(activity)).getNotification(2)).getContentTitle());

        // This clears notifications already posted, not only pending alarms.
        UnityNotificationManager.CancelNotifications();
        assertEquals(0, shadowOf(notifications(activity)).size());
    }
}
