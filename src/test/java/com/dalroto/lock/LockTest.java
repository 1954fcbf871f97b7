/*
 * Drives the app's password lock from screen to screen under Robolectric, using the shared steps
 * of LockSteps: configuring a lock, unlocking it, registering a fingerprint, resetting a forgotten
 * password with the security answer and turning the lock off from settings. Each test starts from
 * the base setUp, which accepts the terms and stops the process-wide lock timer, and most tests
 * call setUpLock first so that a password and a working key exist. The tests move through screens
 * in the order a user would, taking each screen from the activity that started it through next.
 * They read the outcome from dialogs, toasts, shared preferences and the lock's static state.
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
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.ForgotPasswordActivity;
import com.dalroto.activities.LockScreenActivity;
import com.dalroto.activities.MainActivity;
import com.dalroto.activities.ReminderActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.model.Brand;
import com.dalroto.model.EncryptInfo;
import com.dalroto.model.Reminder;
import com.dalroto.utils.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;

/** Setting up, unlocking, fingerprint, forgotten password and turning off the lock. */
@RunWith(RobolectricTestRunner.class)
public class LockTest extends LockSteps {

    /**
     * Taps the settings toggle of a lock that is on and answers the two dialogs that follow: first
     * the warning, then the password prompt, which gets the given text. Because the warning is
     * asserted here, callers must enable time-released content beforehand or this step fails.
     * Whether the password was accepted is left for the caller to check.
     */
    static void turnOff(ToggleButton lockToggle, String password) {
        lockToggle.performClick();
        // While time-released content runs, a warning comes before the password.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reminder_remove_lock_screen_message), shownMessage());
        // The warning's positive button has to be tapped first so the password prompt becomes the
        // latest alert dialog; answer then types into that dialog's first EditText.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        answer(ShadowAlertDialog.getLatestAlertDialog(), password);
    }

    /**
     * Only the recents toggle is tapped in settings, yet a valid submission on the configure
     * screen must turn on both the recents and bookmarks lock and the lock box, create the working
     * key, and store the question and hint joined as "question\nHint: hint".
     */
    @Test
    public void settingUpTheRecentsLockInSettingsAlsoLocksTheLockBox() throws Exception {
        ToggleButton recentsLock = (ToggleButton) section(SETTINGS_SECTION).getView().findViewById(R.id.settings_toggle_button);
        recentsLock.performClick();

        ConfigureLockScreenActivity configure = next(main.get(), ConfigureLockScreenActivity.class);
        submit(configure, PASSWORD, PASSWORD, "Rex");
        assertTrue(waitFor(configure::isFinishing));
        // RESULT_OK tells the settings screen that configuration finished, rather than being
        // cancelled.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(LockScreen.isRecentsAndBookmarksEnabled(app));
        assertTrue(LockScreen.isLockboxEnabled(app));
        assertTrue(EncryptionUtils.isKeyPresent());
        assertEquals("First pet?\nHint: Furry", LockScreen.getSecurityQuestionAndHint(app));
    }

