/*
 * Keeps one dose-tracker reminder time in SharedPreferences and schedules it as an exact
 * AlarmManager broadcast to AlarmReceiver. getAlarm rebuilds it from the stored keys;
 * registerAlarm cancels any earlier alarm, asks the web service to refresh the brand's reminder,
 * schedules the next hour:minute and saves; cancelAlarm clears the alarm and saves. setBrand must
 * come before registerAlarm for the refresh and the brand id extra to be set.
 */
package com.dalroto.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.interfaces.OnGetReminderCompleteListener;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

 /*
  a reminder for the Dose Tracker notifications
  This is not stored in the DB, it is stored in Preferences.
 */

public class DoseTrackerReminder
 {
     /**
      * Stays 0 until setBrand is called; 0 skips the web refresh in updateReminders and is the
      * brand id the alarm intent then carries.
      */
     private long BrandId;     // need to link to Brand for possible actions

    public static boolean enabled;      // is this Reminder currently enabled
    private SharedPreferences memory;   // preferences saved locally
    public boolean alarmActive;     // reminder is active
    public int hour;            // Hour of reminder
    public int minute;          // Minute of reminder
    public boolean isEnabled;   // is Reminder enabled ?
    private AlarmManager am;
     private PendingIntent pendingIntent;
    private Date reminderDate;

     /**
      * With nothing stored the reminder comes back disabled at 12:00; an enabled one with no
      * stored time falls back to 00:00. Also overwrites the static enabled flag shared by all
      * instances.
      */
     public static DoseTrackerReminder getAlarm( SharedPreferences preferences ) {    // read from Permanent storage
         enabled = preferences.getBoolean("isEnabled", false);

         if (enabled){
             int hour = preferences.getInt("Hour", 0);
             int minute = preferences.getInt("Minute", 0);
             return new DoseTrackerReminder(hour, minute, true, preferences);
         }
         else {
             int hour = preferences.getInt("Hour", 12);
             int minute = preferences.getInt("Minute", 0);
             return new DoseTrackerReminder(hour, minute, false, preferences);

         }
    }

    public DoseTrackerReminder(int hour, int minute, boolean isEnabled, SharedPreferences preferences) // constructor
    {
        memory = preferences;
        this.hour = hour;
        this.minute = minute;
        this.isEnabled = isEnabled;
        // alarmActive comes from the stored "active" key, not from the arguments, so it reflects
        // the last save.
        alarmActive = preferences.getBoolean("active", false);
    }

    public boolean getEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean( "isEnabled", false );
    }


     private void updateReminders(Context context) {

         // The callback only removes the alarms of the locally stored reminder with the fetched
         // reminderId and saves it; a reminder with no local copy is left alone.
         if (BrandId > 0) {

             Brand brand = Brand.findByBrandId(BrandId);
             Reminder.ReminderWebServiceTask reminderWebServiceTask = new Reminder.ReminderWebServiceTask(new WeakReference<>(context), brand, new OnGetReminderCompleteListener() {
                 @Override
                 public void onGetReminderComplete(Reminder reminder) {
                     // remove the alarms of the stored copy of the fetched reminder
                     Reminder oldReminder = Reminder.findByReminderId(reminder.reminderId);
                     if (oldReminder != null) {
                         oldReminder.removeAlarms(context);
                         oldReminder.save();
                     }
                 }
             });

             reminderWebServiceTask.execute();

         }

     }



     public void registerAlarm(Context context) {
         cancelAlarm(context);

         updateReminders(context);



         Calendar cal = Calendar.getInstance();
         cal.set(Calendar.HOUR_OF_DAY, hour);
         cal.set(Calendar.MINUTE, minute);
         cal.set(Calendar.SECOND, 0);
         cal.set(Calendar.MILLISECOND, 0);
         // If today's hour:minute has already passed the alarm moves to tomorrow: asking for 08:00
         // at 09:30 gives 08:00 the next day, and the lenient Calendar carries the last day of the
         // year into the next year.
         if (cal.getTimeInMillis() < (new Date()).getTime()) {
             cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR)+1);
         }

         // The month is Calendar's zero-based value, so a March date logs as 2.
         String timeString = cal.get(Calendar.MONTH) + " " + cal.get(Calendar.DATE) + " " +
                 cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);

        reminderDate = new Date(cal.getTimeInMillis());

        // Builds pendingIntent and am, which registerNewAlarm needs on the next call.
        setAlarmManager(context);

         Log.v("reminder", "set alarm for: " + timeString);
         registerNewAlarm(am, cal.getTimeInMillis(), pendingIntent);

         this.alarmActive = true;
         this.isEnabled = true;

         save();
        }

     private void registerNewAlarm(AlarmManager alarmManager, long fireAlarmAt, PendingIntent pendingIntent) {

         Calendar cal = Calendar.getInstance();
         cal.setTimeInMillis(fireAlarmAt);

         String timeString = cal.get(Calendar.MONTH) + " " + cal.get(Calendar.DATE) + " " +
                 cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);

         Log.v("new reminder", "reminder set for: " + timeString);
         // Type 0 is AlarmManager.RTC_WAKEUP, so fireAlarmAt is wall-clock time and the alarm
         // wakes the device; setExact schedules a single firing, not a repeat.
         alarmManager.setExact( 0, fireAlarmAt, pendingIntent);
    }

     public void cancelAlarm(Context context) {
        removeAlarm(context);
        this.alarmActive = false;
        save();
    }

     protected void setAlarmManager(Context context){
        // Request code 0 and the same AlarmReceiver component give a PendingIntent matching
        // earlier ones, since matching ignores extras, and FLAG_UPDATE_CURRENT replaces the extras
        // with the current brand id.
        pendingIntent = PendingIntent.getBroadcast(context, 0, getAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
     }
     protected void removeAlarm(Context context){
        setAlarmManager(context);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
     }

     private Intent getAlarmIntent(Context context) {

         Intent intent = new Intent(context, AlarmReceiver.class);

          intent.putExtra(AlarmReceiverService.EXTRA_TRACKER_REMINDER, true);
          intent.putExtra(AlarmReceiverService.EXTRA_BRAND_ID, BrandId);


         return intent;
     }




    /**
     * Writes the four keys that getAlarm and the constructor read; apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public void save() {
        SharedPreferences.Editor editor = memory.edit();

        editor.putInt("Hour", hour);
        editor.putInt("Minute", minute);
        editor.putBoolean("isEnabled", isEnabled);
        editor.putBoolean("active", alarmActive);
        editor.apply();
    }

     public void setBrand(Brand brand) {
         this.BrandId = brand.brandId;
     }
 }
