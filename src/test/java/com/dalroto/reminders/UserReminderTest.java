/*
 * Robolectric tests of the user-defined reminder screen, a list of setting rows reached through
 * the "My own reminder" row of brand 2. Rows are addressed by position: the constants name the
 * first ones, later ones are counted from the end (count() - 5 holds the message, count() - 1 the
 * enable toggle). Each test taps rows, answers the dialog each opens through the shared helpers,
 * turns the reminder on, and then reads the alarms carrying EXTRA_GENERIC_REMINDER_ID together
 * with their EXTRA_INTERVAL value in milliseconds. The tests cover scheduling through
 * notification, every frequency and its intervals, and length limits with refusal of an incomplete
 * reminder.
 */
package com.dalroto.reminders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.dalroto.AlarmReceiverService;
import com.dalroto.LockScreen;
import com.dalroto.R;
import com.dalroto.activities.GenericReminderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserReminderTest extends ReminderScreens {

    /**
     * Milliseconds, to match EXTRA_INTERVAL values; DAY is 86,400,000.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    static final int INSTRUCTIONS = 0, DRUG_TYPE = 1, DOSAGE = 2, FREQUENCY = 4, INTERVAL = 5;

    /**
     * Both are replaced together, by open and when the first test reopens the screen from its
     * notification; count and enable read the current list.
     */
    private GenericReminderActivity activity;
    private ListView list;

    private void open() throws Exception {
        activity = Robolectric.buildActivity(GenericReminderActivity.class, openContent(2, "My own reminder")).setup().get();
        list = loadedList(activity);
    }

    /** Instructions, the first drug type and the dose picture at this index. */
    private void medicine(int dose) {
        tap(list, INSTRUCTIONS);
        type("After breakfast");
        tap(list, DRUG_TYPE);
        pick(0);
        tap(list, DOSAGE);
        pick(dose);
    }

    private int count() {
        return list.getAdapter().getCount();
    }

    private void enable() {
        // The toggle sits on the last row; turning it on opens a dialog whose positive button
        // confirms.
        toggle(list, count() - 1, R.id.generic_reminder_row_toggle_button);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static List<ScheduledAlarm> reminderAlarms() {
        return alarmsWith(AlarmReceiverService.EXTRA_GENERIC_REMINDER_ID);
    }

    private static long interval(ScheduledAlarm alarm) {
        // An alarm without the extra gives -1, which fails every comparison below since those
        // expect 0 or a positive interval.
        return shadowOf(alarm.operation).getSavedIntent().getLongExtra(AlarmReceiverService.EXTRA_INTERVAL, -1);
    }

    /**
     * Seconds and milliseconds are zeroed so a start set through the pickers matches the alarm's
     * trigger time exactly.
     */
    private static Calendar at(int daysAhead, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void theUserReminderRowSchedulesItsAlarmAndItsNotificationOpensIt() throws Exception {
        open();
        tap(list, DRUG_TYPE);
        // These are the drug types in the order pick indexes them.
        assertArrayEquals(new CharSequence[]{"Tablet", "Capsule", "Liquid", "Injection"}, shadowOf(dialog()).getItems());
        pick(1);
        tap(list, DOSAGE);
        // The capsule type offers two dose pictures; the second shows 10 mg.
        assertEquals(2, shadowOf(dialog()).getAdapter().getCount());
        pick(1);
        assertTrue(rowText(list, DOSAGE).contains("10 mg"));
        tap(list, INSTRUCTIONS);
        type("After breakfast");
        tap(list, FREQUENCY);
        pick(1);
        tap(list, INTERVAL);
        pick(1);
        assertTrue(rowText(list, INTERVAL).contains("Every 2 weeks"));
        Calendar start = at(1, 8, 15);
        // For this frequency row 6 holds the start date and time.
        tap(list, 6);
        dateTime(start);
        tap(list, count() - 5);
        type("Zelorin morning dose");

        enable();
        // The first time a reminder is turned on, a set-password dialog follows; its positive
        // button starts the lock screen for a result.
        assertEquals(activity.getString(R.string.reminder_set_password_title), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent lock = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK lets the alarm be scheduled; waitFor is needed because it appears
        // only later.
        shadowOf(activity).receiveResult(lock, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> reminderAlarms().size() == 1));
        ScheduledAlarm alarm = reminderAlarms().get(0);
        assertEquals(start.getTimeInMillis(), alarm.triggerAtTime);
        // Interval choice 1 gives every 2 weeks, 14 × 86,400,000 ms.
        assertEquals(14 * DAY, interval(alarm));

        // The notification carries the message; the alarm comes again after the interval.
        long now = System.currentTimeMillis();
        Notification notification = deliver(alarm);
        assertEquals("Zelorin morning dose", text(notification));
        long next = reminderAlarms().get(0).triggerAtTime - now;
        assertTrue(next >= 14 * DAY && next < 14 * DAY + 60000);

        Intent tap = tapped(notification);
        assertTrue(tap.getBooleanExtra(GenericReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false));
        activity = Robolectric.buildActivity(GenericReminderActivity.class, tap).setup().get();
        list = loadedList(activity);
        assertTrue(rowText(list, count() - 5).contains("Zelorin morning dose"));
    }

    @Test
    public void eachFrequencyOffersItsIntervalsAndSetsItsAlarms() throws Exception {
        // With this set, each enable in this test needs only its one confirm press before alarms
        // appear.
        LockScreen.setRecentsAndBookmarksEnabled(app(), true);
        open();
        medicine(0);
        String[] frequencies = activity.getResources().getStringArray(R.array.frequency_array);

        // Daily, twice a day: two times, each repeated daily.
        tap(list, FREQUENCY);
        pick(0);
        tap(list, INTERVAL);
        assertArrayEquals(activity.getResources().getStringArray(R.array.daily_intervals), shadowOf(dialog()).getItems());
        // Daily interval choice 1 is twice a day, which makes rows 6 and 7 the two times, each
        // repeated every DAY.
        pick(1);
        tap(list, 6);
        time(8, 0);
        tap(list, 7);
        time(20, 0);
        enable();
        assertTrue(waitFor(() -> reminderAlarms().size() == 2));
        for (ScheduledAlarm a : reminderAlarms()) assertEquals(DAY, interval(a));

        // Weekly, Monthly, every X hours and every X days: one start, repeated by the interval.
        Object[][] repeating = {{1, 2, 21 * DAY}, {2, 0, 0L}, {3, 5, 6 * HOUR}, {4, 30, 31 * DAY}};
        // The number of interval options each of these frequencies offers, in the same order.
        int[] choices = {3, 4, 24, 31};
        for (int i = 0; i < repeating.length; i++) {
            tap(list, FREQUENCY);
            pick((Integer) repeating[i][0]);
            // Picking a new frequency clears the alarms of the previous one.
            assertTrue(reminderAlarms().isEmpty());
            tap(list, INTERVAL);
            assertEquals(choices[i], shadowOf(dialog()).getItems().length);
            pick((Integer) repeating[i][1]);
            // These frequencies show 12 rows.
            assertEquals(count() - 11, 1);
            enable();
            // The frequency name is the failure message, so a failing case names itself.
            assertTrue(frequencies[(Integer) repeating[i][0]], waitFor(() -> reminderAlarms().size() == 1));
            assertEquals(frequencies[(Integer) repeating[i][0]], repeating[i][2], interval(reminderAlarms().get(0)));
        }

        // X times a week: the chosen days at one time, each weekly.
        tap(list, FREQUENCY);
        pick(5);
        tap(list, INTERVAL);
        ListView days = dialog().getListView();
        // List items 1 and 3 are Monday and Wednesday, as the row text checked below confirms.
        for (int day : new int[]{1, 3}) days.performItemClick(days.getAdapter().getView(day, null, days), day, day);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(rowText(list, INTERVAL).contains("Mon,Wed"));
        tap(list, 6);
        time(9, 0);
        enable();
        assertTrue(waitFor(() -> reminderAlarms().size() == 2));
        List<Integer> weekdays = new ArrayList<>();
        for (ScheduledAlarm a : reminderAlarms()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.triggerAtTime);
            weekdays.add(c.get(Calendar.DAY_OF_WEEK));
            assertEquals(7 * DAY, interval(a));
        }
        assertTrue(weekdays.contains(Calendar.MONDAY) && weekdays.contains(Calendar.WEDNESDAY));

        // Specific dates: each date set adds a row for the next; one alarm per date, none repeats.
        tap(list, FREQUENCY);
        // Row 5 is the first date; setting it and row 6 adds row 7, which asks for the next date.
        pick(6);
        tap(list, 5);
        dateTime(at(2, 10, 0));
        tap(list, 6);
        dateTime(at(5, 10, 0));
        assertTrue(rowText(list, 7).contains(activity.getString(R.string.set_date_and_time)));
        enable();
        assertTrue(waitFor(() -> reminderAlarms().size() == 2));
        for (ScheduledAlarm a : reminderAlarms()) assertEquals(0L, interval(a));

        // As needed: no interval and no times, row 5 is the prescribing doctor; enabled without alarms.
        tap(list, FREQUENCY);
        pick(7);
        // As needed shrinks the list to 9 rows, with no interval or time rows.
        assertEquals(9, count());
        tap(list, 5);
        type("Dr. Reyes");
        assertTrue(rowText(list, 5).contains("Dr. Reyes"));
        enable();
        ShadowLooper.idleMainLooper();
        // The toggle stays on even though no alarm is scheduled.
        assertTrue(((ToggleButton) row(list, count() - 1).findViewById(R.id.generic_reminder_row_toggle_button)).isChecked());
        assertTrue(reminderAlarms().isEmpty());
    }

    @Test
    public void overLongTextIsCutAndAnIncompleteReminderIsRefused() throws Exception {
        open();
        tap(list, INSTRUCTIONS);
        // Instructions keep only the first 30 characters.
        assertEquals("Take one tablet with food, not", type("Take one tablet with food, not on an empty stomach"));
        tap(list, INSTRUCTIONS);
        // Empty instructions are refused with a toast and the earlier text stays.
        type("");
        assertEquals(activity.getString(R.string.reminder_enter_instructions), ShadowToast.getTextOfLatestToast());
        assertTrue(rowText(list, INSTRUCTIONS).contains("Take one tablet with food, not"));
        tap(list, count() - 5);
        // The message keeps 20 characters, as does the row at count() - 2.
        assertEquals("Remember your tablet", type("Remember your tablet now, please"));
        tap(list, count() - 2);
        assertEquals(20, type("1234567890123456789012345").length());

        // No drug type was chosen, so turning the reminder on shows an error and the toggle stays
        // off.
        toggle(list, count() - 1, R.id.generic_reminder_row_toggle_button);
        assertEquals(activity.getString(R.string.genericreminder_drugtype_error), shadowOf(dialog()).getMessage());
        assertFalse(((ToggleButton) row(list, count() - 1).findViewById(R.id.generic_reminder_row_toggle_button)).isChecked());
        assertTrue(reminderAlarms().isEmpty());
    }
}
