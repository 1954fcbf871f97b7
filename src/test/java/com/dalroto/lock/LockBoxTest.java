/*
 * Robolectric tests of the lock box section: items are saved to the database, the section is
 * opened through its lock, and the expandable list's groups and child taps are checked.
 * openLockBox sets the shared list field, so groups, flat, tap, longPress and reload work only
 * after it. tap returns the activity intent that a child click started, or null when none started.
 * reload forces a refresh by pausing and resuming the main activity, then waits for a new adapter.
 * awaitDeviceSyncs and the recorded server requests let the delete tests line up local rows with
 * the server's ids.
 */
package com.dalroto.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalroto.LockScreen;
import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.activities.AddLockBoxItemActivity;
import com.dalroto.activities.DoseImageLogActivity;
import com.dalroto.activities.HealthNoteActivity;
import com.dalroto.activities.LockScreenActivity;
import com.dalroto.activities.PDFReaderActivity;
import com.dalroto.activities.PhotoDiaryToesActivity;
import com.dalroto.activities.ViewDiaryGenericActivity;
import com.dalroto.activities.ViewHealthImageActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.adapters.LockBoxExpandableListAdapter;
import com.dalroto.dialogs.SetLockScreenDialog;
import com.dalroto.fragments.LockBoxFragment;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;
import com.dalroto.model.Diary;
import com.dalroto.model.DoseImageLog;
import com.dalroto.model.HealthCameraImage;
import com.dalroto.model.HealthImage;
import com.dalroto.model.HealthNote;
import com.dalroto.model.HealthWebsite;
import com.dalroto.model.LockBoxItemTracker;
import com.dalroto.model.PDF;
import com.dalroto.model.PhotoDiary;
import com.dalroto.push.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.orman.sql.C;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The Lock Box section, its items and adding notes and photos. */
@RunWith(RobolectricTestRunner.class)
public class LockBoxTest extends LockSteps {

    /**
     * Null until openLockBox runs; every list helper below reads it.
     */
    ExpandableListView list;

    /** Sets the lock box lock, opens the section, unlocks it and waits for the list. */
    void openLockBox() throws Exception {
        // The lock must exist before the section opens, so the section asks for the password
        // rather than offering to set a lock.
        setUpLock(LockScreen.LOCK_TYPE_LOCKBOX);
        LockBoxFragment box = (LockBoxFragment) section(LOCK_BOX_SECTION);
        assertTrue(unlock(next(main.get(), LockScreenActivity.class), PASSWORD));
        list = (ExpandableListView) box.getView().findViewById(R.id.expandable_list_view);
        reload();
    }

