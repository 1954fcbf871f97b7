package com.dalroto.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dalroto.AlarmReceiverService;
import com.dalroto.ServerTest;
import com.dalroto.activities.ViewBrandActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** What the reminder tests share: opening a content row, answering dialogs, firing alarms. */
abstract class ReminderScreens extends ServerTest {

    /**
     * AlarmReceiverService keeps the context it was first made with; a process has one
     * application, but Robolectric gives each test a new one, so the instance is dropped.
     */
    @Before
    public void newAlarmReceiverService() throws Exception {
        java.lang.reflect.Field instance = AlarmReceiverService.class.getDeclaredField("alarmReceiverService");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static View findText(View v, CharSequence text) {
        if (v instanceof TextView && v.isShown() && text.toString().contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the brand (by its server id) and taps the content row with this label; returns the intent it starts. */
    static Intent openContent(long brandId, String label) throws Exception {
        Intent intent = new Intent(app(), ViewBrandActivity.class).putExtra(ViewBrandActivity.BRAND_ID, brandId);
        final ViewBrandActivity brand = Robolectric.buildActivity(ViewBrandActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> findText(brand.getWindow().getDecorView(), label) != null));
        View row = findText(brand.getWindow().getDecorView(), label);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        while (shadowOf(brand).getNextStartedActivity() != null) ; // e.g. the brand's pre-content page
        row.performClick();
        return shadowOf(brand).getNextStartedActivity();
    }

    static ListView loadedList(android.app.Activity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        return list;
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest text dialog and presses OK; returns what the field kept. */
    static String type(String text) {
        EditText field = (EditText) shadowOf(dialog()).getView();
        field.setText(text);
        String kept = field.getText().toString();
        press(AlertDialog.BUTTON_POSITIVE);
        return kept;
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    static void toggle(ListView list, int position, int toggleId) {
        ((ToggleButton) row(list, position).findViewById(toggleId)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sets the latest time picker dialog and presses OK. */
    static void time(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sets the pickers of the latest DateTimePickerDialog and presses OK. */
    static void dateTime(Calendar at) {
        View view = shadowOf(dialog()).getView();
        DatePicker date = (DatePicker) first(view, DatePicker.class);
        TimePicker time = (TimePicker) first(view, TimePicker.class);
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        time.setHour(at.get(Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(Calendar.MINUTE));
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static View first(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String rowText(ListView list, int position) {
        return textOf(row(list, position));
    }

    static String textOf(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static List<ScheduledAlarm> alarmsWith(String extra) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : alarms()) if (shadowOf(a.operation).getSavedIntent().hasExtra(extra)) found.add(a);
        return found;
    }

    /**
     * Delivers an alarm as the system does: its PendingIntent must be a broadcast to a receiver the
     * manifest declares, which gets the saved intent. (Robolectric sends no explicit broadcast to a
     * manifest receiver that has no intent filter, so the receiver is called here.) Returns the
     * notification it posted, which must be on the app's channel.
     */
    static Notification deliver(ScheduledAlarm alarm) throws Exception {
        assertTrue("alarm is no broadcast", shadowOf(alarm.operation).isBroadcast());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertNotNull(app().getPackageManager().getReceiverInfo(intent.getComponent(), 0));
        List<Notification> before = notifications();
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
        receiver.onReceive(app(), new Intent(intent));
        ShadowLooper.idleMainLooper();
        List<Notification> posted = notifications();
        posted.removeAll(before);
        assertEquals(1, posted.size());
        assertEquals("mhl_channel", posted.get(0).getChannelId());
        return posted.get(0);
    }

    private static List<Notification> notifications() {
        return new ArrayList<>(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
    }

    /** The intent a tap on the notification starts. */
    static Intent tapped(Notification n) {
        assertTrue(shadowOf(n.contentIntent).isActivity());
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
