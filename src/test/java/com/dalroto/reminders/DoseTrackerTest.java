/*
 * Covers the dose tracker screen: its switch sets and cancels a daily reminder alarm at a picked
 * time, its notification reopens the screen, and its list shows the logged dose images of a chosen
 * date range. The static helpers build the screen from an intent, find its reminder switch, write
 * dose image records dated some days back with an empty photo file, and send a drag as down, move
 * and up touch events. The second test reaches the same screen from the main screen's lock box and
 * checks that the reminder switched on earlier is still on.
 */
package com.dalroto.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.dalroto.AlarmReceiverService;
import com.dalroto.PrivacyScreen;
import com.dalroto.R;
import com.dalroto.activities.DoseImageLogActivity;
import com.dalroto.activities.MainActivity;
import com.dalroto.elements.RangeSeekBar;
import com.dalroto.fragments.LockBoxFragment;
import com.dalroto.model.DoseImage;
import com.dalroto.model.DoseImageLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DoseTrackerTest extends ReminderScreens {

    private static DoseImageLogActivity start(Intent intent) {
        return Robolectric.buildActivity(DoseImageLogActivity.class, intent).setup().get();
    }

    private static Switch reminderSwitch(DoseImageLogActivity log) {
        return (Switch) log.findViewById(R.id.dose_image_log_reminder);
    }

    /** Logs a dose image taken this many days ago (nothing in the app logs them). */
    private static void logged(DoseImageLog log, int daysAgo) throws IOException {
        DoseImage image = new DoseImage();
        image.log = log;
        // The day count is appended so each record gets a distinct data_id; the deletion check
        // later relies on the last character being that count.
        image.data_id = "0312345678901" + daysAgo;
        image.localPath = photo(daysAgo).getPath();
        // Creates an empty file at the path, so the test can see that deleting the dose removes
        // it.
        new FileOutputStream(image.localPath).close();
        image.dose_strength = 5;
        // Dated whole days back, e.g. 3 gives now minus 259200000 ms; the long literal keeps the
        // product from overflowing int.
        image.created = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
        image.save();
    }

    /**
     * One file name per day in the app's files directory, used both to create the photos and to
     * check them.
     */
    private static File photo(int daysAgo) {
        return new File(app().getFilesDir(), "dose-" + daysAgo + ".jpg");
    }

    private static void drag(View bar, float fromX, float toX) {
        // All three events share one down time; the move and the up come 10 and 20 ms later, at
        // half the view's height.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, bar.getHeight() / 2f, 0));
    }

    @Test
    public void theDoseTrackerRemindsDailyAndShowsTheLoggedDosesOfARange() throws Exception {
        DoseImageLogActivity log = start(openContent(3, "Dose photo log"));
        // A new log has no doses, so the empty view shows and the reminder starts off.
        assertTrue(log.findViewById(R.id.dose_image_log_empty).isShown());
        assertFalse(reminderSwitch(log).isChecked());

        // On: the daily reminder at the chosen time, and the brand's log enabled.
        reminderSwitch(log).setChecked(true);
        // The time picked once the switch is on.
        time(20, 45);
        ScheduledAlarm alarm = alarmsWith(AlarmReceiverService.EXTRA_TRACKER_REMINDER).get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        DoseImageLog doseLog = DoseImageLog.findAll(DoseImageLog.class).get(0);
        assertTrue(doseLog.enabled);
        // Three doses are logged: 3 days ago, yesterday and today.
        for (int daysAgo : new int[]{3, 1, 0}) logged(doseLog, daysAgo);

        // Its notification opens the log; the alarm is set again for the next day.
        long now = System.currentTimeMillis();
        Notification notification = deliver(alarm);
        assertEquals(log.getString(R.string.tracker_reminder), text(notification));
        // The next trigger must be one day after the time read before delivery, allowing up to a
        // minute.
        long next = alarmsWith(AlarmReceiverService.EXTRA_TRACKER_REMINDER).get(0).triggerAtTime - now;
        assertTrue(next >= 86400000L && next < 86400000L + 60000);
        Intent tap = tapped(notification);
        assertTrue(tap.getBooleanExtra(DoseImageLogActivity.EXTRA_ACCESSED_FROM_NOTIFICATION, false));
        log = start(tap);
        // The screen opened from the tap lists all three logged doses.
        ListView doses = (ListView) log.findViewById(android.R.id.list);
        assertEquals(3, doses.getAdapter().getCount());

        // The date range, narrowed to today by pulling the first day up to the last.
        log.findViewById(R.id.dose_image_log_range).performClick();
        ShadowLooper.idleMainLooper();
        View bar = shadowOf(dialog()).getView().findViewById(R.id.dateRangeSeekBar);
        // The seek bar is the last child of the dateRangeSeekBar container, and the drag is sent
        // to it.
        bar = ((android.view.ViewGroup) bar).getChildAt(((android.view.ViewGroup) bar).getChildCount() - 1);
        assertTrue(bar instanceof RangeSeekBar);
        // Dragging from the left edge to the right edge pulls the start of the range up to its
        // end, leaving only today.
        drag(bar, 0, bar.getWidth());
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, doses.getAdapter().getCount());

        // A long press on the one row left deletes today's dose, not the first of the whole log.
        doses.getOnItemLongClickListener().onItemLongClick(doses, null, 0, 0);
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        // Two doses remain and none has a data_id ending in 0, which only today's had; today's
        // photo file is gone and yesterday's is kept.
        assertEquals(2, doseLog.getDoseImages().size());
        for (DoseImage left : doseLog.getDoseImages()) assertFalse(left.data_id.endsWith("0"));
        assertFalse(photo(0).exists());
        assertTrue(photo(1).exists());

        // Off: the reminder is cancelled and the log disabled.
        reminderSwitch(log).setChecked(false);
        assertTrue(alarmsWith(AlarmReceiverService.EXTRA_TRACKER_REMINDER).isEmpty());
        // The log is read back from storage so the stored flag is the one checked.
        assertFalse(DoseImageLog.findAll(DoseImageLog.class).get(0).enabled);
    }

    @Test
    public void theLockBoxOpensTheDoseTracker() throws Exception {
        DoseImageLogActivity log = start(openContent(3, "Dose photo log"));
        reminderSwitch(log).setChecked(true);
        time(9, 0);

        // Terms are accepted and two first-run preferences set before MainActivity is built; the
        // navigation spinner then selects position 3, where the lock box fragment is expected.
        PrivacyScreen.didAcceptTermsAndConditions(app());
        app().getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, 0).edit()
                .putBoolean("LOCKBOX_FIRST_TIME_KEY", true).putBoolean("LOCK_SCREEN_ASK_SETUP_KEY", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.spinner_nav)).setSelection(3);
        ShadowLooper.idleMainLooper();
        LockBoxFragment lockBox = (LockBoxFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ExpandableListView list = (ExpandableListView) lockBox.getView().findViewById(R.id.expandable_list_view);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null));
        // The loop has no upper bound, so it relies on a group whose text contains "Dose Tracker".
        int group = 0;
        while (!textOf(list.getExpandableListAdapter().getGroupView(group, true, null, list)).contains("Dose Tracker")) group++;
        View item = list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
        // The first child of that group must show the expected name.
        assertTrue(textOf(item).contains("Avantrix"));
        lockBox.onChildClick(list, item, group, 0, 0);
        // The child click starts the tracker, and a fresh screen is built from that started
        // intent; it must show the switch on and the empty view hidden.
        DoseImageLogActivity fromLockBox = start(shadowOf(main).getNextStartedActivity());
        assertTrue(reminderSwitch(fromLockBox).isChecked());
        assertFalse(fromLockBox.findViewById(R.id.dose_image_log_empty).isShown());
    }
}