    /** Coming back to the lock box (as from another screen) loads the list again. */
    void reload() throws Exception {
        // The old adapter is kept so the wait can tell a fresh load apart from the current one; on
        // the first open it is null, and any adapter counts.
        ExpandableListAdapter before = list.getExpandableListAdapter();
        main.pause().resume();
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter() != before));
    }

    /**
     * Group names come from the adapter in display order, so tests can compare the whole list at
     * once.
     */
    List<String> groups() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            names.add(((LockBoxExpandableListAdapter.Group) list.getExpandableListAdapter().getGroup(i)).getName());
        }
        return names;
    }

    int flat(int group, int child) {
        // Packs group and child into one long position, then converts it to the list's flat index,
        // which item clicks and ids use; for example, group 1 child 0 comes after group 0's header
        // and all its children.
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    Intent tap(int group, int child) {
        // No row view is passed, only the flat position and its id, so the list's click listener
        // handles the tap.
        list.performItemClick(null, flat(group, child), list.getItemIdAtPosition(flat(group, child)));
        return shadowOf(main.get()).getNextStartedActivity();
    }

    void longPress(int group, int child) {
        // The long-click listener is called directly with that child's flat position; a null view
        // is passed, as in tap.
        list.getOnItemLongClickListener().onItemLongClick(list, null, flat(group, child), list.getItemIdAtPosition(flat(group, child)));
    }

    /** Waits for the device syncs running in the background (the app starts one), whose item lists replace the server's. */
    static void awaitDeviceSyncs() throws InterruptedException {
        // Takes a snapshot of live threads; any thread whose stack has a frame from DeviceService
        // is joined for up to 10 seconds. The break stops scanning its frames once it matches.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(DeviceService.class.getName())) {
                    thread.getKey().join(10000);
                    break;
                }
            }
        }
    }

    /**
     * Returns the brand's first content of that type, or fails the test if none exists.
     */
    static Content content(Brand brand, String type) {
        for (Content content : brand.contents) {
            if (content.contentType.equals(type)) return content;
        }
        throw new AssertionError("no " + type + " content");
    }

    /**
     * One item of each kind is saved, then each group's first child is tapped, checking the screen
     * or intent extra it opens.
     */
    @Test
    public void theLockBoxListsEachKindOfItemAndATapOpensItsScreen() throws Exception {
        Brand brand = Brand.getFromWebServiceSynchronously(app, "3", 0, "en", RequestType.Other);
        new HealthNote("Ask about the dose").save();
        new HealthImage("http://127.0.0.1:8765/files/zelorin-5mg.png", picture("image.png").getPath(), "Zelorin > Tablets",
                content(brand, "url")).save();
        new HealthCameraImage(picture("camera.png").getPath()).save();
        new HealthWebsite("Zelorin", "http://127.0.0.1:8765/pages/zelorin.html", null, null).save();
        new PDF("Guide", picture("guide.pdf").getPath(), content(brand, "url").id, "Avantrix", "Guide").save();
        Diary diary = new Diary();
        diary.brand = brand;
        diary.save();
        DoseImageLog doseLog = new DoseImageLog();
        doseLog.brand_id = brand.id;
        doseLog.save();
        new PhotoDiary(true, 0).save();

        openLockBox();
        // Each kind forms its own group, and the groups come in this fixed order whatever order
        // the items were saved in.
        assertEquals(Arrays.asList("Note", "Image", "Camera", "Webpage", "PDF", "Diary", "Dose Tracker", "Photo Diary"), groups());

        HealthNoteActivity note = Robolectric.buildActivity(HealthNoteActivity.class, tap(0, 0)).setup().get();
        assertEquals("Ask about the dose", ((TextView) note.findViewById(R.id.health_note_text)).getText().toString());
        ViewHealthImageActivity image = Robolectric.buildActivity(ViewHealthImageActivity.class, tap(1, 0)).setup().get();
        assertEquals("Zelorin > Tablets", ((TextView) image.findViewById(R.id.view_health_image_subtitle)).getText().toString());
        // A camera image opens the image viewer with its id as an extra; a saved row has a
        // positive id.
        assertTrue(tap(2, 0).getLongExtra(ViewHealthImageActivity.EXTRA_HEALTH_CAMERA_IMAGE_ID, 0) > 0);
        assertEquals("http://127.0.0.1:8765/pages/zelorin.html", tap(3, 0).getStringExtra(ViewWebsiteActivity.EXTRA_URL));
        assertEquals(PDFReaderActivity.class.getName(), tap(4, 0).getComponent().getClassName());
        // The diary child carries the id of the brand's photo_diary content, not the diary row's
        // id.
        assertEquals(content(brand, "photo_diary").id, tap(5, 0).getLongExtra(ViewDiaryGenericActivity.EXTRA_CONTENT_ID, 0));
        assertEquals(brand.id, tap(6, 0).getLongExtra(DoseImageLogActivity.EXTRA_BRAND_ID, 0));
        assertEquals(PhotoDiaryToesActivity.class.getName(), tap(7, 0).getComponent().getClassName());
    }

    /**
     * With no lock set, opening the section shows the set-lock dialog; choosing remind later must
     * still load the list.
     */
    @Test
    public void remindMeLaterOnTheFirstVisitLoadsTheEmptyLockBoxWhichShowsItsPicture() throws Exception {
        View box = section(LOCK_BOX_SECTION).getView();
        ((SetLockScreenDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.remind_tv).performClick();
        ImageView intro = (ImageView) box.findViewById(R.id.lock_box_intro);
        assertTrue(waitFor(() -> intro.getVisibility() == View.VISIBLE));
        // Once loading ends the spinner is INVISIBLE, and the intro image has real pixels, since
        // its drawable has a positive width.
        assertEquals(View.INVISIBLE, box.findViewById(R.id.progressBar8).getVisibility());
        assertTrue(intro.getDrawable().getIntrinsicWidth() > 0);
    }

    /**
     * A note is given a server id by the sync, then deleted by a long press; the test checks the
     * server request and both local rows.
     */
    @Test
    public void aLongPressDeletesAnItemHereAndOnTheServer() throws Exception {
        // Background syncs finish first so their item lists cannot replace the tracker row this
        // test reads.
        awaitDeviceSyncs();
        HealthNote note = new HealthNote("Old note");
        note.save();
        // The sync the app runs after saving an item gives it its server id.
        DeviceService.getInstance().updateItemsOnServerSynchronously(app);
        // The tracker row links the local note id to its server id, which the delete request must
        // send.
        LockBoxItemTracker tracker = LockBoxItemTracker.find(LockBoxItemTracker.class, C.eq("lock_box_item_id", note.id));
        assertNotNull(tracker);

        openLockBox();
        longPress(0, 0);
        assertEquals(app.getString(R.string.delete_lock_box_item), shownMessage());
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());

        // The delete reaches the server off the main thread, so the test waits for exactly one
        // recorded lockbox_delete request.
        assertTrue(waitFor(() -> recorded("lockbox_delete").size() == 1));
        assertEquals(tracker.serverId, recorded("lockbox_delete").get(0).getLong("server_id"));
        assertNull(HealthNote.findById(HealthNote.class, note.id));
        assertNull(LockBoxItemTracker.find(LockBoxItemTracker.class, C.eq("lock_box_item_id", note.id)));
        // With its only item gone the list is hidden.
        assertTrue(waitFor(() -> list.getVisibility() == View.GONE));
    }

    /**
     * A savings card image is flagged and removed on tap, with no screen opened.
     */
    @Test
    public void aCopayCardWhoseBrandLeftTheRecentsIsFlaggedAndRemovedOnTap() throws Exception {
        Brand brand = Brand.getFromWebServiceSynchronously(app, "3", 0, "en", RequestType.Other);
        Content copay = content(brand, "url");
        // Uses the last copay content of the brand, or the url content if there is none.
        for (Content c : brand.contents) if (c.isCopay) copay = c;
        HealthImage card = new HealthImage(copay.content, picture("card.png").getPath(), "Avantrix > Savings card", copay,
                true, false, "AVX4410", "88120034");
        card.save();

        openLockBox();
        // No activity starts; the tap shows a message instead.
        assertNull(tap(0, 0));
        assertEquals("Please access the new savings card available in this app", shownMessage());
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(HealthImage.findById(HealthImage.class, card.id));
        // Accepting the message deletes the row and its local picture file.
        assertFalse(new File(card.localPath).exists());
        assertTrue(waitFor(() -> list.getVisibility() == View.GONE));
    }

    /**
     * An empty note is refused; a filled one, and a photo from the camera intent, are saved after
     * the password is given, then appear in their groups.
     */
    @Test
    public void aNoteOrACameraPhotoAddedFromTheLockBoxMenuIsListed() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openLockBox();

        shadowOf(main.get()).clickMenuItem(R.id.menu_add_health_note);
        AddLockBoxItemActivity add = next(main.get(), AddLockBoxItemActivity.class);
        add.findViewById(R.id.add_lock_box_item_save).performClick();
        // The empty note is refused with a toast, the screen stays open and nothing is written.
        assertEquals(app.getString(R.string.health_note_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(HealthNote.findAll(HealthNote.class).isEmpty());
        type(add, R.id.add_lock_box_item_note, "Bring the card");
        add.findViewById(R.id.add_lock_box_item_save).performClick();
        // Saving asks for the lock password in an alert dialog before it finishes with RESULT_OK.
        answer(ShadowAlertDialog.getLatestAlertDialog(), PASSWORD);
        assertTrue(waitFor(add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        shadowOf(main.get()).clickMenuItem(R.id.menu_add_health_photo);
        AddLockBoxItemActivity photo = next(main.get(), AddLockBoxItemActivity.class);
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its picture into the file the app's FileProvider shares (files-path "files").
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Removing the last segment leaves the FileProvider authority and the files path prefix.
        assertEquals("content://com.dalroto.fileprovider/files/", output.toString().replace(output.getLastPathSegment(), ""));
        // A picture is placed under the shared file's name before the result arrives, so the saved
        // camera image has bytes, which the final asserts check.
        picture(output.getLastPathSegment());
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        photo.findViewById(R.id.add_lock_box_item_save).performClick();
        answer(ShadowAlertDialog.getLatestAlertDialog(), PASSWORD);
        assertTrue(waitFor(photo::isFinishing));

        reload();
        // Only the two kinds just added are listed, note first.
        assertEquals(Arrays.asList("Note", "Camera"), groups());
        HealthNote note = HealthNote.findAll(HealthNote.class).get(0);
        assertEquals("Bring the card", note.text);
        assertTrue(new File(HealthCameraImage.findAll(HealthCameraImage.class).get(0).localPath).length() > 0);
        // The sync after saving gave the new items their server ids.
        assertTrue(waitFor(() -> LockBoxItemTracker.find(LockBoxItemTracker.class, C.eq("lock_box_item_id", note.id)) != null));
    }
}
