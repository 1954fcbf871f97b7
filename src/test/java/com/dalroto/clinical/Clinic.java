package com.dalroto.clinical;

import static com.dalroto.ServerTest.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalroto.MHLURLRequest;
import com.dalroto.R;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.FormsActivity;
import com.dalroto.activities.ViewBrandActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What a user of the clinical brands does again and again: open a brand, follow a screen, answer a dialog. */
final class Clinic {
    static final String SITE = "SITE-01", PATIENT = "PAT-1001";

    private Clinic() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The simulated networks get the type names a device gives them (the clinical screens read them). */
    static void deviceNetworks(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
            if (type == ConnectivityManager.TYPE_WIFI) shadowOf(cm).setActiveNetworkInfo(info);
        }
    }

    /**
     * Opens a brand as a user does: signs in when the brand asks (SITE-01 / PAT-1001), sets the
     * lock password when the clinical brand asks for it, and waits for its content rows.
     */
    static ViewBrandActivity openBrand(long brandId) throws Exception {
        Intent intent = new Intent(app(), ViewBrandActivity.class).putExtra(ViewBrandActivity.BRAND_ID, brandId)
                .putExtra(ViewBrandActivity.EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS, true);
        final ViewBrandActivity brand = Robolectric.buildActivity(ViewBrandActivity.class, intent).setup().get();
        final TextView firstRow = (TextView) brand.findViewById(R.id.view_brand_content_one).findViewWithTag(ViewBrandActivity.CONTENT_TEXT_LABEL);
        Dialog answered = null;
        for (int step = 0; step < 3; step++) {
            final Dialog before = answered;
            waitFor(() -> firstRow.length() > 0 || newDialog(before) != null);
            AlertDialog dialog = newDialog(before);
            if (dialog == null) break;
            answered = dialog;
            EditText user = dialog.findViewById(R.id.alert_dialog_double_authentication_username);
            if (user != null) {
                user.setText(SITE);
                ((EditText) dialog.findViewById(R.id.alert_dialog_double_authentication_password)).setText(PATIENT);
                press(dialog, DialogInterface.BUTTON_POSITIVE);
            } else {
                press(dialog, DialogInterface.BUTTON_POSITIVE);
                setLockPassword(brand);
            }
        }
        waitFor(() -> firstRow.length() > 0 && brand.brand != null);
        assertNotNull(brand.brand);
        return brand;
    }

    private static AlertDialog newDialog(Dialog before) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != before && d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The configure screen the clinical brand opens for its lock: a password, a question, an answer and a hint. */
    static void setLockPassword(Activity from) throws Exception {
        Intent configure = shadowOf(from).getNextStartedActivity();
        final ConfigureLockScreenActivity screen = Robolectric.buildActivity(ConfigureLockScreenActivity.class, configure).setup().get();
        for (int id : new int[]{R.id.configure_lock_screen_password, R.id.configure_lock_screen_confirm_password}) {
            ((EditText) screen.findViewById(id)).setText("secret1");
        }
        for (int id : new int[]{R.id.configure_lock_screen_security_question, R.id.configure_lock_screen_security_answer,
                R.id.configure_lock_screen_security_hint}) {
            ((EditText) screen.findViewById(id)).setText("blue");
        }
        screen.findViewById(R.id.configure_lock_screen_submit).performClick();
        waitFor(screen::isFinishing);
        shadowOf(from).receiveResult(configure, shadowOf(screen).getResultCode(), null);
    }

    /** Taps a brand's content row and opens the screen it starts. */
    static <T extends Activity> ActivityController<T> tapRow(ViewBrandActivity brand, String label, Class<T> type) {
        for (int id : new int[]{R.id.view_brand_content_one, R.id.view_brand_content_two, R.id.view_brand_content_three}) {
            View row = brand.findViewById(id);
            if (label.equals(((TextView) row.findViewWithTag(ViewBrandActivity.CONTENT_TEXT_LABEL)).getText().toString())) {
                row.performClick();
                return next(brand, type);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The screen the given one started, built as the host would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Questionnaires of the MS diary brand: the first visit enables the diary; returns the screen once its list is loaded. */
    static FormsActivity questionnaires(ViewBrandActivity brand) throws Exception {
        FormsActivity forms = tapRow(brand, "Questionnaires", FormsActivity.class).get();
        View enable = forms.findViewById(R.id.enable_diary);
        if (forms.findViewById(R.id.diary_content).getVisibility() == View.VISIBLE) enable.performClick();
        waitForList(forms);
        return forms;
    }

    /** Waits until the forms list shows forms or says there are none. */
    static void waitForList(final Activity forms) throws Exception {
        waitFor(() -> {
            RecyclerView list = forms.findViewById(R.id.formsRV);
            TextView header = forms.findViewById(R.id.formstv);
            return list != null && (list.getAdapter() != null || app().getString(R.string.no_forms).equals(header.getText().toString()));
        });
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lays out a list so that its rows exist, as they do on screen. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String rowText(RecyclerView list, int position) {
        return ((TextView) laidOut(list).getChildAt(position).findViewById(R.id.formnameTV)).getText().toString();
    }

    /** A questionnaire action sent straight to the server ("portal" or "diary"), as the study's own systems would. */
    static JSONObject service(String service, String json) throws Exception {
        return new JSONObject(http(service + "/mhl/questionnaire", "application/json", json));
    }

    /** What a web form page posts once the app has passed the patient in. */
    static void answerWebForm(String service, String formId, String patient, String site, String answers) throws Exception {
        http(service + "/form/" + formId, "application/x-www-form-urlencoded", "pid=" + patient + "&sid=" + site + "&device=android-phone&" + answers);
    }

    private static String http(String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(MHLURLRequest.getSiteURL(app()) + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
