/*
 * Shows the forms screen for one brand, whose id arrives as UserStatusActivity.EXTRA_BRAND_ID.
 * Brands whose keyword contains AGPAT or MALDEV, and users who already have FormData, go straight
 * to loadSchedule. Everyone else sees an introduction with an enable button. Enabling calls a web
 * service that creates or re-enables credentials kept in shared preferences named after the brand,
 * and on success also calls loadSchedule. loadSchedule uses local FormData or fetches it, then
 * adds ViewFormsFragment to fragment_container.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.fragments.ViewFormsFragment;
import com.dalroto.interfaces.OnGetUserStatusListener;
import com.dalroto.model.Brand;
import com.dalroto.model.FormData;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;
import com.dalroto.utils.ToolbarUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FormsActivity extends AppCompatActivity {
    /**
     * Argument key that passes the isAGPAT flag on to ViewFormsFragment.
     */
    public static String EXTRA_AGPAT = "EXTRA_AGPAT";


    Brand brand;
    FormData formData;
    ViewFormsFragment formsFrag;

    LinearLayout formsIntroductionLayout;

    /**
     * Shared-preference keys, stored in a preferences file named after brand.name.
     */
    public static final String MSDIARY_USERNAME = "MSDIARY_USERNAME";
    public static final String MSDIARY_PASSWORD = "MSDIARY_PASSWORD";
    Button enable_btn;
    ProgressBar pb;
    MalUtil util;
    boolean isAGPAT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms);
        long brandId = getIntent().getLongExtra(UserStatusActivity.EXTRA_BRAND_ID, 0);
        // The brand must exist, because its keyword is dereferenced on the next line without a
        // null check.
        brand = Brand.findByBrandId(brandId);
        ToolbarUtil.setupToolbar(this);
        // A plain case-sensitive substring test: a keyword such as "AGPAT_X" qualifies, while
        // "agpat" does not.
        isAGPAT = brand.keyword.contains("AGPAT") || brand.keyword.contains("MALDEV");

        // find the views for first use view, in the event that user must enable

        formsIntroductionLayout = (LinearLayout) findViewById(R.id.diary_content);
        // A null result here means this user has not enabled the forms yet.
        formData = FormData.findByBrandid(brand.brandId);
        if (isAGPAT) {
            loadSchedule();
        } else if (formData != null) {
            // user already enabled
            loadSchedule();
        } else {
            // user hasn't used diary
            formsIntroductionLayout.setVisibility(View.VISIBLE);
            // These views are looked up only in this branch, so pb and enable_btn stay null on the
            // other paths; onClickEnable is reachable only from this button.
            enable_btn = (Button) findViewById(R.id.enable_diary);
            pb = (ProgressBar) findViewById(R.id.progressBar10);
            enable_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickEnable();
                }
            });
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }


    /*
     if the user clicks "enable diary", this creates a username and password for the user, stores them in Shared Prefs and loads the messages
     */
    private void onClickEnable() {
        pb.setVisibility(View.VISIBLE);
        final SharedPreferences preferences = getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        String username = preferences.getString(MSDIARY_USERNAME, "");
        String password = preferences.getString(MSDIARY_PASSWORD, "");
        // we try to get the username and password, if it already exists, we update it, otherwise, we create a new one.
        if (!username.equals("")) {
            GenericWebRequestUtil.WebServiceListener changePasswordListener = new GenericWebRequestUtil.WebServiceListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    pb.setVisibility(View.INVISIBLE);
                    loadSchedule();
                }

                @Override
                public void onFailure(String response) {
                    Log.v("FormsActivity", "error response: " + response);
                    pb.setVisibility(View.INVISIBLE);
                    Toast.makeText(FormsActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
                }
            };
            GenericWebRequestUtil.MSDIARYReEnable(this, username, password, changePasswordListener);

        } else {
            GenericWebRequestUtil.WebServiceListener listener = new GenericWebRequestUtil.WebServiceListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    final SharedPreferences.Editor editor = preferences.edit();
                    try {
                        // The new username is the "response" field of the reply, and the password
                        // is the fixed string "MSDIARY", which also becomes brand.token. If the
                        // field is missing, the exception fires before anything is written, so
                        // nothing is stored and loadSchedule is not reached.
                        editor.putString(MSDIARY_USERNAME, response.getString("response"));
                        editor.putString(MSDIARY_PASSWORD, "MSDIARY");
                        brand.token = "MSDIARY";
                        brand.save();
                        // The preferences are written asynchronously by apply, after the brand has
                        // been saved.
                        editor.apply();
                        pb.setVisibility(View.INVISIBLE);
                        loadSchedule();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String response) {
                    Log.v("FormsActivity", "error response: " + response);
                    pb.setVisibility(View.INVISIBLE);
                    Toast.makeText(FormsActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
                }
            };
            // invoke web service
            GenericWebRequestUtil.MSDiaryEnable(this, listener);
        }
    }

    private void loadSchedule() {
        // FormData is re-read, so data stored by an earlier fetch is picked up without another
        // request.
        formData = FormData.findByBrandid(brand.brandId);
        if (formData == null) {
            // Only a weak reference to this activity is handed to the fetch.
            WeakReference<Context> contextWeakReference = new WeakReference<Context>(this);
            FormData.getFromWebServiceSynchronously(contextWeakReference, brand, new OnGetUserStatusListener() {
                @Override
                public void onGetStatusComplete(FormData userStatuses) {
                    // The fetched data is kept on the activity before the fragment is built.
                    formData = userStatuses;
                    FormsActivity.this.loadFormStatusFragment();
                }
            });
        } else {
            FormsActivity.this.loadFormStatusFragment();
        }
    }


    private void loadFormStatusFragment() {
        try {
            // Hides the introduction so the fragment takes its place.
            formsIntroductionLayout.setVisibility(View.GONE);
            formsFrag = new ViewFormsFragment();
            Bundle arguments = new Bundle();
            arguments.putLong(UserStatusActivity.EXTRA_BRAND_ID, brand.brandId);
            arguments.putBoolean(EXTRA_AGPAT, isAGPAT);

            formsFrag.setArguments(arguments);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace swaps out any fragment that is already in the container, so only one list
            // is shown.
            transaction.replace(R.id.fragment_container, formsFrag);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e("FormsActivity", "could not show forms", e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 7483 with RESULT_OK reloads the schedule; every other result is
        // ignored.
        if (requestCode == 7483 && resultCode == Activity.RESULT_OK) {
            loadSchedule();
        }
    }
}
