/*
 * Drives the clinical diary screens of brand 6 end to end under Robolectric against the test
 * server. The tests enable the diary, tap calendar days to open the dose form, submit online and
 * offline, and manage reminders and deletion. openDiary is the shared entry point, and tapDay,
 * withText and marked work on the activity it returns by reading the Caldroid calendar and
 * searching view trees by visible text. setUp turns networking on before each test, and the
 * offline test switches it off and back on mid-test, so its later steps depend on that order.
 * Results are checked in the UI and by querying the server's portal and diary services.
 */
package com.dalroto.clinical;

import static com.dalroto.clinical.Clinic.PATIENT;
import static com.dalroto.clinical.Clinic.SITE;
import static com.dalroto.clinical.Clinic.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.ServerTest;
import com.dalroto.activities.ClinicalDiaryNotificationSettings;
import com.dalroto.activities.ClinicalViewDiaryActivity;
import com.dalroto.activities.LockScreenActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewClinicalEntriesActivity;
import com.dalroto.activities.ViewClinicalFormActivity;
import com.dalroto.model.ClinicalDiaryEntry;
import com.dalroto.model.FormData;
import com.roomorama.caldroid.CaldroidFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import hirondelle.date4j.DateTime;

@RunWith(RobolectricTestRunner.class)
public class ClinicalDiaryTest extends ServerTest {

    @Before
    public void setUp() {
        // Runs before each test, so a test that turns networking off does not carry that state
        // into the next one.
        Clinic.deviceNetworks(true);
    }

    /** The brand's diary row, enabled: the calendar is shown and the current form named in the menu. */
    private ActivityController<ClinicalViewDiaryActivity> openDiary() throws Exception {
        ViewBrandActivity brand = Clinic.openBrand(6);
        // Polls until the brand's FormData record can be found locally, so the diary row is tapped
        // only after that record exists.
        waitFor(() -> FormData.findByBrandid(6) != null);
        ActivityController<ClinicalViewDiaryActivity> controller = Clinic.tapRow(brand, "My daily diary", ClinicalViewDiaryActivity.class);
        final ClinicalViewDiaryActivity diary = controller.get();
        // The wait after this click passes only when the options menu exists, holds the new-entry
        // item, and that item carries the expected title. A null menu or a missing item keeps it
        // polling instead of throwing.
        diary.findViewById(R.id.enable_diary).performClick();
        assertTrue(waitFor(() -> {
            Menu menu = shadowOf(diary).getOptionsMenu();
            return menu != null && menu.findItem(R.id.menu_new_entry) != null
                    && "Acthar Gel Use".equals(String.valueOf(menu.findItem(R.id.menu_new_entry).getTitle()));
        }));
        return controller;
    }

