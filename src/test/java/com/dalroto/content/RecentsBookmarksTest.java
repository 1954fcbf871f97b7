/*
 * Exercises the main screen's Recents and Bookmarks sections end to end: accepting the privacy
 * terms, the lock prompt and lock screen on entry, syncing recents with the server and showing
 * update badges, deleting and reordering rows, and the toolbar icons that jump to either section.
 * Every test builds the main screen through main, which keeps its controller so a test can pause
 * and resume it, then moves between sections through the navigation spinner. Recents and bookmarks
 * come from opening brands with view and choosing the bookmark menu item. Results are checked in
 * three places: the rendered rows, the stored model objects, and what the server holds for this
 * device.
 */
package com.dalroto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalroto.LockScreen;
import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.LockScreenActivity;
import com.dalroto.activities.MainActivity;
import com.dalroto.activities.PrivacyActivity;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewToeDiaryActivity;
import com.dalroto.dialogs.SetLockScreenDialog;
import com.dalroto.fragments.BookmarksFragment;
import com.dalroto.fragments.RecentsFragment;
import com.dalroto.model.Bookmark;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;
import com.dalroto.model.Diary;
import com.dalroto.model.FormData;
import com.dalroto.push.DeviceService;

import org.json.JSONObject;
import org.junit.Test;
import org.orman.sql.C;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Recents and Bookmarks sections of the main screen and the toolbar's icons for them. */
@RunWith(RobolectricTestRunner.class)
public class RecentsBookmarksTest extends ContentScreens {

    /**
     * HOME is the spinner's first entry. The other two indexes come from MainActivity's own
     * constants, so the tests follow them.
     */
    private static final int HOME = 0;
    private static final int RECENTS = MainActivity.RECENTS_TAB_INDEX;
    private static final int BOOKMARKS = MainActivity.BOOKMARKS_TAB_INDEX;

    /**
     * Set by main so that a test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;

    /** The main screen, its privacy terms accepted. */
    private MainActivity main() {
        MainActivity.privacyActivityActive = false; // as in a new process; an earlier test may have left it set
        controller = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        MainActivity main = controller.get();
        // Setup starts the privacy screen first, so that screen is built from the started intent.
        Intent privacy = shadowOf(main).getNextStartedActivity();
        PrivacyActivity terms = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        // The terms are scrolled far down and the looper idled so the scroll is handled before
        // Accept is clicked.
        terms.findViewById(R.id.privacy_scroll_view).scrollTo(0, 100000);
        ShadowLooper.idleMainLooper();
        terms.findViewById(R.id.privacy_accept).performClick();
        // The accepted result is delivered to the main screen by hand, because the test runtime
        // does not pass results between activities by itself.
        shadowOf(main).receiveResult(privacy, Activity.RESULT_OK, null);
        return main;
    }

    /**
     * Choosing a spinner entry swaps the section, and idling the looper lets that take effect
     * before the list is looked up. Any index other than RECENTS reads the bookmarks list, so HOME
     * is passed only to leave a section.
     */
    private static ListView section(MainActivity main, int index) {
        ((Spinner) main.findViewById(R.id.spinner_nav)).setSelection(index);
        ShadowLooper.idleMainLooper();
        return (ListView) main.findViewById(index == RECENTS ? R.id.recents_list : R.id.bookmarks_list);
    }

    /** The section's list, its first-visit lock prompt answered "don't ask again". */
    private static ListView openList(MainActivity main, int index) {
        ListView list = section(main, index);
        // Only a showing lock prompt is answered; otherwise the list is returned as it is, for
        // example once the prompt has been turned off for good.
        Dialog ask = ShadowDialog.getLatestDialog();
        if (ask instanceof SetLockScreenDialog && ask.isShowing()) ask.findViewById(R.id.dont_ask_tv).performClick();
        return list;
    }

