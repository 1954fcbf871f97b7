/*
 * Exercises the brand features end to end, against a server that supplies brand JSON and records
 * what the app posts. The helpers build activities, idle the main looper or wait with
 * ServerTest.waitFor, and read rows, menus, dialogs and toasts through Robolectric shadows.
 * recorded and deviceSync query the server's own paths with this device's UUID header. Because
 * that server may be shared with other runs, its records are filtered by UUID. Static fields
 * outlive a test, unlike the app's per-test state, which is why the alarm test clears a singleton
 * before delivering an alarm.
 */
package com.dalroto.brands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.DownloadFilesTask;
import com.dalroto.LockScreen;
import com.dalroto.MHLURLRequest;
import com.dalroto.PrivacyScreen;
import com.dalroto.R;
import com.dalroto.ServerTest;
import com.dalroto.activities.MainActivity;
import com.dalroto.activities.PDFReaderActivity;
import com.dalroto.activities.SearchBrandsActivity;
import com.dalroto.activities.SearchGenericsActivity;
import com.dalroto.activities.ShareEmailActivity;
import com.dalroto.activities.VideoPlayerActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.model.Bookmark;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;
import com.dalroto.model.Recent;
import com.dalroto.model.RequestLog;
import com.dalroto.push.DeviceService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;

