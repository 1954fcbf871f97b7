package com.dalroto.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dalroto.KerydinAPINetworking;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.io.FileOutputStream;
import java.util.function.Predicate;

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

    /** The first view in the tree under view that matches. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static View withText(View view, String text) {
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static View clickableWithText(View view, String text) {
        View v = withText(view, text);
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /** The row at position of a list laid out on a tall screen. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Stands in for the camera hardware where Robolectric's camera shadows stop (camera2 gives no
     * picture, the old Camera an empty one): a JPEG where the camera fragments write theirs.
     */
    static File cameraDelivers(Activity take, long contentId) throws Exception {
        File shot = new File(new File(take.getFilesDir(), contentId + "-PhotoDiary"), "IMG_PhotoDiaryEntry_temp.jpg");
        shot.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 150, 120));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return shot;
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

    /** "HH:mm" of a time in milliseconds, or with date pattern "yyyy-MM-dd HH:mm". */
    static String clock(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** What tapping the latest notification opens. */
    static Intent tapNotification() {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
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
