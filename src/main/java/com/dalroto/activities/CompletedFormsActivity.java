/*
 * Lists the forms the user has completed in the MS diary of the brand in the starting intent. The
 * list comes from the diary service's completed-forms request, with the diary credentials kept in
 * the brand's preferences; CompletedFormsRecyclerViewAdapter opens a form's answers on tap and
 * deletes it on a long press with the same credentials.
 */
package com.dalroto.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.CompletedFormsRecyclerViewAdapter;
import com.dalroto.model.Brand;
import com.dalroto.model.CompletedFormsData;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.ToolbarUtil;

import org.json.JSONObject;

public class CompletedFormsActivity extends AppCompatActivity {

    RecyclerView formsRV;
    ProgressBar progressBar;
    TextView emptyTV;
    Brand brand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_forms);
        ToolbarUtil.setupToolbar(this);

        brand = Brand.findByBrandId(getIntent().getLongExtra(UserStatusActivity.EXTRA_BRAND_ID, 0));
        if (brand == null) {
            finish();
            return;
        }

        formsRV = (RecyclerView) findViewById(R.id.completed_forms_rv);
        formsRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        progressBar = (ProgressBar) findViewById(R.id.completed_forms_progress);
        emptyTV = (TextView) findViewById(R.id.completed_forms_empty_tv);

        loadCompletedForms();
    }

    /**
     * Missing credentials are sent as empty strings, as everywhere else in the diary.
     */
    private void loadCompletedForms() {
        SharedPreferences prefs = getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        final String username = prefs.getString("MSDIARY_USERNAME", "");
        final String password = prefs.getString("MSDIARY_PASSWORD", "");

        GenericWebRequestUtil.getMSDiaryCompletedFormsRequest(this, username, password, brand, new GenericWebRequestUtil.WebServiceListener() {
            @Override
            public void onSuccess(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                CompletedFormsData completedFormsData = CompletedFormsData.parseJson(response, brand.token, brand.username);
                emptyTV.setVisibility(completedFormsData.getCompletedForms().isEmpty() ? View.VISIBLE : View.GONE);
                formsRV.setAdapter(new CompletedFormsRecyclerViewAdapter(completedFormsData.getCompletedForms(), CompletedFormsActivity.this, username, password, brand));
            }

            @Override
            public void onFailure(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CompletedFormsActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
