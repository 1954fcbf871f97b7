/*
 * Lists the charts of a photo diary (ChartListFragment): the diary's types for the content, plus
 * the chart named in the diary information loaded by the caller ("EXTRA_PHOTO_DIARY_INFO").
 */
package com.dalroto.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.fragments.ChartListFragment;
import com.dalroto.model.GenericPhotoDiaryInformation;
import com.dalroto.utils.ToolbarUtil;

public class ChartListActivity extends AppCompatActivity {

    public static final String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    public static final String EXTRA_PHOTO_DIARY_INFO = "EXTRA_PHOTO_DIARY_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_list);
        ToolbarUtil.setupToolbar(this);

        // The fragment manager restores the fragment itself after a recreation.
        if (savedInstanceState == null) {
            long contentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, -1);
            GenericPhotoDiaryInformation information = (GenericPhotoDiaryInformation) getIntent().getSerializableExtra(EXTRA_PHOTO_DIARY_INFO);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.chart_list_container, ChartListFragment.newInstance(contentId, information))
                    .commit();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
