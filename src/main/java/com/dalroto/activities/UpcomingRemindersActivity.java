/*
 * Shows the upcoming clinical reminders for one brand, which is looked up from the brand id in the
 * launching intent. onCreate sets up the toolbar, a MalUtil for the brand and a progress dialog,
 * then calls execute. execute chains two web requests: it fetches the completed forms first, then
 * fetches the server timestamp from inside the first callback. The completed forms, the brand's
 * stored form descriptions and the timestamp go to MalUtil.getUpcomingConditions, and the sorted
 * result feeds the list adapter. Every path through the chain cancels the progress dialog, and a
 * failed first request also finishes the activity.
 */
package com.dalroto.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.UpcomingReminderAdapter;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalDiary;
import com.dalroto.model.ClinicalReminder;
import com.dalroto.model.CompletedFormsData;
import com.dalroto.model.FormData;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;
import com.dalroto.utils.ToolbarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class UpcomingRemindersActivity extends AppCompatActivity {

    private ListView listView;

    MalUtil util;

    public Brand brand;

    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upcoming_reminders);
        listView = (ListView) findViewById(R.id.upcomingRemindersList);

        // A missing EXTRA_BRAND_ID extra falls back to id 0. Later steps read brand fields, so the
        // caller must pass an id that resolves to a brand.
        brand = Brand.findByBrandId(getIntent().getLongExtra(UserStatusActivity.EXTRA_BRAND_ID,0));
        ToolbarUtil.setupToolbar(this);

        // The MalUtil is built with the brand and has setInitDate called here. It is reused later
        // in the timestamp callback to compute the reminders.
        util = new MalUtil(this, brand);
        util.setInitDate();
        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Loading Form Data, please wait...");
        // The dialog stays up until one of the web callbacks in execute cancels it.
        progress.show();

        execute();

    }

    @SuppressWarnings("unchecked")
    private void execute(){
        // Clears the static flag on ClinicalDiary, which is shared state, before either request
        // starts. Nothing here sets it back.
        ClinicalDiary.useForDiary = false;
        // Looked up before the requests start. If it is null, the timestamp callback skips
        // building the list but still cancels the dialog.
        final FormData formData = FormData.findByBrandid(brand.brandId);

        // Preferences are scoped to each brand by its name. The same file supplies the stored
        // credentials and receives the cached completed-forms response.
        final SharedPreferences prefs = this.getSharedPreferences(brand.name, Context.MODE_PRIVATE);


        GenericWebRequestUtil.WebServiceListener webListener = new GenericWebRequestUtil.WebServiceListener() {
            @Override
            public void onSuccess(JSONObject response) {

                String responseString = response.toString();
                // Caches the raw JSON under SAVED_COMPLETED_FORM_RECORDS_KEY before parsing it;
                // apply writes it to disk asynchronously.
                prefs.edit().putString ("SAVED_COMPLETED_FORM_RECORDS_KEY", responseString).apply ();

                // Parsing takes the brand's token and username as well as the response.
                final CompletedFormsData completedFormsData = CompletedFormsData.parseJson(response, brand.token, brand.username);

                // Fetch the server timestamp to compute upcoming reminders against.
                GenericWebRequestUtil.clinicalTimestampRequest(UpcomingRemindersActivity.this, new GenericWebRequestUtil.WebServiceStringListener() {
                    @Override
                    public void onSuccess (String response) {

                        if (formData != null)
                        {
                            // The timestamp string is read as seconds and scaled to milliseconds,
                            // so a response of "120" becomes 120000.
                            ArrayList<ClinicalReminder> upcoming = util.getUpcomingConditions(formData.getFormDescriptions(), completedFormsData.getCompletedForms(), Long.valueOf(response)*1000);


                                // Order by form name first
                                Collections.sort(upcoming, new Comparator<ClinicalReminder>() {
                                    @Override
                                    public int compare(ClinicalReminder lhs, ClinicalReminder rhs) {
                                        return lhs.formName.compareTo(rhs.formName);
                                    }
                                });

                                // then by reminder name; the stable sort keeps form order among equal names
                                Collections.sort(upcoming, new Comparator<ClinicalReminder>() {
                                    @Override
                                    public int compare(ClinicalReminder lhs, ClinicalReminder rhs) {
                                        // Taken together, the two passes order the list by
                                        // reminder name, and reminders with the same name follow
                                        // form-name order.
                                        return lhs.getName().compareTo(rhs.getName());
                                    }
                                });

                            listView.setAdapter(new UpcomingReminderAdapter(UpcomingRemindersActivity.this, R.layout.upcoming_reminders_row, upcoming));
                        }
                        progress.cancel();
                    }

                    // A failed timestamp request closes the progress dialog and leaves the list
                    // empty.
                    @Override
                    public void onFailure (String errorMessage)
                    {
                        progress.cancel();
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                // A failed completed-forms request cancels the progress dialog and closes the
                // screen.
                progress.cancel();
                finish();
            }
        };


        // Starts the request chain. Missing stored credentials are sent as empty strings, and the
        // outcome arrives only through webListener.
        GenericWebRequestUtil.getCompletedFormsRequest(this,prefs.getString("CLINICAL_USERNAME_KEY", ""),prefs.getString("CLINICAL_PASSWORD_KEY", ""), brand, webListener);


    }

    @Override
    public void onUserInteraction () {
        super.onUserInteraction ();

        // Every key, touch or trackball event on this screen restarts the LockScreenTask timer.
        LockScreenTask.reset_start_Dynamic_Timer ();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upcoming_reminders, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home button closes this screen, and the item is still passed to the
        // superclass afterwards.
        if(id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
