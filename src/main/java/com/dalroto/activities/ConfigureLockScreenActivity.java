/*
 * Sets the lock password for a lock type ("EXTRA_LOCK_TYPE"): password, its confirmation, a
 * security question, its answer and a hint, saved through LockScreen.configureLockScreen, which
 * checks them and answers with its error message or null. On success the new password becomes the
 * encryption working key, as after a login, and the screen returns RESULT_OK (callers wait with
 * request code 7483). After a forgotten-password reset ("EXTRA_COMING_FROM_PASSWORD_RESET") the
 * stored question and hint and the answer just given (LockScreenActivity.LOCK_SCREEN_SEC_ANS) are
 * kept, so only the new password is asked.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.utils.EncryptionUtils;
import com.dalroto.utils.ToolbarUtil;

import java.lang.ref.WeakReference;

public class ConfigureLockScreenActivity extends AppCompatActivity {

    public static final String EXTRA_LOCK_TYPE = "EXTRA_LOCK_TYPE";
    public static final String EXTRA_COMING_FROM_PASSWORD_RESET = "EXTRA_COMING_FROM_PASSWORD_RESET";

    String lockType;
    boolean comingFromPasswordReset;

    TextView info;
    EditText password;
    EditText confirmPassword;
    View securitySection;
    EditText securityQuestion;
    EditText securityAnswer;
    EditText securityHint;
    Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_lock_screen);
        ToolbarUtil.setupToolbar(this);

        info = (TextView) findViewById(R.id.configure_lock_screen_info);
        password = (EditText) findViewById(R.id.configure_lock_screen_password);
        confirmPassword = (EditText) findViewById(R.id.configure_lock_screen_confirm_password);
        securitySection = findViewById(R.id.configure_lock_screen_security_section);
        securityQuestion = (EditText) findViewById(R.id.configure_lock_screen_security_question);
        securityAnswer = (EditText) findViewById(R.id.configure_lock_screen_security_answer);
        securityHint = (EditText) findViewById(R.id.configure_lock_screen_security_hint);
        submit = (Button) findViewById(R.id.configure_lock_screen_submit);

        Intent intent = getIntent();
        lockType = intent.getStringExtra(EXTRA_LOCK_TYPE);
        // The forgotten-password screen reached without a lock type (its time-released branch)
        // resets the lock box password, the type LockScreenActivity unlocks.
        if (lockType == null) {
            lockType = LockScreen.LOCK_TYPE_LOCKBOX;
        }
        comingFromPasswordReset = intent.getBooleanExtra(EXTRA_COMING_FROM_PASSWORD_RESET, false);

        if (comingFromPasswordReset) {
            SharedPreferences preferences = getSharedPreferences(LockScreen.LOCK_SCREEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            securityQuestion.setText(preferences.getString(LockScreen.LOCK_SCREEN_SECURITY_QUESTION_KEY, null));
            securityHint.setText(preferences.getString(LockScreen.LOCK_SCREEN_SECURITY_HINT_KEY, null));
            securityAnswer.setText(intent.getStringExtra(LockScreenActivity.LOCK_SCREEN_SEC_ANS));
            securitySection.setVisibility(View.GONE);
            info.setText(R.string.configure_lock_screen_reset_info);
        } else {
            info.setText(R.string.configure_lock_screen_info);
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    protected void onSubmit() {
        final String newPassword = password.getText().toString();
        submit.setEnabled(false);

        LockScreen.configureLockScreen(new WeakReference<Context>(this), new LockScreen.OnConfiguredListener() {
            @Override
            public void onConfigure(String error) {
                submit.setEnabled(true);

                if (error != null) {
                    new AlertDialog.Builder(ConfigureLockScreenActivity.this)
                            .setMessage(error)
                            .setNegativeButton(R.string.dismiss, null)
                            .show();
                    return;
                }

                try {
                    EncryptionUtils.setWorkingKey(newPassword);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(ConfigureLockScreenActivity.this, R.string.lock_screen_set, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        }, newPassword,
                confirmPassword.getText().toString(),
                securityQuestion.getText().toString(),
                securityAnswer.getText().toString(),
                securityHint.getText().toString(),
                lockType);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
