/*
 * Shows one HCP patient's photos of one toe type in a grid, ordered by date with the earliest
 * first, the same order PhotoDiaryViewPatientPhotoActivity uses. Tapping a photo opens that screen
 * at the photo's position; a long press offers to delete it. The patient id, toe type, diary
 * content id and lock-screen string arrive as intent extras, and the photos are read again on
 * every resume.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.PhotoDiaryAdapter;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.model.PhotoDiaryHCPPatient;
import com.dalroto.utils.ToolbarUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PhotoDiaryPatientPhotosActivity extends AppCompatActivity implements PhotoDiaryAdapter.PhotoTapListener {

    /**
     * Intent key for the tapped photo's index into the date-ordered photos of the toe type.
     */
    public static final String PATIENT_PHOTO_POSITION_EXTRA = "PATIENT_PHOTO_POSITION_EXTRA";

    RecyclerView photosRV;
    TextView emptyTV;
    PhotoDiaryAdapter adapter;

    long content_id;
    long patient_id;
    String toe_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_diary_patient_photos);
        ToolbarUtil.setupToolbar(this);

        content_id = getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0);
        patient_id = getIntent().getLongExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, 0);
        toe_type = getIntent().getStringExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA);

        ((TextView) findViewById(R.id.patient_photos_title_tv)).setText(toe_type);
        emptyTV = (TextView) findViewById(R.id.patient_photos_empty_tv);
        photosRV = (RecyclerView) findViewById(R.id.patient_photos_rv);
        photosRV.setLayoutManager(new GridLayoutManager(this, 2));
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchEntries();
    }

    private void fetchEntries() {
        ArrayList<PhotoDiaryEntry> entries = new ArrayList<>();
        PhotoDiaryHCPPatient patient = PhotoDiaryHCPPatient.findById(PhotoDiaryHCPPatient.class, patient_id);
        if (patient != null) {
            for (PhotoDiaryEntry entry : patient.entries) {
                if (entry.toe_type != null && entry.toe_type.equals(toe_type)) {
                    entries.add(entry);
                }
            }
        }
        Collections.sort(entries);

        adapter = new PhotoDiaryAdapter(entries, this, content_id, true);
        adapter.setListener(this);
        photosRV.setAdapter(adapter);
        emptyTV.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTap(int position) {
        Intent intent = new Intent(this, PhotoDiaryViewPatientPhotoActivity.class);
        intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id);
        intent.putExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, patient_id);
        intent.putExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA, toe_type);
        intent.putExtra(PATIENT_PHOTO_POSITION_EXTRA, position);
        intent.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, getIntent().getStringExtra(LockScreenActivity.LOCK_SCREEN_PASS));
        startActivity(intent);
    }

    /**
     * Asks first; yes deletes the entry and its encrypted file and reloads the grid.
     */
    @Override
    public void onDelete(int position) {
        final PhotoDiaryEntry entry = adapter.getItem(position);
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_are_you_sure)
                .setMessage(R.string.photo_diary_delete_photo_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new File(entry.toe_image_file_path).delete();
                        entry.delete();
                        fetchEntries();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
