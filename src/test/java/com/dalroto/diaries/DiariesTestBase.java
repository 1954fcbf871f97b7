package com.dalroto.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dalroto.KerydinAPINetworking;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.ServerTest;
import com.dalroto.R;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.ViewBrandActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;

import stubserver.StubServer;

/** Shared steps of the diary tests: a brand's content row, the lock, dialogs and menus. */
public abstract class DiariesTestBase extends ServerTest {
    static final String PASSWORD = "diary-pass-1";

    @Before
    public void freshStart() {
        StubServer.startIfNotRunning(); // the port may have been left by another test process since the class began
        // As in a fresh process: no inactivity timer left running by an earlier test, no portal session.
        LockScreenTask.stop_Dynamic_Timer();
        KerydinAPINetworking.user = null;
        KerydinAPINetworking.token = null;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens brand brandId from the server, taps its content row labelled label and builds the screen it starts. */
    static <T extends Activity> ActivityController<T> openContent(long brandId, String label, Class<T> screen) throws Exception {
        return tap(brand(brandId, label), label, screen);
    }

    /** The brand's screen, loaded from the server until its content row labelled label shows. */
    static ViewBrandActivity brand(long brandId, String label) throws Exception {
        Intent intent = new Intent(app(), ViewBrandActivity.class).putExtra(ViewBrandActivity.BRAND_ID, brandId);
        ViewBrandActivity brand = Robolectric.buildActivity(ViewBrandActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> clickableWithText(brand.getWindow().getDecorView(), label) != null));
        return brand;
    }

    /** Taps the brand's content row labelled label and builds the screen it starts. */
    static <T extends Activity> ActivityController<T> tap(ViewBrandActivity brand, String label, Class<T> screen) {
        ShadowActivity shadow = shadowOf(brand);
        while (shadow.getNextStartedActivity() != null) {
            // drop what the brand started before the tap (its pre-content page)
        }
        clickableWithText(brand.getWindow().getDecorView(), label).performClick();
        return build(shadow.getNextStartedActivity(), screen);
    }

    static <T extends Activity> ActivityController<T> build(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View clickableWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) return v;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sets the recents/bookmarks lock (and with it the lock box) through the app's own configure step. */
    static void configureLock(Activity activity) throws Exception {
        String[] error = {"pending"};
        LockScreen.configureLockScreen(new WeakReference<Context>(activity), e -> error[0] = e,
                PASSWORD, PASSWORD, "Pet?", "Rex", "dog", LockScreen.LOCK_TYPE_RECENTS_BOOKMARKS);
        assertTrue(waitFor(() -> error[0] == null));
    }

    /** Sets the lock on the configure screen the caller started, and hands its result back to the caller. */
    static void configureThroughScreen(Activity caller, Intent configure) throws Exception {
        ConfigureLockScreenActivity screen = build(configure, ConfigureLockScreenActivity.class).get();
        for (int id : new int[]{R.id.configure_lock_screen_password, R.id.configure_lock_screen_confirm_password}) {
            ((EditText) screen.findViewById(id)).setText(PASSWORD);
        }
        ((EditText) screen.findViewById(R.id.configure_lock_screen_security_question)).setText("Pet?");
        ((EditText) screen.findViewById(R.id.configure_lock_screen_security_answer)).setText("Rex");
        ((EditText) screen.findViewById(R.id.configure_lock_screen_security_hint)).setText("dog");
        screen.findViewById(R.id.configure_lock_screen_submit).performClick();
        assertTrue(waitFor(screen::isFinishing));
        shadowOf(caller).receiveResult(configure, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types text into the dialog's own input and presses its positive button. */
    static void enter(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu); // the activity's menu and its fragments'
        return menu;
    }

    static boolean visible(Activity activity, int id) {
        return menu(activity).findItem(id) != null && menu(activity).findItem(id).isVisible();
    }

    static void select(Activity activity, int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }
}