    /**
     * The cast is unchecked, so any other fragment in fragment_container would throw
     * ClassCastException.
     */
    private static CaldroidFragment calendar(ClinicalViewDiaryActivity diary) {
        return (CaldroidFragment) diary.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Searches depth-first, parent before children, for the first TextView or subclass such as
     * RadioButton whose whole text equals the given string. It returns null when nothing matches,
     * and a label with any extra character is not found.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean marked(ClinicalViewDiaryActivity diary, Date date) {
        // Both patterns print a four-digit year, two-digit month and two-digit day joined by
        // dashes, so a marked day and the given date compare equal as strings whatever the time of
        // day.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
        // Only days given a custom background are keys of this map, so a day counts as marked
        // exactly when it has one.
        for (DateTime marked : calendar(diary).getBackgroundForDateTimeMap().keySet()) {
            if (marked.format("YYYY-MM-DD").equals(day)) return true;
        }
        return false;
    }

    /** The form the calendar opens for a tapped day, once its fields are built. */
    private ViewClinicalFormActivity tapDay(ClinicalViewDiaryActivity diary, Date day) throws Exception {
        // Calls the calendar's listener directly with a null view, as a tap on that day would,
        // without touching the grid.
        calendar(diary).getCaldroidListener().onSelectDate(day, null);
        final ViewClinicalFormActivity form = Clinic.next(diary, ViewClinicalFormActivity.class).get();
        // The form's fields appear after it starts, so the whole window is polled until the "Dose
        // amount" label exists, and assertTrue fails if it never does.
        assertTrue(waitFor(() -> withText(form.getWindow().getDecorView(), "Dose amount") != null));
        return form;
    }

    @Test
    public void aNewEntryIsRefusedUntilAnsweredThenPostedAndListed() throws Exception {
        ActivityController<ClinicalViewDiaryActivity> controller = openDiary();
        ClinicalViewDiaryActivity diary = controller.get();
        final ViewClinicalFormActivity form = tapDay(diary, new Date());
        View root = form.getWindow().getDecorView();
        // With no answer chosen, submitting must not finish the form; it shows the
        // question_message toast instead.
        form.findViewById(R.id.clinicalSubmit).performClick();
        assertEquals(app().getString(R.string.question_message), ShadowToast.getTextOfLatestToast());

        withText(root, "Morning (6:00am to 11:59am)").performClick();
        withText(root, "40 units (0.5mL)").performClick();
        form.findViewById(R.id.clinicalSubmit).performClick();
        // Posting completes asynchronously, so the test polls until the form is finishing before
        // it checks the success toast.
        assertTrue(waitFor(form::isFinishing));
        assertEquals("Form submitted", ShadowToast.getTextOfLatestToast());
        // The newest answered questionnaire is the last array element. Its id names the form, and
        // its id_instance is sent as "id" to fetch this submission's answers.
        JSONArray answered = Clinic.service("portal", "{\"action\":\"getAnsweredQuestionnaires\",\"patientUserName\":\"" + PATIENT
                + "\",\"siteId\":\"" + SITE + "\"}").getJSONArray("answeredQuestionnaires");
        JSONObject last = answered.getJSONObject(answered.length() - 1);
        assertEquals(1, last.getInt("id"));
        JSONObject answers = Clinic.service("diary", "{\"action\":\"getAnsweredQuestionnaire\",\"patientUserName\":\"" + PATIENT
                + "\",\"siteId\":\"" + SITE + "\",\"id\":\"" + last.getLong("id_instance") + "\"}").getJSONObject("answers");
        // The chosen labels are stored as codes: "Morning (6:00am to 11:59am)" becomes "morning"
        // and "40 units (0.5mL)" becomes "0.5".
        assertEquals("morning", answers.getString("doseTime"));
        assertEquals("0.5", answers.getString("doseAmount"));

        // back on the calendar the day is marked, and the entry is listed
        controller.pause().resume();
        assertTrue(marked(diary, new Date()));
        // The entries screen opens from the diary's menu, and its list should hold exactly the one
        // entry just posted.
        shadowOf(diary).clickMenuItem(R.id.menu_view_entries);
        ViewClinicalEntriesActivity entries = Clinic.next(diary, ViewClinicalEntriesActivity.class).get();
        ListView list = entries.findViewById(R.id.upcomingRemindersList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Each row shows the label and answer separated by four spaces, with the answer in display
        // form rather than the stored code.
        assertEquals("Dose Time:    Morning", ((TextView) row.findViewById(R.id.entryAns2)).getText().toString());
        assertEquals("Dose Amount:    40 units (0.5mL)", ((TextView) row.findViewById(R.id.entryAns3)).getText().toString());
    }

    @Test
    public void theCalendarOpensOnlyRecentDaysAndAnOfflineEntryIsKeptAsADraft() throws Exception {
        ActivityController<ClinicalViewDiaryActivity> controller = openDiary();
        ClinicalViewDiaryActivity diary = controller.get();
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
        long day = 86400000L;
        // A day after now is refused with select_todays_date_clinical, and ten days back (now −
        // 864000000 ms) with select_more_current_date. Both only show a dialog, which the null
        // next activity confirms.
        calendar(diary).getCaldroidListener().onSelectDate(new Date(System.currentTimeMillis() + day), null);
        assertEquals(app().getString(R.string.select_todays_date_clinical), shadowOf(Clinic.dialog()).getMessage().toString());
        calendar(diary).getCaldroidListener().onSelectDate(new Date(System.currentTimeMillis() - 10 * day), null);
        assertEquals(app().getString(R.string.select_more_current_date), shadowOf(Clinic.dialog()).getMessage().toString());
        assertNull(shadowOf(diary).getNextStartedActivity());

        Date yesterday = new Date(System.currentTimeMillis() - day);
        ViewClinicalFormActivity form = tapDay(diary, yesterday);
        // Networking goes off after the form has loaded but before submitting, so only the submit
        // sees the offline state.
        Clinic.deviceNetworks(false);
        withText(form.getWindow().getDecorView(), "Evening (6:00pm to 11:59pm)").performClick();
        withText(form.getWindow().getDecorView(), "120 units (1.5mL)").performClick();
        form.findViewById(R.id.clinicalSubmit).performClick();
        assertEquals(app().getString(R.string.clinical_diary_offline), ShadowToast.getTextOfLatestToast());
        // The offline submit keeps exactly one local ClinicalDiaryEntry flagged isDraft instead of
        // posting it.
        List<ClinicalDiaryEntry> entries = ClinicalDiaryEntry.findAll(ClinicalDiaryEntry.class);
        assertEquals(1, entries.size());
        assertTrue(entries.get(0).isDraft);

        // back online the draft marks its day and opens again with its answers
        Clinic.deviceNetworks(true);
        // After pausing and resuming, yesterday must be marked from the stored draft.
        controller.pause().resume();
        assertTrue(marked(diary, yesterday));
        // The test taps today, not yesterday, yet the form reopens with the draft's saved choice
        // and shows draft_message.
        form = tapDay(diary, new Date());
        assertEquals(app().getString(R.string.draft_message), ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) withText(form.getWindow().getDecorView(), "Evening (6:00pm to 11:59pm)")).isChecked());
        form.findViewById(R.id.clinicalSubmit).performClick();
        // the draft's own entry holds that day
        assertEquals(app().getString(R.string.same_date_message), shadowOf(Clinic.dialog()).getMessage().toString());
        // Confirming the same_date dialog with its positive button lets the submit go ahead, after
        // which the form finishes.
        Clinic.press(Clinic.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(form::isFinishing));
        assertEquals("Form submitted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Keeps only alarms whose saved PendingIntent action is "clinical_diary", so other alarms the
     * app sets do not change the counts below.
     */
    private static List<ScheduledAlarm> diaryAlarms() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("clinical_diary".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) found.add(alarm);
        }
        return found;
    }

