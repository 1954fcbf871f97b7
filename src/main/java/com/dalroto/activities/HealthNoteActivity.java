/*
 * Shows a lock box note and saves the edited text. Opened from the lock box with
 * EXTRA_HEALTH_NOTE_ID it edits that note; opened from a brand's note button
 * (EXTRA_FROM_CONTENT_BUTTON, EXTRA_CONTENT_ID) it starts a new lock box note; the server sync
 * after saving gives it its LockBoxItemTracker. An empty new note is not saved.
 */
package com.dalroto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.model.HealthNote;
import com.dalroto.push.DeviceService;
import com.dalroto.utils.ToolbarUtil;

public class HealthNoteActivity extends AppCompatActivity {

    public static final String EXTRA_HEALTH_NOTE_ID = "EXTRA_HEALTH_NOTE_ID";
    public static final String EXTRA_FROM_CONTENT_BUTTON = "EXTRA_FROM_CONTENT_BUTTON";
    public static final String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";

    HealthNote healthNote;

    EditText noteText;
    Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_note);
        ToolbarUtil.setupToolbar(this);

        noteText = (EditText) findViewById(R.id.health_note_text);
        saveButton = (Button) findViewById(R.id.health_note_save);

        Intent intent = getIntent();
        long healthNoteId = intent.getLongExtra(EXTRA_HEALTH_NOTE_ID, 0);
        if (healthNoteId != 0) {
            healthNote = HealthNote.findById(HealthNote.class, healthNoteId);
        }

        if (healthNote == null) {
            if (!intent.getBooleanExtra(EXTRA_FROM_CONTENT_BUTTON, false)) {
                // A lock box note that no longer exists
                Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            healthNote = new HealthNote();
        }

        if (savedInstanceState == null) {
            noteText.setText(healthNote.text);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    protected void save() {
        String text = noteText.getText().toString();
        boolean isNew = healthNote.id == 0;

        if (isNew && text.trim().length() == 0) {
            Toast.makeText(this, R.string.health_note_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        healthNote.text = text;
        healthNote.save();

        if (isNew) {
            // The server answers with the new note's server id, kept in its LockBoxItemTracker.
            DeviceService.getInstance().updateItemsOnServer(this);
        }

        Toast.makeText(this, R.string.health_note_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