    /**
     * Collects one view's text from each row, built fresh through the adapter.
     */
    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Whether the row of the brand with this name shows the update badge. */
    private static boolean badged(ListView list, String name) {
        // The name must be listed: indexOf gives -1 otherwise, and getView is then asked for
        // position -1.
        int position = rows(list, R.id.brand_row_name).indexOf(name);
        return list.getAdapter().getView(position, null, list).findViewById(R.id.brand_row_disclosure_image).getVisibility() == View.VISIBLE;
    }

    /**
     * Opening the brand also records it as a recent. The menu item toggles the bookmark, so one
     * call on an unbookmarked brand adds it.
     */
    private static void bookmark(long brandId) throws Exception {
        view(brandId).onOptionsItemSelected(new RoboMenuItem(R.id.menu_bookmark));
    }

    private static void setUpTheLock() throws Exception {
        // The password is given twice as its confirmation, followed by a question and answer. The
        // diary test later types the same password.
        LockScreen.configureLockScreen(new WeakReference<>(app()), null, "secret1", "secret1", "Pet?", "Rex", "dog",
                LockScreen.LOCK_TYPE_RECENTS_BOOKMARKS);
        // The lock counts as set up only once this check reports it, so the wait keeps later steps
        // from racing it.
        assertTrue(waitFor(() -> LockScreen.isRecentsAndBookmarksEnabled(app())));
    }

    /** The brand ids the server holds for this device's recents or bookmarks. */
    private static String synced(String kind) throws Exception {
        // Asks d/items with this device's id in the MHL-UUID header and returns the named JSON
        // array as compact text, such as [1] or [12,10], so comparisons also check the order.
        HttpURLConnection c = (HttpURLConnection) new URL(site() + "d/items").openConnection();
        c.setRequestProperty("MHL-UUID", DeviceService.getDeviceUUID(app()));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(kind).toString();
    }

