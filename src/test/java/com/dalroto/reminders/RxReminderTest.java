/*
 * Robolectric tests of the prescription refill reminder screen, opened from the intent that a tap
 * on the "Refill reminder" row of the brand with server id 2 starts. Each test fills the form,
 * presses save and reads back the toast, the stored RxPrescription rows and the alarms carrying
 * EXTRA_RX_ID. The first test follows a save through to the alarm, its notification and the screen
 * rebuilt from that notification. The other two show that refused input stores nothing and leaves
 * the edits unsaved, so a back press asks before leaving.
 */
package com.dalroto.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import com.dalroto.AlarmReceiverService;
import com.dalroto.R;
import com.dalroto.activities.RxReminderActivity;
import com.dalroto.model.RxPrescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RxReminderTest extends ReminderScreens {

    private RxReminderActivity open() throws Exception {
        // The screen is built from the intent the brand page started, so it gets whatever extras
        // that tap put on it.
        return Robolectric.buildActivity(RxReminderActivity.class, openContent(2, "Refill reminder")).setup().get();
    }

    private static void fill(RxReminderActivity rx, String remaining) {
        // The boxes and values arrays pair up by index; only the remaining quantity is passed in,
        // so a test can leave it empty.
        int[] boxes = {R.id.rx_name, R.id.rx_number, R.id.rx_quantity, R.id.rx_dosage, R.id.rx_quantity_remaining,
                R.id.days_ahead, R.id.pharmacy, R.id.phone};
        String[] values = {"Zelorin", "4471", "60", "2", remaining, "5", "Harbor Street Pharmacy", "555-0101"};
        for (int i = 0; i < boxes.length; i++) ((EditText) rx.findViewById(boxes[i])).setText(values[i]);
        ((Switch) rx.findViewById(R.id.enabled)).setChecked(true);
    }

    @Test
    public void theRefillReminderIsSavedForTheDaySupplyRunsLowAndItsNotificationOpensIt() throws Exception {
        RxReminderActivity rx = open();
        fill(rx, "30");
        // Taken before the save, so the expected due date can differ from the stored one by the
        // few milliseconds the save takes, which the one-minute check below allows.
        long now = System.currentTimeMillis();
        rx.findViewById(R.id.rx_save).performClick();
        assertEquals(rx.getString(R.string.save_reminder), ShadowToast.getTextOfLatestToast());

        // 30 left at 2 a day, 5 days ahead: 10 days from now.
        RxPrescription saved = RxPrescription.findAll(RxPrescription.class).get(0);
        // The number typed as "4471" is stored as an integer.
        assertEquals(4471, saved.number);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(now);
        due.add(Calendar.DATE, 10);
        assertTrue(Math.abs(saved.reminderDate.getTime() - due.getTimeInMillis()) < 60000);
        ScheduledAlarm alarm = alarmsWith(AlarmReceiverService.EXTRA_RX_ID).get(0);
        // Compared in whole seconds, so a sub-second gap between the stored date and the alarm's
        // trigger time still passes.
        assertEquals(saved.reminderDate.getTime() / 1000, alarm.triggerAtTime / 1000);

        Notification notification = deliver(alarm);
        assertEquals(rx.getString(R.string.rx_notification, "Zelorin"), text(notification));
        // Building the screen from the notification's tap intent shows that the saved prescription
        // is loaded back into the fields.
        RxReminderActivity fromNotification = Robolectric.buildActivity(RxReminderActivity.class, tapped(notification)).setup().get();
        assertEquals("30", ((EditText) fromNotification.findViewById(R.id.rx_quantity_remaining)).getText().toString());
        assertEquals("Harbor Street Pharmacy", ((EditText) fromNotification.findViewById(R.id.pharmacy)).getText().toString());
        // With nothing edited, a back press finishes the screen without any confirm dialog being
        // pressed.
        fromNotification.onBackPressed();
        assertTrue(fromNotification.isFinishing());
    }

    @Test
    public void unsavedChangesAreAskedAboutAndAnInvalidNumberIsNotSaved() throws Exception {
        RxReminderActivity rx = open();
        // An empty remaining quantity makes the save fail with the invalid-input toast.
        fill(rx, "");
        rx.findViewById(R.id.rx_save).performClick();
        assertEquals(rx.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
        assertTrue(RxPrescription.findAll(RxPrescription.class).isEmpty());
        assertTrue(alarmsWith(AlarmReceiverService.EXTRA_RX_ID).isEmpty());

        ((EditText) rx.findViewById(R.id.rx_quantity_remaining)).setText("12");
        rx.onBackPressed();
        // After an edit, back shows the exit confirm; its positive button keeps the screen open.
        assertEquals(rx.getString(R.string.rx_reminder_act_exit_confirm_title), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(rx.isFinishing());
        rx.onBackPressed();
        // The negative button leaves without saving, so the store stays empty.
        press(AlertDialog.BUTTON_NEGATIVE);
        ShadowLooper.idleMainLooper();
        assertTrue(rx.isFinishing());
        assertTrue(RxPrescription.findAll(RxPrescription.class).isEmpty());
    }

    @Test
    public void aZeroDailyDosageIsRefusedAndItsEditsAreStillAskedAbout() throws Exception {
        RxReminderActivity rx = open();
        fill(rx, "30");
        ((EditText) rx.findViewById(R.id.rx_dosage)).setText("0");
        rx.findViewById(R.id.rx_save).performClick();
        assertEquals(rx.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
        assertTrue(RxPrescription.findAll(RxPrescription.class).isEmpty());

        // The refused save leaves the edits unsaved, so back still asks instead of finishing.
        rx.onBackPressed();
        assertEquals(rx.getString(R.string.rx_reminder_act_exit_confirm_title), shadowOf(dialog()).getTitle());
        assertFalse(rx.isFinishing());
    }
}
