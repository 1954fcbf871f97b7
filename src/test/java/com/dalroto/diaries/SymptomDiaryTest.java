package com.dalroto.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dalroto.R;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.activities.DiaryEntryActivity;
import com.dalroto.activities.DiaryNotificationSettings;
import com.dalroto.activities.ViewToeDiaryActivity;
import com.dalroto.dialogs.DateTimePickerDialog;
import com.dalroto.model.DiaryEntry;
import com.dalroto.model.Brand;
import com.dalroto.model.Diary;
import com.dalroto.model.DiaryType;
import com.dalroto.model.DiaryTypeLabel;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.orman.mapper.C;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hirondelle.date4j.DateTime;

@RunWith(RobolectricTestRunner.class)
public class SymptomDiaryTest extends DiariesTestBase {

    /** Brand 3's diary row, enabled behind the lock and the lock box password. */
    static ActivityController<ViewToeDiaryActivity> enabledDiary() throws Exception {
        ActivityController<ViewToeDiaryActivity> c = openContent(3, "Symptom diary", ViewToeDiaryActivity.class);
        ViewToeDiaryActivity screen = c.get();
        screen.findViewById(R.id.enable_diary).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // set a password first
        Intent configure = next(screen, ConfigureLockScreenActivity.class);
        configureLock(screen);
        shadowOf(screen).receiveResult(configure, Activity.RESULT_OK, null);
        enter(dialog(), PASSWORD);
        assertTrue(waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null));
        return c;
    }

    @Test
    public void enablingFetchesAndSavesTheDiaryThenPauseResumeAndDeleteFromTheMenu() throws Exception {
        ActivityController<ViewToeDiaryActivity> c = openContent(3, "Symptom diary", ViewToeDiaryActivity.class);
        ViewToeDiaryActivity screen = c.get();
        assertEquals("Keep track of how your skin feels each day and share it with your doctor.",
                ((TextView) screen.findViewById(R.id.intro_text)).getText().toString());
        assertNull(menu(screen).findItem(R.id.menu_new_entry));

        // Without the lock the user is sent to set it; then a wrong lock box password is refused.
        screen.findViewById(R.id.enable_diary).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent configure = next(screen, ConfigureLockScreenActivity.class);
        configureLock(screen);
        shadowOf(screen).receiveResult(configure, Activity.RESULT_OK, null);
        enter(dialog(), "wrong-pass");
        assertTrue(waitFor(() -> screen.getString(R.string.incorrect_password).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(Brand.findByBrandId(3).getDiary());

        screen.findViewById(R.id.enable_diary).performClick();
        enter(dialog(), PASSWORD);
        assertTrue(waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CaldroidFragment));
        assertEquals(View.GONE, screen.findViewById(R.id.diary_content).getVisibility());

        Diary diary = Brand.findByBrandId(3).getDiary();
        List<DiaryType> types = DiaryType.findAll(DiaryType.class, C.eq("diary", diary.id),
                new String[]{"+DiaryType.sortNumber"});
        assertEquals(4, types.size());
        String[] names = {"slider", "picker", "note", "slider"};
        int[] labels = {4, 2, 0, 6};
        for (int i = 0; i < 4; i++) {
            assertEquals(300 + i + 1, types.get(i).diaryTypeId);
            assertEquals(names[i], types.get(i).name);
            assertEquals(labels[i], DiaryTypeLabel.findAll(DiaryTypeLabel.class, C.eq("type", types.get(i).id)).size());
        }
        assertEquals(12, types.get(1).maxPickerValue);
        assertTrue(diary.notificationsEnabled);

        // Pause asks first; then resume shows instead of pause.
        assertTrue(visible(screen, R.id.menu_pause_diary));
        select(screen, R.id.menu_pause_diary);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(Diary.findById(Diary.class, diary.id).notificationsEnabled);
        assertFalse(visible(screen, R.id.menu_pause_diary));
        assertTrue(visible(screen, R.id.menu_resume_diary));
        select(screen, R.id.menu_resume_diary);
        assertTrue(Diary.findById(Diary.class, diary.id).notificationsEnabled);
        assertTrue(visible(screen, R.id.menu_pause_diary));

        // Delete removes the diary with its types and shows the introduction again.
        select(screen, R.id.menu_delete_diary);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(Brand.findByBrandId(3).getDiary());
        assertTrue(DiaryType.findAll(DiaryType.class, C.eq("diary", diary.id)).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.diary_content).getVisibility());
        assertNull(menu(screen).findItem(R.id.menu_new_entry));
    }

    @Test
    public void aNewEntrySavesTheSliderPickerTableDateAndNoteAndTheCalendarMarksItsDay() throws Exception {
        ActivityController<ViewToeDiaryActivity> c = enabledDiary();
        ViewToeDiaryActivity screen = c.get();
        select(screen, R.id.menu_new_entry);
        DiaryEntryActivity entry = build(next(screen, DiaryEntryActivity.class), DiaryEntryActivity.class).get();
        LinearLayout form = entry.findViewById(R.id.diary_content);

        ((SeekBar) form.findViewWithTag("1S").findViewById(R.id.seek_bar)).setProgress(70);
        assertEquals("Worst ever", ((TextView) form.findViewWithTag("1S").findViewById(R.id.four_label)).getText().toString());
        form.findViewWithTag("2P").findViewById(R.id.choose_button).performClick();
        shadowOf(dialog()).clickOnItem(6); // "7 times"
        clickableText(form.findViewWithTag("4T"), "Good").performClick();
        entry.findViewById(R.id.edit_notes).performClick();
        enter(dialog(), "Slept badly");

        entry.findViewById(R.id.date_button).performClick();
        DateTimePickerDialog picker = (DateTimePickerDialog) dialog();
        ((DatePicker) find(picker.getWindow().getDecorView(), DatePicker.class)).updateDate(2024, Calendar.MARCH, 5);
        TimePicker time = (TimePicker) find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mar 5, 2024 9:30 AM", ((Button) entry.findViewById(R.id.date_button)).getText().toString());

        select(entry, R.id.menu_diary_entry_save);
        assertTrue(entry.isFinishing());
        Diary diary = Brand.findByBrandId(3).getDiary();
        Map<Long, DiaryEntry> saved = new HashMap<>();
        for (DiaryEntry e : DiaryEntry.findAll(DiaryEntry.class, C.eq("diary", diary.id))) {
            saved.put(DiaryType.findById(DiaryType.class, e.diaryType.id).diaryTypeId, e);
        }
        assertEquals(4, saved.size());
        assertEquals(0.7, saved.get(301L).value, 1e-9);
        assertEquals(7.0, saved.get(302L).value, 1e-9);
        assertEquals(0.8, saved.get(304L).value, 1e-9);
        assertEquals("Slept badly", saved.get(301L).notes);
        Calendar when = Calendar.getInstance();
        when.setTime(saved.get(302L).created);
        assertEquals(2024, when.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, when.get(Calendar.MONTH));
        assertEquals(5, when.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));

        c.pause().resume();
        CaldroidFragment calendar = (CaldroidFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(calendar.getBackgroundForDateTimeMap().toString(), calendar.getBackgroundForDateTimeMap().containsKey(new DateTime(2024, 3, 5, 0, 0, 0, 0)));
    }

    @Test
    public void aFutureDayIsRefusedAndAnEntryLeftWithoutSavingStoresNothing() throws Exception {
        ViewToeDiaryActivity screen = enabledDiary().get();
        CaldroidFragment calendar = (CaldroidFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        calendar.getCaldroidListener().onSelectDate(new Date(System.currentTimeMillis() + 86400000L * 2), null);
        assertEquals(screen.getString(R.string.select_todays_date), shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        day.set(Calendar.HOUR_OF_DAY, 0);
        calendar.getCaldroidListener().onSelectDate(day.getTime(), null);
        Intent open = next(screen, DiaryEntryActivity.class);
        Calendar carried = Calendar.getInstance();
        carried.setTimeInMillis(open.getLongExtra(DiaryEntryActivity.EXTRA_DIARY_DATE, 0));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), carried.get(Calendar.DAY_OF_YEAR));

        DiaryEntryActivity entry = build(open, DiaryEntryActivity.class).get();
        entry.onBackPressed();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(entry.isFinishing());
        assertTrue(DiaryEntry.findAll(DiaryEntry.class).isEmpty());
    }

    @Test
    public void notificationSettingsRegisterTheAlarmWhoseNotificationOpensANewEntry() throws Exception {
        ViewToeDiaryActivity screen = enabledDiary().get();
        assertTrue(visible(screen, R.id.menu_notification_settings));
        select(screen, R.id.menu_notification_settings);
        Intent open = next(screen, DiaryNotificationSettings.class);
        DiaryNotificationSettings settings = build(open, DiaryNotificationSettings.class).get();

        settings.findViewById(R.id.type_button).performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Weekly", ((Button) settings.findViewById(R.id.type_button)).getText().toString());
        TimePicker time = settings.findViewById(R.id.timePicker);
        time.setCurrentHour(8);
        time.setCurrentMinute(15);
        settings.findViewById(R.id.set).performClick();
        assertTrue(settings.isFinishing());

        Diary diary = Brand.findByBrandId(3).getDiary();
        assertEquals(Diary.NotificationType.Weekly.getValue(), diary.notificationType);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis() + 6 * 86400000L);

        // The alarm fires: its notification opens a new entry of this diary.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmReceiver().onReceive(app(), fired);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        DiaryEntryActivity entry = build(tap, DiaryEntryActivity.class).get();
        assertFalse(entry.isFinishing());
        assertNotNull(((LinearLayout) entry.findViewById(R.id.diary_content)).findViewWithTag("1S"));

        // Turned off, no alarm remains.
        settings = build(open, DiaryNotificationSettings.class).get();
        ((ToggleButton) settings.findViewById(R.id.toggleButton)).setChecked(false);
        settings.findViewById(R.id.set).performClick();
        assertFalse(Diary.findById(Diary.class, diary.id).notificationsEnabled);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            assertFalse(shadowOf(a.operation).getSavedIntent().hasExtra(AlarmReceiverService.EXTRA_DIARY_ID)
                    && shadowOf(a.operation).getSavedIntent().getAction().equals("diary"));
        }
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View clickableText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