    private static void longPress(ListView list, int position) {
        // Calls the listener directly, with the position also used as the row id. getChildAt
        // indexes on-screen children, which match positions only while the list is unscrolled.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    private static void drag(ListView list, int from, int to) {
        // x is 8 dp scaled by the display density, so the touch lands at the same physical spot on
        // any density.
        float x = 8 * list.getResources().getDisplayMetrics().density;
        // The drag starts at the middle of the source row and ends 2 px below the top of the
        // target row.
        float fromY = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
        float toY = list.getChildAt(to).getTop() + 2;
        long t = SystemClock.uptimeMillis();
        // Down, move and up are sent 0, 50 and 100 ms after the start, then the looper is idled so
        // the reorder settles.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recentsAskToSetUpTheLockOnEachVisitUntilToldNotTo() throws Exception {
        network(null); // offline on a new install: no recents at all
        MainActivity main = main();
        ListView list = section(main, RECENTS);
        // The first visit to Recents shows the prompt over the section.
        SetLockScreenDialog ask = (SetLockScreenDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Yes closes the prompt and starts lock configuration for result, with the
        // recents/bookmarks lock type.
        ask.findViewById(R.id.yes_tv).performClick();
        assertFalse(ask.isShowing());
        assertEquals(View.VISIBLE, list.getVisibility());
        Intent setUp = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ConfigureLockScreenActivity.class.getName(), setUp.getComponent().getClassName());
        assertEquals(LockScreen.LOCK_TYPE_RECENTS_BOOKMARKS, setUp.getStringExtra("EXTRA_LOCK_TYPE"));

        // no lock was set up: asked again; "remind me later" only closes the prompt
        section(main, HOME);
        // Leaving and coming back counts as a new visit. With no lock configured, a new prompt
        // instance appears.
        section(main, RECENTS);
        SetLockScreenDialog again = (SetLockScreenDialog) ShadowDialog.getLatestDialog();
        assertNotSame(ask, again);
        again.findViewById(R.id.remind_tv).performClick();
        assertFalse(again.isShowing());

        section(main, HOME);
        section(main, RECENTS);
        // Remind later only closed the previous prompt, so the third visit asks once more.
        SetLockScreenDialog third = (SetLockScreenDialog) ShadowDialog.getLatestDialog();
        assertNotSame(again, third);
        third.findViewById(R.id.dont_ask_tv).performClick();

        section(main, HOME);
        section(main, RECENTS);
        // No newer dialog was created after "don't ask again", so the latest one is still the
        // third prompt.
        assertSame(third, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Offline nothing loads, and the progress bar is left invisible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.recents_progress_bar).getVisibility());
    }

    @Test
    public void withALockSetUpTheFirstVisitToRecentsOrBookmarksShowsTheLock() throws Exception {
        // The lock is configured before the main screen is built.
        setUpTheLock();
        MainActivity main = main();
        for (int index : new int[]{RECENTS, BOOKMARKS}) {
            section(main, index);
            // Each section, on its first visit, starts LockScreenActivity for result, with the
            // request code also passed as an extra.
            Intent lock = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
            assertEquals(15536, lock.getIntExtra(LockScreen.LOCK_SCREEN_REQUEST_CODE, 0));
            // No setup prompt is shown once a lock exists.
            assertFalse(ShadowDialog.getLatestDialog() instanceof SetLockScreenDialog);
        }
    }

    @Test
    public void recentsSyncThenListTheShowcaseFirstAndTheRestNewestFirstWithUpdateBadges() throws Exception {
        MainActivity main = main();
        // Opening brands 3 and then 12 records them as recents, 12 being the newer.
        view(3);
        Thread.sleep(1100); // the access time is kept to the second
        view(12);
        DeviceService.getInstance().updateItemsOnServerSynchronously(app()); // as the app does at each start
        final ListView list = openList(main, RECENTS);
        // Three rows are expected: the showcase, then brand 12 before brand 3, newest first.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        assertEquals(Arrays.asList("Zelorin", "Nevralin News", "Avantrix"), rows(list, R.id.brand_row_name));
        assertEquals(Arrays.asList("showcase", "NEVRALIN", "AVANTRIX"), rows(list, R.id.brand_row_app_code));
        // the server reports brand 12 as changed since this device last had it
        assertFalse(badged(list, "Zelorin"));
        assertTrue(badged(list, "Nevralin News"));
        assertFalse(badged(list, "Avantrix"));

        // Position 2 is brand 3. The click opens it as a Recent request marked as launched from
        // Recents or Bookmarks.
        shadowOf(list).performItemClick(2);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(3, open.getLongExtra(ViewBrandActivity.BRAND_ID, 0));
        assertEquals(RequestType.Recent, open.getSerializableExtra(ViewBrandActivity.EXTRA_REQUEST_TYPE));
        assertTrue(open.getBooleanExtra(ViewBrandActivity.EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS, false));
        // The started intent opens the right brand screen.
        assertEquals("Avantrix", view(open).brand.name);
    }

    @Test
    public void aLoggedInClinicalStudyWithFormsDueIsHighlightedInRecents() throws Exception {
        setUpTheLock(); // a clinical study opens only with a lock
        MainActivity main = main();
        // Brand 6 logs in with a username and password, so both fields of the login dialog are
        // filled.
        final ViewBrandActivity study = login(6, "SITE-01", "PAT-1001").get();
        // logged in, the study's schedule and start date have come from the portal
        assertTrue(waitFor(() -> study.brand.isLoggedIn && study.brand.getRecent() != null && FormData.findByBrandid(6) != null
                && !app().getSharedPreferences(study.brand.name, 0).getString(UserStatusActivity.INITIALIZATION_DATE, "nothing").equals("nothing")));
        Thread.sleep(1000); // a form due from the study's start is offered from the next second on

        final ListView list = section(main, RECENTS);
        // Recents needs the lock, so answering its intent with RESULT_OK stands for unlocking.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null); // unlocked
        // There are two rows, the showcase and the study. The wait covers both the list loading
        // and the badge that marks the study's due forms.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && badged(list, "Miravel Patient Diary")));
        assertEquals(Arrays.asList("Zelorin", "Miravel Patient Diary"), rows(list, R.id.brand_row_name));
        assertFalse(badged(list, "Zelorin"));
    }

    @Test
    public void aLongPressDeletesARecentWithItsBrandDataAndSyncsButNotTheShowcase() throws Exception {
        setUpTheLock(); // a diary is enabled with the lock's password
        MainActivity main = main();
        ViewBrandActivity avantrix = view(3);
        // Brand 3's row 0 opens the diary. Enabling it asks for the lock's password in a dialog
        // whose view is the text field.
        ViewToeDiaryActivity diary = Robolectric.buildActivity(ViewToeDiaryActivity.class, tap(avantrix, 0)).setup().get();
        diary.findViewById(R.id.enable_diary).performClick();
        ((EditText) shadowOf(shownDialog()).getView()).setText("secret1");
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // The diary is stored for brand 3 only after the password is accepted, hence the wait.
        assertTrue(waitFor(() -> Brand.findByBrandId(3).getDiary() != null));

        final ListView list = section(main, RECENTS);
        // Answering the lock screen with RESULT_OK unlocks Recents.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null); // unlocked
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));

        // Row 0 is the showcase; a long press on it opens no dialog.
        longPress(list, 0);
        assertSame(null, shownDialog()); // the showcase cannot be deleted

        longPress(list, 1);
        // The options dialog is kept here to check, at the end, that it has closed.
        Dialog options = shownDialog();
        assertEquals(app().getString(R.string.options), shadowOf(shownDialog()).getTitle().toString());
        // The first option deletes the recent.
        shadowOf(shownDialog()).clickOnItem(0);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals(Arrays.asList("Zelorin"), rows(list, R.id.brand_row_name));
        assertEquals(app().getString(R.string.recent_removed), ShadowToast.getTextOfLatestToast());
        // Deleting the recent removes brand 3, its content 301, its diary and the preferences
        // stored under the brand's name.
        assertEquals(null, Brand.findByBrandId(3));
        assertEquals(null, Content.find(Content.class, C.eq("content_id", 301L)));
        assertTrue(Diary.findAll(Diary.class).isEmpty());
        assertTrue(app().getSharedPreferences(avantrix.brand.name, 0).getAll().isEmpty());
        // The removal is reported to the server's appaudit records with item_id 3 and action
        // remove.
        assertTrue(waitFor(() -> {
            for (JSONObject o : recorded("appaudit")) if (o.getString("item_id").equals("3") && o.getString("action").equals("remove")) return true;
            return false;
        }));
        // The server's recents end as [1], the showcase alone.
        assertTrue(waitFor(() -> synced("recents").equals("[1]")));
        assertFalse(options.isShowing());
    }

    @Test
    public void bookmarksKeepTheirOrderWhichDraggingChangesAndSaves() throws Exception {
        MainActivity main = main();
        // Bookmarks are added in the order 3, 10, 12, and the list shows that order.
        bookmark(3);
        bookmark(10);
        bookmark(12);
        ListView list = openList(main, BOOKMARKS);
        assertEquals(Arrays.asList("Avantrix", "Zelorin Dosing Table", "Nevralin News"), rows(list, R.id.brand_row_name));
        // Bookmark rows show a move handle.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.brand_row_move_row).getVisibility());

        // Dragging row 2 onto row 0 moves it to the top and shifts the others down: 3, 10, 12
        // becomes 12, 3, 10.
        drag(list, 2, 0);
        assertEquals(Arrays.asList("Nevralin News", "Avantrix", "Zelorin Dosing Table"), rows(list, R.id.brand_row_name));
        // Dragging row 0 onto row 1 swaps them: 12, 3, 10 becomes 3, 12, 10.
        drag(list, 0, 1);
        assertEquals(Arrays.asList("Avantrix", "Nevralin News", "Zelorin Dosing Table"), rows(list, R.id.brand_row_name));

        // the order is stored: the section shows it when it is opened again
        assertTrue(waitFor(() -> Bookmark.findAll(Bookmark.class, new String[]{"+Bookmark.sequence"}).get(2).brand.brandId == 10));
        // Once the stored sequence puts brand 10 last, leaving and reopening reloads the list from
        // storage.
        section(main, HOME);
        list = section(main, BOOKMARKS);
        assertEquals(Arrays.asList("Avantrix", "Nevralin News", "Zelorin Dosing Table"), rows(list, R.id.brand_row_name));

        // Position 1 is now brand 12, opened as a Bookmark request.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(12, open.getLongExtra(ViewBrandActivity.BRAND_ID, 0));
        assertEquals(RequestType.Bookmark, open.getSerializableExtra(ViewBrandActivity.EXTRA_REQUEST_TYPE));

        final ListView shown = list;
        // A long press on row 0 (brand 3) and the first option remove its bookmark, leaving 12 and
        // 10.
        longPress(list, 0);
        shadowOf(shownDialog()).clickOnItem(0);
        assertTrue(waitFor(() -> shown.getAdapter().getCount() == 2));
        assertEquals(Arrays.asList("Nevralin News", "Zelorin Dosing Table"), rows(list, R.id.brand_row_name));
        assertEquals(app().getString(R.string.bookmark_removed), ShadowToast.getTextOfLatestToast());
        // The server receives the bookmarks in list order.
        assertTrue(waitFor(() -> synced("bookmarks").equals("[12,10]")));
    }

    @Test
    public void removingABookmarkKeepsARecentBrandAndBookmarksOfBrandsNoLongerStoredAreLeftOut() throws Exception {
        MainActivity main = main();
        bookmark(12);
        ViewBrandActivity avantrix = view(3);
        for (int i = 0; i < 3; i++) avantrix.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bookmark)); // add, remove, add again
        // Toggling the bookmark leaves the brand's recent in place.
        assertNotNull(Brand.findByBrandId(3).getRecent());
        assertTrue(Bookmark.exists(Brand.findByBrandId(3)));
        Brand.findByBrandId(12).getRecent().delete(app()); // its brand goes with the recent; the bookmark stays
        assertTrue(Bookmark.exists(Brand.findByBrandId(3)));
        // Brand 12's bookmark is still stored but its brand is gone, so only brand 3 is listed.
        ListView list = openList(main, BOOKMARKS);
        assertEquals(Arrays.asList("Avantrix"), rows(list, R.id.brand_row_name));
    }

    @Test
    public void theToolbarShowsRecentsAndBookmarksIconsWhileAListedBrandHasUpdatesAndJumpsToThem() throws Exception {
        MainActivity main = main();
        bookmark(3);
        bookmark(12);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Pausing and resuming makes the screen refresh its toolbar; before any sync, neither icon
        // shows.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(toolbar.getMenu().findItem(R.id.menu_recents).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_bookmarks).isVisible());

        // visiting Recents syncs: the server reports brand 12 as updated
        final ListView recents = openList(main, RECENTS);
        // Opening Recents syncs, and the wait lasts until brand 12 shows its badge.
        assertTrue(waitFor(() -> recents.getAdapter() != null && recents.getAdapter().getCount() == 3 && badged(recents, "Nevralin News")));
        section(main, HOME);
        // After another refresh both icons show, since brand 12 is both a recent and a bookmark
        // and has updates.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(toolbar.getMenu().findItem(R.id.menu_recents).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_bookmarks).isVisible());

        // Each icon swaps the fragment container to its own section.
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_bookmarks));
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BookmarksFragment);
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_recents));
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecentsFragment);
    }
}
