package com.dalroto.content;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.dalroto.R;
import com.dalroto.ServerTest;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.push.DeviceService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Steps the content tests share: open a brand as a user would, tap its content rows, read what the server recorded. */
abstract class ContentScreens extends ServerTest {

    static final int[] ROWS = {R.id.view_brand_content_one, R.id.view_brand_content_two, R.id.view_brand_content_three,
            R.id.view_brand_content_four, R.id.view_brand_content_five, R.id.view_brand_content_six,
            R.id.view_brand_content_seven};

    /** Other test runs on this machine may hold the shared server port and stop; start ours when it is free. */
    @Before
    public void serverStillThere() {
        StubServer.startIfNotRunning();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String site() {
        return app().getString(R.string.site_url);
    }

    /** The brand's screen as reached from the recents, bookmarks or a parent brand, once its rows show. */
    static ViewBrandActivity view(Intent intent) throws Exception {
        final ViewBrandActivity a = Robolectric.buildActivity(ViewBrandActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> a.brand != null && a.findViewById(ROWS[0]).getVisibility() == View.VISIBLE
                && a.progress.getVisibility() != View.VISIBLE));
        while (shadowOf(a).getNextStartedActivity() != null) {
            // a pre-content page the brand opens first
        }
        return a;
    }

    static ViewBrandActivity view(long brandId) throws Exception {
        return view(new Intent(app(), ViewBrandActivity.class).putExtra(ViewBrandActivity.BRAND_ID, brandId)
                .putExtra(ViewBrandActivity.EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS, true));
    }

    /** A restricted brand's screen, logged in through its login dialog (no username for a single code). */
    static ActivityController<ViewBrandActivity> login(long brandId, String username, String token) throws Exception {
        ActivityController<ViewBrandActivity> c = Robolectric.buildActivity(ViewBrandActivity.class, new Intent(app(), ViewBrandActivity.class)
                .putExtra(ViewBrandActivity.BRAND_ID, brandId).putExtra(ViewBrandActivity.EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS, true)).setup();
        final int field = username == null ? R.id.alert_dialog_single_authentication_token : R.id.alert_dialog_double_authentication_username;
        assertTrue(waitFor(() -> shownDialog() != null && shownDialog().findViewById(field) != null));
        if (username == null) {
            ((EditText) shownDialog().findViewById(R.id.alert_dialog_single_authentication_token)).setText(token);
        } else {
            ((EditText) shownDialog().findViewById(R.id.alert_dialog_double_authentication_username)).setText(username);
            ((EditText) shownDialog().findViewById(R.id.alert_dialog_double_authentication_password)).setText(token);
        }
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        final ViewBrandActivity a = c.get();
        assertTrue(waitFor(() -> a.brand != null && a.progress.getVisibility() != View.VISIBLE));
        return c;
    }

    /** Taps a content row; the screen it starts (a PDF is downloaded first). */
    static Intent tap(final ViewBrandActivity a, int row) throws Exception {
        a.findViewById(ROWS[row]).performClick();
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        return shadowOf(a).getNextStartedActivity();
    }

    static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What the server recorded of this kind from this device (or with no device header). */
    static List<JSONObject> recorded(String kind) throws Exception {
        try (InputStream in = new URL(site() + "_recorded/" + kind).openStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> mine = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                if (o.isNull("uuid") || o.getString("uuid").equals(DeviceService.getDeviceUUID(app()))) {
                    mine.add(o);
                }
            }
            return mine;
        }
    }
}
