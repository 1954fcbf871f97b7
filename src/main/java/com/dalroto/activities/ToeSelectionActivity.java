/*
 * Lets the user pick one of ten toes from a radio group laid over a foot diagram and returns its
 * label to the caller. onCreate picks the label array and diagram by the IS_HCP_EXTRA flag, keeps
 * Select disabled until a button is checked, and fixes the screen in landscape. On Select,
 * determineSelectedToe maps the checked button to a label index and finishes with RESULT_OK and
 * the label in EXTRA_TOE_TYPE. On API level O_MR1 and up, onPause and onResume switch the
 * orientation to portrait and back to landscape.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalroto.LockScreenTask;
import com.dalroto.R;

public class ToeSelectionActivity extends Activity {

    RadioGroup toe_group;
    RadioButton l5_toe;
    RadioButton l4_toe;
    RadioButton l3_toe;
    RadioButton l2_toe;
    RadioButton l1_toe;
    RadioButton r1_toe;
    RadioButton r2_toe;
    RadioButton r3_toe;
    RadioButton r4_toe;
    RadioButton r5_toe;
    /**
     * Indices 0–4 hold the left toes L5 to L1 and 5–9 the right toes R1 to R5, as
     * determineSelectedToe maps them; both string arrays need ten entries in that order.
     */
    String[] toe_labels;

    ImageView toe_selection_iv;

    Button select_btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_toe_selection);

        toe_group = findViewById(R.id.toe_group);
        l5_toe = findViewById(R.id.l5_toe);
        l4_toe = findViewById(R.id.l4_toe);
        l3_toe = findViewById(R.id.l3_toe);
        l2_toe = findViewById(R.id.l2_toe);
        l1_toe = findViewById(R.id.l1_toe);

        r1_toe = findViewById(R.id.r1_toe);
        r2_toe = findViewById(R.id.r2_toe);
        r3_toe = findViewById(R.id.r3_toe);
        r4_toe = findViewById(R.id.r4_toe);
        r5_toe = findViewById(R.id.r5_toe);

        toe_selection_iv = findViewById(R.id.toe_selection_iv);

        // The HCP flag chooses the label set and the diagram as a pair, so labels and picture
        // always match.
        boolean isHCP = getIntent().getBooleanExtra(
                PhotoDiaryHCPActivity.IS_HCP_EXTRA, false);

        if(isHCP){
            toe_labels = getResources().getStringArray(R.array.HCP_toes);
            toe_selection_iv.setImageDrawable(getResources().getDrawable(R.drawable.toes_selection_doc, null));
        }
        else{
            toe_labels = getResources().getStringArray(R.array.Patient_toes);
            toe_selection_iv.setImageDrawable(getResources().getDrawable(R.drawable.toes_selection_patient, null));
        }

        select_btn = findViewById(R.id.select_btn);
        // Starts disabled, so Select cannot run while no button is checked and
        // getCheckedRadioButtonId would return -1.
        select_btn.setEnabled(false);

        select_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get the selected toe from the radio group
                int selectedID = toe_group.getCheckedRadioButtonId();
                determineSelectedToe(selectedID);
            }
        });

        toe_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any check enables Select; the user cannot clear a radio group's selection, so it
                // stays enabled.
                select_btn.setEnabled(true);
            }

        });
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving switches to portrait and onResume restores landscape, so the orientation change
        // applies only while this screen is in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Maps the checked button id to its label. For example, r2_toe gives toe_labels[6]. An id
     * matching no case leaves the label as "".
     */
    private void determineSelectedToe(int id)
    {
        String selectedToe = "";
        switch(id){
            case R.id.l5_toe:
                selectedToe = toe_labels[0];
                break;
            case R.id.l4_toe:
                selectedToe = toe_labels[1];
                break;
            case R.id.l3_toe:
                selectedToe = toe_labels[2];
                break;
            case R.id.l2_toe:
                selectedToe = toe_labels[3];
                break;
            case R.id.l1_toe:
                selectedToe = toe_labels[4];
                break;
            case R.id.r1_toe:
                selectedToe = toe_labels[5];
                break;
            case R.id.r2_toe:
                selectedToe = toe_labels[6];
                break;
            case R.id.r3_toe:
                selectedToe = toe_labels[7];
                break;
            case R.id.r4_toe:
                selectedToe = toe_labels[8];
                break;
            case R.id.r5_toe:
                selectedToe = toe_labels[9];
                break;
        }

        //Return the selected toe, place it as an extra in the returning intent and finish
        Intent returnIntent = getIntent();
        returnIntent.putExtra(PhotoDiaryTake.EXTRA_TOE_TYPE, selectedToe);
        setResult(RESULT_OK, returnIntent);
        finish();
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