    /**
     * Three invalid submissions run in order on the same configure screen: a short password, a
     * mismatched confirmation and an empty answer. Each one corrects the previous problem, so
     * exactly one rule is broken at a time, and each is expected to show its own message.
     */
    @Test
    public void aShortUnmatchedOrIncompleteLockIsRefusedWithItsMessage() throws Exception {
        Intent intent = new Intent(app, ConfigureLockScreenActivity.class).putExtra("EXTRA_LOCK_TYPE", LockScreen.LOCK_TYPE_LOCKBOX);
        ConfigureLockScreenActivity configure = Robolectric.buildActivity(ConfigureLockScreenActivity.class, intent).setup().get();

        // "abcd" has four characters, one below the five-character minimum that the resource text
        // states.
        submit(configure, "abcd", "abcd", "Rex");
        assertTrue(waitForMessage(R.string.password_length));
        // Pins the message's wording so the length rule it claims stays in step with the
        // four-character case above.
        assertEquals("The password must be at least 5 characters long.", app.getString(R.string.password_length));
        submit(configure, PASSWORD, "secret2", "Rex");
        assertTrue(waitForMessage(R.string.passwords_no_match));
        submit(configure, PASSWORD, PASSWORD, "");
        assertTrue(waitForMessage(R.string.security_answer_empty));

        // After all three refusals nothing is stored: the screen stays open, the lock box is off
        // and no password key exists in the lock preferences.
        assertFalse(configure.isFinishing());
        assertFalse(LockScreen.isLockboxEnabled(app));
        assertNull(app.getSharedPreferences(LockScreen.LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getString(LockScreen.LOCK_SCREEN_PASSWORD_KEY, null));
    }

    /**
     * A picture is encrypted with the working key, then the key is cleared. A wrong password must
     * leave the key absent and the lock open. The right password must close the lock with
     * RESULT_OK, return the password under LOCK_SCREEN_PASS and bring back a key that decrypts the
     * earlier file.
     */
    @Test
    public void theLockBoxOpensOnlyWithThePasswordWhichSetsTheWorkingKey() throws Exception {
        setUpLock(LockScreen.LOCK_TYPE_LOCKBOX);
        // A photo diary picture encrypted while the lock was set up (as PhotoDiaryToePreview does).
        File encrypted = new File(app.getFilesDir(), "photo.enc");
        new EncryptionUtils().encryptFile(picture("photo.png"), encrypted);
        // With the static key cleared, the final decryption can succeed only if unlocking rebuilds
        // the key from the password.
        forgetWorkingKey();
        section(LOCK_BOX_SECTION);
        LockScreenActivity lock = next(main.get(), LockScreenActivity.class);

        // unlock returns false once the incorrect-password dialog shows; the next unlock dismisses
        // that dialog before typing.
        assertFalse(unlock(lock, "wrong-password"));
        assertFalse(EncryptionUtils.isKeyPresent());

        assertTrue(unlock(lock, PASSWORD));
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertEquals(PASSWORD, shadowOf(lock).getResultIntent().getStringExtra(LockScreenActivity.LOCK_SCREEN_PASS));
        assertNotNull(new EncryptionUtils().unEncrypttoBitmap(encrypted));
    }

    @Test
    public void theLockShowsAgainAfterTheIdleTimeOnALaunchFromANotificationAndAfterARestart() throws Exception {
        setUpLock(LockScreen.LOCK_TYPE_RECENTS_BOOKMARKS);
        section(LOCK_BOX_SECTION);
        // The recents and bookmarks lock type also guards the lock box section, so the first visit
        // asks for the password.
        assertTrue(unlock(next(main.get(), LockScreenActivity.class), PASSWORD));
        // Pausing and resuming right after an unlock, within the idle time, must start no lock
        // screen.
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Shortens the idle time to 100 ms, and tearDown puts back 300000 ms. onUserInteraction
        // starts the timer, which sets timeup when it runs out, so the next resume must start the
        // lock screen.
        LockScreenTask.TIMEOUT_MILL = 100;
        main.get().onUserInteraction();
        assertTrue(waitFor(() -> LockScreenTask.timeup));
        main.pause().resume();
        next(main.get(), LockScreenActivity.class);

        // The intent a clinical form reminder's notification opens (AlarmReceiverService).
        Intent notification = new Intent(app, ViewWebsiteActivity.class)
                .putExtra(ViewWebsiteActivity.EXTRA_URL, "http://127.0.0.1:8765/pages/zelorin.html")
                .putExtra(ViewWebsiteActivity.EXTRA_FORM, true)
                .putExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);
        // While timeup is set, a web screen opened from a notification intent must start the lock
        // screen itself.
        LockScreenActivity lock = next(Robolectric.buildActivity(ViewWebsiteActivity.class, notification).setup().get(), LockScreenActivity.class);

        // A new process: the lock box, visited before, asks again.
        assertTrue(unlock(lock, PASSWORD));
        // restart sets timeup back to its freshly loaded value and clears the working key and the
        // main screen, so section builds a new main activity, whose lock box section must ask
        // again.
        restart();
        section(LOCK_BOX_SECTION);
        next(main.get(), LockScreenActivity.class);
    }

