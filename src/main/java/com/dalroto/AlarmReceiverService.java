/*
 * Turns a fired alarm intent into a user notification and, for most alarm kinds, arms the next
 * alarm. onHandleIntent reads the intent's extras and sends it to exactly one handler, chosen by a
 * fixed order of tests. Each handler builds an activity intent, draws a random notification id and
 * passes both to sendNotification. That id serves as the notification id and as the PendingIntent
 * request code. Alarms are re-armed by passing the incoming intent back to AlarmManager through
 * rescheduleAlarmforDaily, which takes seconds from now and writes the new fire time into the
 * intent, or through rescheduleAlarmforMilli, which takes an absolute time. The context is fixed
 * by the first getInstance call.
 */
package com.dalroto;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dalroto.activities.ClinicalViewDiaryActivity;
import com.dalroto.activities.DiaryEntryActivity;
import com.dalroto.activities.DoseImageLogActivity;
import com.dalroto.activities.GenericReminderActivity;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.PhotoDiaryToesActivity;
import com.dalroto.activities.ReminderActivity;
import com.dalroto.activities.RxReminderActivity;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.activities.ViewClinicalFormActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalDiary;
import com.dalroto.model.Content;
import com.dalroto.model.Diary;
import com.dalroto.model.DoseImageLog;
import com.dalroto.model.GenericReminder;
import com.dalroto.model.Reminder;
import com.dalroto.model.ReminderIntentAction;
import com.dalroto.model.RxPrescription;
import com.dalroto.utils.MalUtil;

import java.util.Calendar;
import java.util.Random;

import org.orman.sql.C;

/**
 * Handles fired alarm intents: shows the matching notification and reschedules the alarm where needed.
 */

public class AlarmReceiverService {
    /**
     * The single shared instance, created on the first getInstance call and held in a static field
     * from then on.
     */
    private static AlarmReceiverService alarmReceiverService;
    /**
     * Used for system services, string resources and PendingIntents.
     */
    Context context;

    private AlarmReceiverService(Context con) {
        context = con;
    }

    /**
     * The context passed on later calls is ignored once the instance exists, so a short-lived
     * context given first is the one kept.
     */
    public static AlarmReceiverService getInstance(Context con) {
        if (alarmReceiverService == null)
            alarmReceiverService = new AlarmReceiverService(con);

        return alarmReceiverService;
    }

    /**
     * Always throws, so getInstance is the only way to obtain the object.
     */
    public AlarmReceiverService() {
        throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
    }

    /**
     * Extra keys read from the fired intent. EXTRA_FIRE_DATE_MILLISECONDS and
     * EXTRA_IS_SUPPLEMENTAL_REMINDER are also written back into it before it is re-armed, so the
     * next firing sees updated values.
     */
    public static String EXTRA_REMINDER_ID = "EXTRA_REMINDER_ID";
    public static String EXTRA_GENERIC_REMINDER_ID = "EXTRA_GENERIC_REMINDER_ID";
    public static String EXTRA_FIRE_DATE_MILLISECONDS = "EXTRA_FIRE_DATE_MILLISECONDS";
    public static String EXTRA_END_DATE_MILLISECONDS = "EXTRA_END_DATE_MILLISECONDS";
    public static final String EXTRA_DIARY_REMINDER = "EXTRA_DIARY_REMINDER";
    public static String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
    public static String EXTRA_CLINICAL_DIARY_ID = "EXTRA_CLINICAL_DIARY_ID";
    public static String EXTRA_IS_USER_CONFIGURABLE = "EXTRA_IS_USER_CONFIGURABLE";
    public static String EXTRA_INTERVAL = "EXTRA_INTERVAL";
    public static String EXTRA_TIMES_PER_DAY = "EXTRA_TIMES_PER_DAY";
    public static String EXTRA_HAS_SUPPLEMENTAL_REMINDER = "EXTRA_HAS_SUPPLEMENTAL_REMINDER";
    public static String EXTRA_IS_SUPPLEMENTAL_REMINDER = "EXTRA_SUPPLEMENTAL_REMINDER";
    /**
     * Action of the in-process broadcast sent when time-released content changes; it is not an
     * extra key.
     */
    public static String TIME_RELEASED_CONTENT_UPDATED = "TIME_RELEASED_CONTENT_UPDATED";
    public static final String EXTRA_RX_ID = "EXTRA_RX_ID";
    public static String EXTRA_TRACKER_REMINDER = "EXTRA_TRACKER_REMINDER";
    public static String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
    public static String EXTRA_IS_WEEKLY = "EXTRA_IS_WEEKLY";

