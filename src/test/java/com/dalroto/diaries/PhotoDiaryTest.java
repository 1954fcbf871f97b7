/*
 * Drives brand 3's photo diary end to end under Robolectric. It covers enabling the diary behind
 * the lock and password, and taking a photo that is stored encrypted and shown decrypted. It then
 * charts the photo, lists and e-mails its caption, and schedules, fires, pauses and resumes
 * reminders before clearing and deleting the diary. All three tests start from enabledPhotoDiary,
 * which returns the diary screen once its options list shows, and then pick a list entry by
 * position with option: 0 for photos, 1 for charts, 2 for captions and 3 for reminders.
 * takeGenericPhoto returns the file the camera step produced, so the caller can compare it with
 * where the saved entry lives. reminders narrows the alarm manager's scheduled alarms to the diary
 * notification ones, sorted by time, so the reminder test can index them.
 */
package com.dalroto.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalroto.DiaryNotificationReceiver;
import com.dalroto.R;
import com.dalroto.activities.ChartListActivity;
import com.dalroto.activities.GenericDiaryNotificationSettings;
import com.dalroto.activities.ViewDiaryChartActivity;
import com.dalroto.activities.ViewDiaryNotesActivity;
import com.androidplot.xy.XYPlot;
import com.roomorama.caldroid.CaldroidFragment;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.PhotoDiaryTake;
import com.dalroto.activities.ViewDiaryGenericActivity;
import com.dalroto.fragments.DiaryOptionsFragment;
import com.dalroto.fragments.PhotoDiaryGenericPreview;
import com.dalroto.fragments.PhotoTakeApi21Fragment;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import hirondelle.date4j.DateTime;

@RunWith(RobolectricTestRunner.class)
public class PhotoDiaryTest extends DiariesTestBase {

    /** Brand 3's photo diary row, enabled behind the lock and the lock box password. */
    static ActivityController<ViewDiaryGenericActivity> enabledPhotoDiary() throws Exception {
        // Content 3 is opened under the "Photo diary" title, and the intro text is polled with
        // waitFor before the enable button is pressed.
        ActivityController<ViewDiaryGenericActivity> c = openContent(3, "Photo diary", ViewDiaryGenericActivity.class);
        ViewDiaryGenericActivity screen = c.get();
        assertTrue(waitFor(() -> ((TextView) screen.findViewById(R.id.intro_text)).getText().toString()
                .equals("Take a photo of the treated area each day to see your progress.")));
        screen.findViewById(R.id.enable_diary).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // set a password first
        // The lock setup screen that the enable flow started is completed first, and only then is
        // the password dialog answered with PASSWORD.
        configureThroughScreen(screen, next(screen, ConfigureLockScreenActivity.class));
        enter(dialog(), PASSWORD);
        // The options fragment found under DiaryOptionsFragment.TAG is what callers wait for,
        // because option reads its list from that fragment's view.
        assertTrue(waitFor(() -> screen.getFragmentManager().findFragmentByTag(DiaryOptionsFragment.TAG) != null));
        return c;
    }

