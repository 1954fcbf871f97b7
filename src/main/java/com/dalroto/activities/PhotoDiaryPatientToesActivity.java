/*
 * Shows one patient's photo diary entries grouped by toe type. On every resume it reloads the
 * patient, counts the entries for each distinct toe_type label, sorts the groups and hands them to
 * a PhotoDiaryToeAdapter in a vertical list. Tapping a group opens PhotoDiaryPatientPhotosActivity
 * for that label. The camera menu item opens PhotoDiaryTake once the camera permission is held.
 * The patient id, diary content id and lock-screen string arrive as intent extras and are
 * forwarded to both screens, with 0 as the fallback id, and any user interaction restarts the
 * LockScreenTask timer.
 */
package com.dalroto.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.PhotoDiaryToeAdapter;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.model.PhotoDiaryHCPPatient;
import com.dalroto.model.PhotoDiaryToeType;
import com.dalroto.utils.ToolbarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoDiaryPatientToesActivity extends AppCompatActivity implements PhotoDiaryToeAdapter.PatientToeTapListener{

    /**
     * Key for the chosen toe label sent to PhotoDiaryPatientPhotosActivity; PhotoDiaryTake uses
     * the same key when a photo is kept.
     */
    public static String TOE_TYPE_EXTRA ="TOE_TYPE_EXTRA";

    RecyclerView toe_types_rv;
    private RecyclerView.LayoutManager mLayoutManager;
    ArrayList<String>  toe_type_labels;
    /**
     * Replaced on every resume by fetchEntries; onToeTap indexes it with adapter positions, so it
     * must be the same list the current adapter was given.
     */
    ArrayList<PhotoDiaryToeType> toe_types;
    ProgressBar pb;
    String lockpass;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_diary_patient_toes);
        ToolbarUtil.setupToolbar(this);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        toe_types_rv = (RecyclerView)findViewById(R.id.toe_types_rv);
        toe_types_rv.setLayoutManager(mLayoutManager);

        lockpass = getIntent().getStringExtra(LockScreenActivity.LOCK_SCREEN_PASS);
        pb = (ProgressBar)findViewById(R.id.progressBar2);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means photos added on the camera screen appear when
        // the user comes back.
        fetchEntries();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_diary_local_patient, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.menu_photo_take)
            startCameraActivity();
        // Returns true for every item, so no item reaches the superclass handler.
        return true;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    private void startCameraActivity() {

        boolean shouldRequestPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;

        if (shouldRequestPermissions) {

            // The answer comes back in onRequestPermissionsResult under this same code 56, so the
            // two values must stay equal.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 56);

        } else {
            Intent i = new Intent(this, PhotoDiaryTake.class);

            i.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0));
            i.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, lockpass);
            // With this flag true, PhotoDiaryTake's keep step opens the patient's photo list
            // instead of the personal diary.
            i.putExtra(PhotoDiaryHCPActivity.IS_HCP_EXTRA, true);
            i.putExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, getIntent().getLongExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, 0));
            i.putExtra(PhotoDiaryActivity.EXTRA_DIARY_TYPE,PhotoDiaryActivity.DiaryType.TOE);
            startActivity(i);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 56: {
                // An empty grantResults array or a denial leaves the screen unchanged; a grant
                // calls startCameraActivity again, which now takes the else branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
            }
        }
    }


    /**
     * Counts in two passes. The first collects the distinct labels in order of first appearance.
     * The second scans all entries again for each label, so the work is labels times entries. For
     * entries labelled L, R, L it builds L with count 2 and R with count 1.
     */
    private void fetchEntries(){
        toe_types = new ArrayList<>();
        toe_type_labels=new ArrayList<>();
        PhotoDiaryHCPPatient patient = PhotoDiaryHCPPatient.findById(PhotoDiaryHCPPatient.class, getIntent().getLongExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA,0));
        for( PhotoDiaryEntry entry : patient.entries){

            // contains compares with equals, so labels that differ only in case form separate
            // groups.
            if(!toe_type_labels.contains(entry.toe_type)) {
                toe_type_labels.add(entry.toe_type);
            }
        }
        for(String label : toe_type_labels ){
            PhotoDiaryToeType type = new PhotoDiaryToeType();
                type.setToe_type(label);
                type.setCount(0);

                for( PhotoDiaryEntry entry : patient.entries) {
                    if(entry.toe_type.equals(label)) {
                        type.setCount(type.getCount()+1);

                    }
                }
                toe_types.add(type);
        }
        // With no entries the previous adapter is removed and the list stays empty, but the
        // progress bar is still hidden below.
        if(!toe_types.isEmpty()) {

            // Orders by label with String.compareTo, which is case-sensitive: "B" sorts before
            // "a".
            Collections.sort(toe_types, new Comparator<PhotoDiaryToeType>() {
                public int compare(PhotoDiaryToeType o1, PhotoDiaryToeType o2) {
                    return o1.getToe_type().compareTo(o2.getToe_type());
                }
            });

            // Move the "TA" entry to the front of the list
            for(PhotoDiaryToeType type : toe_types){
                    // The break right after remove and add is required, because changing the list
                    // inside this for-each would make the next iteration step throw. Only the
                    // first match is moved.
                    if (type.getToe_type().equals("TA")){
                        toe_types.remove(type);
                        toe_types.add(0,type);
                        break;
                    }
            }
            PhotoDiaryToeAdapter adapter = new PhotoDiaryToeAdapter(toe_types,this) ;
            adapter.setListener(this);
            // Each resume sets a new adapter, replacing the previous one.
            toe_types_rv.setAdapter(adapter);

        } else {
            toe_types_rv.setAdapter(null);
        }
        pb.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onToeTap(int position) {
        Intent i = new Intent(this,PhotoDiaryPatientPhotosActivity.class);

        i.putExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA,getIntent().getLongExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA,0));
        // position indexes the toe_types from the latest fetchEntries, the same list the adapter
        // displays.
        i.putExtra(TOE_TYPE_EXTRA,toe_types.get(position).getToe_type());
        i.putExtra(LockScreenActivity.LOCK_SCREEN_PASS,getIntent().getStringExtra(LockScreenActivity.LOCK_SCREEN_PASS));
        i.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID,getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID,0));
        startActivity(i);



    }
}
