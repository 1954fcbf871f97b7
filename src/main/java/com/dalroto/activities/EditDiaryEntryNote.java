/*
 * Edits a single note string. It shows the text passed in EXTRA_DIARY_ENTRY_NOTE and returns the
 * edited text to the caller under the same key. Back press and toolbar home both go through done,
 * so the current text is always sent back.
 */
package com.dalroto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.EditText;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.utils.ToolbarUtil;

public class EditDiaryEntryNote extends AppCompatActivity {

    /**
     * The same key is used both for the incoming note and for the returned result extra.
     */
    public static String EXTRA_DIARY_ENTRY_NOTE = "EXTRA_DIARY_ENTRY_NOTE";

    EditText editText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_diary_entry_note);
        ToolbarUtil.setupToolbar(this);

        editText = (EditText) findViewById(R.id.edit_note);

        Intent i = getIntent();
        String note = i.getStringExtra(EXTRA_DIARY_ENTRY_NOTE);

        editText.setText(note);
        // Focus goes to the field so editing can start at once.
        editText.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // done() sets the result before finishing, so the note is returned
        done();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            done();
        }
        return false;
    }

    protected void done() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_DIARY_ENTRY_NOTE, editText.getText().toString());
        // The result code is 1, which is Activity.RESULT_FIRST_USER rather than RESULT_OK, so
        // callers must compare against 1.
        setResult(1, returnIntent);
        finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Resets the lock-screen inactivity timer on every touch.
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
