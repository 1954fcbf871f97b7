/*
 * Lists every saved clinical diary entry that is not a draft. onCreate reuses the
 * upcoming-reminders layout and its list view and loads all ClinicalDiaryEntry records. It keeps
 * those whose isDraft is false, in the order they were loaded, and hands them to a
 * ClinicalDiaryEntryAdapter.
 */
package com.dalroto.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.ClinicalDiaryEntryAdapter;
import com.dalroto.model.ClinicalDiaryEntry;
import com.dalroto.utils.ToolbarUtil;

import java.util.ArrayList;
import java.util.List;

public class ViewClinicalEntriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares its layout with UpcomingRemindersActivity, which is why the list below is looked
        // up by upcomingRemindersList.
        setContentView(R.layout.activity_upcoming_reminders);

        ToolbarUtil.setupToolbar (this);


        clinicalEntries = (ListView) findViewById(R.id.upcomingRemindersList);
        List<ClinicalDiaryEntry> diaryEntries = ClinicalDiaryEntry.findAll(ClinicalDiaryEntry.class);

        List<ClinicalDiaryEntry> final_diaryEntries = new ArrayList<>();

        // An empty store, or one holding only drafts, gives an empty list, so the adapter shows no
        // rows.
        for (ClinicalDiaryEntry entry : diaryEntries)
        {
            if (!entry.isDraft)
            {
                final_diaryEntries.add(entry);
            }
        }

        entryAdapter = new ClinicalDiaryEntryAdapter(this, R.layout.clinical_diary_entries_row, final_diaryEntries);
        clinicalEntries.setAdapter(entryAdapter);
    }

    ListView clinicalEntries;
    ClinicalDiaryEntryAdapter entryAdapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_clinical_entries, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen, and the item is still passed to the superclass.
        if(id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserInteraction () {
        super.onUserInteraction ();

        LockScreenTask.reset_start_Dynamic_Timer ();
    }
}