    /**
     * Clicks the options row at an adapter position. A RecyclerView creates its view holders only
     * after it is measured and laid out, so the list is forced to an exact 480 by 800 pixel size
     * first; without that, findViewHolderForAdapterPosition returns null and the click throws.
     */
    static void option(ViewDiaryGenericActivity screen, int position) {
        RecyclerView options = screen.getFragmentManager().findFragmentByTag(DiaryOptionsFragment.TAG).getView().findViewById(R.id.diary_options);
        options.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 480, 800);
        options.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aNewPhotoIsSavedEncryptedWithItsCaptionAndOpensDecrypted() throws Exception {
        ActivityController<ViewDiaryGenericActivity> c = enabledPhotoDiary();
        ViewDiaryGenericActivity screen = c.get();
        // The first stored photo diary is taken as the one just enabled, and the enable flow above
        // must have marked it enabled.
        PhotoDiary diary = PhotoDiary.findAll(PhotoDiary.class).get(0);
        assertTrue(diary.enabled);

        option(screen, 0);
        ActivityController<PhotoDiaryActivity> photos = build(next(screen, PhotoDiaryActivity.class), PhotoDiaryActivity.class);
        // Before any photo is saved, the photos screen shows its empty-state text.
        assertEquals(View.VISIBLE, photos.get().findViewById(R.id.photo_diary_empty_tv).getVisibility());
        File shot = takeGenericPhoto(photos.get(), "Left arm, day one");

        // Entries are reloaded by the diary's content id, so the checks see what the save actually
        // stored rather than the object held in diary.
        List<PhotoDiaryEntry> entries = PhotoDiary.findByContentId(diary.content_id, app()).entries;
        assertEquals(1, entries.size());
        PhotoDiaryEntry entry = entries.get(0);
        assertEquals("Left arm, day one", entry.getCaption());
        File stored = new File(entry.getPhotoURL());
        // The stored file must sit in the same folder as the camera's shot and be longer than the
        // 16 leading bytes read as the IV.
        assertTrue(stored.getPath(), stored.getParentFile().equals(shot.getParentFile()) && stored.length() > 16);
        byte[] head = Files.readAllBytes(stored.toPath());
        // A JPEG begins with the bytes 0xFF 0xD8. Masking with 0xff turns Java's signed bytes into
        // the range 0 to 255 so they compare with those values.
        assertFalse((head[16] & 0xff) == 0xff && (head[17] & 0xff) == 0xd8); // after its IV, no JPEG: encrypted

        // The photos screen is paused and resumed before row 0 is read, so its list reflects the
        // saved entry.
        photos.pause().resume();
        ImageView thumb = (ImageView) find(row(photos.get().findViewById(R.id.photo_diary_rv), 0), ImageView.class::isInstance);
        assertTrue(waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable)); // decrypted
        assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight()); // the picture turned upright
        thumb.performClick();
        // Clicking the thumbnail opens a dialog whose message is the caption typed in the preview.
        assertEquals("Left arm, day one", shadowOf(dialog()).getMessage().toString());

        c.pause().resume();
        CaldroidFragment calendar = (CaldroidFragment) screen.getSupportFragmentManager().findFragmentById(R.id.calendar_diary_frame);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, while date4j's DateTime month counts from 1, hence the +1:
        // in March, Calendar.MONTH is 2 and the key is built with 3. The time fields are zero
        // because the map is keyed by day.
        assertTrue(calendar.getBackgroundForDateTimeMap().containsKey(
                new DateTime(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0)));
    }

    @Test
    public void theOptionsLeadToTheChartAndTheCaptions() throws Exception {
        // One captioned photo is saved first, so the chart and the captions list each have exactly
        // one item to show.
        ViewDiaryGenericActivity screen = enabledPhotoDiary().get();
        option(screen, 0);
        takeGenericPhoto(build(next(screen, PhotoDiaryActivity.class), PhotoDiaryActivity.class).get(), "Evening");

        option(screen, 1);
        ChartListActivity charts = build(next(screen, ChartListActivity.class), ChartListActivity.class).get();
        ListView list = ((ListFragment) charts.getSupportFragmentManager().findFragmentById(R.id.chart_list_container)).getListView();
        // The photo chart is the last entry of the chart list, so its index is the count minus 1.
        assertEquals("Skin photos", list.getAdapter().getItem(list.getAdapter().getCount() - 1));
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        ViewDiaryChartActivity chart = build(next(charts, ViewDiaryChartActivity.class), ViewDiaryChartActivity.class).get();
        XYPlot plot = chart.findViewById(R.id.mySimpleXYPlot);
        assertEquals(1, plot.getRegistry().size()); // one bar per photo of the day
        // Renders the plot and fails on any error logged while drawing it.
        SymptomDiaryTest.drawn(plot);
        assertFalse(visible(chart, R.id.menu_view_line_chart)); // locked to bars

        option(screen, 2);
        ViewDiaryNotesActivity captions = build(next(screen, ViewDiaryNotesActivity.class), ViewDiaryNotesActivity.class).get();
        assertEquals(1, ((ListView) captions.findViewById(R.id.listView)).getAdapter().getCount());
        // One photo gives one caption row. E-mailing it after confirming sends a text that
        // contains that caption.
        select(captions, R.id.menu_email_notes);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(captions).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Evening"));
    }

    @Test
    public void reminderTimesScheduleNotificationsThatOpenTheDiaryThenPauseResumeClearAndDelete() throws Exception {
        // Option 3 opens the reminder settings. The starting intent is kept in open so that a
        // result can be delivered for it later.
        ViewDiaryGenericActivity screen = enabledPhotoDiary().get();
        option(screen, 3);
        Intent open = next(screen, GenericDiaryNotificationSettings.class);
        ActivityController<GenericDiaryNotificationSettings> settings = build(open, GenericDiaryNotificationSettings.class);
        RecyclerView rows = settings.get().findViewById(R.id.recyclerview_setting_items);
        // Row 0 reports the frequency, rows 1 to 3 are the three time rows starting with
        // "Morning", and row 4 holds the on switch.
        assertEquals("3 times a day", ((TextView) row(rows, 0).findViewById(R.id.accessory_text)).getText().toString());
        assertEquals("Morning", ((TextView) row(rows, 1).findViewById(R.id.textView_label)).getText().toString());
        setTime(rows, 1, 8, 0);
        setTime(rows, 2, 13, 0);
        Switch enabled = row(rows, 4).findViewById(R.id.accessory_switch);
        enabled.setChecked(true); // refused while a time is missing
        // The refusal appears as a dialog with missing_times_message, and the switch is turned
        // back off.
        assertEquals(app().getString(R.string.missing_times_message), shadowOf(dialog()).getMessage().toString());
        assertFalse(enabled.isChecked());
        setTime(rows, 3, 20, 30);
        enabled.setChecked(true);
        settings.pause();
        // Results are not routed between activities built on their own, so a cancelled result is
        // delivered to the diary screen by hand after the settings screen pauses. After that,
        // three reminders exist, one for each time set.
        shadowOf(screen).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertEquals(3, reminders().size());

        // A reminder fires: its notification opens this diary, and it comes again the next day.
        ShadowAlarmManager.ScheduledAlarm first = reminders().get(0);
        // The earliest reminder's saved intent is handed to a new receiver, as the alarm would
        // deliver it.
        new DiaryNotificationReceiver().onReceive(app(), shadowOf(first.operation).getSavedIntent());
        Intent tap = tapNotification();
        assertEquals(ViewDiaryGenericActivity.class.getName(), tap.getComponent().getClassName());
        // The two defaults differ, 0 and -1, so a missing extra on either side fails the check
        // instead of matching.
        assertEquals(screen.getIntent().getLongExtra(ViewDiaryGenericActivity.EXTRA_CONTENT_ID, 0), tap.getLongExtra(ViewDiaryGenericActivity.EXTRA_CONTENT_ID, -1));
        assertEquals(3, reminders().size());
        // The fired reminder is set again 86400000 ms, one day, later, which makes it the latest
        // and sorts it to index 2. For example, alarms at 8:00, 13:00 and 20:30 become 13:00,
        // 20:30 and 8:00 the next day.
        assertEquals(first.triggerAtTime + 86400000L, reminders().get(2).triggerAtTime);

        assertTrue(visible(screen, R.id.menu_pause_diary));
        // Pausing asks for confirmation and removes all three reminders; resuming sets them again
        // without asking.
        select(screen, R.id.menu_pause_diary);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(reminders().isEmpty());
        assertTrue(visible(screen, R.id.menu_resume_diary));
        select(screen, R.id.menu_resume_diary);
        assertEquals(3, reminders().size());
        assertTrue(visible(screen, R.id.menu_pause_diary));

        option(screen, 0);
        // A photo is added first so that clearing has an entry to remove. Clearing empties the
        // entries, but the diary stays until the delete below.
        takeGenericPhoto(build(next(screen, PhotoDiaryActivity.class), PhotoDiaryActivity.class).get(), "Before clearing");
        select(screen, R.id.menu_clear_diary);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PhotoDiaryEntry.findAll(PhotoDiaryEntry.class).isEmpty());

        // Confirmed deletion removes the diary row, shows the introduction content again and drops
        // the delete item from the menu.
        select(screen, R.id.menu_delete_diary);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PhotoDiary.findAll(PhotoDiary.class).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.diary_content).getVisibility());
        assertNull(menu(screen).findItem(R.id.menu_delete_diary));
    }

    /** From the photos screen: camera, the picture, its preview with a caption, saved. */
    static File takeGenericPhoto(PhotoDiaryActivity photos, String caption) throws Exception {
        // Runs the path from photos to the take screen, its camera fragment, the preview with a
        // typed caption and back, and returns the camera's file.
        shadowOf(photos.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        select(photos, R.id.menu_photo_take);
        ActivityController<PhotoDiaryTake> taking = build(next(photos, PhotoDiaryTake.class), PhotoDiaryTake.class);
        PhotoDiaryTake take = taking.get();
        PhotoTakeApi21Fragment camera = (PhotoTakeApi21Fragment) take.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(View.GONE, camera.getView().findViewById(R.id.toe_select_btn).getVisibility()); // no toe for a generic diary
        // Leaving and coming back puts a new camera surface in place of the last one.
        taking.pause().resume();
        ViewGroup frame = camera.getView().findViewById(R.id.preview);
        // Counts the SurfaceView children of the preview frame. Exactly one after the pause and
        // resume means the old surface was removed rather than stacked.
        int surfaces = 0;
        for (int i = 0; i < frame.getChildCount(); i++) if (frame.getChildAt(i) instanceof SurfaceView) surfaces++;
        assertEquals(1, surfaces);
        // The content id is read from the photos screen's intent, with 0 as the default, and
        // passed to cameraDelivers, whose file is then handed to onTake.
        File shot = cameraDelivers(take, photos.getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0));
        take.onTake(shot.getAbsolutePath(), 0, 0, "");

        Intent previewIntent = next(take, PhotoDiaryGenericPreview.class);
        // The preview must show the picture before the caption is typed and saved.
        PhotoDiaryGenericPreview preview = build(previewIntent, PhotoDiaryGenericPreview.class).get();
        assertNotNull(((ImageView) preview.findViewById(R.id.generic_preview_iv)).getDrawable());
        ((EditText) preview.findViewById(R.id.generic_caption_et)).setText(caption);
        preview.findViewById(R.id.generic_save_btn).performClick();
        // The preview is polled until it finishes, and then its result code is fed back to the
        // take screen by hand, which makes that screen finish too.
        assertTrue(waitFor(preview::isFinishing));
        shadowOf(take).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);
        assertTrue(take.isFinishing());
        return shot;
    }

    /**
     * Opens the time picker of the given row, sets the hour and minute, and confirms. For example,
     * setTime(rows, 3, 20, 30) sets the row 3 time to 20:30.
     */
    static void setTime(RecyclerView rows, int position, int hour, int minute) {
        row(rows, position).performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        click(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** The photo diary reminders set with the alarm manager, earliest first. */
    static List<ShadowAlarmManager.ScheduledAlarm> reminders() {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Only alarms whose saved intent names DiaryNotificationReceiver as its component are
            // kept. The null check skips intents that carry no component, which would otherwise
            // throw.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(DiaryNotificationReceiver.class.getName())) list.add(a);
        }
        // Sorted by trigger time in ascending order, so index 0 is the earliest reminder.
        list.sort((x, y) -> Long.compare(x.triggerAtTime, y.triggerAtTime));
        return list;
    }
}
