/*
 * Drives brand 3's symptom diary end to end under Robolectric. It covers enabling the diary behind
 * a lock and password, the four entry types it fetches, entries made through the calendar and the
 * entry form, and the reminder alarm and the notification that the alarm raises. It also covers
 * line, bar and combined charts with a date range, sharing and printing, and the notes list.
 * enabledDiary and setLockFromEnable hold the lock flow, and addEntry saves an entry for a chosen
 * past day so the chart and notes tests have data. drawn is also called by the photo diary test.
 * Entry types are told apart by the ids 301 to 304 and by form tags such as "1S", "2P" and "4T".
 */
package com.dalroto.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.dalroto.activities.PrintDialogActivity;
import com.dalroto.activities.ViewDiaryChartActivity;
import com.dalroto.activities.ViewDiaryNotesActivity;
import com.dalroto.activities.ViewToeDiaryActivity;
import com.dalroto.dialogs.RangeSeekBarDialog;
import com.dalroto.elements.RangeSeekBar;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.orman.mapper.C;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import hirondelle.date4j.DateTime;

@RunWith(RobolectricTestRunner.class)
public class SymptomDiaryTest extends DiariesTestBase {

    /** Brand 3's diary row, enabled behind the lock and the lock box password. */
    static ActivityController<ViewToeDiaryActivity> enabledDiary() throws Exception {
        // Returns only once the fragment container holds a fragment, after the password has been
        // entered.
        ActivityController<ViewToeDiaryActivity> c = openContent(3, "Symptom diary", ViewToeDiaryActivity.class);
        ViewToeDiaryActivity screen = c.get();
        setLockFromEnable(screen);
        enter(dialog(), PASSWORD);
        assertTrue(waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null));
        return c;
    }

    /** Enable without a lock: the user is asked to set one, on the configure screen. */
    static void setLockFromEnable(ViewToeDiaryActivity screen) throws Exception {
        // With no lock set, the enable click raises a dialog whose positive button leads to the
        // configure screen. The caller must then answer the password dialog that follows.
        screen.findViewById(R.id.enable_diary).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        configureThroughScreen(screen, next(screen, ConfigureLockScreenActivity.class));
    }

    @Test
    public void enablingFetchesAndSavesTheDiaryThenPauseResumeAndDeleteFromTheMenu() throws Exception {
        ActivityController<ViewToeDiaryActivity> c = openContent(3, "Symptom diary", ViewToeDiaryActivity.class);
        ViewToeDiaryActivity screen = c.get();
        assertEquals("Keep track of how your skin feels each day and share it with your doctor.",
                ((TextView) screen.findViewById(R.id.intro_text)).getText().toString());
        assertNull(menu(screen).findItem(R.id.menu_new_entry));

        // Without the lock the user is sent to set it; then a wrong lock box password is refused.
        setLockFromEnable(screen);
        // A wrong password shows the incorrect_password toast, and no diary is saved for the
        // brand.
        enter(dialog(), "wrong-pass");
        assertTrue(waitFor(() -> screen.getString(R.string.incorrect_password).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(Brand.findByBrandId(3).getDiary());

        // With the lock now set, pressing enable goes straight to the password dialog.
        screen.findViewById(R.id.enable_diary).performClick();
        enter(dialog(), PASSWORD);
        assertTrue(waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CaldroidFragment));
        // Once enabled, the calendar fills the container and the introduction content is hidden
        // with GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.diary_content).getVisibility());

        Diary diary = Brand.findByBrandId(3).getDiary();
        // The "+" prefix sorts the types by sortNumber in ascending order, so the loop can check
        // them by position.
        List<DiaryType> types = DiaryType.findAll(DiaryType.class, C.eq("diary", diary.id),
                new String[]{"+DiaryType.sortNumber"});
        assertEquals(4, types.size());
        String[] names = {"slider", "picker", "note", "slider"};
        int[] labels = {4, 2, 0, 6};
        // The expected id is 300 + i + 1: i = 0 gives 301, a slider with four labels; i = 2 gives
        // 303, a note with no labels; i = 3 gives 304, a slider with six labels.
        for (int i = 0; i < 4; i++) {
            assertEquals(300 + i + 1, types.get(i).diaryTypeId);
            assertEquals(names[i], types.get(i).name);
            assertEquals(labels[i], DiaryTypeLabel.findAll(DiaryTypeLabel.class, C.eq("type", types.get(i).id)).size());
        }
        // The picker type, 302, allows values up to 12.
        assertEquals(12, types.get(1).maxPickerValue);
        // Notifications are on as soon as the diary is enabled.
        assertTrue(diary.notificationsEnabled);

        // Pause asks first and takes the reminder away; then resume shows instead of pause and sets it again.
        assertTrue(visible(screen, R.id.menu_pause_diary));
        // Pausing asks first, clears notificationsEnabled, swaps the pause item for the resume
        // item and leaves no scheduled alarm at all.
        select(screen, R.id.menu_pause_diary);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(Diary.findById(Diary.class, diary.id).notificationsEnabled);
        assertFalse(visible(screen, R.id.menu_pause_diary));
        assertTrue(visible(screen, R.id.menu_resume_diary));
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Resuming needs no confirmation; it turns notifications back on and schedules exactly one
        // alarm.
        select(screen, R.id.menu_resume_diary);
        assertTrue(Diary.findById(Diary.class, diary.id).notificationsEnabled);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(visible(screen, R.id.menu_pause_diary));

        // Delete removes the diary with its types and shows the introduction again.
        select(screen, R.id.menu_delete_diary);
        // Confirmed deletion removes the diary and its types, shows the introduction again and
        // hides the new-entry item.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(Brand.findByBrandId(3).getDiary());
        assertTrue(DiaryType.findAll(DiaryType.class, C.eq("diary", diary.id)).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.diary_content).getVisibility());
        assertNull(menu(screen).findItem(R.id.menu_new_entry));

        // Opened by its id, as the Lock Box opens it, the diary can be deleted and enabled again.
        screen.findViewById(R.id.enable_diary).performClick();
        enter(dialog(), PASSWORD);
        assertTrue(waitFor(() -> Brand.findByBrandId(3).getDiary() != null));
        // The second screen is built from EXTRA_DIARY_ID alone, not from brand content. After a
        // delete there, enabling from that same screen must create the diary again.
        ViewToeDiaryActivity byId = build(new Intent(app(), ViewToeDiaryActivity.class)
                .putExtra(ViewToeDiaryActivity.EXTRA_DIARY_ID, Brand.findByBrandId(3).getDiary().id), ViewToeDiaryActivity.class).get();
        assertTrue(waitFor(() -> byId.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CaldroidFragment));
        select(byId, R.id.menu_delete_diary);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(Brand.findByBrandId(3).getDiary());
        byId.findViewById(R.id.enable_diary).performClick();
        enter(dialog(), PASSWORD);
        assertTrue(waitFor(() -> Brand.findByBrandId(3).getDiary() != null));
    }

    @Test
    public void aNewEntrySavesTheSliderPickerTableDateAndNoteAndTheCalendarMarksItsDay() throws Exception {
        ActivityController<ViewToeDiaryActivity> c = enabledDiary();
        ViewToeDiaryActivity screen = c.get();
        select(screen, R.id.menu_new_entry);
        DiaryEntryActivity entry = build(next(screen, DiaryEntryActivity.class), DiaryEntryActivity.class).get();
        LinearLayout form = entry.findViewById(R.id.diary_content);

        ((SeekBar) form.findViewWithTag("1S").findViewById(R.id.seek_bar)).setProgress(70);
        // Progress 70 moves the slider's label to "Worst ever", and the value is saved as 0.7
        // below.
        assertEquals("Worst ever", ((TextView) form.findViewWithTag("1S").findViewById(R.id.four_label)).getText().toString());
        form.findViewWithTag("2P").findViewById(R.id.choose_button).performClick();
        shadowOf(dialog()).clickOnItem(6); // "7 times"
        // withText finds the "Good" cell within the "4T" table, which is saved as 0.8 for type
        // 304.
        withText(form.findViewWithTag("4T"), "Good").performClick();
        entry.findViewById(R.id.edit_notes).performClick();
        // The note typed in the notes dialog is stored on the entry of type 301.
        enter(dialog(), "Slept badly");

        entry.findViewById(R.id.date_button).performClick();
        // The date and time pickers are found inside the custom dialog's window. The date is set
        // to 5 March 2024 and the time to 9:30 before confirming.
        DateTimePickerDialog picker = (DateTimePickerDialog) dialog();
        ((DatePicker) find(picker.getWindow().getDecorView(), DatePicker.class::isInstance)).updateDate(2024, Calendar.MARCH, 5);
        TimePicker time = (TimePicker) find(picker.getWindow().getDecorView(), TimePicker.class::isInstance);
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mar 5, 2024 9:30 AM", ((Button) entry.findViewById(R.id.date_button)).getText().toString());

        // Saving finishes the entry screen.
        select(entry, R.id.menu_diary_entry_save);
        assertTrue(entry.isFinishing());
        Diary diary = Brand.findByBrandId(3).getDiary();
        // Saved entries are keyed by their type's diaryTypeId, read by reloading the type with
        // findById. Four keys mean every type, the note type included, got an entry.
        Map<Long, DiaryEntry> saved = new HashMap<>();
        for (DiaryEntry e : DiaryEntry.findAll(DiaryEntry.class, C.eq("diary", diary.id))) {
            saved.put(DiaryType.findById(DiaryType.class, e.diaryType.id).diaryTypeId, e);
        }
        assertEquals(4, saved.size());
        // Slider progress 70 becomes 0.7, picker item index 6 becomes 7.0 and the "Good" cell
        // becomes 0.8. The chosen date and time land in created, checked here on the 302 entry.
        assertEquals(0.7, saved.get(301L).value, 1e-9);
        assertEquals(7.0, saved.get(302L).value, 1e-9);
        assertEquals(0.8, saved.get(304L).value, 1e-9);
        assertEquals("Slept badly", saved.get(301L).notes);
        assertEquals("2024-03-05 09:30", clock(saved.get(302L).created.getTime(), "yyyy-MM-dd HH:mm"));

        // After a pause and resume, the calendar marks 5 March. date4j month 3 is Calendar.MARCH
        // (2) plus one.
        c.pause().resume();
        CaldroidFragment calendar = (CaldroidFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(calendar.getBackgroundForDateTimeMap().toString(), calendar.getBackgroundForDateTimeMap().containsKey(new DateTime(2024, 3, 5, 0, 0, 0, 0)));
    }

    @Test
    public void aFutureDayIsRefusedAndAnEntryLeftWithoutSavingStoresNothing() throws Exception {
        ViewToeDiaryActivity screen = enabledDiary().get();
        CaldroidFragment calendar = (CaldroidFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // A day two days ahead (2 × 86400000 ms) is refused with the select_todays_date dialog,
        // and no activity starts.
        calendar.getCaldroidListener().onSelectDate(new Date(System.currentTimeMillis() + 86400000L * 2), null);
        assertEquals(screen.getString(R.string.select_todays_date), shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A day three days back is accepted, with its hour set to 0 and its minutes left as they
        // are. The date carried in EXTRA_DIARY_DATE is compared by day of year only.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        day.set(Calendar.HOUR_OF_DAY, 0);
        calendar.getCaldroidListener().onSelectDate(day.getTime(), null);
        Intent open = next(screen, DiaryEntryActivity.class);
        Calendar carried = Calendar.getInstance();
        carried.setTimeInMillis(open.getLongExtra(DiaryEntryActivity.EXTRA_DIARY_DATE, 0));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), carried.get(Calendar.DAY_OF_YEAR));

        DiaryEntryActivity entry = build(open, DiaryEntryActivity.class).get();
        // Going back from an unsaved entry asks first; confirming finishes the screen with nothing
        // stored.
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
        // Item 1 of the type dialog is Weekly, and the button then shows that label.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Weekly", ((Button) settings.findViewById(R.id.type_button)).getText().toString());
        TimePicker time = settings.findViewById(R.id.timePicker);
        time.setCurrentHour(8);
        time.setCurrentMinute(15);
        // Setting 8:15 stores the weekly type and finishes the settings screen.
        settings.findViewById(R.id.set).performClick();
        assertTrue(settings.isFinishing());

        Diary diary = Brand.findByBrandId(3).getDiary();
        assertEquals(Diary.NotificationType.Weekly.getValue(), diary.notificationType);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The next alarm is at 08:15 local time and more than six days away, as a weekly reminder
        // should be.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals("08:15", clock(alarm.triggerAtTime, "HH:mm"));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 6 * 86400000L);

        // The alarm fires: its notification opens a new entry of this diary.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's saved intent is handed to a new AlarmReceiver. Tapping the notification it
        // raises opens an entry screen that shows the slider form.
        new AlarmReceiver().onReceive(app(), fired);
        Intent tap = tapNotification();
        DiaryEntryActivity entry = build(tap, DiaryEntryActivity.class).get();
        assertFalse(entry.isFinishing());
        assertNotNull(((LinearLayout) entry.findViewById(R.id.diary_content)).findViewWithTag("1S"));

        // Turned off, no alarm remains.
        settings = build(open, DiaryNotificationSettings.class).get();
        ((ToggleButton) settings.findViewById(R.id.toggleButton)).setChecked(false);
        // A fresh settings screen built from the same intent is switched off. Afterwards no alarm
        // may carry EXTRA_DIARY_ID with the action "diary", while other alarms may stay.
        settings.findViewById(R.id.set).performClick();
        assertFalse(Diary.findById(Diary.class, diary.id).notificationsEnabled);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            assertFalse(shadowOf(a.operation).getSavedIntent().hasExtra(AlarmReceiverService.EXTRA_DIARY_ID)
                    && shadowOf(a.operation).getSavedIntent().getAction().equals("diary"));
        }
    }

    @Test
    public void chartsDrawPerTypeCombinedOrAsBarsInADateRangeAndAreSharedAndPrinted() throws Exception {
        ViewToeDiaryActivity screen = enabledDiary().get();
        // There are two entries. One is five days back with slider 30, picker index 5 and a note;
        // the other is one day back with slider 80 and picker index 7.
        addEntry(screen, 5, 30, 5, "Itchy morning");
        addEntry(screen, 1, 80, 7, null);

        select(screen, R.id.menu_view_charts);
        assertEquals(4, dialog().getListView().getAdapter().getCount()); // three types and the combined chart
        assertEquals("Itch over time", dialog().getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog()).clickOnItem(0);
        ViewDiaryChartActivity chart = build(next(screen, ViewDiaryChartActivity.class), ViewDiaryChartActivity.class).get();
        XYPlot plot = chart.findViewById(R.id.mySimpleXYPlot);
        XYSeries itch = plot.getRegistry().getSeriesList().get(0);
        // The itch series holds both days, oldest first, plotted as the progress over ten: 30
        // gives 3.0 and 80 gives 8.0.
        assertEquals(2, itch.size());
        assertEquals(3.0, itch.getY(0).doubleValue(), 1e-9);
        assertEquals(8.0, itch.getY(1).doubleValue(), 1e-9);
        LineAndPointFormatter line = (LineAndPointFormatter) plot.getRegistry().getSeriesAndFormatterList().get(0).getFormatter();
        assertEquals(Color.argb(255, 0, 102, 204), line.getLinePaint().getColor()); // from line_point_formatter_with_plf1
        assertEquals(Color.argb(255, 0, 51, 153), line.getVertexPaint().getColor());
        assertTrue(plot.getGraph().isLineLabelEnabled(XYGraphWidget.Edge.LEFT) && plot.getGraph().isLineLabelEnabled(XYGraphWidget.Edge.BOTTOM)); // values and dates show
        drawn(plot);
        float room = 32 * plot.getResources().getDisplayMetrics().density; // the left values and the edge dates show whole
        // The grid must be inset at least 32 dp on both sides; at a density of 1.5, for example,
        // that is 48 px.
        assertTrue(plot.getGraph().getGridRect().left >= room && plot.getWidth() - plot.getGraph().getGridRect().right >= room);

        // The date range dialog: the earliest day dragged to 60 % keeps only the later entry.
        select(chart, R.id.menu_date_range);
        RangeSeekBarDialog range = (RangeSeekBarDialog) dialog();
        RangeSeekBar<?> bar = (RangeSeekBar<?>) find(range.getWindow().getDecorView(), RangeSeekBar.class::isInstance);
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_UP, 0.6f);
        // Confirming applies the range to the same plot, so the series is read again from its
        // registry.
        click(range, DialogInterface.BUTTON_POSITIVE);
        itch = plot.getRegistry().getSeriesList().get(0);
        assertEquals(1, itch.size());
        assertEquals(8.0, itch.getY(0).doubleValue(), 1e-9);

        // The bar view swaps the first series' formatter for a BarFormatter and offers the line
        // view back in the menu.
        select(chart, R.id.menu_view_bar_chart);
        assertTrue(plot.getRegistry().getSeriesAndFormatterList().get(0).getFormatter() instanceof BarFormatter);
        drawn(plot);
        assertTrue(visible(chart, R.id.menu_view_line_chart));

        // Share: the screen's picture through the support FileProvider.
        shadowOf(chart.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(chart, R.id.menu_send_email);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming starts an ACTION_SEND whose stream Uri opens through the content resolver and
        // decodes as a bitmap.
        Intent send = shadowOf(chart).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalroto.fileprovider", image.getAuthority());
        assertEquals("/cache/image_attachment.png", image.getPath()); // kept in the app's own cache
        assertNotNull(BitmapFactory.decodeStream(chart.getContentResolver().openInputStream(image)));

        select(chart, R.id.menu_print);
        // Print starts PrintDialogActivity with the image typed image/png, and the print screen
        // stays open once built.
        Intent print = next(chart, PrintDialogActivity.class);
        assertEquals("image/png", print.getType());
        assertFalse(build(print, PrintDialogActivity.class).get().isFinishing());

        // Combined: one series per type, each in its own colour.
        select(screen, R.id.menu_view_charts);
        shadowOf(dialog()).clickOnItem(3);
        Intent combined = next(screen, ViewDiaryChartActivity.class);
        // The combined chart is asked for without EXTRA_DIARY_TYPE_ID. It registers four series,
        // and the first one is drawn green.
        assertFalse(combined.hasExtra(ViewDiaryChartActivity.EXTRA_DIARY_TYPE_ID));
        plot = build(combined, ViewDiaryChartActivity.class).get().findViewById(R.id.mySimpleXYPlot);
        assertEquals(4, plot.getRegistry().size());
        assertEquals(Color.GREEN, ((LineAndPointFormatter) plot.getRegistry().getSeriesAndFormatterList().get(0).getFormatter()).getLinePaint().getColor());
        drawn(plot);
    }

    @Test
    public void notesListInADateRangeAndArePrintedAndEmailed() throws Exception {
        ViewToeDiaryActivity screen = enabledDiary().get();
        // Four entries are saved at 10, 5, 1 and 0 days back; the last one has no note.
        addEntry(screen, 10, 10, 0, "Old note");
        addEntry(screen, 5, 30, 5, "Itchy morning");
        addEntry(screen, 1, 80, 7, "Slept well");
        addEntry(screen, 0, 50, 6, null);

        select(screen, R.id.menu_view_notes);
        ViewDiaryNotesActivity notes = build(next(screen, ViewDiaryNotesActivity.class), ViewDiaryNotesActivity.class).get();
        ListView list = notes.findViewById(R.id.listView);
        // Only the three entries that have a note are listed.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(notes.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(notes, R.id.menu_print_notes);
        // Printing is done once before any range is set, with storage permission granted
        // beforehand.
        next(notes, PrintDialogActivity.class);

        // From six days ago: the older note drops out of the list, the print and the e-mail.
        select(notes, R.id.menu_date_range);
        // The main looper is idled so the range dialog fragment is added and can be found by its
        // "Calendar" tag.
        ShadowLooper.idleMainLooper();
        CaldroidFragment calendar = (CaldroidFragment) notes.getSupportFragmentManager().findFragmentByTag("Calendar");
        calendar.getDialog().findViewById(R.id.start_date).performClick();
        DatePickerDialog start = (DatePickerDialog) dialog();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -6);
        // A start six days back drops the entry from 10 days back and keeps those from 5 and 1
        // days back, listed oldest first.
        start.getDatePicker().updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        click(start, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Itchy morning", ((DiaryEntry) list.getAdapter().getItem(0)).notes);

        select(notes, R.id.menu_print_notes);
        Intent print = next(notes, PrintDialogActivity.class);
        assertEquals("text/plain", print.getType());
        // The printed text is read as UTF-8 from the file whose path is the print intent's data.
        String printed = new String(Files.readAllBytes(new File(print.getData().getPath()).toPath()), "UTF-8");
        assertTrue(printed, printed.contains("Itchy morning") && printed.contains("Slept well") && !printed.contains("Old note"));
        assertFalse(build(print, PrintDialogActivity.class).get().isFinishing());

        select(notes, R.id.menu_email_notes);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The e-mail's text is filtered by the same range as the list and the print.
        Intent mail = shadowOf(notes).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Itchy morning") && text.contains("Slept well") && !text.contains("Old note"));
    }

    /** Saves an entry for the day daysAgo through the calendar and the entry screen. */
    static void addEntry(ViewToeDiaryActivity screen, int daysAgo, int itch, int sleepIndex, String note) {
        // The day moves back daysAgo days and keeps the current time of day. The calendar listener
        // is called directly, as tapping that day would be. sleepIndex is the item position in the
        // picker list, and a null note skips the notes dialog.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        CaldroidFragment calendar = (CaldroidFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        calendar.getCaldroidListener().onSelectDate(day.getTime(), null);
        DiaryEntryActivity entry = build(next(screen, DiaryEntryActivity.class), DiaryEntryActivity.class).get();
        LinearLayout form = entry.findViewById(R.id.diary_content);
        ((SeekBar) form.findViewWithTag("1S").findViewById(R.id.seek_bar)).setProgress(itch);
        form.findViewWithTag("2P").findViewById(R.id.choose_button).performClick();
        shadowOf(dialog()).clickOnItem(sleepIndex);
        if (note != null) {
            entry.findViewById(R.id.edit_notes).performClick();
            enter(dialog(), note);
        }
        select(entry, R.id.menu_diary_entry_save);
    }

    /**
     * Idles 100 ms first so the dialog lays out. The event lands at x = width × fraction and at
     * half the height; for example, a fraction of 0.6 on a 500 px bar gives x = 300. The event is
     * recycled because it was obtained from the pool.
     */
    static void touch(View view, int action, float fraction) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // lets the dialog lay out
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() * fraction, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Draws the plot and fails on any error androidplot logged while rendering it. */
    static void drawn(XYPlot plot) {
        // The log is cleared first, so only errors from this draw count. The bitmap takes the
        // plot's size, so the plot must already be laid out with a non-zero size, or createBitmap
        // throws.
        ShadowLog.clear();
        Bitmap bitmap = Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888);
        plot.draw(new Canvas(bitmap));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg + " " + item.throwable, item.type == Log.ERROR);
        }
    }
}
