/*
 * Recovers a forgotten lock-screen password through a security answer. It shows the stored
 * question and hint, then passes the typed answer to LockScreen.reset and reacts through the
 * listener. A correct answer opens the configure-lock-screen screen with the same lock type and
 * the answer, and returns FORGOT_PASSWORD_RESULT_OK. A wrong answer shows a dialog and keeps this
 * screen open for another try, while leaving by home returns FORGOT_PASSWORD_RESULT_FAILED.
 */
package com.dalroto.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalroto.LockScreen;
import com.dalroto.R;
import com.dalroto.interfaces.OnLockScreenResetListener;
import com.dalroto.utils.ToolbarUtil;

public class ForgotPasswordActivity extends AppCompatActivity{

    public static final String LOCK_TYPE = "LOCK_TYPE";

    /**
     * Custom result codes that the calling screen compares against to tell a completed reset from
     * an abandoned one.
     */
    public static final int FORGOT_PASSWORD_RESULT_OK = 63264;
    public static final int FORGOT_PASSWORD_RESULT_FAILED = 81439;

    /**
     * Read from the extras and forwarded unchanged to the configure screen.
     */
    String lockType = "";

    TextView securityInfo;
    EditText securityAnswer;
    Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        ToolbarUtil.setupToolbar(this);

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry an extras bundle, because getExtras is dereferenced
        // directly.
        lockType = extras.getString(LOCK_TYPE);

        securityInfo = (TextView) findViewById(R.id.forgot_password_security_info);
        securityAnswer = (EditText) findViewById(R.id.forgot_password_security_answer);
        submitButton = (Button) findViewById(R.id.forgot_password_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        securityInfo.setText(LockScreen.getSecurityQuestionAndHint(this));
    }

    protected void onSubmit() {
        LockScreen.reset(this, securityAnswer.getText().toString(), new OnLockScreenResetListener() {
            @Override
            public void onLockScreenDidReset() {
                // correct answer entered,
                // - close this activity indicating to password page that a reset was done and
                // - show configure lock screen activity.
                LockScreen.showConfigureLockScreen(ForgotPasswordActivity.this, lockType, true, securityAnswer.getText().toString());
                // The result is set before finish so the caller receives it.
                setResult(FORGOT_PASSWORD_RESULT_OK);
                finish();
            }

            @Override
            public void onLockScreenDidFailReset() {
                // incorrect answer entered, give chance to re enter.
                LockScreen.showIncorrectSecurityAnswerDialog(ForgotPasswordActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving through home reports failure, so the caller knows no reset happened.
            setResult(FORGOT_PASSWORD_RESULT_FAILED);
            finish();
        }
        return false;
    }

}