    @Test
    public void fingerprintRegistrationRunsUntilTheAndroidKeyStoreWhichRobolectricLacks() throws Exception {
        setUpLock(LockScreen.LOCK_TYPE_LOCKBOX);
        // Reports fingerprint hardware and grants USE_FINGERPRINT so that the lock screen shows
        // the register button; the keyguard shadow is kept so the device can be made secure later.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        ShadowKeyguardManager keyguard = Shadow.extract(app.getSystemService(KeyguardManager.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        View register = lock.findViewById(R.id.lock_screen_fingerprint);
        assertEquals(View.VISIBLE, register.getVisibility());
        // The register button stays disabled until a password has been typed.
        assertFalse(register.isEnabled());
        type(lock, R.id.lock_screen_password, PASSWORD);
        assertTrue(register.isEnabled());

        // With no secure keyguard, the tap shows the no-keyguard message. Once the device is
        // secure but has no enrolled finger, the same tap shows the no-fingerprints title.
        register.performClick();
        assertEquals(app.getString(R.string.lockscreen_fingerprint_no_keyguard_message), shownMessage());
        keyguard.setIsDeviceSecure(true);
        register.performClick();
        assertEquals(app.getString(R.string.lockscreen_fingerprint_no_fingerprints_title), shownMessage());

        // With a secure device and an enrolled finger, the password is checked and
        // SetupFingerPrintTask starts; EncryptionUtils.setupRegisterFingerPrint then needs the
        // "AndroidKeyStore" provider, which Robolectric does not have, so the sensor prompt never
        // shows and nothing is registered.
        fingerprints.setDefaultFingerprints(1);
        register.performClick();
        // The setting-up progress dialog must have shown and closed again, while the sensor prompt
        // never showed, the lock stays open and the registration flag stays false.
        assertTrue(waitFor(() -> dialogWithText(app.getString(R.string.lockscreen_fingerprint_settingup), false)));
        assertFalse(dialogWithText(app.getString(R.string.lockscreen_fingerprint_use), true));
        assertFalse(lock.isFinishing());
        assertFalse(app.getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getBoolean(LockScreen.PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH, false));

        // A registration whose keystore key cannot be loaded (as after a change of fingers) is
        // dropped when the lock shows, and the user is told to register again.
        EncryptInfo info = new EncryptInfo();
        info.indentifier = 1;
        info.save();
        // commit writes synchronously, so the flag is already stored when the new lock screen's
        // setup reads it.
        app.getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
                .putBoolean(LockScreen.PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH, true).commit();
        LockScreenActivity again = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertEquals(app.getString(R.string.lockscreen_fingerprint_changed_message), shownMessage());
        assertEquals(View.VISIBLE, again.findViewById(R.id.lock_screen_fingerprint).getVisibility());
        // The default passed here is true, so the assertion holds only if the lock screen stored
        // false for the flag, not if it left the flag at true.
        assertFalse(app.getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getBoolean(LockScreen.PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH, true));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSecurityAnswerAlsoAfterTheSupportMessagesWarning() throws Exception {
        setUpLock(LockScreen.LOCK_TYPE_LOCKBOX);
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        // With no time-released content on, the forgot button starts the forgot screen straight
        // away, with no warning.
        lock.findViewById(R.id.lock_screen_forgot_password_button).performClick();
        ForgotPasswordActivity forgot = next(lock, ForgotPasswordActivity.class);
        assertEquals("First pet?\nHint: Furry",
                ((TextView) forgot.findViewById(R.id.forgot_password_security_info)).getText().toString());

        // "Tom" is not the stored answer "Rex", so the incorrect-answer message shows and the
        // forgot screen stays open.
        type(forgot, R.id.forgot_password_security_answer, "Tom");
        forgot.findViewById(R.id.forgot_password_submit).performClick();
        assertTrue(waitForMessage(R.string.incorrect_security_answer));
        assertFalse(forgot.isFinishing());

        // With a brand's support messages on, a warning comes before the reset.
        Brand timed = Brand.getFromWebServiceSynchronously(app, "9", 0, "en", RequestType.Other);
        // Enabling time-released content for a brand fetched from the test server finishes
        // asynchronously, so the test waits for the flag before tapping the button again.
        Brand.enableTimeReleasedContent(new WeakReference<>(app), null, timed);
        assertTrue(waitFor(() -> Brand.doAnyBrandsHaveTimeReleasedContentEnabled(app)));
        lock.findViewById(R.id.lock_screen_forgot_password_button).performClick();
        // Now the tap shows the reset warning first; only its positive button leads on to the
        // forgot screen.
        assertEquals(app.getString(R.string.reminder_reset_password_message), shownMessage());
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        forgot = next(lock, ForgotPasswordActivity.class);
        type(forgot, R.id.forgot_password_security_answer, "Rex");
        forgot.findViewById(R.id.forgot_password_submit).performClick();
        assertTrue(waitFor(forgot::isFinishing));
        // The right answer finishes the forgot screen with FORGOT_PASSWORD_RESULT_OK and starts
        // the configure screen with its security section hidden, so only a new password is typed.
        assertEquals(ForgotPasswordActivity.FORGOT_PASSWORD_RESULT_OK, shadowOf(forgot).getResultCode());
        ConfigureLockScreenActivity configure = next(forgot, ConfigureLockScreenActivity.class);
        assertEquals(View.GONE, configure.findViewById(R.id.configure_lock_screen_security_section).getVisibility());
        type(configure, R.id.configure_lock_screen_password, "newpass1");
        type(configure, R.id.configure_lock_screen_confirm_password, "newpass1");
        configure.findViewById(R.id.configure_lock_screen_submit).performClick();
        assertTrue(waitFor(configure::isFinishing));

        // After the reset, the old password is refused and the new one unlocks, while the question
        // and hint from the first setup are kept.
        assertFalse(unlock(Robolectric.buildActivity(LockScreenActivity.class).setup().get(), PASSWORD));
        assertTrue(unlock(Robolectric.buildActivity(LockScreenActivity.class).setup().get(), "newpass1"));
        assertEquals("First pet?\nHint: Furry", LockScreen.getSecurityQuestionAndHint(app));
    }

    @Test
    public void settingsTurnsTheLockOffWithThePasswordAndStopsRemindersAndTimedContent() throws Exception {
        // Time-released content is switched on and an enabled reminder for the same brand is saved
        // before the lock exists, so turning the lock off has both of these to stop.
        Brand timed = Brand.getFromWebServiceSynchronously(app, "9", 0, "en", RequestType.Other);
        Brand.enableTimeReleasedContent(new WeakReference<>(app), null, timed);
        assertTrue(waitFor(() -> Brand.doAnyBrandsHaveTimeReleasedContentEnabled(app)));
        Reminder reminder = new Reminder();
        reminder.brand = timed;
        reminder.enabled = true;
        reminder.save();
        setUpLock(LockScreen.LOCK_TYPE_RECENTS_BOOKMARKS);

        View settings = section(SETTINGS_SECTION).getView();
        // The settings screen shows the package's versionName after "Version ".
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Version " + version, ((TextView) settings.findViewById(R.id.version_number2)).getText().toString());
        ToggleButton recentsLock = (ToggleButton) settings.findViewById(R.id.settings_toggle_button);
        assertTrue(recentsLock.isChecked());

        // A wrong password shows the incorrect-password message and leaves the toggle checked.
        turnOff(recentsLock, "wrong-password");
        assertTrue(waitForMessage(R.string.incorrect_password));
        assertTrue(recentsLock.isChecked());
        turnOff(recentsLock, PASSWORD);
        // The right password must show the removed toast, uncheck the toggle, turn off the recents
        // lock, disable the saved reminder and leave no brand with time-released content.
        assertTrue(waitFor(() -> app.getString(R.string.lock_screen_removed).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(recentsLock.isChecked());
        assertFalse(LockScreen.isRecentsAndBookmarksEnabled(app));
        // The reminder is read again by its id, so the check sees the stored row.
        assertTrue(waitFor(() -> !Reminder.findById(Reminder.class, reminder.id).enabled));
        assertFalse(Brand.doAnyBrandsHaveTimeReleasedContentEnabled(app));
    }
}