    /**
     * The tests run in a fixed order, and the first one that matches wins: clinical diary, generic
     * reminder, dosing reminder, diary, prescription, tracker flag, form name, support message,
     * diary reminder value 10. An intent that matches none of these is treated as time-released
     * content. When a record lookup finds nothing, no other branch is tried and no alarm is
     * re-armed.
     */
    public void onHandleIntent(Intent intent) {

        //Find this alarm
        long reminderID = intent.getLongExtra(EXTRA_REMINDER_ID, 0);

        long genericReminderID = intent.getLongExtra(EXTRA_GENERIC_REMINDER_ID, 0);

        // Uses a literal key. The time-released and tracker handlers read the same key again from
        // the intent.
        long contentID = intent.getLongExtra("EXTRA_CONTENT_ID", 0);

        long diaryID = intent.getLongExtra(EXTRA_DIARY_ID, 0);
        // Only the exact value 10 has any effect.
        long diaryreminderID = intent.getLongExtra(EXTRA_DIARY_REMINDER, 0);

        // Absence is marked by -1 rather than 0, so an intent that carries id 0 still takes the
        // clinical branch and looks up record 0.
        long clinicaldiaryID = intent.getLongExtra(EXTRA_CLINICAL_DIARY_ID, -1);

        long rxID = intent.getLongExtra(EXTRA_RX_ID, 0);

        boolean trackerReminder = intent.getBooleanExtra(EXTRA_TRACKER_REMINDER, false);
        long brandID = intent.getLongExtra(EXTRA_BRAND_ID, 0);

        // Only tested for null here; the form handler reads its own extras.
        String formName = intent.getStringExtra(UserStatusActivity.EXTRA_FORM_NAME_WEBFORM);

        // Tested for null only; the start-reminder handler reads this same extra again as the
        // message body.
        String supportBody = intent.getStringExtra(UserStatusActivity.EXTRA_MESSAGE_WEBFORM);

        if (clinicaldiaryID != -1) {
            ClinicalDiary diary = ClinicalDiary.findById(ClinicalDiary.class, clinicaldiaryID);
            if (diary != null)
                _processClinicalDiaryNotification(intent, diary, brandID);
        } else {
            // An intent carrying both a generic and a dosing reminder id is treated as generic.
            if (genericReminderID != 0) {
                // Matches the record whose id column equals the extra's value.
                GenericReminder reminder = GenericReminder.find(GenericReminder.class, C.eq("id", genericReminderID));
                if (reminder != null)
                    _processGenericReminderNotification(intent, reminder, contentID);
            } else if (reminderID != 0) {
                Reminder alarm = Reminder.find(Reminder.class, C.eq("id", reminderID));

                if (alarm != null)
                    _processReminderNotification(intent, alarm);
            } else if (diaryID != 0) {

                Diary diary = Diary.find(Diary.class, C.eq("id", diaryID));

                if (diary != null)
                    _processDiaryNotification(intent, diary);
            } else if (rxID != 0) {
                RxPrescription rx = RxPrescription.find(RxPrescription.class, C.eq("id", rxID));
                if (rx != null)
                    _processRxNotification(rx);
            } else if (trackerReminder) {
                // The brand may be null here; _processDoseTrackerReminder then builds its intent
                // without a brand id.
                Brand brand = Brand.findByBrandId(brandID);
                // Reached whenever the tracker flag is set, even when no brand matches brandID.
                _processDoseTrackerReminder(intent, brand);
            } else if (formName != null) {
                _processClinicalFormReminder(intent);
            } else if (supportBody != null) {
                _processClinicalStartReminder(intent);
            } else if (diaryreminderID == 10) {
                // The photo diary reminder is chosen only when the value is exactly 10.
                _processDiaryReminderNotification(intent);
            } else
                _processTimeReleasedNotification(intent);
        }
    }

