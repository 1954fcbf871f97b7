package com.dalroto.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalroto.LockScreenTask;
import com.dalroto.PrivacyScreen;
import com.dalroto.R;
import com.dalroto.ServerTest;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.LockScreenActivity;
import com.dalroto.activities.MainActivity;
import com.dalroto.push.DeviceService;
import com.dalroto.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The user's steps that the lock and lock box tests share: screens, dialogs, the lock. */
abstract class LockSteps extends ServerTest {

    static final String PASSWORD = "secret1";
    static final int LOCK_BOX_SECTION = 3, SETTINGS_SECTION = 6;

    Context app;
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrivacyScreen.didAcceptTermsAndConditions(app);
        // The lock's timer is process-wide.
        LockScreenTask.stop_Dynamic_Timer();
    }

    @After
    public void tearDown() {
        LockScreenTask.stop_Dynamic_Timer();
        LockScreenTask.TIMEOUT_MILL = 300000;
    }

    /** Picks a section in the main screen's spinner (launching the app first) and returns its fragment. */
    Fragment section(int index) {
        if (main == null) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        }
        ((Spinner) main.get().findViewById(R.id.spinner_nav)).setSelection(index);
        ShadowLooper.idleMainLooper();
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the screen that the activity started last, as the user's tap would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    boolean waitForMessage(int message) throws Exception {
        return waitFor(() -> app.getString(message).equals(shownMessage()));
    }

    /** Whether a dialog (progress dialogs too) showing this text was shown, and is showing or not. */
    static boolean dialogWithText(String text, boolean showing) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() == showing && !views(dialog.getWindow().getDecorView(), TextView.class, text).isEmpty()) return true;
        }
        return false;
    }

    /** The views of a type under a view, those showing the text if it is not null. */
    static <V extends View> List<V> views(View view, Class<V> type, String text) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type, text));
        }
        return found;
    }

    /** Types into the dialog's text field and taps its positive button. */
    static void answer(AlertDialog dialog, String text) {
        views(dialog.getWindow().getDecorView(), EditText.class, null).get(0).setText(text);
        clickPositive(dialog);
    }

    static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void submit(ConfigureLockScreenActivity configure, String password, String confirm, String answer) {
        type(configure, R.id.configure_lock_screen_password, password);
        type(configure, R.id.configure_lock_screen_confirm_password, confirm);
        type(configure, R.id.configure_lock_screen_security_question, "First pet?");
        type(configure, R.id.configure_lock_screen_security_answer, answer);
        type(configure, R.id.configure_lock_screen_security_hint, "Furry");
        configure.findViewById(R.id.configure_lock_screen_submit).performClick();
    }

    void setUpLock(String lockType) throws Exception {
        Intent intent = new Intent(app, ConfigureLockScreenActivity.class).putExtra("EXTRA_LOCK_TYPE", lockType);
        ConfigureLockScreenActivity configure = Robolectric.buildActivity(ConfigureLockScreenActivity.class, intent).setup().get();
        submit(configure, PASSWORD, PASSWORD, "Rex");
        assertTrue(waitFor(configure::isFinishing));
    }

    /** Types the password and taps unlock; true when the lock screen closed, false on the incorrect-password dialog. */
    boolean unlock(LockScreenActivity lock, String password) throws Exception {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null) shown.dismiss();
        type(lock, R.id.lock_screen_password, password);
        lock.findViewById(R.id.lock_screen_unlock_button).performClick();
        return waitFor(() -> lock.isFinishing() || app.getString(R.string.incorrect_password).equals(shownMessage()))
                && lock.isFinishing();
    }

    /** The working key is a process-wide static; setting up a lock sets it too. */
    static void forgetWorkingKey() throws Exception {
        Field key = EncryptionUtils.class.getDeclaredField("workingKey");
        key.setAccessible(true);
        key.set(null, null);
    }

    /** Stops the app's process and starts it again: the lock's statics as a new process has them, a new main screen. */
    void restart() throws Exception {
        LockScreenTask.stop_Dynamic_Timer();
        // The test's sandbox keeps its own copy of the class; the system class loader's is as first loaded.
        LockScreenTask.timeup = ClassLoader.getSystemClassLoader().loadClass(LockScreenTask.class.getName()).getField("timeup").getBoolean(null);
        forgetWorkingKey();
        main = null;
    }

    /** A small picture file in the app's files. */
    File picture(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** What the server recorded of a kind for this device. */
    List<JSONObject> recorded(String kind) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        try (InputStream in = new URL(app.getString(R.string.site_url) + "_recorded/" + kind).openStream()) {
            JSONArray all = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < all.length(); i++) {
                if (DeviceService.getDeviceUUID(app).equals(all.getJSONObject(i).optString("uuid"))) mine.add(all.getJSONObject(i));
            }
        }
        return mine;
    }
}
