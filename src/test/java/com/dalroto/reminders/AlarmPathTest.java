/*
 * Drives three alarm paths end to end under Robolectric: the toe photo diary's daily reminder,
 * time-released brand messages together with diary and clinical diary reminders, and a fixed
 * dosing reminder. Each test sets an alarm up through a screen or a model call and finds it among
 * the scheduled alarms by an intent extra key. It passes the alarm to deliver to get the
 * notification, then checks the notification's text and the intent its tap starts. Re-arming is
 * checked by reading the next scheduled trigger time, allowing a minute since the clock moves
 * while the test runs. Each test ends by turning the reminder off and checking that its alarms are
 * gone.
 */
package com.dalroto.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.LockScreen;
import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.activities.DiaryEntryActivity;
import com.dalroto.activities.DoseImageLogActivity;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.PhotoDiaryToesActivity;
import com.dalroto.activities.ReminderActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewClinicalFormActivity;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalDiary;
import com.dalroto.model.Content;
import com.dalroto.model.Diary;
import com.dalroto.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.orman.sql.C;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmPathTest extends ReminderScreens {

    /**
     * Extra key carried by the toe diary's reminder intents; alarmsWith looks alarms up by it.
     */
    private static final String TOE_REMINDER = "EXTRA_DIARY_REMINDER";

    /**
     * Picks, among alarms carrying the toe reminder extra, the one whose PendingIntent has request
     * code 44249, or returns null when none does, which makes the interval read in the test throw.
     */
    private static ScheduledAlarm resumed() {
        for (ScheduledAlarm a : alarmsWith(TOE_REMINDER)) if (shadowOf(a.operation).getRequestCode() == 44249) return a;
        return null;
    }

    @Test
    public void theToePhotoReminderArrivesAndOpensTheToeDiary() throws Exception {
        // The diary is opened from content 8; enabling asks for confirmation, then starts a
        // configuration screen whose OK result is fed back to finish the setup.
        PhotoDiaryToesActivity toes = Robolectric.buildActivity(PhotoDiaryToesActivity.class, openContent(8, "My toe photos")).setup().get();
        toes.findViewById(R.id.photo_diary_enable_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent config = shadowOf(toes).getNextStartedActivityForResult().intent;
        shadowOf(toes).receiveResult(config, Activity.RESULT_OK, null);

        // Runs the work the setup posted to the main looper before the toolbar menu is used.
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) toes.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.menu_resume, 0);
        ScheduledAlarm alarm = resumed();
        // The alarm repeats daily, since 86400000 ms is 24 hours.
        assertEquals(86400000L, alarm.interval);
        // Taken before delivery so the re-armed trigger can be measured from it.
        long now = System.currentTimeMillis();
        Notification notification = deliver(alarm);
        assertEquals(toes.getString(R.string.photo_reminder), text(notification));
        Intent tap = tapped(notification);
        assertEquals(PhotoDiaryToesActivity.class.getName(), tap.getComponent().getClassName());
        // The tap must carry the content id the diary was opened with; the defaults -1 and 0
        // differ, so a missing extra on both sides cannot pass.
        assertEquals(toes.getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, -1), tap.getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0));
        boolean weekLater = false;
        // After delivery, one toe alarm must fall 7 days (604800000 ms) after now, within a minute
        // either way.
        for (ScheduledAlarm a : alarmsWith(TOE_REMINDER)) weekLater |= Math.abs(a.triggerAtTime - now - 7 * 86400000L) < 60000;
        assertTrue(weekLater);

        // Pausing cancels the reminder, the re-armed one too.
        menu.performIdentifierAction(R.id.menu_pause, 0);
        assertTrue(alarmsWith(TOE_REMINDER).isEmpty());
    }

    @Test
    public void timeReleasedDiaryAndClinicalDiaryAlarmsBecomeTheirNotifications() throws Exception {
        // Time-released messages of brand 9, started from its menu (the lock is already set up).
        LockScreen.setRecentsAndBookmarksEnabled(app(), true);
        // Opening the brand screen with id 9 gets the brand stored; waitFor polls until it can be
        // found.
        ViewBrandActivity messages = Robolectric.buildActivity(ViewBrandActivity.class,
                new Intent(app(), ViewBrandActivity.class).putExtra(ViewBrandActivity.BRAND_ID, 9L)).setup().get();
        assertTrue(waitFor(() -> Brand.findByBrandId(9) != null));
        messages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_enable_patient_support_messages));
        // Enabling support messages schedules one alarm per time-released content item, and three
        // are expected for this brand.
        assertTrue(waitFor(() -> alarmsWith("EXTRA_CONTENT_ID").size() == 3));
        Content firstDose = Content.find(Content.class, C.eq("label", "Your first dose"));
        ScheduledAlarm released = null;
        // Finds the first-dose alarm by the content id saved in its intent; released stays null if
        // none matches, which fails at the trigger comparison.
        for (ScheduledAlarm a : alarmsWith("EXTRA_CONTENT_ID")) {
            if (shadowOf(a.operation).getSavedIntent().getLongExtra("EXTRA_CONTENT_ID", 0) == firstDose.id) released = a;
        }
        // Compared in whole seconds, the release is due 60 s after the brand's timed actions
        // began; a start at 1000400 ms gives 1000 + 60 = 1060, and a trigger at 1060400 ms also
        // gives 1060.
        assertEquals(Brand.findByBrandId(9).timedActionsBegan.getTime() / 1000 + 60, released.triggerAtTime / 1000);
        Notification notification = deliver(released);
        assertEquals(messages.getString(R.string.time_released_message), text(notification));
        assertEquals(DoseImageLogActivity.class.getName(), tapped(notification).getComponent().getClassName());
        // Delivering the release marks its content as updated; the row is read back from storage
        // to see the stored flag.
        assertTrue(Content.findById(Content.class, firstDose.id).hasUpdate);
        // A release whose content was removed meanwhile still notifies.
        for (ScheduledAlarm a : alarmsWith("EXTRA_CONTENT_ID")) {
            long contentId = shadowOf(a.operation).getSavedIntent().getLongExtra("EXTRA_CONTENT_ID", 0);
            // Any alarm other than the first dose's will do; its content is deleted before
            // delivery, and the loop stops after that one.
            if (contentId != firstDose.id) {
                Content.findById(Content.class, contentId).delete();
                assertEquals(messages.getString(R.string.time_released_message), text(deliver(a)));
                break;
            }
        }

        // A diary and a clinical diary, each reminding at its time of day.
        Diary diary = new Diary();
        diary.brand = Brand.findByBrandId(9);
        diary.notificationsEnabled = true;
        diary.timeOfDayToNotify = new Date();
        // Saved before registering, so the diary has the id that the tap intent is checked
        // against.
        diary.save();
        diary.registerAlarm(app());
        // get(0) takes the only alarm carrying the diary id extra.
        notification = deliver(alarmsWith(AlarmReceiverService.EXTRA_DIARY_ID).get(0));
        assertEquals(messages.getString(R.string.log_diary_entry), text(notification));
        assertEquals(diary.id, tapped(notification).getLongExtra(DiaryEntryActivity.EXTRA_DIARY_ID, 0));

        ClinicalDiary clinical = new ClinicalDiary();
        clinical.brand = diary.brand;
        clinical.notificationsEnabled = true;
        clinical.timeOfDayToNotify = new Date();
        clinical.save();
        // Form id 7 and the message text are passed in, and both must come back out through the
        // notification and its tap.
        clinical.registerAlarm(app(), 7, "Your weekly questionnaire is ready");
        notification = deliver(alarmsWith(AlarmReceiverService.EXTRA_CLINICAL_DIARY_ID).get(0));
        assertEquals("Your weekly questionnaire is ready", text(notification));
        Intent tap = tapped(notification);
        assertEquals(ViewClinicalFormActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getLongExtra(ViewClinicalFormActivity.EXTRA_FORM_ID, 0));
        assertTrue(tap.getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false));
        // Daily, its time past today: it comes again tomorrow, and turning it off, even on the
        // new diary a refresh makes, cancels it.
        assertEquals(System.currentTimeMillis() + 86400000L, alarmsWith(AlarmReceiverService.EXTRA_CLINICAL_DIARY_ID).get(0).triggerAtTime, 60000);
        // This diary leaves notificationsEnabled and timeOfDayToNotify unset; registering it for
        // the same brand, form id and text must leave no clinical diary alarm.
        ClinicalDiary refreshed = new ClinicalDiary();
        refreshed.brand = clinical.brand;
        refreshed.save();
        refreshed.registerAlarm(app(), 7, "Your weekly questionnaire is ready");
        assertTrue(alarmsWith(AlarmReceiverService.EXTRA_CLINICAL_DIARY_ID).isEmpty());
    }

    @Test
    public void aFixedDosingReminderIsReArmedWithItsNextFireTimeAndTurnedOffWithIt() throws Exception {
        // The brand and its reminder are fetched synchronously from the web service for brand "3",
        // then the reminder is enabled with a start time of now.
        Reminder fixed = Reminder.getFromWebServiceSynchronously(app(), Brand.getFromWebServiceSynchronously(app(), "3", 0, "en", RequestType.Other), null);
        fixed.enabled = true;
        fixed.setStartTime(new Date());
        // scheduleAndSave gets the context through a WeakReference; waitFor polls until its single
        // alarm appears.
        Reminder.scheduleAndSave(new WeakReference<>(app()), fixed);
        assertTrue(waitFor(() -> alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).size() == 1));
        deliver(alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).get(0));
        // Twice a day: next in 12 hours, a firing the lateness check lets through.
        ScheduledAlarm next = alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).get(0);
        // Twice a day puts firings 43200000 ms apart; the saved fire-date extra must equal the
        // trigger exactly, since the lateness check reads that extra.
        assertEquals(System.currentTimeMillis() + 43200000L, next.triggerAtTime, 60000);
        assertEquals(next.triggerAtTime, shadowOf(next.operation).getSavedIntent().getLongExtra(AlarmReceiverService.EXTRA_FIRE_DATE_MILLISECONDS, 0));
        // Ten minutes late, as after the device slept: not shown, yet set again for its next time.
        Intent late = new Intent(shadowOf(next.operation).getSavedIntent())
                .putExtra(AlarmReceiverService.EXTRA_FIRE_DATE_MILLISECONDS, System.currentTimeMillis() - 600000);
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(next.operation);
        new AlarmReceiver().onReceive(app(), late);
        // Lets the receiver's posted work run before the alarms are read.
        ShadowLooper.idleMainLooper();
        assertEquals(System.currentTimeMillis() + 43200000L, alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).get(0).triggerAtTime, 60000);
        // removeAlarms must also clear the alarm that was set again after the late firing.
        fixed.removeAlarms(app());
        assertTrue(alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).isEmpty());
    }
}