    /**
     * Shows the photo diary reminder and re-arms the same intent for one week later under
     * PhotoDiaryToesActivity.remindeRequestCode. The diary content id is copied through to the
     * activity.
     */
    private void _processDiaryReminderNotification(Intent intent) {
        Random rand = new Random();
        // A random id means each notification is posted as a new one rather than replacing an
        // earlier one. The value may be negative.
        int notifyid = rand.nextInt();

        // No action is set here, so the PendingIntent is told apart from others only by its
        // request code, notifyid.
        Intent i = new Intent(context, PhotoDiaryToesActivity.class);
        long contentid = intent.getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0);
        i.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, contentid);
        i.putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);

        // 86400 × 7 = 604800 seconds. Because the incoming intent is reused, the next firing
        // carries the same extras.
        rescheduleAlarmforDaily(intent, (86400 * 7), PhotoDiaryToesActivity.remindeRequestCode); //set alarm to go off in 7 more days.

        sendNotification(context.getString(R.string.app_name), context.getString(R.string.photo_reminder), i, notifyid);
    }

    /**
     * Notification only: a prescription alarm is not re-armed here. The text is the
     * rx_notification format string filled with rx.name.
     */
    private void _processRxNotification(RxPrescription rx) {
        Random rand = new Random();
        int notifyid = rand.nextInt();

        Intent i = new Intent(context, RxReminderActivity.class);
        i.setAction(String.format("%d", notifyid)); // keep the intent unique for PendingIntent
        i.putExtra("EXTRA_RX_PRESCRIPTION_ID", rx.id);
        i.putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);

        sendNotification(context.getString(R.string.dosing_reminder), String.format(context.getString(R.string.rx_notification),rx.name), i, notifyid);
    }

    /**
     * Re-arms only when EXTRA_INTERVAL holds a non-zero millisecond count; without one the
     * reminder fires once. The request code is reminder.id cast to int.
     */
    private void _processGenericReminderNotification(Intent intent, GenericReminder reminder, long contentID) {
        long interval = intent.getLongExtra(EXTRA_INTERVAL, 0);
        if (interval != 0) {
            Calendar cal = Calendar.getInstance();
            // The next firing is counted from now, so an interval of 3600000 fires one hour after
            // this handler runs, and late delivery moves the schedule.
            rescheduleAlarmforMilli(intent, cal.getTimeInMillis() + interval, (int) reminder.id);
        }

        Random rand = new Random();
        int notifyid = rand.nextInt();

        Intent i = new Intent(context, GenericReminderActivity.class);
        i.setAction(String.format("%d", notifyid)); // keep the intent unique for PendingIntent
        // The reminder's brand is dereferenced here, so a generic reminder is expected to have a
        // brand.
        i.putExtra(GenericReminderActivity.EXTRA_BRAND_ID, reminder.brand.id);
        i.putExtra(GenericReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);
        i.putExtra("EXTRA_CONTENT_ID", contentID);

        sendNotification(context.getString(R.string.dosing_reminder), reminder.reminderMessage, i, notifyid);
    }

    /**
     * Order of steps: drop intents without a fire date, work out lateness, re-arm, stop if late,
     * notify, then delete the stored action once the end date has passed.
     */
    private void _processReminderNotification(Intent intent, Reminder reminder) {
        Calendar cal = Calendar.getInstance();
        // The scheduled time of this firing. It is used for the lateness check and as the base for
        // the weekly schedule.
        long intentReminderFireMilliseconds = intent.getLongExtra(EXTRA_FIRE_DATE_MILLISECONDS, 0);
        if (intentReminderFireMilliseconds == 0) { //No fire date in the intent - ignore.
            return;
        }

        // Reminders firing more than 5 minutes after their scheduled time are set again but not shown.
        boolean late = cal.getTimeInMillis() - intentReminderFireMilliseconds > 300000;

        // Says whether this firing is the follow-up 30 seconds after the primary, rather than the
        // primary itself.
        boolean isSupplementalReminder = intent.getBooleanExtra(EXTRA_IS_SUPPLEMENTAL_REMINDER, false);
        boolean hasSupplementalReminder = intent.getBooleanExtra(EXTRA_HAS_SUPPLEMENTAL_REMINDER, false);
        boolean isUserConfigurable = intent.getBooleanExtra(EXTRA_IS_USER_CONFIGURABLE, false);
        // For user-configurable reminders this counts weeks, not days.
        int interval = intent.getIntExtra(EXTRA_INTERVAL, 0);
        // The end date is in epoch milliseconds; 0 means the reminder never ends.
        long endDateReminder = intent.getLongExtra(EXTRA_END_DATE_MILLISECONDS, 0);

        //Need to reschedule the alarm if necessary
        if (isUserConfigurable) { //Then need to reschedule it to go off again in interval weeks.
            // The long literal keeps the product out of int overflow. With interval 2: 86400000 ×
            // 7 × 2 = 1209600000 ms, which is 14 days. The base is the scheduled time, not now, so
            // the time of day stays fixed even when delivery is late.
            long intervaldays = 86400000L * 7 * interval;
            long newFireDate = intentReminderFireMilliseconds + intervaldays;
            // Written back before re-arming, so the next firing checks lateness against its own
            // scheduled time.
            intent.putExtra(EXTRA_FIRE_DATE_MILLISECONDS, newFireDate);
            rescheduleAlarmforMilli(intent, newFireDate, (int) reminder.id);
        } else { //ok, reschedule to go off again if it has no end date or hasn't reached its end date yet.
            // Re-arms while now is before the end date. Once the end date has passed, the reminder
            // stops recurring.
            if (endDateReminder == 0 || (endDateReminder != 0 && Calendar.getInstance().getTimeInMillis() < endDateReminder)) {
                // Primary and supplemental alternate. The primary arms the supplemental 30 seconds
                // later; the supplemental arms the next primary at one slot minus 30 seconds, so
                // the cycle still spans 86400/timesPerDay seconds. Example at twice a day: primary
                // 08:00:00, supplemental 08:00:30, then 08:00:30 + 43170 s = 20:00:00.
                if (hasSupplementalReminder) {
                    if (isSupplementalReminder) {
                        intent.putExtra(EXTRA_IS_SUPPLEMENTAL_REMINDER, false); //The next alarm is the primary one again
                        int timesPerDay = intent.getIntExtra(EXTRA_TIMES_PER_DAY, 0);

                        // Any timesPerDay other than 1 to 4, including the default 0, matches no
                        // case, so no next alarm is set.
                        switch (timesPerDay) {
                            case 1:
                                rescheduleAlarmforDaily(intent, 86370, (int) reminder.id);
                                break;
                            case 2:
                                rescheduleAlarmforDaily(intent, 43170, (int) reminder.id);
                                break;
                            case 3:
                                rescheduleAlarmforDaily(intent, 28770, (int) reminder.id);
                                break;
                            case 4:
                                rescheduleAlarmforDaily(intent, 21570, (int) reminder.id);
                                break;
                        }
                    } else {
                        intent.putExtra(EXTRA_IS_SUPPLEMENTAL_REMINDER, true); //The next alarm is the supplemental one
                        rescheduleAlarmforDaily(intent, 30, (int) reminder.id); //put the supplemental reminder 30 seconds after the primary one goes off
                    }
                } else {
                    int timesPerDay = intent.getIntExtra(EXTRA_TIMES_PER_DAY, 0);
                    // Without a supplemental, the gap is a full 86400/timesPerDay seconds counted
                    // from now. For example, 3 a day gives 28800 s, which is 8 hours.
                    switch (timesPerDay) {
                        case 1:
                            rescheduleAlarmforDaily(intent, 86400, (int) reminder.id);
                            break;
                        case 2:
                            rescheduleAlarmforDaily(intent, 43200, (int) reminder.id);
                            break;
                        case 3:
                            rescheduleAlarmforDaily(intent, 28800, (int) reminder.id);
                            break;
                        case 4:
                            rescheduleAlarmforDaily(intent, 21600, (int) reminder.id);
                            break;
                    }
                }
            }
        }

        // The re-arm above has already happened, so a late firing only skips the notification.
        // Example: scheduled at 09:00:00 and handled at 09:06:00, the gap is 360000 ms, which is
        // more than 300000, so nothing is shown.
        if (late)
            return;

        Random rand = new Random();
        int notifyid = rand.nextInt();

        // Opens ReminderActivity with the brand id. The parent brand id is added only when a
        // supplemental parent exists.
        Intent i = new Intent(context, ReminderActivity.class);
        i.setAction(String.format("%d", notifyid)); // keep the intent unique for PendingIntent
        i.putExtra(ReminderActivity.EXTRA_BRAND_ID, reminder.brand.id);
        i.putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);
        if (reminder.supplementalParent != null)
            i.putExtra(ReminderActivity.EXTRA_PARENT_BRAND_ID, reminder.supplementalParent.id);

        // A supplemental firing shows the message of the supplemental brand's reminder; the
        // primary shows its own.
        Reminder theReminder = (isSupplementalReminder ? reminder.supplementalBrand.getReminder() : reminder);

        String message = theReminder.message;

        sendNotification(context.getString(R.string.dosing_reminder), message, i, notifyid);

        //check if we are at the end date and remove the action associated with it as well
        long endDate = intent.getLongExtra(EXTRA_END_DATE_MILLISECONDS, 0);
        // Reached only when the firing was not late. An end date at or before the time read at the
        // start of the method means the reminder has finished.
        if (endDate > 0 && endDate <= cal.getTimeInMillis()) {
            //Then is at its end date. Try to unregister the alarm associated with this intent
            ReminderIntentAction rza = ReminderIntentAction.find(ReminderIntentAction.class, C.eq("intent_action", intent.getAction()));

            if (rza != null) {
                // Deletes the stored record. The alarm itself was not re-armed above, because the
                // end date has already passed.
                rza.delete();
            }

        }

    }

    private void _processDiaryNotification(Intent intent, Diary diary) {
        Random rand = new Random();
        int notifyid = rand.nextInt();

        boolean isWeekly = intent.getBooleanExtra(EXTRA_IS_WEEKLY, false);

        if (isWeekly) {
            // Counted from the current time, so late deliveries move the schedule. Re-armed under
            // the diary's own request code, which Diary.removeAlarm cancels on pause or turn-off.
            rescheduleAlarmforMilli(intent, System.currentTimeMillis() + 86400 * 7 * 1000L, (int) diary.id); //set alarm to go off in 7 more days.
        } else {
            // 86400 × 1000 = 86400000 ms from now, under the diary id as request code.
            rescheduleAlarmforMilli(intent, System.currentTimeMillis() + 86400 * 1000L, (int) diary.id); //set alarm to go off again tomorrow
        }

        Intent i = new Intent(context, DiaryEntryActivity.class);
        i.setAction(String.format("%d", notifyid)); // keep the intent unique for PendingIntent
        // The activity receives the diary id so it opens the entry for this diary.
        i.putExtra(DiaryEntryActivity.EXTRA_DIARY_ID, diary.id);
        i.putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);

        sendNotification(context.getString(R.string.diary_reminder), context.getString(R.string.log_diary_entry), i, notifyid);
    }

    /**
     * Re-arms for one day or one week from now, then opens the clinical form view for this diary.
     * The brand id passed in by onHandleIntent is forwarded.
     */
    private void _processClinicalDiaryNotification(Intent intent, ClinicalDiary diary, long brandID) {
        Random rand = new Random();
        int notifyid = rand.nextInt();

        boolean isWeekly = intent.getBooleanExtra(EXTRA_IS_WEEKLY, false);

        // Re-armed under the diary reminder's id, which ClinicalDiary.removeClinicalReminders cancels.
        int requestCode = (int) intent.getLongExtra(MalUtil.EXTRA_ALARM_ID, 0);
        if (isWeekly) {
            rescheduleAlarmforDaily(intent, (86400 * 7), requestCode); //set alarm to go off in 7 more days.
        } else {
            // 86400 seconds from now. rescheduleAlarmforDaily also writes this time into the
            // intent as its fire date.
            rescheduleAlarmforDaily(intent, (86400), requestCode); //set alarm to go off again tomorrow
        }

        Intent i = new Intent(context, ViewClinicalFormActivity.class);
        i.setAction(String.format("%d", notifyid)); // keep the intent unique for PendingIntent
        i.putExtra(ViewClinicalFormActivity.EXTRA_DIARY_ID, diary.id);
        // The form id is forwarded from the alarm intent; it is 0 when that extra is missing.
        i.putExtra(ViewClinicalFormActivity.EXTRA_FORM_ID, intent.getLongExtra(ViewClinicalFormActivity.EXTRA_FORM_ID, 0));
        i.putExtra(EXTRA_BRAND_ID, brandID);
        i.putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);

        // The notification text comes from the alarm intent itself, not from the diary record.
        String theString = intent.getStringExtra(ViewClinicalFormActivity.EXTRA_CLINICAL_REMINDER_TEXT);

        sendNotification(context.getString(R.string.dosing_reminder), theString, i, notifyid);
    }

    /**
     * Not re-armed here. Marks the content as updated, notifies in-process listeners, shows a
     * notification, then calls Brand.checkForTimeReleasedContentForAllBrands last.
     */
    private void _processTimeReleasedNotification(Intent intent) {
        //mark the content as updated (new version)
        long contentID = intent.getLongExtra("EXTRA_CONTENT_ID", 0);
        if (contentID != 0) {

            Content content = Content.findById(Content.class, contentID);
            // Content.findById may return null here, so the content is only marked when found.
            if (content != null)
                content.enableHasUpdate();

        }

        Random rand = new Random();
        int notifyid = rand.nextInt();

        //tell the app that time released content was updated
        sendBroadcastIntent();

        // No action is set, so the request code notifyid alone tells this PendingIntent apart from
        // others.
        Intent i = new Intent(context, DoseImageLogActivity.class);
        i.putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);

        sendNotification(context.getString(R.string.app_name), context.getString(R.string.time_released_message), i, notifyid);

        Brand.checkForTimeReleasedContentForAllBrands(context);
    }

    public final int SECONDS_IN_HOUR = 3600;

    /**
     * Runs only when the support message extra is non-null, because that test is what routed the
     * intent here.
     */
    private void _processClinicalStartReminder(Intent intent) {
        String supportMessage = intent.getStringExtra(UserStatusActivity.EXTRA_MESSAGE_WEBFORM);

        Random rand = new Random();
        int notifyid = rand.nextInt();

        Intent i = new Intent(context, ClinicalViewDiaryActivity.class);
        i.putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);
        long contentId = intent.getLongExtra(ClinicalViewDiaryActivity.EXTRA_CONTENT_ID, 0);
        // The content id is forwarded under the same key it was read with; it is 0 when absent.
        i.putExtra(ClinicalViewDiaryActivity.EXTRA_CONTENT_ID, contentId);

        sendNotification(context.getString(R.string.app_name), supportMessage, i, notifyid);
    }


    /**
     * Re-arms only when EXTRA_INTERVAL is non-zero, counted in milliseconds from now. It then
     * opens the form URL in ViewWebsiteActivity.
     */
    private void _processClinicalFormReminder(Intent intent) {
        //first reschedule alarm
        long interval = intent.getLongExtra(EXTRA_INTERVAL, 0);
        // The interval from now, under the reminder's id, which MalUtil.cancelAllMSReminders cancels.
        if (interval != 0)
            rescheduleAlarmforMilli(intent, System.currentTimeMillis() + interval, (int) intent.getLongExtra(MalUtil.EXTRA_ALARM_ID, 0));

        String URL = intent.getStringExtra(UserStatusActivity.EXTRA_WEBFORM_URL);

        // The title and message come from resources, whatever the intent carries.
        String message = context.getString(R.string.questionairre_available);
        String title = context.getString(R.string.please_fillout);

        // The patient and site ids are passed through unchanged; they are null when absent.
        String patientGUID = intent.getStringExtra("EXTRA_PATIENT_ID");
        String siteID = intent.getStringExtra("EXTRA_SITE_ID");
        long formID = intent.getLongExtra(UserStatusActivity.EXTRA_FORM_ID, 0);
        long brandID = intent.getLongExtra(UserStatusActivity.EXTRA_BRAND_ID, 0);

        Random rand = new Random();
        int notifyid = rand.nextInt();

        Intent i = new Intent(context, ViewWebsiteActivity.class);

        // Zoom controls are turned off and the form flag is set for the web view.
        i.putExtra(ViewWebsiteActivity.EXTRA_URL, URL);
        i.putExtra(ViewWebsiteActivity.EXTRA_ZOOM_CONTROLS, false);

        i.putExtra(UserStatusActivity.EXTRA_FORM_ID, formID);
        i.putExtra(ViewWebsiteActivity.EXTRA_FORM, true);
        i.putExtra(UserStatusActivity.EXTRA_BRAND_ID, brandID);

        i.putExtra("EXTRA_PATIENT_ID", patientGUID);
        i.putExtra("EXTRA_SITE_ID", siteID);

        i.putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);

        sendNotification(title, message, i, notifyid);
    }

    /**
     * Marks the content as updated, re-arms for 24 hours from now, notifies in-process listeners,
     * then shows the tracker notification.
     */
    private void _processDoseTrackerReminder(Intent intent, Brand brand) {
        //mark the content as updated (new version)
        long contentID = intent.getLongExtra("EXTRA_CONTENT_ID", 0);
        if (contentID != 0) {

            Content content = Content.findById(Content.class, contentID);
            if (content != null)
                content.enableHasUpdate();

        }

        Random rand = new Random();
        int notifyid = rand.nextInt();

        // The request code is fixed at 0. With FLAG_UPDATE_CURRENT, a later call with an equal
        // intent replaces this alarm rather than adding another.
        rescheduleAlarmforDaily(intent, 86400, 0);

        //tell the app that time released content was updated
        sendBroadcastIntent();

        // Stays null when no brand was found, and that leads to the else branch below.
        DoseImageLog dil = null;
        if (brand != null)
            dil = brand.getDoseImageLog();
        Intent i = null;
        // Both branches open DoseImageLogActivity; they differ only in extras. An enabled log gets
        // its own brand-id key and the accessed flag. Otherwise ReminderActivity's brand-id key is
        // used, and only when a brand exists.
        if (dil != null && dil.enabled) {
            i = new Intent(context, DoseImageLogActivity.class);
            i.setAction(String.format("%d", notifyid)); // keep the intent unique for PendingIntent
            i.putExtra(DoseImageLogActivity.EXTRA_BRAND_ID, brand.id);
            i.putExtra(DoseImageLogActivity.EXTRA_ACCESSED_FROM_NOTIFICATION, true);
        } else {
            i = new Intent(context, DoseImageLogActivity.class);
            i.setAction(String.format("%d", notifyid));
            if (brand != null)
                i.putExtra(ReminderActivity.EXTRA_BRAND_ID, brand.id);
        }

        // Set on both branches before posting.
        i.putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);
        sendNotification(context.getString(R.string.app_name), context.getString(R.string.tracker_reminder), i, notifyid);
    }

    /**
     * Takes a delay in seconds from now and the request code the alarm's owner cancels it with;
     * the new fire time goes into the intent for the dosing reminder's lateness check.
     */
    private void rescheduleAlarmforDaily(Intent intent, int seconds, int requestCode) {
        // Now plus the given seconds. For example, 30 gives a time 30000 ms from now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, seconds);

        long schedTime = cal.getTimeInMillis();
        // Stored before the PendingIntent is made, so the alarm delivers the new fire time.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
        intent.putExtra(EXTRA_FIRE_DATE_MILLISECONDS, schedTime);

        //set an alarm to go off at the next interval
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The application context keeps the PendingIntent independent of any single component's
        // lifetime.
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (am != null)
            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

    /**
     * Takes an absolute time in epoch milliseconds. Unlike rescheduleAlarmforDaily it leaves the
     * intent's fire-date extra unchanged, so callers that need it must set it first.
     */
    private void rescheduleAlarmforMilli(Intent intent, long milli, int requestCode) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP uses wall-clock time and wakes the device at the exact moment.
        am.setExact(AlarmManager.RTC_WAKEUP, milli, pi);
    }

    /**
     * Broadcast intent indicating time released content has been updated.
     */
    private void sendBroadcastIntent() {
        Intent intent = new Intent(TIME_RELEASED_CONTENT_UPDATED);
        // A local broadcast reaches only receivers registered within this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * @param title          Title in the notification
     * @param message        Message in the notification
     * @param intent         The intent to invoke when touched
     * @param notifyid       The identifier for this notification.
     */
    private void sendNotification(String title, String message, Intent intent, int notifyid) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Resources resources = context.getResources();

        // notifyid as request code gives each notification its own PendingIntent, so a tap opens
        // the activity with that notification's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android 8 and later a notification needs an existing channel. Creating a channel with
        // an existing id again does not reset the user's settings for it.
        String channelId = "mhl_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelId);
        }

        // The channel id is ignored below Android 8, where sound, vibration and lights come from
        // these builder calls instead.
        Notification notification = new NotificationCompat.Builder(context, channelId).setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.logo_large))
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(alarmSound)
                .build();

        // Adds auto cancel to the flags the builder set.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posted under notifyid, so a later notification never replaces this one unless the same
        // id is drawn again.
        if (mNotificationManager != null)
            mNotificationManager.notify(notifyid, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // High importance lets these reminders appear as heads-up alerts on Android 8 and later.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "MHL", NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription("MHL Notifications");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.enableVibration(true);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