/** The brand jobs, each from the screen the user reaches it on, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class BrandsTest extends ServerTest {

    /**
     * The seven content rows of the brand screen, in display order. row, label, shown and
     * indicator all index into this array, so index 0 is the top row.
     */
    private static final int[] ROWS = {R.id.view_brand_content_one, R.id.view_brand_content_two, R.id.view_brand_content_three,
            R.id.view_brand_content_four, R.id.view_brand_content_five, R.id.view_brand_content_six, R.id.view_brand_content_seven};

    // ---------------------------------------------------------------- helpers

    /** The server may have been another test run's, which has since ended: serve it from here then. */
    @Before
    public void serverStillThere() {
        StubServer.startIfNotRunning();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Accepting the terms first makes MainActivity open on its own screen. Otherwise
     * PrivacyActivity would be the next started activity the tests read from the main screen.
     */
    private static MainActivity home() {
        PrivacyScreen.didAcceptTermsAndConditions(app());
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Opens a brand by keyword, as a typed or scanned code does. Tests that open from recents pass
     * BRAND_ID with EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS instead.
     */
    private static Intent byCode(String code) {
        return new Intent(app(), ViewBrandActivity.class).putExtra(ViewBrandActivity.BRAND_KEYWORD, code);
    }

    /** Builds the brand screen and waits until it shows a brand, a dialog, or closes. */
    private static ViewBrandActivity view(Intent intent) throws Exception {
        // The count is taken before building, so only a dialog this screen shows ends the wait.
        // Because && binds before ||, the condition holds when a brand is loaded with the progress
        // view no longer visible, when the screen is finishing, or when a new dialog appears. The
        // assertion fails once waitFor's limit passes.
        final int dialogs = ShadowDialog.getShownDialogs().size();
        final ViewBrandActivity a = Robolectric.buildActivity(ViewBrandActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> a.brand != null && a.progress.getVisibility() != View.VISIBLE
                || a.isFinishing() || ShadowDialog.getShownDialogs().size() > dialogs));
        // One more idle runs anything the last callback posted before the caller reads the screen.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Online installs a connected mobile network as the active one. Offline installs none, which
     * is what the app's connectivity check sees as no connection.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static LinearLayout row(Activity a, int index) {
        return (LinearLayout) a.findViewById(ROWS[index]);
    }

    private static String label(Activity a, int index) {
        // The label and the disclosure image are tagged children of each row, found by the tags
        // ViewBrandActivity defines.
        return ((TextView) row(a, index).findViewWithTag(ViewBrandActivity.CONTENT_TEXT_LABEL)).getText().toString();
    }

    private static List<String> shown(Activity a) {
        List<String> labels = new ArrayList<>();
        // Only VISIBLE rows count, so hidden rows drop out while the order of the others is kept.
        for (int i = 0; i < ROWS.length; i++) if (row(a, i).getVisibility() == View.VISIBLE) labels.add(label(a, i));
        return labels;
    }

    private static int indicator(Activity a, int index) {
        ImageView image = (ImageView) row(a, index).findViewWithTag(ViewBrandActivity.CONTENT_DISCLOSURE_IMAGE);
        // Returns the drawable resource the indicator was created from. Tests compare it with
        // disclosure_indicator, disclosure_check or disclosure_flag to see a row's state.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static MenuItem menu(Activity a, int id) {
        // Idling first lets a menu rebuilt after a state change, such as a bookmark or login, be
        // current before the item is looked up.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void choose(Activity a, int id) {
        // The activity's handler is called directly instead of clicking a menu view. The idle that
        // follows lets dialogs and toasts it posts appear before the caller checks them.
        a.onOptionsItemSelected(menu(a, id));
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    private static String get(String path) throws Exception {
        // Paths are relative to the app's site URL and carry this device's UUID in the MHL-UUID
        // header. The \A delimiter makes Scanner return the whole body as one token, while an
        // empty body would make next throw NoSuchElementException.
        HttpURLConnection c = (HttpURLConnection) new URL(MHLURLRequest.getSiteURL(app()) + path).openConnection();
        c.setRequestProperty("MHL-UUID", DeviceService.getDeviceUUID(app()));
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** This device's posts of one kind that the server recorded (the server may be shared with other test runs). */
    private static List<JSONObject> recorded(String kind) throws Exception {
        // The server answers with every device's records of the kind. Only those whose uuid
        // matches this device are kept, in the server's order, so get(0) is this test's first post
        // of that kind.
        JSONArray all = new JSONArray(get("_recorded/" + kind));
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (DeviceService.getDeviceUUID(app()).equals(all.getJSONObject(i).optString("uuid"))) mine.add(all.getJSONObject(i));
        }
        return mine;
    }

    private static boolean deviceSync(String list, long brandId) throws Exception {
        // Tests whether the id appears as a whole number in the named list of this device's synced
        // items. The \b boundaries keep 1 from matching inside 10 or 11: a list [10] with brandId
        // 1 gives false, with 10 true.
        return new JSONObject(get("d/items")).getJSONArray(list).toString().matches(".*\\b" + brandId + "\\b.*");
    }

    /** Sends the e-mail screen's message to a friend under the subject, with no sender name, and waits until it is sent. */
    private static void send(ShareEmailActivity email, String subject) throws Exception {
        ((EditText) email.findViewById(R.id.share_email_to)).setText("friend@example.org");
        ((TextView) email.findViewById(R.id.share_email_subject)).setText(subject);
        // The send item opens the sender-name dialog before anything is posted. The wait then
        // watches the latest dialog's title until it reads email_sent.
        email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_email));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // no sender name
        assertTrue(waitFor(() -> text(R.string.email_sent).equals(String.valueOf(shadowOf(dialog()).getTitle()))));
    }

    // ---------------------------------------------------------------- open a brand by its code

    @Test
    public void appCodeScanAndLinkOpenTheBrand() throws Exception {
        // Four routes reach the same brand screen: a typed app code, a scanned link, a link opened
        // into a new MainActivity, and a link delivered to one already running.
        MainActivity main = home();
        main.findViewById(R.id.main_enter_app_code).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("showcase");
        // The positive button submits the code typed in the dialog's text field, and MainActivity
        // then starts ViewBrandActivity with it.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ViewBrandActivity typed = view(shadowOf(main).getNextStartedActivity());
        assertEquals("Zelorin", typed.brand.name);

        main.findViewById(R.id.main_scan_app_tag).performClick(); // the first scan: the camera prompt, answered Allow
        // The permission flow is played by hand: the shadow application grants the camera, and
        // onRequestPermissionsResult is called with the recorded request code, as the system does
        // after Allow.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(main).getNextStartedActivity();
        // The scanner's text comes back in SCAN_RESULT. The brand keyword MainActivity passes on
        // is the segment after i/v/, here ZELDOSE.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://app.healthreader.example/i/v/ZELDOSE"));
        Intent scanned = shadowOf(main).getNextStartedActivity();
        assertEquals("ZELDOSE", scanned.getStringExtra(ViewBrandActivity.BRAND_KEYWORD));
        assertEquals("Zelorin Dosing Table", view(scanned).brand.name);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mhl://i/v/SOLVIRA"));
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertEquals("Solvira Messages", view(shadowOf(linked).getNextStartedActivity()).brand.name);
        Intent news = new Intent(Intent.ACTION_VIEW, Uri.parse("mhl://i/v/NEVRALIN")); // not yet in Recents
        // The activity is built with no intent, paused, then given the link through newIntent
        // before resuming. That is the path a singleTop activity already on top takes for a second
        // link.
        MainActivity open = Robolectric.buildActivity(MainActivity.class).setup().pause().newIntent(news).resume().get(); // singleTop
        assertEquals("Nevralin News", view(shadowOf(open).getNextStartedActivity()).brand.name);
    }

    @Test
    public void unknownCodeOrMalformedLinkSaysSoAndOpensNothing() throws Exception {
        MainActivity main = home();
        // A link not of the i/v/<code> form starts nothing and shows the qr_code_invalid toast.
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mhl://i/x"))).setup().get();
        assertNull(shadowOf(linked).getNextStartedActivity());
        assertEquals(text(R.string.qr_code_invalid), ShadowToast.getTextOfLatestToast());

        // The reset keeps the scan check below from passing on the link's toast, which has the
        // same text.
        ShadowToast.reset();
        // With the camera already granted, the scan button starts the scanner at once, so no
        // permission result is fed in this time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.main_scan_app_tag).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://elsewhere.example/page"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(text(R.string.qr_code_invalid), ShadowToast.getTextOfLatestToast());

        // An unknown code finishes the brand screen with item_not_found. Nothing from the failed
        // lookup is saved, since the brands table is still empty.
        ViewBrandActivity unknown = view(byCode("NO-SUCH-APP"));
        assertTrue(unknown.isFinishing());
        assertEquals(text(R.string.item_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Brand.findAll(Brand.class).size());
    }

    // ---------------------------------------------------------------- search

    @Test
    public void searchSuggestsListsAndOpensTheChosenBrand() throws Exception {
        home().findViewById(R.id.main_search_mhl).performClick();

        // Suggestions are queried straight from the recents provider. The query goes in as a
        // selection argument for the " ?" selection, which is how the search framework fills a
        // searchable's suggestion selection.
        Cursor suggestions = app().getContentResolver().query(Uri.parse("content://com.dalroto.recentsprovider/search_suggest_query/zelorin"),
                null, " ?", new String[]{"zelorin"}, null);
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Zelorin", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // the search dialog's view, given the searchable of the home screen's search, makes the picked suggestion's intent
        ActivityInfo searchable = app().getPackageManager().getActivityInfo(new ComponentName(app(), SearchBrandsActivity.class), PackageManager.GET_META_DATA);
        // The SearchableInfo is built by reflection from the activity's meta-data. The hidden
        // createIntentFromSuggestion then turns the cursor's first row into the intent the search
        // dialog sends when that suggestion is picked.
        SearchView searchView = new SearchView(app());
        searchView.setSearchableInfo(ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                from(Context.class, app()), from(ActivityInfo.class, searchable), from(int.class, 0)));
        Intent chosen = ReflectionHelpers.callInstanceMethod(searchView, "createIntentFromSuggestion",
                from(Cursor.class, suggestions), from(int.class, 0), from(String.class, null));
        SearchBrandsActivity picked = Robolectric.buildActivity(SearchBrandsActivity.class, chosen).setup().get();
        // The picked suggestion reaches the brand by BRAND_ID 1 rather than by keyword.
        assertEquals(1L, shadowOf(picked).getNextStartedActivity().getLongExtra(ViewBrandActivity.BRAND_ID, 0));

        // A typed query is answered by the server. The wait watches for the list's adapter to be
        // set before its count is read.
        final SearchBrandsActivity search = Robolectric.buildActivity(SearchBrandsActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sleep tablets")).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.search_brands_list);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        assertEquals(1, list.getAdapter().getCount());
        // populateItems makes the shadow list create its child rows, so getChildAt(0) has a row to
        // read.
        shadowOf(list).populateItems();
        assertEquals("Zelorin", ((TextView) list.getChildAt(0).findViewById(R.id.brand_row_name)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals("Zelorin", view(open).brand.name);
    }

    @Test
    public void searchInsideABrandFindsItsLinkedBrandsAndNoMatchIsEmpty() throws Exception {
        ViewBrandActivity showcase = view(byCode("showcase"));
        // The seventh row is the brand's search entry. The submitted query is aimed at the
        // activity named in this screen's default_searchable meta-data, with a leading dot
        // expanded by the package name as manifests allow.
        row(showcase, 6).performClick();
        assertEquals("Search resources", label(showcase, 6));
        String searchable = app().getPackageManager().getActivityInfo(showcase.getComponentName(), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        for (String[] query : new String[][]{{"pharmacy", "1"}, {"no such thing", "0"}}) {
            Intent submitted = new Intent(Intent.ACTION_SEARCH).setClassName(app(), searchable.startsWith(".")
                    ? app().getPackageName() + searchable : searchable).putExtra(SearchManager.QUERY, query[0]);
            showcase.startActivity(submitted); // as the search dialog hands the query to the screen it was opened on
            Intent next = shadowOf(showcase).getNextStartedActivity();
            // Queries made inside a brand must come out as SearchGenericsActivity, whatever the
            // default searchable is named.
            assertEquals(SearchGenericsActivity.class.getName(), next.getComponent().getClassName());
            final SearchGenericsActivity results = Robolectric.buildActivity(SearchGenericsActivity.class, next).setup().get();
            final ListView list = (ListView) results.findViewById(R.id.search_brands_list);
            assertTrue(waitFor(() -> list.getAdapter() != null));
            assertEquals(Integer.parseInt(query[1]), list.getAdapter().getCount()); // brand 2, unlisted, only inside brand 1
        }
    }

    @Test
    public void aBrandLinkingARestrictedBrandOrABrandByItsKeywordStillLoads() throws Exception {
        // The brand JSON is fetched raw and edited so its first two contents link to brand 4 by id
        // and to ZELTOOLS by keyword. parseJson is then called on the edited text with no screen
        // involved.
        JSONObject json = new JSONObject(get("i/v/1/en"));
        JSONArray contents = json.getJSONArray("contents");
        contents.getJSONObject(0).put("content", "mhl://i/v/4");
        contents.getJSONObject(1).put("content", "mhl://i/v/ZELTOOLS");
        Brand parent = Brand.parseJson(app(), json.toString(), 0, null, com.dalroto.RequestType.Other);
        assertNotNull(parent);
        assertNull(Brand.findByBrandId(4)); // needs a login, so it is left out
        // The brand reached by keyword is saved with the parent's database id as its parentId.
        assertEquals(parent.id, Brand.findByBrandId(2).parentId);
    }

    // ---------------------------------------------------------------- view a brand

    @Test
    public void viewBrandSavesShowsLogsAndSyncsIt() throws Exception {
        // One view of the showcase brand saves it with its seven contents and linked brand 2. It
        // also fills the rows and header, adds one Recent and reports to the server.
        final ViewBrandActivity a = view(byCode("showcase"));
        Brand brand = Brand.findByBrandId(1);
        assertEquals(7, brand.contents.size());
        assertEquals(brand.id, Brand.findByBrandId(2).parentId);

        String[] labels = {"About Zelorin", "Patient website", "Safety information", "Patient guide", "How to take Zelorin", "Support tools", "Search resources"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], label(a, i));
            assertEquals(R.drawable.disclosure_indicator, indicator(a, i));
        }
        assertEquals("Zelorin", ((TextView) a.findViewById(R.id.view_brand_header_text)).getText().toString());
        // The header image arrives after the rest of the screen, hence the wait.
        assertTrue(waitFor(() -> ((ImageView) a.findViewById(R.id.view_brand_header_image)).getDrawable() != null));

        assertEquals(1, Recent.findAll(Recent.class).size());
        // Audit posts are sent in the background. Exactly one add for item 1 must reach the server
        // from this device, and the server's recents for the device must then list brand 1.
        assertTrue(waitFor(() -> recorded("appaudit").size() == 1));
        assertEquals("add", recorded("appaudit").get(0).getString("action"));
        assertEquals("1", recorded("appaudit").get(0).getString("item_id"));
        assertTrue(waitFor(() -> deviceSync("recents", 1)));
    }

    @Test
    public void preContentOpensFirstAndOfflineTheBrandComesFromTheDatabase() throws Exception {
        // AVANTRIX starts ViewWebsiteActivity on its welcome page as soon as it is viewed. The
        // first row's label is kept to compare with the offline copy.
        ViewBrandActivity a = view(byCode("AVANTRIX"));
        Intent pre = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewWebsiteActivity.class.getName(), pre.getComponent().getClassName());
        assertTrue(pre.getStringExtra(ViewWebsiteActivity.EXTRA_URL).endsWith("pages/avantrix-welcome.html"));
        String first = label(a, 0);

        setOnline(false);
        // Offline, opening from recents with BRAND_ID 3 shows the no_internet dialog, the first
        // dialog shown in this test. The screen is still filled from the saved brand, with the
        // same first row.
        ViewBrandActivity offline = view(new Intent(app(), ViewBrandActivity.class).putExtra(ViewBrandActivity.BRAND_ID, 3L)
                .putExtra(ViewBrandActivity.EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS, true));
        assertEquals(text(R.string.no_internet), shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitle().toString());
        assertEquals(3L, offline.brand.brandId);
        assertEquals(first, label(offline, 0));
    }

    @Test
    public void aCodeInAnyLetterCaseLeadsABrandInRecentsBackToRecents() throws Exception {
        // The first view puts the brand in Recents. Opening it again by its code in the other
        // letter case finishes the screen with access_app_from_recents_bookmarks.
        view(byCode("avantrix"));
        assertTrue(view(byCode("AVANTRIX")).isFinishing());
        assertEquals(text(R.string.access_app_from_recents_bookmarks), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- log in, log out

    @Test
    public void restrictedBrandRefusesBadTokenAndKeepsAGoodOneWithItsExpiry() throws Exception {
        // VELHCP needs a token, so the screen waits with no brand under the restricted dialog.
        // Each pass enters a token and waits for the next dialog: for WRONG it is the token prompt
        // again, and for VEL-2024 it is the notice shown once the brand loads.
        ViewBrandActivity a = view(byCode("VELHCP"));
        assertNull(a.brand);
        for (String token : new String[]{"WRONG", "VEL-2024"}) {
            AlertDialog ask = dialog();
            assertEquals(text(R.string.restricted), shadowOf(ask).getTitle().toString());
            ((TextView) shadowOf(ask).getView().findViewById(R.id.alert_dialog_single_authentication_token)).setText(token);
            // Counting before the press lets the wait end on whichever dialog comes next.
            final int shown = ShadowDialog.getShownDialogs().size();
            press(ask, DialogInterface.BUTTON_POSITIVE);
            assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().size() > shown));
        }
        assertEquals("Velastor HCP", a.brand.name);
        // After a good token comes a notice for healthcare professionals. Accepting it leaves
        // brand 4 saved with that token.
        assertTrue(shadowOf(dialog()).getTitle().toString().startsWith("This app is meant for healthcare professionals"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Brand saved = Brand.findByBrandId(4);
        assertEquals("VEL-2024", saved.token);
        // Expiry is measured in whole days by integer division of milliseconds. For example, 13
        // days 23 hours ahead gives 13 and exactly 14 days gives 14, so the range allows for the
        // time the test takes.
        long days = (saved.tokenExpiration.getTime() - System.currentTimeMillis()) / 86400000L;
        assertTrue(days >= 13 && days <= 14);
        // A saved token does not count as logged in, so the logout item stays hidden.
        assertFalse(saved.isLoggedIn);
        assertFalse(menu(a, R.id.menu_logout).isVisible());
    }

    @Test
    public void savedDoubleLoginReopensTheBrandUntilLogout() throws Exception {
        // KORVANA asks for a username and password. A successful double login is saved as logged
        // in and makes logout visible.
        ViewBrandActivity a = view(byCode("KORVANA"));
        AlertDialog ask = dialog();
        ((TextView) shadowOf(ask).getView().findViewById(R.id.alert_dialog_double_authentication_username)).setText("coordinator");
        ((TextView) shadowOf(ask).getView().findViewById(R.id.alert_dialog_double_authentication_password)).setText("korvana-pass");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> a.brand != null));
        assertTrue(Brand.findByBrandId(5).isLoggedIn);
        assertTrue(menu(a, R.id.menu_logout).isVisible());

        Intent fromRecents = new Intent(app(), ViewBrandActivity.class).putExtra(ViewBrandActivity.BRAND_ID, 5L)
                .putExtra(ViewBrandActivity.EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS, true);
        // While logged in, reopening from recents loads the brand without asking again.
        assertEquals("Korvana Study", view(fromRecents).brand.name);

        // Logout finishes the screen and clears isLoggedIn. The same recents intent then stops at
        // the double-login dialog with no brand.
        choose(a, R.id.menu_logout);
        assertTrue(waitFor(a::isFinishing));
        assertFalse(Brand.findByBrandId(5).isLoggedIn);
        ViewBrandActivity again = view(fromRecents);
        assertNull(again.brand);
        assertNotNull(shadowOf(dialog()).getView().findViewById(R.id.alert_dialog_double_authentication_password));
    }

    // ---------------------------------------------------------------- language

    @Test
    public void choosingALanguageReloadsTheBrandInIt() throws Exception {
        // Choosing the second entry of the language list reloads the brand in Spanish. The wait
        // needs both the language code and a hidden progress view. The count still being 7 shows
        // the reload added no contents twice.
        final ViewBrandActivity a = view(byCode("showcase"));
        assertTrue(menu(a, R.id.menu_choose_language).isVisible());
        choose(a, R.id.menu_choose_language);
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(waitFor(() -> "es".equals(a.brand.languageCode) && a.progress.getVisibility() != View.VISIBLE));
        assertFalse(a.isFinishing());
        assertEquals("Acerca de Zelorin", label(a, 0));
        assertEquals(7, Brand.findByBrandId(1).contents.size());
    }

    // ---------------------------------------------------------------- bookmark

    @Test
    public void bookmarkIsAddedThenRemovedAndSynced() throws Exception {
        // Bookmarking toggles on each choice. The first choice adds the bookmark, retitles the
        // item remove_bookmark and syncs id 10 to the server, and the second removes it and the
        // server's list drops 10.
        ViewBrandActivity a = view(byCode("ZELDOSE"));
        choose(a, R.id.menu_bookmark);
        assertEquals(text(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
        assertTrue(Bookmark.exists(a.brand));
        assertEquals(text(R.string.remove_bookmark), menu(a, R.id.menu_bookmark).getTitle().toString());
        assertTrue(waitFor(() -> deviceSync("bookmarks", 10)));

        choose(a, R.id.menu_bookmark);
        assertEquals(text(R.string.bookmark_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(Bookmark.exists(a.brand));
        assertTrue(waitFor(() -> !deviceSync("bookmarks", 10)));
    }

    // ---------------------------------------------------------------- share

    @Test
    public void shareByEmailWithPreviewAndSendAndBySmsOrTwitter() throws Exception {
        // The share dialog's items are picked by index: 0 Email, 1 Forward from this app, 2 Text
        // Message, 3 the last share option.
        ViewBrandActivity a = view(byCode("showcase"));
        choose(a, R.id.menu_share);
        shadowOf(dialog()).clickOnItem(0); // Email
        final ShareEmailActivity email = Robolectric.buildActivity(ShareEmailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        final WebView preview = (WebView) email.findViewById(R.id.share_email_webview);
        // The preview HTML reaches the WebView after the screen is built, so getLastLoadData is
        // null until then.
        assertTrue(waitFor(() -> shadowOf(preview).getLastLoadData() != null));
        assertTrue(shadowOf(preview).getLastLoadData().data.contains("<h1>Zelorin</h1>"));
        // The preview stays put when a link in it, one with no host too, is tapped.
        assertTrue(shadowOf(preview).getWebViewClient().shouldOverrideUrlLoading(preview, "mailto:care@example.org"));

        // Sending with no recipient shows to_email_field_empty and posts nothing.
        email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_email));
        assertEquals(text(R.string.to_email_field_empty), shadowOf(dialog()).getMessage().toString());
        assertEquals(0, recorded("email").size());

        send(email, "Have a look");
        assertEquals("friend@example.org", recorded("email").get(0).getString("to"));

        choose(a, R.id.menu_share);
        shadowOf(dialog()).clickOnItem(2); // Text Message
        // The SMS and send intents come wrapped in a chooser, so the real intent is its
        // EXTRA_INTENT. The SMS body ends with a blank line and the brand's link, and the send
        // text is the link alone.
        Intent sms = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("\n\n" + a.brand.getMHLLink()));
        choose(a, R.id.menu_share);
        shadowOf(dialog()).clickOnItem(3); // Twitter
        Intent tweet = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals(a.brand.getMHLLink(), tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailShareOfASavedLoginSendsItAndTheWholeSubject() throws Exception {
        // A saved double login comes first. The brand's email share is then checked for the
        // preview, for a subject with & reaching the server whole, and, through Forward, for the
        // saved password arriving as token.
        ViewBrandActivity login = view(byCode("KORVANA"));
        ((TextView) shadowOf(dialog()).getView().findViewById(R.id.alert_dialog_double_authentication_username)).setText("coordinator");
        ((TextView) shadowOf(dialog()).getView().findViewById(R.id.alert_dialog_double_authentication_password)).setText("korvana-pass");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> login.brand != null));
        ViewBrandActivity a = view(new Intent(app(), ViewBrandActivity.class).putExtra(ViewBrandActivity.BRAND_ID, 5L)
                .putExtra(ViewBrandActivity.EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS, true));
        choose(a, R.id.menu_share);
        shadowOf(dialog()).clickOnItem(0); // Email
        ShareEmailActivity email = Robolectric.buildActivity(ShareEmailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        final WebView preview = (WebView) email.findViewById(R.id.share_email_webview);
        assertTrue(waitFor(() -> shadowOf(preview).getLastLoadData() != null));
        assertTrue(shadowOf(preview).getLastLoadData().data.contains("<h1>Korvana Study</h1>"));

        send(email, "Nevralin & news");
        // This is this device's first email in this test, hence index 0, and the forwarded one
        // below is index 1.
        assertEquals("Nevralin & news", recorded("email").get(0).getString("subject"));

        choose(a, R.id.menu_share);
        shadowOf(dialog()).clickOnItem(1); // Forward from this app
        ShareEmailActivity forward = Robolectric.buildActivity(ShareEmailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        send(forward, "Forwarded");
        assertEquals("korvana-pass", recorded("email").get(1).getString("token"));
    }

    // ---------------------------------------------------------------- offline mode

    @Test
    public void offlineModeFetchesTheFilesThatOpenOfflineAndTurningItOffRemovesThem() throws Exception {
        // Rows 3 and 4 are the guide and the video. Their local file paths are computed before
        // offline mode is turned on, so the wait can test for the files.
        final ViewBrandActivity a = view(byCode("showcase"));
        final Content guide = a.brand.availableContents().get(3);
        final Content video = a.brand.availableContents().get(4);
        final File guideFile = DownloadFilesTask.getFileFromURL(app(), guide.content);
        final File videoFile = DownloadFilesTask.getFileFromURL(app(), video.content);
        choose(a, R.id.menu_offline_mode);
        // Offline mode warns data_charges_may_apply first, and accepting starts the downloads. The
        // wait also needs linked brand 2's banner image on disk.
        assertEquals(text(R.string.data_charges_may_apply), shadowOf(dialog()).getMessage().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> guideFile.exists() && videoFile.exists()
                && DownloadFilesTask.getFileFromURL(app(), Brand.findByBrandId(2).getBannerImageURL(app())).exists()));
        assertTrue(Brand.findByBrandId(1).isOfflineSyncEnabled);

        setOnline(false);
        // Offline, the guide opens in PDFReaderActivity from the downloaded file and the video
        // plays from its local file URI.
        row(a, 3).performClick();
        // The PDF open is queued only after a step that takes time, hence the wait. peek leaves
        // the intent for getNextStartedActivity.
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(PDFReaderActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(guideFile.getAbsolutePath(), pdf.getStringExtra(PDFReaderActivity.EXTRA_PDF_FILE_PATH));
        row(a, 4).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(videoFile), play.getData());

        setOnline(true);
        // Back online, choosing offline mode again turns it off, and the wait ends once both files
        // are deleted.
        choose(a, R.id.menu_offline_mode);
        assertTrue(waitFor(() -> !guideFile.exists() && !videoFile.exists()));
        assertFalse(Brand.findByBrandId(1).isOfflineSyncEnabled);
    }

    // ---------------------------------------------------------------- patient-support messages

    @Test
    public void patientSupportMessagesNeedTheLockScheduleOneAlarmEachAndFlagTheTree() throws Exception {
        // home keeps a main screen alive whose menu is checked after the alarm fires. Solvira
        // Messages is reached from SOLVIRACARE's second row.
        MainActivity main = home();
        ViewBrandActivity care = view(byCode("SOLVIRACARE"));
        row(care, 1).performClick();
        final ViewBrandActivity a = view(shadowOf(care).getNextStartedActivity());
        assertEquals("Solvira Messages", a.brand.name);
        assertTrue(menu(a, R.id.menu_enable_patient_support_messages).isVisible());

        // Without the lock set, enabling asks for a password and leaves timedActionsBegan null.
        // The test then turns the lock on directly and tries again.
        choose(a, R.id.menu_enable_patient_support_messages);
        assertEquals(text(R.string.reminder_set_password_title), shadowOf(dialog()).getTitle().toString());
        assertNull(Brand.findByBrandId(9).timedActionsBegan);
        LockScreen.setRecentsAndBookmarksEnabled(app(), true);

        choose(a, R.id.menu_enable_patient_support_messages);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing())); // "enabling" progress
        // Enabling schedules one alarm per message, three here, and the Welcome row appears.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertTrue(shown(a).contains("Welcome"));
        assertTrue(menu(a, R.id.menu_disable_patient_support_messages).isVisible());

        // Before any alarm fires, the home screen's menu hides recents.
        assertFalse(menu(main, R.id.menu_recents).isVisible());
        // The service is a process-wide singleton: one made by an earlier test holds that test's context.
        java.lang.reflect.Field single = AlarmReceiverService.class.getDeclaredField("alarmReceiverService");
        single.setAccessible(true);
        single.set(null, null);
        // The first alarm's PendingIntent is unwrapped to its saved intent and delivered to
        // AlarmReceiver directly, as the system does when the alarm goes off.
        Intent fired = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        new AlarmReceiver().onReceive(app(), fired);
        ShadowLooper.idleMainLooper();
        assertTrue(menu(main, R.id.menu_recents).isVisible()); // the home screen's lists show the update
        // The update flag is set on the fired content, on brands 9 and 11 and on brand 11's second
        // content, and one notification is posted.
        Content updated = Content.findById(Content.class, fired.getLongExtra(Content.EXTRA_CONTENT_ID, 0));
        assertTrue(updated.hasUpdate);
        assertTrue(Brand.findByBrandId(9).hasUpdate);
        assertTrue(Brand.findByBrandId(11).hasUpdate);
        assertTrue(Brand.findByBrandId(11).contents.get(1).hasUpdate);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // Disabling clears timedActionsBegan and cancels every alarm.
        choose(a, R.id.menu_disable_patient_support_messages);
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing())); // "disabling" progress
        assertNull(Brand.findByBrandId(9).timedActionsBegan);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void supportMessageRowsStartAtTheTopOnceEachAndGoWhenDisabled() throws Exception {
        // The lock is on from the start, so enabling goes straight through without the password
        // prompt.
        LockScreen.setRecentsAndBookmarksEnabled(app(), true);
        ViewBrandActivity a = view(byCode("SOLVIRA"));
        choose(a, R.id.menu_enable_patient_support_messages);
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing())); // "enabling" progress
        assertEquals(View.VISIBLE, row(a, 0).getVisibility());
        // Right after enabling, only one row shows, in the top position. Disabling leaves no row
        // visible.
        assertEquals("[Welcome]", shown(a).toString()); // the pinned message

        choose(a, R.id.menu_disable_patient_support_messages);
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing())); // "disabling" progress
        assertTrue(shown(a).isEmpty());
    }

    // ---------------------------------------------------------------- respond to content

    private static List<Dialog> afterContent(ViewBrandActivity a, int index) {
        // Opens a content row and returns RESULT_OK from what it started, as if the user came
        // back. It returns only the dialogs shown since then, oldest first.
        int before = ShadowDialog.getShownDialogs().size();
        row(a, index).performClick();
        Intent shown = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(shown, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        List<Dialog> all = ShadowDialog.getShownDialogs();
        return all.subList(before, all.size());
    }

    @Test
    public void afterContentTheUserGoesUnderstandsAndRates() throws Exception {
        ViewBrandActivity a = view(byCode("showcase"));
        List<Dialog> asked = afterContent(a, 0); // action, did you understand, rating
        assertEquals(3, asked.size());
        // The dialogs are answered newest first. The rating bar, the first child of the rating
        // dialog's view, is set to 4, then understanding is answered yes, then the action is
        // taken.
        RatingBar stars = (RatingBar) ((ViewGroup) shadowOf((AlertDialog) asked.get(2)).getView()).getChildAt(0);
        stars.setRating(4);
        press((AlertDialog) asked.get(2), DialogInterface.BUTTON_POSITIVE);
        press((AlertDialog) asked.get(1), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Visit the website", shadowOf((AlertDialog) asked.get(0)).getTitle().toString());
        // The action's positive button opens the content's web page with ACTION_VIEW.
        press((AlertDialog) asked.get(0), DialogInterface.BUTTON_POSITIVE);
        Intent go = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertTrue(go.getDataString().endsWith("pages/zelorin.html"));

        // Rating and feedback are posted in the background. The rating carries content 101, the
        // first row's content, and the answer is yes, with one content_audit post for the view.
        assertTrue(waitFor(() -> recorded("rating").size() == 1 && recorded("feedback").size() == 1));
        assertEquals(4.0, recorded("rating").get(0).getDouble("rating_value"), 0);
        assertEquals(101, recorded("rating").get(0).getLong("content_id"));
        assertEquals("yes", recorded("feedback").get(0).getString("answer"));
        assertEquals(1, recorded("content_audit").size());
        // After a full response the row shows the check drawable, and a second visit asks fewer
        // questions.
        assertEquals(R.drawable.disclosure_check, indicator(a, 0));
        assertEquals(1, afterContent(a, 0).size()); // only the action is asked again
    }

    @Test
    public void notUnderstoodOffersFollowUpAndMoreInformation() throws Exception {
        ViewBrandActivity a = view(byCode("SOLVIRACARE"));
        // Answering No to SOLVIRACARE's first content opens three options. Option 2 shows more
        // information as HTML.
        press((AlertDialog) afterContent(a, 0).get(0), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog options = dialog();
        assertEquals(3, shadowOf(options).getItems().length);
        shadowOf(options).clickOnItem(2);
        Intent more = shadowOf(a).getNextStartedActivity();
        assertTrue(more.getStringExtra(ViewWebsiteActivity.EXTRA_HTML).contains("ask your pharmacist"));

        press((AlertDialog) afterContent(a, 0).get(0), DialogInterface.BUTTON_NEGATIVE);
        // Option 1 flags the row. It also posts a no answer, this device's second feedback after
        // the first visit.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(R.drawable.disclosure_flag, indicator(a, 0));
        assertTrue(waitFor(() -> recorded("feedback").size() == 2));
        assertEquals("no", recorded("feedback").get(1).getString("answer"));
    }

    @Test
    public void leavingACardPageAsksWhetherToLeaveWithoutSavingAndNoOffersTheLockBox() throws Exception {
        ViewBrandActivity a = view(byCode("AVANTRIX"));
        // The welcome page is taken off the queue first, so the card rows' starts are read next.
        // Backing out of each card page asks whether to leave without saving, and the negative
        // answer leaves save_to_lock_box on the page's menu.
        shadowOf(a).getNextStartedActivity(); // its welcome page
        for (int index : new int[]{5, 6}) { // co-pay card, discount card
            row(a, index).performClick();
            ViewWebsiteActivity card = Robolectric.buildActivity(ViewWebsiteActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
            card.onBackPressed();
            assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Leave without saving"));
            press(dialog(), DialogInterface.BUTTON_NEGATIVE);
            assertTrue(menu(card, R.id.menu_save_to_lock_box).isVisible());
        }
    }

    @Test
    public void offlineResponsesAreKeptAndSentWhenTheAppIsOnlineAgain() throws Exception {
        ViewBrandActivity a = view(byCode("showcase"));
        setOnline(false);
        // Offline, the two answers for row 1 are kept as two RequestLog rows and nothing reaches
        // the server.
        List<Dialog> asked = afterContent(a, 1); // did you understand, rating
        press((AlertDialog) asked.get(0), DialogInterface.BUTTON_POSITIVE);
        press((AlertDialog) asked.get(1), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> RequestLog.findAll(RequestLog.class).size() == 2));
        assertEquals(0, recorded("feedback").size());

        setOnline(true);
        row(a, 2).performClick(); // the next request the app makes
        // Once a request succeeds online, the kept answers follow, for content 102, and the log is
        // emptied.
        assertTrue(waitFor(() -> recorded("feedback").size() == 1 && recorded("rating").size() == 1));
        assertEquals(102, recorded("feedback").get(0).getLong("content_id"));
        assertEquals(0, RequestLog.findAll(RequestLog.class).size());
    }
}
