/*
 * Shows the text passed in EXTRA_TEXT in one TextView under the standard toolbar, and restarts the
 * lock-screen timer on every user interaction.
 */
package com.dalroto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.utils.ToolbarUtil;

public class TextActivity extends AppCompatActivity {

    /**
     * Key under which the caller puts the text to show.
     */
    public static String EXTRA_TEXT = "EXTRA_TEXT";

    TextView text_tv;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ToolbarUtil.setupToolbar(this);
        text_tv = findViewById(R.id.text_tv);

        Intent intent = getIntent();
        String text = intent.getStringExtra(EXTRA_TEXT);
        text_tv.setText(text);
    }

    /**
     * Restarts the lock-screen timer on each touch or key.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
