/*
 * Guards the app behind a password lock screen with an optional fingerprint unlock. On creation,
 * checkFingerPrints either offers fingerprint registration or starts a fingerprint decryption
 * attempt, and typing a password enables the unlock button. A successful LockScreen.login returns
 * RESULT_OK with the password, clears LockScreenTask.timeup and finishes. Registering a
 * fingerprint checks permission, device security and enrolled fingers, verifies the typed
 * password, then runs SetupFingerPrintTask, which builds a cipher off the main thread, waits for a
 * touch, saves the key file and sets the preference flag read on later launches. Any user
 * interaction restarts the LockScreenTask timer.
 */
package com.dalroto.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.FingerPrintHelper;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.interfaces.OnLockScreenLoginListener;
import com.dalroto.model.Brand;
import com.dalroto.model.EncryptInfo;
import com.dalroto.utils.EncryptionUtils;
import com.dalroto.utils.ToolbarUtil;

import java.lang.ref.WeakReference;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

public class LockScreenActivity extends AppCompatActivity {

    /**
     * Extra key under which onUnlock puts the verified password into the result intent.
     */
    public static String LOCK_SCREEN_PASS = "LOCK_SCREEN_PASS";
    public static String LOCK_SCREEN_SEC_ANS = "LOCK_SCREEN_SEC_ANS";
    EditText password;
    Button   unlock;
    Button   forgotPassword;
    Button   removeLockScreen;
    Button   register_fingerprint;
    TextView finger_tv;
    /**
     * Set once in onCreate to "LOCK_TYPE_LOCKBOX" and passed to every LockScreen.login call and to
     * ForgotPasswordActivity.
     */
    private String lockType;


    FingerprintManagerCompat fingerprintManagerCompat;
    KeyguardManager          keyguardManager;

    /**
     * Kept so onDestroy can clear the task's activity reference, which makes a late onPostExecute
     * return early.
     */
    SetupFingerPrintTask setupFingerPrintTask;
    /**
     * Created only when a fingerprint was registered earlier; onPause detaches its listener and
     * onDestroy cancels it.
     */
    FingerPrintHelper    fingerprinthelper;

    EncryptionUtils utils;

    Brand brand;

    /**
     * Request code that onRequestPermissionsResult matches before resuming registration.
     */
    public static final int PERMISSION_REQUEST_FINGERPRINT = 72;


