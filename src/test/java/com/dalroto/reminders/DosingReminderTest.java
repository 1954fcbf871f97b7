/*
 * Exercises the dosing reminder screen, a list whose rows are filled in through dialogs, and the
 * alarm that its enabled row sets. The first test fills every row and sets a supplemental dose on
 * a second screen. It then passes the backup and lock prompts and follows the alarm through its
 * notification, its two-week re-arming, turning off and on, and the end-date path of
 * AlarmReceiverService. The second test checks the prompts that refuse enabling: missing
 * instructions, a week interval outside 1 to 4, and a supplemental reminder never set.
 */
package com.dalroto.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.MainActivity;
import com.dalroto.activities.ReminderActivity;
import com.dalroto.activities.ViewImageActivity;
import com.dalroto.model.ReminderIntentAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.orman.sql.C;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DosingReminderTest extends ReminderScreens {

    // Rows of brand 2's reminder (from i/reminders/2) and of its supplemental brand 10's.
    static final int INSTRUCTIONS = 0, INTERVAL = 1, DOSE = 2, TIME = 4, MESSAGE = 5, SUPPLEMENTAL = 6, ENABLED = 10;

    /**
     * Builds the reminder screen for content 2.
     */
    private ReminderActivity open() throws Exception {
        Intent intent = openContent(2, "Dosing reminder");
        return Robolectric.buildActivity(ReminderActivity.class, intent).setup().get();
    }

    /**
     * Toggles the row's reminder_row_toggle_button, the same button the checks read back.
     */
    private static void toggle(ListView list, int position) {
        toggle(list, position, R.id.reminder_row_toggle_button);
    }

    /**
     * Fills the rows needed for enabling, in list order: instructions, a 2-week interval, the
     * first dose option, 21:30 and the message.
     */
    private static void fillIn(ListView list) {
        tap(list, INSTRUCTIONS);
        type("With a glass of water");
        tap(list, INTERVAL);
        type("2");
        tap(list, DOSE);
        pick(0);
        tap(list, TIME);
        time(21, 30);
        tap(list, MESSAGE);
        type("Time for Zelorin");
    }

    @Test
    public void theReminderRowSetsTheAlarmAndItsNotificationOpensTheReminder() throws Exception {
        ReminderActivity reminder = open();
        ListView list = loadedList(reminder);
        assertTrue(rowText(list, SUPPLEMENTAL).contains("Dosing table"));
        fillIn(list);
        assertTrue(rowText(list, INTERVAL).contains("Every 2 weeks"));
        assertTrue(rowText(list, DOSE).contains("5 mg"));
        assertTrue(rowText(list, TIME).contains("9:30 PM"));
        tap(list, 7);
        type("Dr. Reyes");
        tap(list, 8);
        type("555-0100");
        tap(list, 9);
        type("RX-778");
        assertTrue(rowText(list, 7).contains("Dr. Reyes") && rowText(list, 8).contains("555-0100") && rowText(list, 9).contains("RX-778"));
        // Row 3 opens an image viewer, and the path in its intent must point at a non-empty file.
        tap(list, 3);
        Intent photo = shadowOf(reminder).getNextStartedActivity();
        assertTrue(new java.io.File(photo.getStringExtra(ViewImageActivity.EXTRA_IMAGE_PATH)).length() > 0);

        // The supplemental dose is set on its own screen; its time is one of the parent's times.
        tap(list, SUPPLEMENTAL);
        // The supplemental screen is built from the intent the parent started.
        ReminderActivity supplemental = Robolectric.buildActivity(ReminderActivity.class,
                shadowOf(reminder).getNextStartedActivity()).setup().get();
        ListView sup = loadedList(supplemental);
        tap(sup, 0);
        pick(0);
        tap(sup, 2);
        pick(0);
        tap(sup, 3);
        type("And one tablet of the add-on");
        // Its time row shows 9:30 PM, the parent's time picked in fillIn.
        assertTrue(rowText(sup, 2).contains("9:30 PM"));

        // Enabling asks once for the backup agreement, then for the lock.
        toggle(list, ENABLED);
        assertEquals(reminder.getString(R.string.backup_reminder_title), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(reminder.getString(R.string.reminder_set_password_title), shadowOf(dialog()).getTitle());
        // Cancelling the lock leaves the reminder off; the next try asks for the lock alone.
        press(AlertDialog.BUTTON_NEGATIVE);
        // After the lock prompt is dismissed, the toggle reads back unchecked.
        assertFalse(((ToggleButton) row(list, ENABLED).findViewById(R.id.reminder_row_toggle_button)).isChecked());
        toggle(list, ENABLED);
        assertEquals(reminder.getString(R.string.reminder_set_password_title), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The lock setup screen is started for a result; RESULT_OK returned to the reminder lets
        // the alarm be scheduled.
        Intent lock = shadowOf(reminder).getNextStartedActivityForResult().intent;
        assertEquals(ConfigureLockScreenActivity.class.getName(), lock.getComponent().getClassName());
        shadowOf(reminder).receiveResult(lock, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).size() == 1));

        ScheduledAlarm alarm = alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The first trigger is at 21:30 and in the future, whatever time the test runs.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // The alarm becomes the notification and is set again two weeks on.
        Notification notification = deliver(alarm);
        assertEquals("Time for Zelorin", text(notification));
        ScheduledAlarm next = alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).get(0);
        // Exact with no tolerance: 14 × 86400000 = 1209600000 ms after the first trigger.
        assertEquals(alarm.triggerAtTime + 14 * 86400000L, next.triggerAtTime);

        Intent tap = tapped(notification);
        assertTrue(tap.getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false));
        ReminderActivity fromNotification = Robolectric.buildActivity(ReminderActivity.class, tap).setup().get();
        assertTrue(rowText(loadedList(fromNotification), MESSAGE).contains("Time for Zelorin"));
        // Going back from a launch by notification starts MainActivity.
        fromNotification.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(fromNotification).getNextStartedActivity().getComponent().getClassName());

        // Turning it off removes its alarms; on again (the lock now set up), they come back.
        toggle(loadedList(fromNotification), ENABLED);
        assertTrue(alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).isEmpty());
        // With the lock already enabled, enabling again needs no prompts, and the alarm is
        // expected back.
        LockScreen.setRecentsAndBookmarksEnabled(app(), true);
        toggle(loadedList(fromNotification), ENABLED);
        assertTrue(waitFor(() -> alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).size() == 1));

        // At its end date an alarm's recorded action is dropped.
        Intent last = shadowOf(alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).get(0).operation).getSavedIntent();
        // The alarm's intent action is stored as a ReminderIntentAction row.
        assertFalse(ReminderIntentAction.findAll(ReminderIntentAction.class, C.eq("intent_action", last.getAction())).isEmpty());
        // An end date 1 ms in the past, handled directly by the service instance, must delete that
        // row.
        last.putExtra(AlarmReceiverService.EXTRA_END_DATE_MILLISECONDS, System.currentTimeMillis() - 1);
        AlarmReceiverService.getInstance(app()).onHandleIntent(last);
        assertNull(ReminderIntentAction.find(ReminderIntentAction.class, C.eq("intent_action", last.getAction())));
    }

    @Test
    public void enablingIsRefusedWhileARequiredFieldIsMissing() throws Exception {
        ReminderActivity reminder = open();
        ListView list = loadedList(reminder);

        toggle(list, ENABLED);
        assertEquals(reminder.getString(R.string.reminder_enter_instructions), shadowOf(dialog()).getMessage());
        assertFalse(((ToggleButton) row(list, ENABLED).findViewById(R.id.reminder_row_toggle_button)).isChecked());

        // The week interval takes 1 to 4 only; the prompt comes back until one is given.
        tap(list, INTERVAL);
        // 5 is above the range and the message asks for a lower number; after OK, an empty entry
        // asks for a higher one.
        type("5");
        assertEquals(reminder.getString(R.string.invalid_dosing_input_description, "lower"), shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        type("");
        assertEquals(reminder.getString(R.string.invalid_dosing_input_description, "higher"), shadowOf(dialog()).getMessage());

        // Complete except for the supplemental reminder, never opened: refused, nothing scheduled.
        fillIn(list);
        toggle(list, ENABLED);
        // Every other field is filled, yet the missing supplemental dose refuses enabling before
        // any alarm is set.
        assertEquals(reminder.getString(R.string.choose_supplemental_dose, "dose", "more dosing help"), shadowOf(dialog()).getMessage());
        assertTrue(alarmsWith(AlarmReceiverService.EXTRA_REMINDER_ID).isEmpty());
    }
}