    @Test
    public void diaryRemindersAreSetPausedResumedAndTheDiaryDeleted() throws Exception {
        ActivityController<ClinicalViewDiaryActivity> controller = openDiary();
        final ClinicalViewDiaryActivity diary = controller.get();
        shadowOf(diary).clickMenuItem(R.id.menu_notification_settings);
        // The started intent is peeked, not consumed, because receiveResult below needs the same
        // intent to hand the settings result back to the diary.
        Intent settingsIntent = shadowOf(diary).peekNextStartedActivity();
        ClinicalDiaryNotificationSettings settings = Clinic.next(diary, ClinicalDiaryNotificationSettings.class).get();
        TimePicker time = settings.findViewById(R.id.timePicker);
        time.setHour(8);
        time.setMinute(15);
        // The set button finishes the settings screen at once, with 8:15 chosen on the picker.
        settings.findViewById(R.id.set).performClick();
        assertTrue(settings.isFinishing());
        // Exactly one diary alarm is expected only after the diary receives RESULT_OK for that
        // request.
        shadowOf(diary).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        assertEquals(1, diaryAlarms().size());

        // Pausing needs the dialog's positive button. It clears every diary alarm and shows the
        // resume item, and resuming schedules one again.
        shadowOf(diary).clickMenuItem(R.id.menu_pause_diary);
        Clinic.press(Clinic.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(diaryAlarms().isEmpty());
        assertTrue(shadowOf(diary).getOptionsMenu().findItem(R.id.menu_resume_diary).isVisible());
        shadowOf(diary).clickMenuItem(R.id.menu_resume_diary);
        assertEquals(1, diaryAlarms().size());

        // after the lock's inactivity time the reminder opens the current form behind the lock screen
        Intent fired = shadowOf(diaryAlarms().get(0).operation).getSavedIntent();
        // Clears the static alarmReceiverService before calling onReceive directly, the same reset
        // ClinicalStatusTest performs in its setUp.
        ReflectionHelpers.setStaticField(AlarmReceiverService.class, "alarmReceiverService", null);
        // The alarm's saved intent is delivered straight to onReceive instead of waiting for its
        // trigger time, and the first posted notification must carry the dose text.
        new AlarmReceiver().onReceive(app(), fired);
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Please log today's dose.", shadowOf(shown.get(0)).getContentText().toString());
        // With timeup set, the form built from the notification's content intent must start
        // LockScreenActivity and still build its fields. The flag is cleared afterwards so the
        // delete steps run without it.
        LockScreenTask.timeup = true;
        final ViewClinicalFormActivity form = Robolectric.buildActivity(ViewClinicalFormActivity.class,
                shadowOf(shown.get(0).contentIntent).getSavedIntent()).setup().get();
        Intent lock = shadowOf(form).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(waitFor(() -> withText(form.getWindow().getDecorView(), "Dose amount") != null));
        LockScreenTask.timeup = false;

        // Deleting needs confirmation. Afterwards the static ClinicalViewDiaryActivity.diary is
        // null and diary_content is visible.
        shadowOf(diary).clickMenuItem(R.id.menu_delete_diary);
        Clinic.press(Clinic.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(ClinicalViewDiaryActivity.diary);
        assertEquals(View.VISIBLE, diary.findViewById(R.id.diary_content).getVisibility());
    }
}
