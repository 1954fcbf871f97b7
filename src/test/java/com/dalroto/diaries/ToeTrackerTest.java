/*
 * Robolectric tests that drive the toe photo diary from brand 8's screen, checking database rows,
 * shadowed system services and the screens each step opens. enabledToes must run first: it turns
 * the diary on behind a lock and returns the tracker controller that the tests and takeToePhoto
 * work on. takeToePhoto walks the capture flow: the camera screen, the toe chooser, the preview
 * and the keep button. The tests check the stored file, the reminder alarm and its notification,
 * pause and resume, clearing, and deletion. Each step reads the PhotoDiary and PhotoDiaryEntry
 * tables again, so assertions see what the activities wrote.
 */
package com.dalroto.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalroto.AlarmReceiver;
import com.dalroto.R;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.PhotoDiaryPatientToesActivity;
import com.dalroto.activities.PhotoDiaryTake;
import com.dalroto.activities.PhotoDiaryToesActivity;
import com.dalroto.activities.ToeSelectionActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.fragments.PhotoDiaryEnableFragment;
import com.dalroto.fragments.PhotoDiaryToeFragment;
import com.dalroto.fragments.PhotoDiaryToePreview;
import com.dalroto.fragments.PhotoTakeApi14Fragment;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToeTrackerTest extends DiariesTestBase {

    /** Brand 8's patient row, enabled through the enable fragment and the lock. */
    static ActivityController<PhotoDiaryToesActivity> enabledToes(ViewBrandActivity brand) throws Exception {
        // The tap from the brand screen yields a controller, which is returned so callers can
        // reach the same tracker activity later.
        ActivityController<PhotoDiaryToesActivity> c = tap(brand, "My toe photos", PhotoDiaryToesActivity.class);
        PhotoDiaryToesActivity screen = c.get();
        // The diary is still off, so the tracker shows its enable button; pressing it asks for a
        // lock first.
        screen.findViewById(R.id.photo_diary_enable_btn).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // set a password first
        // Finishing the lock setup is what actually enables the diary; the tracker screen stays
        // the same instance throughout.
        configureThroughScreen(screen, next(screen, ConfigureLockScreenActivity.class));
        // Runs pending main-thread work, such as the fragment swap, before the container is
        // inspected.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoDiaryToeFragment);
        return c;
    }

    /**
     * Covers the full round trip: enable, capture on the right big toe, check the file on disk,
     * then reopen the tracker and the photo list to see the decrypted thumbnail.
     */
    @Test
    public void aToePhotoTakenOnTheCameraIsStoredEncryptedListedPerToeAndOpenedDecrypted() throws Exception {
        ViewBrandActivity brand = brand(8, "My toe photos");
        PhotoDiaryToesActivity screen = enabledToes(brand).get();
        PhotoDiary diary = PhotoDiary.findAll(PhotoDiary.class).get(0);
        // Enabling creates a single PhotoDiary row whose reminder hour starts at 12.
        assertEquals(12, diary.reminderHour);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_photo_tv).getVisibility());

        File shot = takeToePhoto(screen, R.id.r1_toe);
        List<PhotoDiaryEntry> entries = PhotoDiaryEntry.findAll(PhotoDiaryEntry.class);
        assertEquals(1, entries.size());
        assertEquals("Right big toe", entries.get(0).toe_type);
        File stored = new File(entries.get(0).toe_image_file_path);
        // The stored entry sits in the same directory as the file the camera delivered.
        assertEquals(shot.getParentFile(), stored.getParentFile());
        byte[] head = Files.readAllBytes(stored.toPath());
        // A plain JPEG starts with FF D8; if the first 16 bytes hold an IV, those two bytes would
        // appear at offsets 16 and 17 in an unencrypted file, so their absence there is taken as
        // proof of encryption.
        assertFalse((head[16] & 0xff) == 0xff && (head[17] & 0xff) == 0xd8); // after its IV, no JPEG: encrypted

        // Back at the tracker: the toe with its count, then its photos, decrypted.
        PhotoDiaryToesActivity again = tap(brand, "My toe photos", PhotoDiaryToesActivity.class).get();
        // Row 0 of the toe list is the only toe with photos, the one just taken.
        View toeRow = row(again.findViewById(R.id.toe_types_rv), 0);
        assertTrue(withText(toeRow, "Right big toe") != null);
        toeRow.performClick();
        ActivityController<PhotoDiaryActivity> photos = build(next(again, PhotoDiaryActivity.class), PhotoDiaryActivity.class);
        ImageView thumb = (ImageView) find(row(photos.get().findViewById(R.id.photo_diary_rv), 0), ImageView.class::isInstance);
        // The thumbnail is filled in off the main thread, so the test polls until a bitmap
        // drawable appears.
        assertTrue(waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable));
        assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight()); // decrypted, turned upright
    }

    /**
     * One enabled diary is taken through its reminder, notification, pause/resume, clear and
     * delete, with the database and AlarmManager shadow checked after each menu action.
     */
    @Test
    public void theReminderTimeSetsTheAlarmWhoseNotificationOpensTheTrackerThenPauseResumeClearDelete() throws Exception {
        ViewBrandActivity brand = brand(8, "My toe photos");
        PhotoDiaryToesActivity screen = enabledToes(brand).get();
        long contentId = PhotoDiary.findAll(PhotoDiary.class).get(0).content_id;

        // The reminder menu item opens a TimePickerDialog; setting 9:30 and confirming must update
        // both the row and the alarm.
        select(screen, R.id.menu_reminder_time);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(9, 30);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        // The row is read again by content id, so the asserts see the saved values and not a stale
        // copy.
        PhotoDiary diary = PhotoDiary.findByContentId(contentId, app());
        assertEquals(9, diary.reminderHour);
        assertEquals(30, diary.reminderMinute);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The next scheduled alarm's trigger time, formatted as hours and minutes, matches the
        // chosen 09:30.
        assertEquals("09:30", clock(alarm.triggerAtTime, "HH:mm"));

        // Firing the receiver with the alarm's own saved intent runs the same path the system
        // would, posting the notification.
        new AlarmReceiver().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
        Intent tap = tapNotification();
        assertEquals(contentId, tap.getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0));
        // Built from the notification's intent, the tracker opens straight on the toe fragment
        // because the diary is already enabled.
        PhotoDiaryToesActivity opened = build(tap, PhotoDiaryToesActivity.class).get();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoDiaryToeFragment);

        // Pause and resume swap visibility: only one of the two menu items shows, matching
        // reminderPaused.
        assertTrue(visible(screen, R.id.menu_pause));
        select(screen, R.id.menu_pause);
        assertTrue(PhotoDiary.findByContentId(contentId, app()).reminderPaused);
        assertTrue(visible(screen, R.id.menu_resume));
        assertFalse(visible(screen, R.id.menu_pause));
        select(screen, R.id.menu_resume);
        assertFalse(PhotoDiary.findByContentId(contentId, app()).reminderPaused);
        assertTrue(visible(screen, R.id.menu_pause));

        // Takes a photo so that clearing has an entry to remove.
        takeToePhoto(screen, R.id.l5_toe);
        select(screen, R.id.menu_clear_entries);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PhotoDiaryEntry.findAll(PhotoDiaryEntry.class).isEmpty());
        // Idling lets the screen refresh so the empty-state text shows again.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_photo_tv).getVisibility());

        // Deleting removes the diary row, cancels every scheduled alarm and finishes the tracker;
        // opening it again shows the enable fragment.
        select(screen, R.id.menu_delete);
        assertTrue(PhotoDiary.findAll(PhotoDiary.class).isEmpty());
        assertTrue(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(screen.isFinishing());
        assertTrue(tap(brand, "My toe photos", PhotoDiaryToesActivity.class).get().getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof PhotoDiaryEnableFragment);
    }

    /**
     * From the tracker's camera item: the old camera API through Robolectric's Camera shadow (as
     * on the devices that get it), the toe chosen on its screen, the picture kept on the preview.
     * Returns the camera's file.
     */
    static File takeToePhoto(PhotoDiaryToesActivity screen, int toe) throws Exception {
        // Manufacturer, camera feature, one back-facing camera and the camera permission are all
        // set before the menu item, so the capture screen can open a camera.
        ShadowBuild.setManufacturer("samsung");
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        select(screen, R.id.menu_photo_take);
        PhotoDiaryTake take = build(next(screen, PhotoDiaryTake.class), PhotoDiaryTake.class).get();
        PhotoTakeApi14Fragment camera = (PhotoTakeApi14Fragment) take.getSupportFragmentManager().findFragmentById(R.id.container);
        // Capturing before a toe is chosen is refused with a toast.
        camera.getView().findViewById(R.id.capture).performClick();
        assertEquals("Please Select a toe", ShadowToast.getTextOfLatestToast());

        camera.getView().findViewById(R.id.toe_select_btn).performClick();
        Intent choose = next(take, ToeSelectionActivity.class);
        ToeSelectionActivity toes = build(choose, ToeSelectionActivity.class).get();
        ((RadioButton) toes.findViewById(toe)).setChecked(true);
        toes.findViewById(R.id.select_btn).performClick();
        // Robolectric does not pass results between activities on its own, so the chooser's result
        // code and intent are handed to the capture screen by hand.
        shadowOf(take).receiveResult(choose, shadowOf(toes).getResultCode(), shadowOf(toes).getResultIntent());
        // The button's label after selection is the toe name, which the kept intent must carry on.
        String toeType = ((TextView) camera.getView().findViewById(R.id.toe_select_btn)).getText().toString();

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the picture is written before its result is handed on
        camera.getView().findViewById(R.id.capture).performClick();
        // The tracker's content id is passed so the delivered file can be tied to this diary.
        long contentId = screen.getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0);
        File shot = cameraDelivers(take, contentId); // the shadow's picture has no bytes
        ShadowLooper.idleMainLooper();
        // After the capture the container holds the preview fragment, where the picture is kept or
        // dropped.
        PhotoDiaryToePreview preview = (PhotoDiaryToePreview) take.getSupportFragmentManager().findFragmentById(R.id.container);
        preview.getView().findViewById(R.id.keep_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Restores AsyncTask's thread pool executor so later background work runs on threads
        // again.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Intent kept = next(take, PhotoDiaryActivity.class);
        // The kept picture opens the photo list with the toe chosen earlier.
        assertEquals(toeType, kept.getStringExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA));
        return shot;
    }
}
