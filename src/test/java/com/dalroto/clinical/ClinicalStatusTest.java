/*
 * Exercises the status screen of two brands under Robolectric against the test server. For brand 6
 * it covers study ids, upcoming forms, reminder scheduling and a relapse reset; for brand 7 it
 * covers diary results, answers, a chart, deletion and pausing reminders. Each test reaches
 * UserStatusActivity from a brand row, acts through its text views, and checks the outcome in
 * shared preferences, local models, scheduled alarms, posted notifications and server replies.
 * Times are compared in epoch milliseconds against the stored start date, usually with a one-day
 * tolerance.
 */
package com.dalroto.clinical;

import static com.dalroto.clinical.Clinic.PATIENT;
import static com.dalroto.clinical.Clinic.SITE;
import static com.dalroto.clinical.Clinic.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.MHLURLRequest;
import com.dalroto.R;
import com.dalroto.ServerTest;
import com.dalroto.activities.ClinicalRemindersActivity;
import com.dalroto.activities.CompletedFormActivity;
import com.dalroto.activities.CompletedFormsActivity;
import com.dalroto.activities.FormsActivity;
import com.dalroto.activities.UpcomingRemindersActivity;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewDiaryChartActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.model.ClinicalDiaryEntry;
import com.dalroto.model.ClinicalReminderSet;
import com.dalroto.model.FormData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClinicalStatusTest extends ServerTest {

    @Before
    public void setUp() {
        Clinic.deviceNetworks(true);
        // the alarm receiver keeps the context of the process it first ran in
        ReflectionHelpers.setStaticField(AlarmReceiverService.class, "alarmReceiverService", null);
    }

    private static ActivityController<UserStatusActivity> openStatus() throws Exception {
        // Brand 6's "Study status" row opens the screen, and the controller is returned so a test
        // can pause and resume it.
        return Clinic.tapRow(Clinic.openBrand(6), "Study status", UserStatusActivity.class);
    }

    @Test
    public void agpatStatusShowsTheStudyIdsAndTheUpcomingForms() throws Exception {
        UserStatusActivity status = openStatus().get();
        // The site and patient id views must show the same SITE and PATIENT constants the tests
        // use for service calls.
        assertEquals(SITE, ((TextView) status.findViewById(R.id.siteidTV)).getText().toString());
        assertEquals(PATIENT, ((TextView) status.findViewById(R.id.patientIDTV)).getText().toString());

        // Sleeping 1100 ms rather than 1000 guarantees that a full second boundary passes even if
        // the sleep starts just after one.
        Thread.sleep(1100); // a window opens strictly after the study's start second
        status.findViewById(R.id.upcomingTV).performClick();
        UpcomingRemindersActivity upcoming = Clinic.next(status, UpcomingRemindersActivity.class).get();
        final ListView list = (ListView) upcoming.findViewById(R.id.upcomingRemindersList);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        // The start is stored as a string of epoch milliseconds under INITIALIZATION_DATE; "0" is
        // only the fallback when the key is absent.
        long start = Long.parseLong(app().getSharedPreferences("Miravel Patient Diary", 0).getString(UserStatusActivity.INITIALIZATION_DATE, "0"));
        // Rows print local time with a two-digit year, 12-hour clock, AM/PM marker and zone, so
        // the expected strings use the same pattern.
        SimpleDateFormat shown = new SimpleDateFormat("MM/dd/yy hh:mm a z");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Week 1 Survey Enrollment", ((TextView) row.findViewById(R.id.reminderTitle)).getText().toString());
        assertEquals("Date Available: " + shown.format(new Date(start)), ((TextView) row.findViewById(R.id.reminderAvailable)).getText().toString());
        // Expiry is 14 days after availability: start + 14 × 86400000 = start + 1209600000 ms.
        assertEquals("Date Expired: " + shown.format(new Date(start + 14 * 86400000L)), ((TextView) row.findViewById(R.id.reminderExpires)).getText().toString());
    }

    @Test
    public void aNewPatientGetsTheEnrollmentReminderADayAfterTheStartAtTheChosenTime() throws Exception {
        // Deleting the patient's diaries through the diary service makes the status screen store a
        // new INITIALIZATION_DATE, which the wait below polls for.
        Clinic.service("diary", "{\"action\":\"deleteAllMSDiaries\",\"patientUserName\":\"" + PATIENT + "\",\"siteId\":\"" + SITE + "\"}");
        UserStatusActivity status = openStatus().get();
        SharedPreferences prefs = app().getSharedPreferences("Miravel Patient Diary", Context.MODE_PRIVATE);
        assertTrue(waitFor(() -> prefs.contains(UserStatusActivity.INITIALIZATION_DATE)));
        status.findViewById(R.id.remindersTV).performClick();
        ClinicalRemindersActivity reminders = Clinic.next(status, ClinicalRemindersActivity.class).get();
        reminders.findViewById(R.id.clinical_reminders_time_btn).performClick();
        // The time button shows a TimePickerDialog, and updateTime(9, 30) followed by the positive
        // button chooses 9:30.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        Clinic.press(picker, DialogInterface.BUTTON_POSITIVE);
        final ListView list = (ListView) reminders.findViewById(R.id.clinical_reminders_list);
        // The list fills only after the reminder is built, so its count is polled until it reaches
        // one.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals("Enrollment", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
        // The one-day delta accepts any trigger from start to start + 2 days. For example, with
        // start S the expected centre is S + 86400000 ms.
        assertEquals(Long.parseLong(prefs.getString(UserStatusActivity.INITIALIZATION_DATE, "0")) + 86400000L, due.getTimeInMillis(), 86400000L);
    }

    @Test
    public void aRelapseClearsTheLocalDiaryAndRebuildsTheFormReminders() throws Exception {
        // Portal form 11 is answered first, so the status screen opens for a patient who has
        // completed it.
        Clinic.answerWebForm("portal", "11", PATIENT, SITE, "energy=6&comments=ok");
        ActivityController<UserStatusActivity> screen = openStatus();
        UserStatusActivity status = screen.get();
        // A blank local diary entry is saved so the relapse's clearing of local entries can be
        // observed.
        new ClinicalDiaryEntry().save();
        // Kept in seconds because the server's studyStartDate is in seconds; it is multiplied by
        // 1000 further down.
        long before = System.currentTimeMillis() / 1000;

        status.findViewById(R.id.RelapsedTV).performClick();
        // The relapse asks for two confirmations in turn, then shows a dialog titled
        // relapsed_title once the reset is done.
        Clinic.press(Clinic.dialog(), DialogInterface.BUTTON_POSITIVE);
        Clinic.press(Clinic.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> app().getString(R.string.relapsed_title).equals(shadowOf(Clinic.dialog()).getTitle())));
        assertTrue(ClinicalDiaryEntry.findAll(ClinicalDiaryEntry.class).isEmpty());
        SharedPreferences prefs = app().getSharedPreferences("Miravel Patient Diary", Context.MODE_PRIVATE);
        // After a relapse the saved schedule holds the literal "empty" and the start date key is
        // removed, while the server reports a new start at or after the click.
        assertEquals("empty", prefs.getString("SAVED_SCHEDULE_KEY", ""));
        assertFalse(prefs.contains(UserStatusActivity.INITIALIZATION_DATE));
        long start = Clinic.service("portal", "{\"action\":\"studyStartDate\",\"patientUserName\":\"" + PATIENT + "\",\"siteId\":\"" + SITE + "\"}").getLong("startDate");
        assertTrue(start >= before);

        // leaving the screen rebuilds the form reminders from the new start date
        screen.pause();
        final AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The rebuild is triggered by pausing the screen, so the test polls until at least one
        // alarm is scheduled.
        assertTrue(waitFor(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty()));
        screen.resume();
        status.findViewById(R.id.remindersTV).performClick();
        ClinicalRemindersActivity reminders = Clinic.next(status, ClinicalRemindersActivity.class).get();
        ListView list = (ListView) reminders.findViewById(R.id.clinical_reminders_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Only the "Days 28 to 35" reminder remains, due 28 days after the new start: start × 1000
        // + 2419200000 ms, within one day.
        assertEquals("Days 28 to 35", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        Date due = ClinicalReminderSet.findByToken(PATIENT).getClinicalReminders().get(0).getDate();
        assertEquals(start * 1000 + 28 * 86400000L, due.getTime(), 86400000L);

        // the reminder asks to fill out the follow-up and opens its form
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The alarm's saved intent goes straight to onReceive, which must post exactly one
        // notification titled please_fillout.
        new AlarmReceiver().onReceive(app(), fired);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app().getString(R.string.please_fillout), shadowOf(shown.get(0)).getContentTitle().toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The notification's content intent opens the web form, whose WebView must load the site
        // URL followed by portal/form/12.
        ViewWebsiteActivity form = Robolectric.buildActivity(ViewWebsiteActivity.class, open).setup().get();
        WebView web = (WebView) form.findViewById(R.id.view_website_webview);
        assertNotNull(web);
        assertEquals(MHLURLRequest.getSiteURL(app()) + "portal/form/12", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void msDiaryStatusShowsResultsAnswersAndTheChartThenDeletesEverything() throws Exception {
        ViewBrandActivity brand = Clinic.openBrand(7);
        Clinic.questionnaires(brand);
        // The diary user name is read only after opening questionnaires, which stores it. Both
        // forms are then answered under site "MSDIARY".
        String user = app().getSharedPreferences("Dravine MS Diary", 0).getString(FormsActivity.MSDIARY_USERNAME, "");
        Clinic.answerWebForm("diary", "2", user, "MSDIARY", "pis=30&pyis=12&comments=tired");
        Clinic.answerWebForm("diary", "21", user, "MSDIARY", "mood=7&comments=fine");
        UserStatusActivity status = Clinic.tapRow(brand, "My diary status", UserStatusActivity.class).get();

        status.findViewById(R.id.resultsTV).performClick();
        CompletedFormsActivity results = Clinic.next(status, CompletedFormsActivity.class).get();
        final RecyclerView forms = results.findViewById(R.id.completed_forms_rv);
        assertTrue(waitFor(() -> forms.getAdapter() != null));
        // Exactly two completed forms are listed: the weekly diary first and the monthly check-in
        // second.
        assertEquals(2, forms.getAdapter().getItemCount());
        assertEquals("Weekly MS Diary", Clinic.rowText(forms, 0));
        assertTrue(Clinic.rowText(forms, 1).startsWith("Monthly Check-in "));

        // Row 1 opens the answers screen and row 0 the chart, so the row clicked decides which
        // activity Clinic.next is asked for.
        forms.getChildAt(1).performClick();
        CompletedFormActivity answers = Clinic.next(results, CompletedFormActivity.class).get();
        final RecyclerView fields = answers.findViewById(R.id.completed_form_answers_rv);
        assertTrue(waitFor(() -> fields.getAdapter() != null));
        // Child views exist only after layout, so the list is laid out before counting. The two
        // fields are mood and comments, in that order.
        Clinic.laidOut(fields);
        assertEquals(2, fields.getChildCount());
        assertEquals("mood", ((TextView) fields.getChildAt(0).findViewById(R.id.field)).getText().toString());
        assertEquals("7", ((TextView) fields.getChildAt(0).findViewById(R.id.answer)).getText().toString());
        assertEquals("fine", ((TextView) fields.getChildAt(1).findViewById(R.id.answer)).getText().toString());

        forms.getChildAt(0).performClick();
        ViewDiaryChartActivity chart = Clinic.next(results, ViewDiaryChartActivity.class).get();
        final XYPlot plot = chart.findViewById(R.id.mySimpleXYPlot);
        // The chart is polled until two series are registered. The first carries the pis answer 30
        // and the second the pyis answer 12.
        assertTrue(waitFor(() -> plot.getRegistry().size() == 2));
        XYSeries pis = (XYSeries) plot.getRegistry().getSeriesList().get(0);
        assertEquals(30, pis.getY(0).intValue());
        assertEquals(12, ((XYSeries) plot.getRegistry().getSeriesList().get(1)).getY(0).intValue());

        // Delete all needs confirmation and ends with the ms_diaries_deleted message. It removes
        // brand 7's local FormData and leaves the server with no answered questionnaires for this
        // user.
        status.findViewById(R.id.deleteallTV).performClick();
        Clinic.press(Clinic.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> app().getString(R.string.ms_diaries_deleted).equals(shadowOf(Clinic.dialog()).getMessage().toString())));
        assertNull(FormData.findByBrandid(7));
        JSONObject left = Clinic.service("diary", "{\"action\":\"getAnsweredQuestionnaires\",\"patientUserName\":\"" + user + "\",\"siteId\":\"MSDIARY\"}");
        assertEquals(0, left.getJSONArray("answeredQuestionnaires").length());
    }

    @Test
    public void msDiaryRemindersStartWithAChosenTimeAndCanBePausedAndResumed() throws Exception {
        ViewBrandActivity brand = Clinic.openBrand(7);
        Clinic.questionnaires(brand);
        ActivityController<UserStatusActivity> statusScreen = Clinic.tapRow(brand, "My diary status", UserStatusActivity.class);
        UserStatusActivity status = statusScreen.get();
        final TextView pauseResume = status.findViewById(R.id.pauseresumeTV);
        // Before any time is chosen, pausing only shows the "No Notifications Set" toast, and the
        // reminders button still reads set_time.
        pauseResume.performClick();
        assertEquals("No Notifications Set", ShadowToast.getTextOfLatestToast());

        status.findViewById(R.id.remindersTV).performClick();
        ActivityController<ClinicalRemindersActivity> remindersScreen = Clinic.next(status, ClinicalRemindersActivity.class);
        Button time = remindersScreen.get().findViewById(R.id.clinical_reminders_time_btn);
        assertEquals(app().getString(R.string.set_time), time.getText().toString());
        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        Clinic.press(picker, DialogInterface.BUTTON_POSITIVE);
        final AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Choosing 9:30 schedules exactly one alarm, listed as "Every week".
        assertTrue(waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 1));
        ListView list = remindersScreen.get().findViewById(R.id.clinical_reminders_list);
        assertEquals(1, list.getAdapter().getCount()); // shown once rebuilt, without reopening the screen
        assertEquals("Every week", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        long start = Long.parseLong(app().getSharedPreferences("Dravine MS Diary", 0).getString(UserStatusActivity.INITIALIZATION_DATE, "0"));
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
        // The first trigger is one week after the start, start + 604800000 ms within one day, at
        // 9:30 local time.
        assertEquals(start + 7 * 86400000L, due.getTimeInMillis(), 86400000L);
        // when it fires it is set again a week from now, where pausing cancels it
        new AlarmReceiver().onReceive(app(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
        // After firing, one alarm is still scheduled, now due a week from the current time within
        // one minute (60000 ms).
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(System.currentTimeMillis() + 7 * 86400000L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime, 60000);

        // Pausing and resuming the screen refreshes the toggle label to pause_diary.
        statusScreen.pause().resume();
        assertEquals(app().getString(R.string.pause_diary), pauseResume.getText().toString());
        // Each click flips the label between pause_diary and resume_diary. Pausing clears every
        // scheduled alarm and resuming brings back exactly one.
        pauseResume.performClick();
        assertTrue(waitFor(() -> app().getString(R.string.resume_diary).equals(pauseResume.getText().toString())));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        pauseResume.performClick();
        assertTrue(waitFor(() -> app().getString(R.string.pause_diary).equals(pauseResume.getText().toString())));
        assertTrue(waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 1));
    }
}
