/*
 * Stores and checks the app's lock-screen password and security answer as BCrypt hashes in one
 * private preferences file, keeps the enabled flag of each lock type there, and launches the lock
 * and configure activities. The slow hashing runs in AsyncTasks: configureLockScreen feeds
 * configure on a worker thread, while login and reset check the stored hashes in the background
 * and report to a listener on the main thread. shouldShow combines a stored enabled flag with the
 * static LockScreenTask.timeup. Login and clinical configure restart that shared timer.
 * Application startup calls clearSettingsOnVersionChange, and remove chains a login with clearing
 * the stored credentials.
 */
package com.dalroto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.LockScreenActivity;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.cryptography.BCrypt;
import com.dalroto.interfaces.OnLockScreenLoginListener;
import com.dalroto.interfaces.OnLockScreenResetListener;
import com.dalroto.model.Brand;
import com.dalroto.utils.EncryptionUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class LockScreen {

    /**
     * Holds the BCrypt hash of the password written by configure, never the plain text.
     */
    public static final String LOCK_SCREEN_PASSWORD_KEY = "LOCK_SCREEN_PASSWORD_KEY";
    public static final String LOCK_SCREEN_SECURITY_QUESTION_KEY = "LOCK_SCREEN_SECURITY_QUESTION_KEY";
    /**
     * Holds a BCrypt hash of the answer, while the question and hint under the neighbouring keys
     * are stored as plain text and read back by getSecurityQuestionAndHint.
     */
    public static final String LOCK_SCREEN_SECURITY_ANSWER_KEY = "LOCK_SCREEN_SECURITY_ANSWER_KEY";
    public static final String LOCK_SCREEN_SECURITY_HINT_KEY = "LOCK_SCREEN_SECURITY_HINT_KEY";
    /**
     * Stored under the string LOCK_SCREEN_ENABLED_KEY. LoginTask sets it after a recents login,
     * clear removes it, and shouldAskToTurnOn checks only whether it exists.
     */
    public static final String LOCK_SCREEN_BOOKMARKS_ENABLED_KEY = "LOCK_SCREEN_ENABLED_KEY";
    public static final String LOCK_SCREEN_BOOKMARKS_TIMEOUT_KEY = "LOCK_SCREEN_TIMEOUT_KEY";
    public static final String LOCK_SCREEN_LOCKBOX_ENABLED_KEY = "LOCK_SCREEN_LOCKBOX_ENABLED_KEY";
    /**
     * configure writes 0 under this key when the lockbox type is set up.
     */
    public static final String LOCK_SCREEN_LOCKBOX_TIMEOUT_KEY = "LOCK_SCREEN_LOCKBOX_TIMEOUT_KEY";
    /**
     * Serves both as a lock-type value passed to shouldShow, configure and login, and as the key
     * of the clinical enabled flag.
     */
    public static final String LOCK_SCREEN_CLINICAL_ENABLED_KEY = "LOCK_SCREEN_CLINICAL_KEY";
    public static final String LOCK_SCREEN_CLINICAL_LAST_ACTIVITY_TIME = "LOCK_SCREEN_CLINICAL_LAST_ACTIVITY_TIME";
    public static final String LOCK_SCREEN_ASK_SETUP_KEY = "LOCK_SCREEN_ASK_SETUP_KEY";
    public static final String LOCK_SCREEN_VERSION_NAME = "LOCK_SCREEN_VERSION_NAME";
    public static final String LOCK_SCREEN_REMIND_ME_LATER_KEY = "LOCK_SCREEN_REMIND_ME_LATER_KEY";
    /**
     * Name of the single MODE_PRIVATE preferences file that every method in this class reads and
     * writes.
     */
    public static final String LOCK_SCREEN_SHARED_PREFERENCES_KEY = "LOCK_SCREEN_SHARED_PREFERENCES_KEY";
    /**
     * The two lock-type values double as preference keys. The boolean stored under each is the
     * flag that isRecentsAndBookmarksEnabled and isLockboxEnabled read.
     */
    public static final String LOCK_TYPE_RECENTS_BOOKMARKS = "LOCK_TYPE_RECENTS_BOOKMARKS";
    public static final String LOCK_TYPE_LOCKBOX = "LOCK_TYPE_LOCKBOX";

    /**
     * Intent extra that carries the request code to the launched lock or configure activity.
     */
    public static final String LOCK_SCREEN_REQUEST_CODE = "LOCK_SCREEN_REQUEST_CODE";

    /**
     * BCrypt log rounds: 10 means 2^10 = 1024 key-expansion iterations per hash. Raising it slows
     * every login and configure call, which is why both run off the main thread.
     */
    public static final int LOCK_SCREEN_ENCRYPTION_ROUNDS = 10;

    public static final String PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH = "PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH";

    /**
     * Returns true only when the lock type is enabled and timeup is set, as it is in a new process
     * and again once the shared inactivity timer has fired.
     * The clinical key is gated by the lockbox flag, so clinical and lockbox show or hide
     * together.
     */
    public static boolean shouldShow(Context context, String lockType) {
        boolean shouldShow = false;

        // Any lock type other than the three recognised values returns false.
        if (LOCK_TYPE_RECENTS_BOOKMARKS.equals(lockType)) {
            // timeup is a static shared with LockScreenTask. Its timer sets it true 300000 ms
            // after the last restart, or 60000 ms in debug. configure for the recents type sets it
            // false.
            if (isRecentsAndBookmarksEnabled(context) && LockScreenTask.timeup) {
                shouldShow = true;
            }
        } else if (LOCK_TYPE_LOCKBOX.equals(lockType)||LOCK_SCREEN_CLINICAL_ENABLED_KEY.equals(lockType)) {
            if (isLockboxEnabled(context) && LockScreenTask.timeup) {
                shouldShow = true;
            }
        }
        return shouldShow;
    }

    public static boolean isRecentsAndBookmarksEnabled(Context context) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written, for example before any configure.
        return lockScreenSharedPreferences.getBoolean(LOCK_TYPE_RECENTS_BOOKMARKS, false);
    }

    public static void setRecentsAndBookmarksEnabled(Context context,
                                                     boolean isLockOn) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor lockScreenSharedPreferencesEditor = lockScreenSharedPreferences.edit();
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // later read in this process sees the new value.
        lockScreenSharedPreferencesEditor.putBoolean(LOCK_TYPE_RECENTS_BOOKMARKS, isLockOn);
        lockScreenSharedPreferencesEditor.apply();
    }

    public static boolean isLockboxEnabled(Context context) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return lockScreenSharedPreferences.getBoolean(LOCK_TYPE_LOCKBOX, false);
    }

    public static boolean isClinicalEnabled(Context context) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Reads the LOCK_TYPE_LOCKBOX flag, not the clinical key, so it returns the same value as
        // isLockboxEnabled.
        return lockScreenSharedPreferences.getBoolean(LOCK_TYPE_LOCKBOX, false);
    }

    public static void setLockboxEnabled(Context context, boolean isLockboxOn) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor lockScreenSharedPreferencesEditor = lockScreenSharedPreferences.edit();
        lockScreenSharedPreferencesEditor.putBoolean(LOCK_TYPE_LOCKBOX, isLockboxOn);
        lockScreenSharedPreferencesEditor.apply();
    }

    public static boolean shouldAskToTurnOn(Context context) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Prompts only while the recents login key has never been stored and the remind-me-later
        // day has passed. A stored false still counts as present and stops the prompt.
        return (!lockScreenSharedPreferences.contains(LOCK_SCREEN_BOOKMARKS_ENABLED_KEY)) &&
                hasRemindMeLaterTimedOut(context);
    }

    /**
     * Returns TRUE if has never been set, or the remind me later setting was set more than a day ago,
     * else returns FALSE.
     */
    protected static boolean hasRemindMeLaterTimedOut(Context context) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // 0 is the default when no timestamp was ever saved, and the return statement treats it as
        // timed out.
        long remindMeLaterTimestamp = lockScreenSharedPreferences.getLong(LOCK_SCREEN_REMIND_ME_LATER_KEY, 0);

        Calendar remindMeLaterTime = Calendar.getInstance();
        remindMeLaterTime.setTimeInMillis(remindMeLaterTimestamp);
        Calendar currentTime = Calendar.getInstance();
        // Moves now back by 86400 seconds, so the test is whether the saved time is earlier than
        // one day ago. A time saved 25 hours ago gives true, and one saved 23 hours ago gives
        // false.
        currentTime.add(Calendar.SECOND, -24 * 60 * 60);

        return remindMeLaterTimestamp == 0 || remindMeLaterTime.compareTo(currentTime) == -1;
    }

    /**
     * Saves the current time to the remind me later option (so that it can be saved)
     */
    protected static void setRemindMeLaterTimeToCurrentTime(Context context) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor lockScreenSharedPreferencesEditor = lockScreenSharedPreferences.edit();
        // Stores wall-clock milliseconds, which hasRemindMeLaterTimedOut compares later. clear
        // removes this value, which makes the delay count as passed again.
        lockScreenSharedPreferencesEditor.putLong(LOCK_SCREEN_REMIND_ME_LATER_KEY, Calendar.getInstance().getTimeInMillis());
        lockScreenSharedPreferencesEditor.apply();
    }

    /**
     * Sends the photo diary request code both to startActivityForResult and as an extra, so the
     * configure activity receives it too.
     */
    public static void showConfigureLockScreenForPhotoDiary(Activity context, String lockType){
        Intent intent = new Intent(context, ConfigureLockScreenActivity.class);
        intent.putExtra("EXTRA_LOCK_TYPE", lockType);
        intent.putExtra(LockScreen.LOCK_SCREEN_REQUEST_CODE, PhotoDiaryActivity.PHOTO_DIARY_CONFIG_SCREEN_REQUEST_CODE );
        context.startActivityForResult(intent, PhotoDiaryActivity.PHOTO_DIARY_CONFIG_SCREEN_REQUEST_CODE );
    }

    public static void showConfigureLockScreenForResult(FragmentActivity context, String lockType) {
        Intent intent = new Intent(context, ConfigureLockScreenActivity.class);
        intent.putExtra("EXTRA_LOCK_TYPE", lockType);
        // Uses the fixed request code 7483, as showConfigureLockScreenForResultClinical does, so
        // the caller's onActivityResult has to check for that value.
        context.startActivityForResult(intent, 7483);
    }
    public static void showConfigureLockScreenForResultClinical(Activity context, String lockType) {
        Intent intent = new Intent(context, ConfigureLockScreenActivity.class);
        intent.putExtra("EXTRA_LOCK_TYPE", lockType);
        context.startActivityForResult(intent, 7483);
    }

    /**
     * resultCode acts as the request code. It is passed to startActivityForResult and also sent as
     * the LOCK_SCREEN_REQUEST_CODE extra.
     */
    public static void showLockScreen(Activity context, int resultCode){
        Intent intent = new Intent(context, LockScreenActivity.class);
        intent.putExtra(LockScreen.LOCK_SCREEN_REQUEST_CODE, resultCode);
        // NO_HISTORY keeps the lock activity out of the back stack once the user leaves it.
        intent.setFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY );
        context.startActivityForResult(intent, resultCode);
    }

    /**
     * Starts the activity without asking for a result, so nothing comes back to the caller.
     * saRequired travels under the LockScreenActivity.LOCK_SCREEN_SEC_ANS extra.
     */
    public static void showConfigureLockScreen(Context context, String lockType, boolean comingFromPasswordReset, String saRequired) {
        Intent intent = new Intent(context, ConfigureLockScreenActivity.class);
        intent.putExtra("EXTRA_LOCK_TYPE", lockType);
        intent.putExtra("EXTRA_COMING_FROM_PASSWORD_RESET", comingFromPasswordReset);
        intent.putExtra(LockScreenActivity.LOCK_SCREEN_SEC_ANS, saRequired);

        context.startActivity(intent);
    }

    public static String getSecurityQuestionAndHint(Context context) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // String.format prints a missing question or hint as the text null. With question Pet and
        // hint dog, the result is two lines: Pet, then Hint: dog.
        return String.format("%s\nHint: %s", lockScreenSharedPreferences.getString(LOCK_SCREEN_SECURITY_QUESTION_KEY, null), lockScreenSharedPreferences.getString(LOCK_SCREEN_SECURITY_HINT_KEY, null));
    }

    /**
     * Returns at once and does the hashing in LockScreenConfigureTask. The listener receives null
     * on success or a message on failure. The order of the execute arguments must match the params
     * indices that doInBackground reads.
     */
    public static void configureLockScreen(WeakReference<Context> contextReference, OnConfiguredListener onConfiguredListener, String password, String confirmPassword, String securityQuestion, String securityAnswer, String securityHint, String lockType) {
        LockScreenConfigureTask lockScreenConfigureTask = new LockScreenConfigureTask(contextReference, onConfiguredListener);
        lockScreenConfigureTask.execute(password, confirmPassword, securityQuestion, securityAnswer, securityHint, lockType);
    }

    /**
     * Runs on the worker thread. Returns the first validation message that applies, or null after
     * saving. The checks run in a fixed order, so when every field is empty the user sees only the
     * password-empty message.
     */
    private static String configure(Context context, String password, String confirmPassword, String securityQuestion, String securityAnswer, String securityHint, String lockType) {
        Resources res = context.getResources();

        if (password == null || password.length() == 0) {
            return res.getString(R.string.password_empty);
        }
        if (confirmPassword == null || confirmPassword.length() == 0) {
            return res.getString(R.string.password_confirm_empty);
        }
        if (securityQuestion == null || securityQuestion.length() == 0) {
            return res.getString(R.string.security_question_empty);
        }
        if (securityAnswer == null || securityAnswer.length() == 0) {
            return res.getString(R.string.security_answer_empty);
        }
        if (securityHint == null || securityHint.length() == 0) {
            return res.getString(R.string.security_hint_empty);
        }
        if (!password.equals(confirmPassword)) {
            return res.getString(R.string.passwords_no_match);
        }
        // Length is tested only after the match check. A matching pair of 4 characters gets the
        // length message, while a 4-character and a 5-character entry that differ get the mismatch
        // message.
        if (password.length()<5){
            return res.getString(R.string.password_length);
        }

        // Each call generates a fresh salt, so configuring the same password twice stores
        // different hashes.
        String hashedPassword = BCrypt.hashpw(password, BCrypt.gensalt(LOCK_SCREEN_ENCRYPTION_ROUNDS));
        String hashedSecurityAnswer = BCrypt.hashpw(securityAnswer, BCrypt.gensalt(LOCK_SCREEN_ENCRYPTION_ROUNDS));

        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor lockScreenSharedPreferencesEditor = lockScreenSharedPreferences.edit();
        lockScreenSharedPreferencesEditor.putString(LOCK_SCREEN_PASSWORD_KEY, hashedPassword);
        // The question and hint are stored in plain text, unlike the password and the answer.
        lockScreenSharedPreferencesEditor.putString(LOCK_SCREEN_SECURITY_QUESTION_KEY, securityQuestion);
        lockScreenSharedPreferencesEditor.putString(LOCK_SCREEN_SECURITY_ANSWER_KEY, hashedSecurityAnswer);
        lockScreenSharedPreferencesEditor.putString(LOCK_SCREEN_SECURITY_HINT_KEY, securityHint);

        // lockType must not be null here. An unrecognised type still saves the new credentials but
        // changes no enabled flag.
        if (lockType.equals(LOCK_TYPE_RECENTS_BOOKMARKS)) {
            // Clearing timeup makes shouldShow return false right after setup. It stays false
            // until the LockScreenTask timer next fires, and this branch starts no timer.
            LockScreenTask.timeup = false;
            lockScreenSharedPreferencesEditor.putBoolean(LOCK_TYPE_RECENTS_BOOKMARKS, true);

            // Setting up the recents lock also turns on the lockbox and clinical flags, so the one
            // stored password covers all three.
            lockScreenSharedPreferencesEditor.putBoolean(LOCK_TYPE_LOCKBOX, true);
            lockScreenSharedPreferencesEditor.putBoolean(LOCK_SCREEN_CLINICAL_ENABLED_KEY, true);
        } else if (lockType.equals(LOCK_TYPE_LOCKBOX)) {
            // Only the lockbox flag and its timeout change here. The recents flag and timeup keep
            // their current values.
            lockScreenSharedPreferencesEditor.putLong(LOCK_SCREEN_LOCKBOX_TIMEOUT_KEY, 0);
            lockScreenSharedPreferencesEditor.putBoolean(LOCK_TYPE_LOCKBOX, true);
        } else if (lockType.equals(LOCK_SCREEN_CLINICAL_ENABLED_KEY)) {

            // Restarting the timer does not change timeup. It only schedules timeup to become true
            // once the timeout passes.
            LockScreenTask.reset_start_Dynamic_Timer();

            lockScreenSharedPreferencesEditor.putBoolean(LOCK_TYPE_RECENTS_BOOKMARKS, true);
            lockScreenSharedPreferencesEditor.putBoolean(LOCK_TYPE_LOCKBOX, true);
            lockScreenSharedPreferencesEditor.putBoolean(LOCK_SCREEN_CLINICAL_ENABLED_KEY, true);


        }

        // The edits are applied together after all puts, so the hashes and flags land in one
        // commit.
        lockScreenSharedPreferencesEditor.apply();
        // null is the success signal that OnConfiguredListener.onConfigure receives.
        return null;
    }

    /**
     * Called on LoginTask's worker thread. It compares the candidate with the hash that configure
     * wrote, through BCrypt.checkpw.
     */
    protected static boolean verifyPassword(Context context, String password) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        String encryptedPassword = lockScreenSharedPreferences.getString(LOCK_SCREEN_PASSWORD_KEY, "");

        return BCrypt.checkpw(password, encryptedPassword);
    }

    /**
     * Called by ResetTask on its worker thread. It only checks the answer and changes no stored
     * value.
     */
    protected static boolean verifySecurityAnswer(Context context, String securityAnswer) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        String encryptedAnswer = lockScreenSharedPreferences.getString(LOCK_SCREEN_SECURITY_ANSWER_KEY, "");
        return BCrypt.checkpw(securityAnswer, encryptedAnswer);
    }

    /**
     * While the lockbox flag is on, the credentials and settings are kept, and only the
     * remind-me-later time is removed. The LOCK_TYPE_* flags are never removed here.
     */
    protected static void clear(Context context) {
        SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor lockScreenSharedPreferencesEditor = lockScreenSharedPreferences.edit();

        if (!isLockboxEnabled(context)) {
            lockScreenSharedPreferencesEditor.remove(LOCK_SCREEN_PASSWORD_KEY);
            lockScreenSharedPreferencesEditor.remove(LOCK_SCREEN_SECURITY_QUESTION_KEY);
            lockScreenSharedPreferencesEditor.remove(LOCK_SCREEN_SECURITY_ANSWER_KEY);
            lockScreenSharedPreferencesEditor.remove(LOCK_SCREEN_SECURITY_HINT_KEY);
            lockScreenSharedPreferencesEditor.remove(LOCK_SCREEN_BOOKMARKS_ENABLED_KEY);
            lockScreenSharedPreferencesEditor.remove(LOCK_SCREEN_BOOKMARKS_TIMEOUT_KEY);
            lockScreenSharedPreferencesEditor.remove(LOCK_SCREEN_CLINICAL_ENABLED_KEY);
        }
        // Removing this makes hasRemindMeLaterTimedOut true again, so shouldAskToTurnOn can prompt
        // once the recents login key is also gone.
        lockScreenSharedPreferencesEditor.remove(LOCK_SCREEN_REMIND_ME_LATER_KEY);
        lockScreenSharedPreferencesEditor.apply();
    }

    /**
     * Shows an alert dialog stating that the password failed. This method is common in activities that
     * require password login to obtain content. Please only call this method for a failed login. It is not responsible
     * for controlling the visibility of such content.
     */
    public static void showIncorrectPasswordDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.incorrect_password)
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    // Cancelling only closes the dialog, and nothing else follows it.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows an alert dialog stating that the security answer failed. This method is common in activities that
     * require password login to obtain content. Please only call this method for a failed login. It is not responsible
     * for controlling the visibility of such content.
     */
    public static void showIncorrectSecurityAnswerDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.incorrect_security_answer)
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shows a non-cancelable ProgressDialog that LoginTask dismisses before it notifies the
     * listener, so the user waits for the hash check.
     */
    public static void login(Context context, String password, OnLockScreenLoginListener listener, String lockType) {
        ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.logging_in), true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        /**
         * On success the task sets the enabled flag for the lock type in shared preferences and restarts the lock timer.
         */
        LoginTask loginTask = new LoginTask(new WeakReference<>(context), password, lockType, listener, progressDialog);
        loginTask.execute();
    }

    /**
     * Works like login but checks the security answer. This method stores nothing, so what follows
     * a correct answer is left to the listener.
     */
    public static void reset(Context context, String securityAnswer, OnLockScreenResetListener listener) {
        ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.resetting_password), true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        ResetTask resetTask = new ResetTask(new WeakReference<>(context), securityAnswer, listener, progressDialog);
        resetTask.execute();
    }

    /**
     * Checks the password as a recents login. On success, LoginTask first stores the recents login
     * key and restarts the timer. This callback then disables brand content, turns the recents
     * flag off and calls clear, which removes the credentials and that key only when the lockbox
     * flag is off.
     */
    public static void remove(final Context context, String password, final OnLockScreenLoginListener listener) {
        login(context, password, new OnLockScreenLoginListener() {
            @Override
            public void onLockScreenDidLogin() {
                // Disables content for all brands (will no longer be accessible)
                Brand.disableContentForAllBrands(context);

                // Sets the recentsAndBookmarksEnabled to false
                setRecentsAndBookmarksEnabled(context, false);

                // Clears the stored lock screen settings.
                LockScreen.clear(context);

                // Calls the listener's method.
                listener.onLockScreenDidLogin();
            }

            @Override
            public void onLockScreenDidFailLogin() {
                // A wrong password changes nothing here and is passed straight through.
                listener.onLockScreenDidFailLogin();
            }

        }, LOCK_TYPE_RECENTS_BOOKMARKS);
    }

    /**
     * Called at application startup. It compares the installed versionName with the saved one. On
     * first run the saved value defaults to an empty string, so any real version counts as
     * changed.
     */
    public static void clearSettingsOnVersionChange(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pInfo.versionName;

            SharedPreferences lockScreenSharedPreferences = context.getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            String pastVersionName = lockScreenSharedPreferences.getString(LOCK_SCREEN_VERSION_NAME, "");

            // A null versionName skips everything, including saving it.
            if (versionName != null) {
                if ((pastVersionName == null) || (!pastVersionName.equals(versionName))) {
                    // The stored credentials are dropped only when both locks are off, so an
                    // update keeps a password that any lock still uses.
                    if (!isRecentsAndBookmarksEnabled(context) && !isLockboxEnabled(context)) {
                        LockScreen.clear(context);
                    }

                    // The new version is saved even when nothing was cleared, so the clear check
                    // runs at most once per version change.
                    SharedPreferences.Editor lockScreenSharedPreferencesEditor = lockScreenSharedPreferences.edit();
                    lockScreenSharedPreferencesEditor.putString(LOCK_SCREEN_VERSION_NAME, versionName);
                    lockScreenSharedPreferencesEditor.apply();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the app's own package is not found, and the settings are then left
            // as they are.
            e.printStackTrace();
        }
    }

    /**
     * Holds the context weakly, so the task does not keep an Activity alive. The dialog and
     * listener are held strongly until onPostExecute.
     */
    private static class ResetTask extends AsyncTask<Void, Void, Boolean> {
        WeakReference<Context> context;
        String securityAnswer;
        ProgressDialog dialog;
        OnLockScreenResetListener listener;

        public ResetTask(WeakReference<Context> context, String securityAnswer, OnLockScreenResetListener listener, ProgressDialog dialog) {
            this.context = context;
            this.securityAnswer = securityAnswer;
            this.listener = listener;
            this.dialog = dialog;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // context.get() is read on the worker thread and passed on as it is.
            return verifySecurityAnswer(context.get(), securityAnswer);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // dismiss() detaches the dialog from its window, as in LoginTask.
            dialog.dismiss();

            // true means the answer matched the stored hash.
            if (!result) {
                listener.onLockScreenDidFailReset();
            } else {
                listener.onLockScreenDidReset();
            }

        }
    }

    /**
     * Its String params are positional: password, confirm, question, answer, hint and lock type,
     * in the order that configureLockScreen passes them.
     */
    private static class LockScreenConfigureTask extends AsyncTask<String, String, String> {

        WeakReference<Context> context;
        OnConfiguredListener listener;

        public LockScreenConfigureTask(WeakReference<Context> context, OnConfiguredListener listener) {
            this.context = context;
            this.listener = listener;

        }

        @Override
        protected String doInBackground(String... params) {
            String password = params[0];
            String confirmPassword = params[1];
            String securityQuestion = params[2];
            String securityAnswer = params[3];
            String securityHint = params[4];
            String lockType = params[5];

            // A null return means the settings were saved, and any other value is the message to
            // show.
            String error = configure(context.get(), password, confirmPassword, securityQuestion, securityAnswer, securityHint, lockType);

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            // If the context was collected in the meantime, the listener is not called, even
            // though configure may already have saved the settings.
            if ((listener != null) && (context.get() != null)) {
                listener.onConfigure(error);
            }
        }
    }

    /**
     * Verifies the password off the main thread. On success it records the login, restarts the
     * inactivity timer and hands the plain password to EncryptionUtils before it notifies the
     * listener.
     */
    private static class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private String password;
        private String lockType;
        private WeakReference<Context> context;
        private ProgressDialog dialog;
        private OnLockScreenLoginListener listener;

        public LoginTask(WeakReference<Context> context, String password, String lockType, OnLockScreenLoginListener listener, ProgressDialog dialog) {
            this.context = context;
            this.password = password;
            this.lockType = lockType;
            this.listener = listener;
            this.dialog = dialog;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return verifyPassword(context.get(), password);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed before either callback runs.
            dialog.dismiss();

            if (!result) {
                listener.onLockScreenDidFailLogin();
            } else {
                // Each lock type sets its own login key. An unknown type writes no key but still
                // restarts the timer and sets the working key.
                SharedPreferences.Editor sharedPreferencesEditor = context.get().getSharedPreferences(LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
                if (lockType.equals(LOCK_TYPE_RECENTS_BOOKMARKS)) {
                    sharedPreferencesEditor.putBoolean(LOCK_SCREEN_BOOKMARKS_ENABLED_KEY, true);
                } else if (lockType.equals(LOCK_TYPE_LOCKBOX)) {
                    sharedPreferencesEditor.putBoolean(LOCK_SCREEN_LOCKBOX_ENABLED_KEY, true);
                } else if (lockType.equals(LOCK_SCREEN_CLINICAL_ENABLED_KEY)) {
                    sharedPreferencesEditor.putBoolean(LOCK_SCREEN_CLINICAL_ENABLED_KEY, true);
                }
                // Restarting leaves timeup unchanged. It becomes true again after the timeout
                // unless another login or clinical configure restarts the timer first.
                LockScreenTask.reset_start_Dynamic_Timer();
                sharedPreferencesEditor.apply();
                try {
                    // The working key is already set when onLockScreenDidLogin runs. If
                    // setWorkingKey throws, the exception is printed and the listener is not
                    // called.
                    EncryptionUtils.setWorkingKey(password);
                    listener.onLockScreenDidLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public interface OnConfiguredListener {
        /**
         * Receives null when configure saved the settings, or a message from resources when a
         * check failed.
         */
        void onConfigure(String error);
    }

}
