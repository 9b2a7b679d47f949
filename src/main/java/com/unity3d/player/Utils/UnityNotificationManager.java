/*
 * Schedules local notifications through AlarmManager and shows them when the alarm fires. The
 * static methods, called from Unity, take MainActivity.SdkActivity as context. They pack title,
 * message and sound, vibrate and lights flags as extras into a broadcast Intent aimed at this
 * receiver. The notification id doubles as the PendingIntent request code, so CancelNotification
 * can rebuild an equal PendingIntent to cancel the alarm. When the alarm fires, onReceive reads
 * the extras back and skips the notification if MainActivity is on top in the foreground;
 * otherwise it posts one that opens MainActivity. CancelNotifications removes posted notifications
 * but leaves alarms scheduled.
 */
package com.unity3d.player.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import com.unity3d.player.MainActivity;

import java.util.List;

public class UnityNotificationManager extends BroadcastReceiver
{
    /**
     * Builds the broadcast PendingIntent that an alarm fires, identified by request code id and
     * the intent's target class. FLAG_UPDATE_CURRENT overwrites the extras of an existing match.
     * From Android 12 (S) a mutability flag is required, so FLAG_IMMUTABLE is added there.
     */
    public static PendingIntent GetPendingIntent(Activity act,int id,Intent intent)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            return PendingIntent.getBroadcast(act,id,intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return PendingIntent.getBroadcast(act,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tapping the notification opens MainActivity through this PendingIntent. The request code is
     * always 0 and the intent is always the same, so every notification gets the same
     * PendingIntent.
     */
    public static PendingIntent GetPendingIntent2(Context context,Intent intent)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            return PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_IMMUTABLE);
        }

        return PendingIntent.getActivity(context,0,intent,0);
    }

    //添加通知，unity调用
    public static void AddNotification(int id,long interval,String title,String description)
    {
        // SdkActivity must already be set; it is the context for the alarm and the PendingIntent.
        Activity omainActivity = MainActivity.SdkActivity;
        AlarmManager manager = (AlarmManager) omainActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(omainActivity, UnityNotificationManager.class);
        // ticker and message both carry description; onReceive reads these keys back by name, so
        // they must match there.
        intent.putExtra("ticker", description);
        intent.putExtra("title", title);
        intent.putExtra("message", description);
        intent.putExtra("id", id);
        intent.putExtra("sound", true);
        intent.putExtra("vibrate", true);
        intent.putExtra("lights", true);

        // The notification id is the request code. Extras are not part of PendingIntent matching,
        // so a second call with the same id updates the existing PendingIntent's extras and
        // replaces its alarm.
        PendingIntent pendingIntent = UnityNotificationManager.GetPendingIntent(omainActivity, id, intent);
        // RTC_WAKEUP uses wall-clock time and wakes the device; interval is in milliseconds from
        // now, so 3600000 fires about an hour later.
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);

        System.out.println("AddNotification");
    }

    //重复通知，unity调用
    public static void AddRepeatingNotification(int id,long interval,String title,String description,long repeatInterval)
    {
        Activity omainActivity = MainActivity.SdkActivity;
        AlarmManager manager =  (AlarmManager) omainActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(omainActivity, UnityNotificationManager.class);
        intent.putExtra("ticker", description);
        intent.putExtra("title", title);
        intent.putExtra("message", description);
        intent.putExtra("id", id);
        intent.putExtra("sound", true);
        intent.putExtra("vibrate", true);
        intent.putExtra("lights", true);
        PendingIntent pendingIntent = UnityNotificationManager.GetPendingIntent(omainActivity, id, intent);
        // The first alarm fires after interval ms and then repeats every repeatInterval ms. Using
        // the same id as an AddNotification call replaces that alarm, because the PendingIntent
        // matches.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, repeatInterval, pendingIntent);

        System.out.println("AddRepeatingNotification:" + interval);
    }

    //通知回调
    @Override
    public void onReceive(Context context, Intent intent)
    {
        System.out.println("UnityNotificationManager.onReceive.repeat");
        // Nothing is shown while MainActivity is the top activity of the app in the foreground, so
        // an alarm that fires during play is dropped, not deferred.
        if (isForeground(context, "com.unity3d.player.MainActivity"))
        {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        boolean sound = intent.getBooleanExtra("sound", false);
        boolean vibrate = intent.getBooleanExtra("vibrate", false);
        boolean lights = intent.getBooleanExtra("lights", false);
        // A missing id extra gives 0; posting with an id that is already shown replaces that
        // notification.
        int id = intent.getIntExtra("id", 0);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = GetPendingIntent2(context, notificationIntent);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From Android 8 a notification without a channel is not shown.
            notificationManager.createNotificationChannel(new NotificationChannel("notification", "Notification", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "notification");
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification once it is tapped.
        builder.setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(message);
        if (ticker != null && ticker.length() > 0)
        {
            builder.setTicker(ticker);
        }

        if (sound)
        {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (vibrate)
        {
            // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
            builder.setVibrate(new long[]{1000, 1000});
        }
        if (lights)
        {
            // Green light, on for 3000 ms and off for 3000 ms.
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        Resources resources = context.getResources();
        // The icon is looked up by name at runtime; getIdentifier returns 0 if no such resource
        // exists.
        int appIcon = resources.getIdentifier("app_icon", "mipmap", context.getPackageName());
        builder.setSmallIcon(appIcon);
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, appIcon));

        notificationManager.notify(id, builder.build());
    }

    private boolean isForeground(Context context, String className)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 5 getRunningTasks lists only this app's own tasks, whose top activity stays
        // MainActivity in the background, so the process must be in the foreground too.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // Fills in the importance of this app's own process.
        ActivityManager.getMyMemoryState(process);
        if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        {
            return false;
        }
        // Only the most recent task is checked, and only its top activity is compared with
        // className.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0)
        {
            ComponentName cpn = list.get(0).topActivity;

            if (className.equals(cpn.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    //清除通知，unity调用
    public static void CancelNotification(int id)
    {
        Activity omainActivity = MainActivity.SdkActivity;
        AlarmManager manager = (AlarmManager) omainActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(omainActivity, UnityNotificationManager.class);
        PendingIntent pendingIntent = UnityNotificationManager.GetPendingIntent(omainActivity, id, intent);
        // Rebuilds a matching PendingIntent from the target class and id alone and cancels its
        // alarm; a notification that is already shown stays.
        manager.cancel(pendingIntent);
    }

    //清除通知，unity调用
    public static void CancelNotifications()
    {
        Activity omainActivity = MainActivity.SdkActivity;
        NotificationManager notificationManager = (NotificationManager) omainActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears only notifications that are already shown; alarms still pending will post new
        // ones later.
        notificationManager.cancelAll();
    }
}
