/*
 * Shows the site and patient identifiers for one clinical brand and links to its reminders, its
 * upcoming reminders and a relapse report. onViewCreated loads the brand from the id in the
 * arguments and finishes the activity if the brand is missing. Reporting a relapse takes two
 * confirmations. processRelapse then calls the server and, on success, wipes local diary data and
 * sets the changed flag. onPause consumes that flag to rebuild the form reminders once.
 */
package com.dalroto.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.activities.ClinicalRemindersActivity;
import com.dalroto.activities.FormsActivity;
import com.dalroto.activities.UpcomingRemindersActivity;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.activities.ViewClinicalFormActivity;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalDiary;
import com.dalroto.model.ClinicalDiaryEntry;
import com.dalroto.model.FormData;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;

import org.json.JSONObject;

public class UserStatusFragment extends Fragment {

    /**
     * Keys for extras this fragment puts on the intents it starts; the incoming brand id is read
     * with UserStatusActivity's key instead.
     */
    public static String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
    public static String EXTRA_BRAND_NAME = "EXTRA_BRAND_NAME";
    public static String EXTRA_TOKEN_ID = "EXTRA_TOKEN_ID";

    Brand brand;
    TextView siteidTV;
    TextView patientidTV;
    TextView view_reminders;
    TextView relapsed_tv;
    TextView upcoming_tv;
    boolean isAGPAT;

    /**
     * Set by a successful relapse report and cleared by onPause once the reminders are rebuilt.
     */
    boolean changed = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clinical, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        // The host must supply arguments; a missing id reads as 0.
        long id = args.getLong(UserStatusActivity.EXTRA_BRAND_ID);

        brand = Brand.findByBrandId(id);
        // The activity is finished instead of showing empty views; the views stay unbound and no
        // listeners are attached.
        if (brand == null) {
            getActivity().finish();
            return;
        }
        siteidTV = (TextView) view.findViewById(R.id.siteidTV);
        patientidTV = (TextView) view.findViewById(R.id.patientIDTV);
        view_reminders = (TextView) view.findViewById(R.id.remindersTV);
        relapsed_tv = (TextView) view.findViewById(R.id.RelapsedTV);
        upcoming_tv = (TextView) view.findViewById(R.id.upcomingTV);

        view_reminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ClinicalRemindersActivity.class);
                i.putExtra(EXTRA_TOKEN_ID, brand.token);
                // The reminders screen is always opened with this flag set to true.
                i.putExtra(FormsActivity.EXTRA_AGPAT, true);
                i.putExtra(EXTRA_BRAND_ID, brand.brandId);
                startActivityForResult(i, 0);
            }
        });

        relapsed_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First of two confirmations; only the second, relapsedReminderDialog, calls
                // processRelapse.
                relapsedDialog().show();
            }
        });

        upcoming_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), UpcomingRemindersActivity.class);
                i.putExtra(EXTRA_TOKEN_ID, brand.token);
                i.putExtra(EXTRA_BRAND_NAME, brand.name);
                i.putExtra(EXTRA_BRAND_ID, brand.brandId);
                // Any exception while starting the screen finishes the hosting activity.
                try {
                    startActivityForResult(i, 0);
                } catch (Exception e){
                    getActivity().finish();
                }


            }
        });

        // The site field shows the brand's username and the patient field shows its token.
        siteidTV.setText(brand.username);
        patientidTV.setText(brand.token);
    }

    /**
     * Second confirmation; only its yes button reaches processRelapse.
     */
    private AlertDialog.Builder relapsedReminderDialog() {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.relapse2_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        processRelapse();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();

        // The brand may be missing when the activity was finished in onViewCreated
        if (brand != null && FormData.findByBrandid(brand.brandId) != null) {
            // The flag is cleared before the rebuild, so the reminders are set once per relapse
            // even across later pauses.
            if (changed == true) {
                changed = false;
                MalUtil malUtil = new MalUtil(getActivity ().getApplicationContext(), brand);

                // setInitDate is called before the reminders are set, in the same order the forms
                // check in RecentsFragment uses.
                malUtil.setInitDate();

                // Set reminders
                malUtil.setFormReminders(getActivity().getApplicationContext(), FormData.findByBrandid(this.brand.brandId), brand);
            }
        }
    }

    /**
     * Reports a relapse to the server. On success it wipes the local diary data, drafts and saved
     * schedules, and marks the brand as changed so onPause rebuilds the reminders. On failure the
     * progress dialog is closed and the error is shown.
     */
    private void processRelapse() {
        // Credentials come from preferences named after the brand, and the editor writes to that
        // same file.
        SharedPreferences prefs = getActivity().getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = getActivity().getSharedPreferences(brand.name, Context.MODE_PRIVATE).edit();

        String username = prefs.getString("CLINICAL_USERNAME_KEY", "");
        String password = prefs.getString("CLINICAL_PASSWORD_KEY", "");

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading");
        progressDialog.show();

        GenericWebRequestUtil.relapseWebRequest(getActivity(), username, password, brand, new GenericWebRequestUtil.WebServiceListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // Diary entries are deleted before the attachment check, so this wipe happens even
                // after the fragment has detached.
                ClinicalDiaryEntry.deleteAll(ClinicalDiaryEntry.class);

                if (getActivity() != null) {
                    relapsedConfirmedDialog().show();
                }

                // Each apply writes separately. Drafts and saved records are overwritten with
                // placeholder strings rather than removed; only the initialization date key is
                // removed.
                editor.putString(ViewClinicalFormActivity.CLINICAL_DRAFT_KEY, "nothing").apply();
                editor.putString("SAVED_COMPLETED_FORM_RECORDS_KEY", "empty").apply();
                editor.putString("SAVED_SCHEDULE_KEY", "empty").apply();
                editor.remove(UserStatusActivity.INITIALIZATION_DATE).apply();

                ClinicalDiary.deleteAll(ClinicalDiary.class);

                // If the fragment has already paused, the reminders are rebuilt at the next
                // onPause instead.
                changed = true;

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(String errorMessage) {
                // The progress dialog is dismissed whether or not the fragment is still attached;
                // the error dialog needs an activity.
                progressDialog.dismiss();
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.internet_error)
                            .setNeutralButton(R.string.button_ok, null).show();
                }
            }
        });
    }

    /**
     * Shown after a successful report; its only button closes it.
     */
    private AlertDialog.Builder relapsedConfirmedDialog() {
        return new AlertDialog.Builder(getActivity())
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setTitle(R.string.relapsed_title).setMessage(R.string.relapsed_message);
    }

    /**
     * Built fresh on each tap; yes leads to the second confirmation and no just closes it.
     */
    private AlertDialog.Builder relapsedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.relapsed_dialog_message));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                relapsedReminderDialog().show();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder;
    }

}
