/*
 * Drives the launcher screen against the server: the privacy terms flow, the sections of the
 * navigation spinner and the no-connection dialog. launch builds MainActivity from the package's
 * launch intent, as a launcher would. Each test reads what a screen started through its shadow
 * activity and builds that activity itself. Acceptance of the terms is read back through
 * PrivacyScreen, which the cancel test expects to stay false.
 */
package com.dalroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.Spinner;

import com.dalroto.activities.MainActivity;
import com.dalroto.activities.PrivacyActivity;
import com.dalroto.fragments.BookmarksFragment;
import com.dalroto.fragments.HIPAAFragment;
import com.dalroto.fragments.HomeFragment;
import com.dalroto.fragments.LockBoxFragment;
import com.dalroto.fragments.PrivacyFragment;
import com.dalroto.fragments.RecentsFragment;
import com.dalroto.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTest {

    /**
     * Taking the package manager's launch intent gives MainActivity the same action and categories
     * a launcher start would carry.
     */
    private MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherAsksForThePrivacyTermsThenShowsEverySection() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MHLApplication);
        MainActivity main = launch();

        // Robolectric starts each test with empty preferences, so the terms are unaccepted and
        // PrivacyActivity is the first activity the main screen starts.
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyActivity terms = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        Button accept = (Button) terms.findViewById(R.id.privacy_accept);
        // Accept starts disabled. The oversized scroll offset reaches the bottom whatever the
        // text's length, and idling the looper delivers pending scroll callbacks before the click.
        assertFalse(accept.isEnabled());
        terms.findViewById(R.id.privacy_scroll_view).scrollTo(0, 100000);
        ShadowLooper.idleMainLooper();
        accept.performClick();
        assertTrue(terms.isFinishing());
        assertFalse(PrivacyScreen.shouldShowPrivacyActivity(main));

        Spinner sections = (Spinner) main.findViewById(R.id.spinner_nav);
        Class<?>[] expected = {HomeFragment.class, RecentsFragment.class, BookmarksFragment.class,
                LockBoxFragment.class, HIPAAFragment.class, PrivacyFragment.class, SettingsFragment.class};
        // The spinner must hold exactly the seven sections, in this order. Selecting position i
        // must put expected[i] into fragment_container with its view built.
        assertEquals(expected.length, sections.getCount());
        for (int i = 0; i < expected.length; i++) {
            sections.setSelection(i);
            // The selection's effects run on the main looper, so it is idled before the container
            // is read.
            ShadowLooper.idleMainLooper();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(expected[i], shown.getClass());
            assertNotNull(shown.getView());
        }
    }

    @Test
    public void cancellingThePrivacyTermsClosesTheApp() {
        MainActivity main = launch();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        PrivacyActivity terms = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        // Cancel's effect is read from the intent it starts, which must carry EXIT set to true.
        // MainActivity built from that intent must be finishing, and the terms stay unaccepted.
        terms.findViewById(R.id.privacy_cancel).performClick();
        Intent back = shadowOf(terms).getNextStartedActivity();
        assertTrue(back.getBooleanExtra(MainActivity.EXIT, false));
        assertTrue(Robolectric.buildActivity(MainActivity.class, back).setup().get().isFinishing());
        assertTrue(PrivacyScreen.shouldShowPrivacyActivity(main));
    }

    @Test
    public void withoutANetworkTheNoConnectionDialogShows() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection. The dialog that launch
        // then shows is the latest one, matched by its no_internet title.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet),
                shadowOf(dialog).getTitle().toString());
    }
}
