/*
 * Shows the answers of one completed MS diary form, read only. The form's instance id and title
 * come from the starting intent; the answers are fetched with
 * GenericWebRequestUtil.getQuestionnaireAnswers using the diary credentials of the brand. The
 * response carries them as an "answers" object, one member per field in the order given:
 * {"answers":{"<field>":"<answer>", ...}} - the same shape the app posts its answers in.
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
import com.dalroto.adapters.FormAnswersRecyclerViewAdapter;
import com.dalroto.model.Brand;
import com.dalroto.model.FormAnswer;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.ToolbarUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class CompletedFormActivity extends AppCompatActivity {

    /**
     * The completed form's own id (its instance id), not its form id.
     */
    public static final String EXTRA_FORM_ID = "EXTRA_FORM_ID";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    RecyclerView answersRV;
    ProgressBar progressBar;
    TextView emptyTV;
    Brand brand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_form);
        ToolbarUtil.setupToolbar(this);

        brand = Brand.findByBrandId(getIntent().getLongExtra(UserStatusActivity.EXTRA_BRAND_ID, 0));
        if (brand == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.completed_form_title_tv)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        answersRV = (RecyclerView) findViewById(R.id.completed_form_answers_rv);
        answersRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        progressBar = (ProgressBar) findViewById(R.id.completed_form_progress);
        emptyTV = (TextView) findViewById(R.id.completed_form_empty_tv);

        loadAnswers();
    }

    private void loadAnswers() {
        SharedPreferences prefs = getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        String username = prefs.getString("MSDIARY_USERNAME", "");
        String password = prefs.getString("MSDIARY_PASSWORD", "");

        GenericWebRequestUtil.getQuestionnaireAnswers(this, username, password, getIntent().getLongExtra(EXTRA_FORM_ID, 0), new GenericWebRequestUtil.WebServiceListener() {
            @Override
            public void onSuccess(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                ArrayList<FormAnswer> answers = parseAnswers(response);
                emptyTV.setVisibility(answers.isEmpty() ? View.VISIBLE : View.GONE);
                answersRV.setAdapter(new FormAnswersRecyclerViewAdapter(answers));
            }

            @Override
            public void onFailure(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CompletedFormActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One FormAnswer per member of the "answers" object, in the response's order; a response
     * without that object gives an empty list.
     */
    private ArrayList<FormAnswer> parseAnswers(JSONObject response) {
        ArrayList<FormAnswer> answers = new ArrayList<>();
        JSONObject answersJson = response.optJSONObject("answers");
        if (answersJson != null) {
            Iterator<String> fields = answersJson.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                answers.add(new FormAnswer(field, answersJson.optString(field)));
            }
        }
        return answers;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
