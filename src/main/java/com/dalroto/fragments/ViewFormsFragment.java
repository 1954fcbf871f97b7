/*
 * Shows the forms one brand's user can fill in now, as a vertical list. onViewCreated reads the
 * brand id and AGPAT flag from the fragment arguments, loads that brand's stored form data and
 * sets up the list. Each onResume shows a new progress dialog and restarts the load. The completed
 * forms come from one of two web requests, chosen by the flag and sent with credentials kept in
 * shared preferences. A server timestamp follows, then setForms builds the list from the stored
 * descriptions, the completed forms and that time.
 */
package com.dalroto.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.activities.FormsActivity;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.adapters.FormsRecyclerViewAdapter;
import com.dalroto.model.Brand;
import com.dalroto.model.CompletedFormsData;
import com.dalroto.model.FormData;
import com.dalroto.model.FormDescription;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ViewFormsFragment extends Fragment {

    public final static String EXTRA_SITE_ID = "EXTRA_SITE_ID";
    public final static String EXTRA_PATIENT_ID = "EXTRA_PATIENT_ID";
    public final static int WEBVIEW_RESULT_CODE = 0;
    private RecyclerView.LayoutManager mLayoutManager;
    RecyclerView formsRV;

    List<FormDescription> formDescriptions;

    /**
     * Chooses both the stored credential keys and the completed-forms request that getAvailable
     * uses.
     */
    boolean isAGPAT;
    MalUtil util;
    Brand brand;
    FormData formData;
    TextView header;
    private ProgressDialog progressDialog;
    /**
     * Filled in the first request's success callback before the timestamp request is sent, so
     * setForms can read it.
     */
    CompletedFormsData completedFormsData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.clinical_forms, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initializeVariables
        brand = Brand.findByBrandId(getArguments().getLong(UserStatusActivity.EXTRA_BRAND_ID, 0));
        isAGPAT = getArguments().getBoolean(FormsActivity.EXTRA_AGPAT);
        util = new MalUtil(getActivity(), brand);
        // May be null, and then setupView sends no request.
        formData = FormData.findByBrandid(brand.brandId);

        formsRV = (RecyclerView) view.findViewById(R.id.formsRV);
        header = (TextView) view.findViewById(R.id.formstv);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        formsRV.setLayoutManager(mLayoutManager);
    }

    /**
     * Restarts the load from scratch. If anything throws while the request is being started, the
     * dialog is dismissed and the hosting activity is finished, and any failure of finish itself
     * is ignored.
     */
    private void setupView() {
        try {
            formDescriptions = new ArrayList<>();
            // Drops the rows from the previous resume so they do not stay on screen while the new
            // request runs.
            formsRV.setAdapter(null);
            if (formData != null) {
                util.setInitDate();
                getAvailable();
            }
        } catch (Exception e) {
            progressDialog.dismiss();
            try {
                getActivity().finish();
            }catch (Exception e1){}
        }
    }

    private void getAvailable() {
        // Preferences are kept in a file named after the brand, opened with mode 0 (private).
        // Missing keys give empty strings, and these are sent as they are.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(brand.name, 0);
        if (isAGPAT) {
            String userName = sharedPrefs.getString("CLINICAL_USERNAME_KEY", "");
            String password = sharedPrefs.getString("CLINICAL_PASSWORD_KEY", "");

            GenericWebRequestUtil.getCompletedFormsRequest(getActivity(), userName, password, brand, new GenericWebRequestUtil.WebServiceListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    completedFormsData = CompletedFormsData.parseJson(response, brand.token, brand.username);
                    // setForms is passed this server-supplied time, not the device clock.
                    GenericWebRequestUtil.clinicalTimestampRequest(getActivity(), new GenericWebRequestUtil.WebServiceStringListener() {
                        @Override
                        public void onSuccess(String response) {
                            // The server time arrives in seconds and is scaled to milliseconds, so
                            // "12" becomes 12000.
                            setForms(Long.valueOf(response) * 1000);
                        }

                        @Override
                        public void onFailure(String response) {
                            // On either failure the dialog is dismissed and no list is shown.
                            progressDialog.dismiss();
                            Log.v("FormsFragment", "error response: " + response);
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    progressDialog.dismiss();
                    Log.v("FormsFragment", "error response: " + error);

                }
            });
        } else {
            // Same flow as the AGPAT branch, but it uses the MSDIARY credential keys and the
            // MSDiary completed-forms request.
            String userName = sharedPrefs.getString("MSDIARY_USERNAME", "");
            String password = sharedPrefs.getString("MSDIARY_PASSWORD", "");

            GenericWebRequestUtil.getMSDiaryCompletedFormsRequest(getActivity(), userName, password, brand, new GenericWebRequestUtil.WebServiceListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    completedFormsData = CompletedFormsData.parseJson(response, brand.token, brand.username);
                    GenericWebRequestUtil.clinicalTimestampRequest(getActivity(), new GenericWebRequestUtil.WebServiceStringListener() {
                        @Override
                        public void onSuccess(String response) {
                            setForms(Long.valueOf(response) * 1000);
                        }

                        @Override
                        public void onFailure(String response) {
                            progressDialog.dismiss();
                            Log.v("FormsFragment", "error response: " + response);

                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    progressDialog.dismiss();
                    Log.v("FormsFragment", "error response: " + error);

                }
            });
        }

    }

    /**
     * Asks util for the descriptions available at currentTime, given all stored descriptions and
     * the completed ones. The dialog is dismissed before the result is shown. With no results, the
     * adapter stays null from setupView and the header shows the no-forms text instead.
     */
    private void setForms(long currentTime) {
        formDescriptions = util.getAvailableForms(formData.getFormDescriptions(), completedFormsData.getCompletedForms(), currentTime);
        progressDialog.dismiss();
        if (formDescriptions.size() > 0) {
            // populate adapter
            FormsRecyclerViewAdapter adapter = new FormsRecyclerViewAdapter(formDescriptions, getActivity(), brand);
            formsRV.setAdapter(adapter);
        } else {
            // set no forms message
            header.setText(R.string.no_forms);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses the dialog from an earlier resume so a second one does not stack on top of it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Updating Available Forms...");
        progressDialog.show();
        // Reloading on every resume refreshes the list after the user comes back from another
        // screen.
        setupView();
    }
}
