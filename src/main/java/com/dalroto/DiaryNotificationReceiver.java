/*
 * Posts a daily diary reminder when its alarm fires and schedules the next one.
 * scheduleNotification stores the alarm id, content id and fire time as extras on a broadcast back
 * to this receiver; onReceive builds a notification that opens the diary view for that content id,
 * then reads the same extras to set the alarm one day later. cancelNotification removes the
 * pending alarm registered under an id.
 */
package com.dalroto;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.dalroto.activities.ViewDiaryGenericActivity;

import java.util.Calendar;
import java.util.Date;

public class DiaryNotificationReceiver extends BroadcastReceiver {

    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    public static final String EXTRA_NOTIFICATION_TIME_MS = "EXTRA_NOTIFICATION_TIME_MS";
    /**
     * Used by both the builder and the channel created on Android O and later; the two must match
     * for the notification to appear there.
     */
    public static final String DIARY_NOTIFICATION_CHANNEL_ID = "diary_notification_channel_01";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DIARY_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.logo);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.diary_notification_message));
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        // -1 when the alarm intent carries no content id; that value is passed unchanged to the
        // diary view and to the next alarm.
        long contentId = intent.getLongExtra(EXTRA_CONTENT_ID, -1L);

        Intent diaryIntent = new Intent(context, ViewDiaryGenericActivity.class);
        diaryIntent.putExtra(ViewDiaryGenericActivity.EXTRA_CONTENT_ID, contentId);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every diary notification share one pending
        // intent, so the latest content id replaces earlier ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, diaryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // Channels exist only from Android O; calling createNotificationChannel again with the
        // same id does not add a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DIARY_NOTIFICATION_CHANNEL_ID, "Diary Notifications", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Fixed notification id 0, so each new reminder replaces the previous one.
        notificationManagerCompat.notify(0, builder.build());
        // Re-arms the alarm one day after the time it was scheduled for, so the daily reminder
        // repeats at the same time.
        rescheduleNotificationFromIntent(intent, 1000 * 60 * 60 * 24, contentId, context);
    }

    /**
     * Alarms without EXTRA_ID are not repeated. The base is the scheduled time from the extra, not
     * the delivery time, so a late delivery does not shift later days; without that extra the
     * current time is used.
     */
    private void rescheduleNotificationFromIntent(Intent intent, long howLongUntilNextNotification, long aContentId, Context aContext) {
        int id = intent.getIntExtra(EXTRA_ID, -1);
        if(id == -1) return;
        long oldTimeMs = intent.getLongExtra(EXTRA_NOTIFICATION_TIME_MS, new Date().getTime());
        long newMs = oldTimeMs + howLongUntilNextNotification;
        scheduleNotification(id, newMs, aContentId, aContext);
    }

    /**
     * The request code is the id, so scheduling again with the same id replaces the earlier alarm.
     * RTC_WAKEUP with setExact fires at the wall-clock time even while the device sleeps.
     */
    public void scheduleNotification(int id, long timeMs, long aContentId, Context context) {
        Intent alarmIntent = new Intent(context.getApplicationContext(), DiaryNotificationReceiver.class);
        alarmIntent.putExtra(EXTRA_ID, id);
        alarmIntent.putExtra(EXTRA_CONTENT_ID, aContentId);
        alarmIntent.putExtra(EXTRA_NOTIFICATION_TIME_MS, timeMs);

        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMs, alarmPendingIntent);
    }

    /**
     * A time already past is moved one day ahead. Example: called at 20:00 with 08:00 today, the
     * alarm is set for 08:00 tomorrow.
     */
    public void scheduleNotification(int id, Date when, long aContentId, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(when);
        if(calendar.getTimeInMillis() < new Date().getTime()) {
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)+1);
        }
        scheduleNotification(id, calendar.getTimeInMillis(), aContentId, context);
    }

    /**
     * Cancelling finds the alarm only because the request code equals the id and the intent
     * targets the same receiver; extras are not compared when pending intents are matched.
     */
    public void cancelNotification(int id, Context context) {
        Intent alarmIntent = new Intent(context.getApplicationContext(), DiaryNotificationReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmPendingIntent);
    }
}