    /**
     * Used only by registerFingerPrint, so the fingerprint key is set up only after the typed
     * password verifies. The task gets a weak reference so it does not keep a destroyed activity
     * alive.
     */
    private OnLockScreenLoginListener lockScreenLoginListener = new OnLockScreenLoginListener() {
        @Override
        public void onLockScreenDidLogin() {
            setupFingerPrintTask = new SetupFingerPrintTask();
            setupFingerPrintTask.activity = new WeakReference<>(LockScreenActivity.this);
            setupFingerPrintTask.fingerprintManagerCompat = fingerprintManagerCompat;
            setupFingerPrintTask.execute();

        }

        @Override
        public void onLockScreenDidFailLogin() {
            LockScreen.showIncorrectPasswordDialog(LockScreenActivity.this);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockscreen_parent);

        //Enable Custom ToolBar
        ToolbarUtil.setupToolbar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intent to BackPressed
                Intent mhLoginPage = new Intent(LockScreenActivity.this, MainActivity.class);
                startActivity(mhLoginPage);
            }
        });

        password = (EditText) findViewById(R.id.lock_screen_password);
        unlock = (Button) findViewById(R.id.lock_screen_unlock_button);
        forgotPassword = (Button) findViewById(R.id.lock_screen_forgot_password_button);
        removeLockScreen = (Button) findViewById(R.id.lock_screen_remove_lock_screen_button);
        register_fingerprint = (Button) findViewById(R.id.lock_screen_fingerprint);
        finger_tv = (TextView) findViewById(R.id.finger_tv);

        // Must run after the views are found, because it changes register_fingerprint and
        // finger_tv.
        checkFingerPrints();

        register_fingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerPrintPermissionCheck();
            }
        });

        // Assigned before any click can reach onUnlock, registerFingerPrint or onForgotPassword,
        // all of which read it.
        this.lockType = "LOCK_TYPE_LOCKBOX";

        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the login attempt starts.
                imm.hideSoftInputFromWindow(unlock.getWindowToken(), 0);

                onUnlock();
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPassword();
            }
        });

        removeLockScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(unlock.getWindowToken(), 0);

                onRemoveLockScreen();
            }
        });

        // Unlock starts disabled, and the watcher below keeps its state in step with the field's
        // length.
        this.unlock.setEnabled(false);
        this.password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "a" gives length 1, so unlock is enabled at full opacity. Clearing the
                // field gives length 0, so unlock is disabled and dimmed to 0.5.
                if (s.length() > 0) {
                    unlock.setEnabled(true);
                    unlock.setAlpha(1f);

                    register_fingerprint.setEnabled(true);
                    register_fingerprint.setAlpha(1f);
                } else {
                    unlock.setEnabled(false);
                    unlock.setAlpha(0.5f);
                    register_fingerprint.setEnabled(false);
                    register_fingerprint.setAlpha(0.5f);
                }
            }
        });
    }

    /**
     * Unlocks with an already registered fingerprint. The authenticated cipher becomes the
     * EncryptionUtils working key, and no LOCK_SCREEN_PASS extra is added. If any step throws, the
     * exception is only printed and the activity stays open.
     */
    FingerPrintHelper.FingerPrintHelperListener listener = new FingerPrintHelper.FingerPrintHelperListener() {
        @Override
        public void authenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            try {
                EncryptionUtils.setWorkingKey(result.getCryptoObject().getCipher());
                setResult(RESULT_OK, getIntent());
                LockScreenTask.timeup = false;
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Shows the error text from the helper in a dismissable dialog.
        @Override
        public void authenticationFailed(String error) {
            try {
                fingerPrintErrorDialog(getString(R.string.lockscreen_fingerprint_error_title), error).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Called when the stored fingerprint setup can no longer be used. Clearing the preference flag
     * makes the next checkFingerPrints offer registration again, and the register button is shown.
     * The fingerprint key and IV path fields on the EncryptInfo record with identifier 1 are
     * nulled, and a dialog explains the change.
     */
    private void onFingerPrintsChanged(SharedPreferences pref) {

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH", false);
        edit.apply();
        register_fingerprint.setVisibility(View.VISIBLE);
        register_fingerprint.setEnabled(false);

        EncryptInfo encInfo = EncryptInfo.findByindentifier(1);
        encInfo.enc_IV_path = null;
        encInfo.enc_key_fingerprint_path = null;

        fingerPrintErrorDialog(getString(R.string.lockscreen_fingerprint_changed_title), getString(R.string.lockscreen_fingerprint_changed_message)).show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clinical_brand_lockscreen_launchpad, menu);
        return true;
    }

    /**
     * If USE_FINGERPRINT is not granted, the permission is requested and registration continues in
     * onRequestPermissionsResult. Otherwise registration starts at once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void fingerPrintPermissionCheck() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, PERMISSION_REQUEST_FINGERPRINT);
        } else {
            registerFingerPrint();
        }


    }

    /**
     * Registration needs a secure keyguard and at least one enrolled fingerprint; otherwise a
     * dialog explains what is missing. Only then is the typed password checked, and
     * lockScreenLoginListener starts the setup task on success.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void registerFingerPrint() {

        if (!keyguardManager.isDeviceSecure()) {
            fingerPrintErrorDialog(getString(R.string.lockscreen_fingerprint_no_keyguard_title), getString(R.string.lockscreen_fingerprint_no_keyguard_message)).show();

        } else if (!fingerprintManagerCompat.hasEnrolledFingerprints()) {
            fingerPrintErrorDialog(getString(R.string.lockscreen_fingerprint_no_fingerprints_title), getString(R.string.lockscreen_fingerprint_no_fingerprints_title)).show();

        } else {

            LockScreen.login(this, password.getText().toString(), lockScreenLoginListener, lockType);
        }

    }

    @Override
    protected void onPause() {
        // Detaching the listener stops callbacks from a pending scan from reaching this activity
        // while it is paused.
        super.onPause();
        if (fingerprinthelper != null)
            fingerprinthelper.setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fingerprinthelper != null)
            fingerprinthelper.setListener(listener);
    }


    /**
     * Runs only on API 23 and above, where KeyguardManager.isDeviceSecure exists. On older
     * versions keyguardManager and fingerprintManagerCompat stay null.
     */
    private void checkFingerPrints() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManagerCompat = FingerprintManagerCompat.from(this);


            SharedPreferences pref = getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, MODE_PRIVATE);

            // Sensor present but no registration saved yet: the register button is shown but
            // starts disabled.
            if (fingerprintManagerCompat.isHardwareDetected() && !pref.getBoolean("PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH", false)) {
                register_fingerprint.setVisibility(View.VISIBLE);
                register_fingerprint.setEnabled(false);

            }
            // Registered and fingers enrolled starts fingerprint authentication for decryption and
            // shows the prompt text. If building the crypto object or starting auth throws, the
            // setup is reset through onFingerPrintsChanged.
            if (keyguardManager.isDeviceSecure() && fingerprintManagerCompat.hasEnrolledFingerprints() && pref.getBoolean("PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH", false)) {

                utils = new EncryptionUtils();
                fingerprinthelper = new FingerPrintHelper(listener);
                try {
                    fingerprinthelper.startAuth(fingerprintManagerCompat, utils.getCryptoObjectForUnEncrypt());
                    finger_tv.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFingerPrintsChanged(pref);
                }

            } else if (!fingerprintManagerCompat.hasEnrolledFingerprints() && pref.getBoolean("PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH", false)) {
                onFingerPrintsChanged(pref);
            }


        }

    }

    /**
     * Returns a builder rather than a dialog, so every caller must call show(). The neutral OK
     * button only dismisses.
     */
    private AlertDialog.Builder fingerPrintErrorDialog(String title, String message) {

        return new AlertDialog.Builder(LockScreenActivity.this).setMessage(message).setTitle(title).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Non-cancelable prompt, so the user must touch the sensor. SetupFingerPrintTask dismisses it
     * on success or failure.
     */
    private AlertDialog.Builder fingerPrintStartDialog() {
        return new AlertDialog.Builder(LockScreenActivity.this)
                .setMessage(R.string.lockscreen_fingerprint_use).setCancelable(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_FINGERPRINT) {

            // Registration resumes only when the first result is granted. A denial or an empty
            // result array does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerFingerPrint();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press restarts the LockScreenTask timer while this screen is up.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    @Override
    protected void onStart() {


        // Hides the remove button every time the activity becomes visible, whatever the layout
        // says.
        removeLockScreen.setVisibility(View.INVISIBLE);

        super.onStart();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // With the reference null, onPostExecute returns right after dismissing its progress
        // dialog.
        if (setupFingerPrintTask != null) {
            setupFingerPrintTask.activity = null;
            if (setupFingerPrintTask.fingerPrintHelper != null)
                setupFingerPrintTask.fingerPrintHelper.cancel();
            if (setupFingerPrintTask.startDialog != null)
                setupFingerPrintTask.startDialog.dismiss();
        }

        // Stops any pending fingerprint authentication started in checkFingerPrints.
        if (fingerprinthelper != null)
            fingerprinthelper.cancel();

    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Verifies the typed password. On success the password is put on the launching intent under
     * LOCK_SCREEN_PASS, returned as RESULT_OK, LockScreenTask.timeup is reset to false, and the
     * activity finishes. On failure the incorrect-password dialog is shown.
     */
    protected void onUnlock() {

        LockScreen.login(this, password.getText().toString(), new OnLockScreenLoginListener() {
            @Override
            public void onLockScreenDidLogin() {
                Intent data = LockScreenActivity.this.getIntent();
                data.putExtra(LOCK_SCREEN_PASS, password.getText().toString());

                setResult(RESULT_OK, data);
                LockScreenTask.timeup = false;
                finish();
            }

            @Override
            public void onLockScreenDidFailLogin() {
                LockScreen.showIncorrectPasswordDialog(LockScreenActivity.this);
            }
        }, lockType);
    }

    protected void onForgotPassword() {
        // When any brand has time-released content enabled, the user must confirm before
        // ForgotPasswordActivity starts. Cancel does nothing.
        if (Brand.doAnyBrandsHaveTimeReleasedContentEnabled(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.reminder_reset_password_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.reset_password, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(LockScreenActivity.this, ForgotPasswordActivity.class);
                            intent.putExtra("LOCK_TYPE", lockType);
                            startActivityForResult(intent, 0);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

        } else {
            // Without that content, ForgotPasswordActivity starts directly, with the lock type as
            // the "LOCK_TYPE" extra on both paths.
            Intent intent = new Intent(LockScreenActivity.this, ForgotPasswordActivity.class);
            intent.putExtra("LOCK_TYPE", lockType);
            startActivityForResult(intent, 0);

        }
    }

    protected void onRemoveLockScreen() {

        // Uses the same confirmation pattern as onForgotPassword before the lock screen is
        // removed.
        if (Brand.doAnyBrandsHaveTimeReleasedContentEnabled(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.reminder_remove_lock_screen_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.remove_lock_screen, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeLockScreen();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            removeLockScreen();
        }
    }


    protected void removeLockScreen() {
        // Asks LockScreen to remove the lock using the typed password and the application context.
        // Success shows a toast and finishes; failure shows the incorrect-password dialog.
        LockScreen.remove(getApplicationContext(), password.getText().toString(), new OnLockScreenLoginListener() {
            @Override
            public void onLockScreenDidLogin() {
                Toast.makeText(LockScreenActivity.this, R.string.lock_screen_removed, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onLockScreenDidFailLogin() {
                LockScreen.showIncorrectPasswordDialog(LockScreenActivity.this);
            }
        });
        // The field is cleared right after the call returns, whatever the outcome.
        password.setText("");
    }


    /**
     * Static, so it holds no implicit reference to the activity; the weak reference is its only
     * link. The activity sets fingerprintManagerCompat and activity before execute().
     */
    static class SetupFingerPrintTask extends AsyncTask<Void, Void, FingerprintManagerCompat.CryptoObject> {

        WeakReference<LockScreenActivity> activity;
        FingerprintManagerCompat          fingerprintManagerCompat;
        FingerPrintHelper                 fingerPrintHelper;
        EncryptionUtils                   utils;

        AlertDialog     startDialog;
        ProgressDialog  dialog;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work and shows a progress dialog that
            // neither back nor outside touches can close.
            dialog = ProgressDialog.show(activity.get(), "", activity.get().getString(R.string.lockscreen_fingerprint_settingup), true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }

        @Override
        protected FingerprintManagerCompat.CryptoObject doInBackground(Void... params) {
            // Runs off the main thread. Any exception from setupRegisterFingerPrint is printed and
            // gives null, which onPostExecute treats as failure.
            utils = new EncryptionUtils();
            try {
                return utils.setupRegisterFingerPrint();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(FingerprintManagerCompat.CryptoObject object) {
            // The progress dialog is dismissed first, so it never stays up even when the method
            // returns early.
            dialog.dismiss();
            // the activity clears this reference when it is destroyed
            if (activity == null || activity.get() == null || object == null) return;
            startDialog = activity.get().fingerPrintStartDialog().create();

            // On a successful scan the key is saved. On failure the prompt is closed and the error
            // is shown on the activity.
            fingerPrintHelper = new FingerPrintHelper(new FingerPrintHelper.FingerPrintHelperListener() {
                @Override
                public void authenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    if (activity == null || activity.get() == null) return;
                    onAuthSucceeded(result.getCryptoObject().getCipher());
                }

                @Override
                public void authenticationFailed(String error) {
                    startDialog.dismiss();
                    if (activity == null || activity.get() == null) return;

                    activity.get().fingerPrintErrorDialog(activity.get().getString(R.string.lockscreen_fingerprint_error_title), error).show();
                }
            });
            // Authentication starts with the prepared crypto object before the non-cancelable
            // prompt appears.
            fingerPrintHelper.startAuth(fingerprintManagerCompat, object);
            startDialog.show();

        }

        /**
         * Saves the key file with the authenticated cipher and reports success. It then sets the
         * preference flag, so the next checkFingerPrints starts fingerprint unlock, and returns
         * RESULT_OK. If saving throws, the prompt is already gone, the flag stays unset and the
         * activity stays open.
         */
        private void onAuthSucceeded(Cipher cipher) {
            startDialog.dismiss();

            try {
                utils.saveFingerPrintKeyFile(cipher, activity.get());
                Toast.makeText(activity.get(), R.string.lockscreen_fingerprint_register_success, Toast.LENGTH_SHORT).show();

                SharedPreferences pref = activity.get().getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                // Written only after saveFingerPrintKeyFile succeeds, so the flag never points to
                // a missing key file.
                edit.putBoolean("PREF_KEY_SETUP_FINGERPRINT_FOR_AUTH", true);
                edit.apply();

                activity.get().setResult(RESULT_OK, activity.get().getIntent());
                LockScreenTask.timeup = false;
                activity.get().finish();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
