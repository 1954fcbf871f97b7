/*
 * Offers four actions on one brand's diary: open its reminders, view completed forms, pause or
 * resume reminders, and delete all diaries. onViewCreated looks up the brand from the arguments,
 * finishing the host when none is found, and wires each text view. onResume loads the brand's
 * reminder set by token and labels the pause/resume view from its enabled flag. Pausing flips that
 * flag and runs SetRemindersTask, which schedules or cancels reminders in the background, then
 * saves and relabels in its callback. Deleting asks for confirmation, sends a web request, then
 * runs DeleteDiaryFormsTask.
 */
package com.dalroto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.R;
import com.dalroto.activities.ClinicalRemindersActivity;
import com.dalroto.activities.CompletedFormsActivity;
import com.dalroto.activities.FormsActivity;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalReminderSet;
import com.dalroto.model.FormData;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DiaryStatusFragment extends Fragment {
    /**
     * Set in onViewCreated, and stays null if the brand id in the arguments has no match.
     */
    Brand brand;
    /**
     * Loaded in onResume. When the brand has no reminder set it is null, which leaves the
     * pause/resume label as laid out and makes a tap on it show a toast.
     */
    ClinicalReminderSet reminderset;

    TextView view_remindersTV, view_resultsTV, pause_resumeTV, delete_all_TV;
    ProgressBar pb;
    MalUtil util;

    public final static String EXTRA_FORM_ID = "EXTRA_FORM_ID";

    /**
     * Called back by both tasks from onPostExecute, so on the main thread, once their background
     * work has ended.
     */
    public interface OnSetRemindersListener {
        void onSet();
    }

    public DiaryStatusFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diary_status, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When onViewCreated found no brand, the views were never looked up and the host is
        // finishing, so there is nothing to label.
        if (brand == null) {
            return;
        }
        // Reloaded on every resume, so the label follows the stored state each time the fragment
        // comes back to the foreground.
        reminderset = ClinicalReminderSet.findByToken(brand.token);
        if (reminderset != null && !reminderset.isEnabled()) {
            pause_resumeTV.setText(R.string.resume_diary);
        } else if (reminderset != null) {
            pause_resumeTV.setText(R.string.pause_diary);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        brand = Brand.findByBrandId(getArguments().getLong(UserStatusActivity.EXTRA_BRAND_ID));
        util = new MalUtil(getActivity(), brand);

        // Without a brand none of the actions can run, so the host is closed and no listeners are
        // set.
        if (brand == null) {
            getActivity().finish();
            return;
        }

        pb = (ProgressBar) view.findViewById(R.id.progressBar9);

        view_remindersTV = (TextView) view.findViewById(R.id.remindersTV);
        view_remindersTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every action except pause/resume requires the brand's FormData to exist, and
                // without it only a toast is shown.
                if (FormData.findByBrandid(brand.brandId) != null) {
                    Intent ReminderIntent = new Intent(getActivity(), ClinicalRemindersActivity.class);
                    ReminderIntent.putExtra(UserStatusFragment.EXTRA_TOKEN_ID, brand.token);
                    ReminderIntent.putExtra(UserStatusFragment.EXTRA_BRAND_ID, brand.brandId);
                    ReminderIntent.putExtra(FormsActivity.EXTRA_AGPAT, false);
                    startActivityForResult(ReminderIntent, 0);
                } else {
                    Toast.makeText(getActivity(), "Please enable the Diary",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        view_resultsTV = (TextView) view.findViewById(R.id.resultsTV);
        view_resultsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (FormData.findByBrandid(brand.brandId) != null) {
                    Intent intent = new Intent(getActivity(), CompletedFormsActivity.class);
                    intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, brand.brandId);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "Please enable the Diary",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        pause_resumeTV = (TextView) view.findViewById(R.id.pauseresumeTV);
        pause_resumeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (reminderset != null) {
                    // The flag is flipped in memory first so that the task receives the new value.
                    // It is written to storage only in onSet, which runs only while the activity
                    // is still referenced, so a task that finishes after the activity is gone
                    // leaves the stored flag unchanged.
                    reminderset.setEnabled(!reminderset.isEnabled());

                    pb.setVisibility(View.VISIBLE);

                    // The activity is held through a WeakReference so that the running task does
                    // not keep it alive, and the progress bar stays visible until onSet hides it.
                    new SetRemindersTask(new WeakReference<Activity>(getActivity()), reminderset.isEnabled(), brand, util, new OnSetRemindersListener() {
                        @Override
                        public void onSet() {
                            pb.setVisibility(View.INVISIBLE);
                            reminderset.save();

                            if (reminderset.isEnabled()) {
                                pause_resumeTV.setText(R.string.pause_diary);
                            } else {
                                pause_resumeTV.setText(R.string.resume_diary);
                            }
                        }
                    }).execute();

                } else {
                    Toast.makeText(getActivity(), "No Notifications Set", Toast.LENGTH_SHORT).show();
                }
            }
        });

        delete_all_TV = (TextView) view.findViewById(R.id.deleteallTV);
        delete_all_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FormData.findByBrandid(brand.brandId) != null) {
                    deleteAllConfirmDialog().show();
                } else {
                    Toast.makeText(getActivity(), "Please enable the Diary",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns a builder that has not been shown, so the caller must show it. OK starts
     * deleteDiaries, and Cancel only closes the dialog.
     */
    AlertDialog.Builder deleteAllConfirmDialog() {
        return new AlertDialog.Builder(getActivity()).setTitle(
                R.string.ms_diary_delete_all)
                .setMessage(R.string.relapse2_message)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteDiaries();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
    }

    AlertDialog.Builder deleteAllCompletedDialog() {

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.ms_diaries_deleted)

                .setNeutralButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // After a successful delete, OK also closes the host.
                                getActivity().finish();
                            }
                        });
    }

    AlertDialog.Builder deleteAllFailedDialog() {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.ms_diaries_deleted_failed)

                .setNeutralButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
    }

    /**
     * The remote delete runs first and local data is touched only on success, so a failed request
     * leaves forms and reminders in place.
     */
    private void deleteDiaries() {
        pb.setVisibility(View.VISIBLE);

        // Credentials come from the preference file named after the brand, which is the same file
        // whose INITIALIZATION_DATE entry is removed after a successful delete.
        final SharedPreferences preferences = getActivity().getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        String email = preferences.getString("MSDIARY_USERNAME", "");
        String password = preferences.getString("MSDIARY_PASSWORD", "");

        GenericWebRequestUtil.deleteAllMSDiaries(getActivity(), email, password, new GenericWebRequestUtil.WebServiceListener() {
            @Override
            public void onSuccess(JSONObject object) {
                new DeleteDiaryFormsTask(util, brand, new WeakReference<Activity>(getActivity()), new OnSetRemindersListener() {
                    @Override
                    public void onSet() {
                        pb.setVisibility(View.INVISIBLE);
                        // Removed only after the local forms are deleted and reminders cancelled,
                        // and only if the activity is still referenced.
                        preferences.edit().remove(UserStatusActivity.INITIALIZATION_DATE).apply();
                        deleteAllCompletedDialog().show();
                    }
                }).execute();
            }

            @Override
            public void onFailure(String response) {
                // On failure, local data stays as it is, the progress bar is hidden and the
                // failure dialog is shown.
                pb.setVisibility(View.INVISIBLE);
                deleteAllFailedDialog().show();
            }
        });
    }

    /**
     * Static, and holds the activity only weakly, so it keeps no reference to the fragment.
     * isEnabled is the value after the toggle.
     */
    public static class SetRemindersTask extends AsyncTask<Void, Void, Void> {
        WeakReference<Activity> activity;
        OnSetRemindersListener listener;

        boolean isEnabled;
        Brand brand;
        MalUtil util;

        public SetRemindersTask(WeakReference<Activity> activity, boolean isEnabled, Brand brand, MalUtil util, OnSetRemindersListener listener) {
            this.activity = activity;
            this.isEnabled = isEnabled;
            this.brand = brand;
            this.listener = listener;
            this.util = util;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            FormData data = FormData.findByBrandid(brand.brandId);
            // setInitDate is called in both branches, before reminders are scheduled or cancelled.
            util.setInitDate();

            // true schedules reminders from the brand's FormData, while false cancels every
            // reminder through the application context.
            if (isEnabled) {
                util.setMSDiaryReminders(activity.get().getApplication(), data, brand);
            } else {
                util.cancelAllMSReminders(activity.get().getApplicationContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The callback is skipped once the activity has been collected, so no views of a gone
            // screen are touched, and in that case the toggled flag is never saved.
            if (listener != null && activity.get() != null) {
                listener.onSet();
            }
        }
    }

    /**
     * Removes the brand's local FormData and cancels all reminders, then calls back on the main
     * thread if the activity is still referenced.
     */
    public static class DeleteDiaryFormsTask extends AsyncTask<Void, Void, Void> {
        Brand brand;
        MalUtil util;
        WeakReference<Activity> activity;
        OnSetRemindersListener listener;

        public DeleteDiaryFormsTask(MalUtil util, Brand brand, WeakReference<Activity> activity, OnSetRemindersListener listener) {
            this.util = util;
            this.brand = brand;
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            FormData data = FormData.findByBrandid(brand.brandId);
            // Expects FormData to exist for the brand, since the delete button proceeds only when
            // it did at tap time.
            data.delete();
            util.cancelAllMSReminders(activity.get().getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (listener != null && activity.get() != null) {
                listener.onSet();
            }
        }
    }
}
