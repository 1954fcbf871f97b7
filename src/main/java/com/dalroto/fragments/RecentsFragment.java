/*
 * Shows the locally stored recents as a list and keeps that list current. onStart refreshes
 * recents from the server when a network is available, or goes straight to local data otherwise.
 * loadRecents then rebuilds the list, dropping entries whose brand is gone, and starts an
 * asynchronous forms check for each logged-in clinical brand; the replies set brand.hasUpdate and
 * hide the progress bar. onResume chooses between the lock screen, a one-time lock setup dialog
 * and the list itself, and registers for time-released content broadcasts, which trigger another
 * reload.
 */
package com.dalroto.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalroto.AlarmReceiverService;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.Network;
import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.activities.MainActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.adapters.BrandAdapter;
import com.dalroto.dialogs.SetLockScreenDialog;
import com.dalroto.model.Brand;
import com.dalroto.model.CompletedFormsData;
import com.dalroto.model.FormData;
import com.dalroto.model.Recent;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RecentsFragment extends Fragment {

    // -------------------------------------------------------------------------------------------
    // Interface
    // -------------------------------------------------------------------------------------------

    public interface onNavOffMain {
        /**
         * Called on each list tap, before the brand screen is started.
         */
        public void onNav();
    }

    // -------------------------------------------------------------------------------------------
    // Variables
    // -------------------------------------------------------------------------------------------

    private static String RECENTS_FIRST_TIME_KEY = "RECENTS_FIRST_TIME_KEY";

    /**
     * Rebuilt from scratch on every loadRecents; forms check callbacks notify whichever adapter is
     * current when they arrive.
     */
    BrandAdapter adapter;
    ListView listView;
    /**
     * Replaced wholesale by loadRecents. The click handlers index it by row position, which works
     * because the adapter is built from a copy of this list in the same sorted order.
     */
    List<Recent> recents = new ArrayList<Recent>();
    ProgressBar progressBar;

    /**
     * Stays null unless setListener is called, and the tap handler checks for that.
     */
    private onNavOffMain listener;

    // -------------------------------------------------------------------------------------------
    // Methods: Life cycle
    // -------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recents, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.recents_progress_bar);

        listView = (ListView) view.findViewById(R.id.recents_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onNav();
                }
                // The row position indexes recents directly; this matches the visible row because
                // loadRecents sorts recents before copying it into the adapter.
                Recent recent = recents.get(position);
                Intent i = new Intent(getActivity(), ViewBrandActivity.class);
                i.putExtra("brand_id", recent.brand.brandId);
                i.putExtra("extra_launched_from_recents_bookmarks", true);
                i.putExtra("EXTRA_REQUEST_TYPE", RequestType.Recent);
                startActivity(i);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                final Recent recent = recents.get(position);

                // Recents that are not deletable get no menu, but the long press is still consumed
                // below.
                if (recent.brand.isDeletable) {
                    CharSequence c[] = {getResources().getString(R.string.delete)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.options);
                    builder.setItems(c, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                            deleteRecent(recent);
                        }
                    });
                    builder.create().show();
                }

                // Returning true consumes the long press, so the item click handler does not also
                // open the brand.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so a receiver is not added
        // once more on each resume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Repeats the onPause unregister; LocalBroadcastManager ignores a receiver it no longer
        // holds.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a network, the list waits for the server refresh of recents and is loaded in its
        // callback; offline it is loaded at once from local storage.
        if (Network.isAvailable(getActivity())) {
            Recent.recentRequest(new WeakReference<>(getActivity()), new Recent.DeleteRecentCallback() {
                @Override
                public void onDelete() {
                    // Make sure that the activity is still alive before we load recents
                    if (getActivity() != null) {
                        loadRecents();
                    }
                }
            });
        } else {
            loadRecents();
        }
    }

    /**
     * Reloads the list whenever time-released content changes; it is registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadRecents();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mMessageReceiver, new IntentFilter(AlarmReceiverService.TIME_RELEASED_CONTENT_UPDATED));

        SharedPreferences prefs = getActivity().getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = getActivity().getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
        // Defaults to false, so the first visit takes the first branch. That branch sets the key
        // to true, so every later resume takes the else branch.
        boolean firstTime = prefs.getBoolean(RECENTS_FIRST_TIME_KEY, false);

        if (!firstTime) {
            // On the first visit an already enabled lock shows the lock screen right away; this
            // path does not make the list visible.
            if (LockScreen.isRecentsAndBookmarksEnabled(getActivity())) {
                LockScreen.showLockScreen(getActivity(), ViewBrandActivity.authRequestCode);
            } else {

                // Until the setup question has been asked, the explanation dialog is shown, and
                // the list appears only once that dialog is dismissed.
                boolean askedLockScreenSetup = prefs.getBoolean("LOCK_SCREEN_ASK_SETUP_KEY", false);

                if (!askedLockScreenSetup) {

                    // Create the dialog explaining how lock screens work
                    SetLockScreenDialog dialog = new SetLockScreenDialog(getActivity(), "LOCK_TYPE_RECENTS_BOOKMARKS", getActivity());
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listView.setVisibility(View.VISIBLE);
                        }
                    });
                    dialog.show();
                } else {
                    // Do nothing, show no lock screen
                    listView.setVisibility(View.VISIBLE);
                }
            }
            // Set pref
            prefEditor.putBoolean(RECENTS_FIRST_TIME_KEY, true).apply();
        } else {
            // Later visits defer to LockScreen.shouldShow. When it says no, the list is revealed,
            // after the setup dialog first if lock screens are off and the question was never
            // asked.
            boolean shouldShow = LockScreen.shouldShow(getActivity(), "LOCK_TYPE_RECENTS_BOOKMARKS");
            if (shouldShow) {
                LockScreen.showLockScreen(getActivity(), ViewBrandActivity.authRequestCode);
            } else {

                if (!LockScreen.isRecentsAndBookmarksEnabled(getActivity())) {

                    boolean askedLockScreenSetup = prefs.getBoolean("LOCK_SCREEN_ASK_SETUP_KEY", false);

                    if (!askedLockScreenSetup) {

                        // Create the dialog explaining how lock screens work
                        SetLockScreenDialog dialog = new SetLockScreenDialog(getActivity(), "LOCK_TYPE_RECENTS_BOOKMARKS", getActivity());
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override

                            public void onDismiss(DialogInterface dialog) {
                                listView.setVisibility(View.VISIBLE);
                            }
                        });
                        dialog.show();
                    } else {
                        listView.setVisibility(View.VISIBLE);
                    }
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }

        LockScreenTask.reset_start_Dynamic_Timer();
    }

    // -------------------------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------------------------

    protected void loadRecents() {

        // Reads every stored recent and replaces the previous list.
        recents = Recent.findAll(Recent.class);
        Iterator<Recent> iterator = recents.iterator();

        while (iterator.hasNext()) {
            Recent recent = iterator.next();

            // A recent whose brand no longer exists is deleted from storage and dropped from the
            // list in the same pass; iterator.remove avoids a ConcurrentModificationException.
            if (recent.getBrand() == null) {
                recent.delete(getContext());
                //remove from recents
                iterator.remove();
            } else {

                // For a logged-in clinical brand the forms check hides the progress bar later; any
                // other brand hides it straight away, so with a mix of brands the bar can hide
                // before the checks finish.
                if (recent.getBrand().is_clinical_flag && recent.getBrand().isLoggedIn) {
                    checkFormsAvailable(recent.getBrand());
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }

            }

        }

        // With no recents left, nothing else hides the progress bar.
        if (recents.isEmpty())
            progressBar.setVisibility(View.INVISIBLE);

        //sort
        Collections.sort(recents, new Recent());
        // The sort above uses Recent as its own comparator. The copy handed to the adapter keeps
        // that order, so row positions match indexes into recents.
        ArrayList brands = new ArrayList<>(recents);
        adapter = new BrandAdapter(getActivity(), brands, false);
        listView.setAdapter(adapter);

    }

    /**
     * Asks the server for completed forms and the current server time. It sets brand.hasUpdate
     * when forms are still available at that time. Either request failing hides the progress bar.
     */
    private void checkFormsAvailable(final Brand brand) {

        // Repeats the caller's check, so a call for any other brand does nothing and leaves the
        // progress bar as it is.
        if (brand.is_clinical_flag && brand.isLoggedIn) {
            // Credentials come from preferences named after the brand; a missing value is sent as
            // an empty string.
            final SharedPreferences prefs = getActivity().getSharedPreferences(brand.name, Context.MODE_PRIVATE);
            String username = prefs.getString("CLINICAL_USERNAME_KEY", "");
            String password = prefs.getString("CLINICAL_PASSWORD_KEY", "");
            GenericWebRequestUtil.getCompletedFormsRequest(getActivity(), username, password, brand, new GenericWebRequestUtil.WebServiceListener() {
                @Override
                public void onSuccess(JSONObject result) {

                    final CompletedFormsData data = CompletedFormsData.parseJson(result, brand.token, brand.username);

                    // The server time is fetched only after the completed forms have been parsed,
                    // so availability is judged against server time rather than the device clock.
                    GenericWebRequestUtil.clinicalTimestampRequest(getActivity(), new GenericWebRequestUtil.WebServiceStringListener() {

                        @Override
                        public void onSuccess(String date) {

                            // The reply can arrive after the fragment detaches, and getActivity()
                            // would then be null below.
                            if (getActivity() != null) {

                                MalUtil malUtil = new MalUtil(getActivity(), brand);

                                malUtil.setInitDate();

                                FormData formData = FormData.findByBrandid(brand.brandId);

                                // With no stored form data for the brand, hasUpdate and the
                                // progress bar are left unchanged.
                                if (formData != null) {
                                    // The server time arrives in seconds and is scaled to
                                    // milliseconds, so "1500" becomes 1,500,000. If any form is
                                    // available, hasUpdate is set and the rows refresh.
                                    if (malUtil.getAvailableForms(formData.getFormDescriptions(), data.getCompletedForms(), Long.valueOf(date) * 1000).size() > 0) {
                                        brand.hasUpdate = true;
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        brand.hasUpdate = false;
                                    }

                                    progressBar.setVisibility(View.INVISIBLE);

                                }
                            }

                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            if (getActivity() != null)
                                progressBar.setVisibility(View.INVISIBLE);
                        }
                    });

                }

                @Override
                public void onFailure(String errorMessage) {
                    if (getActivity() != null)
                        progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    public void setListener(onNavOffMain l) {
        listener = l;
    }

    protected void deleteRecent(Recent recent) {

        Resources resources = getResources();
        // The dialog is indeterminate and stays up until the delete callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", resources.getText(R.string.remove_app_from_recents), true);

        // Reloads the list and the menu once the server-side delete completes, while the
        // fragment is still attached.
        Recent.deleteRecent(new WeakReference<>(getActivity()), recent, new Recent.DeleteRecentCallback() {
            @Override
            public void onDelete() {
                // When the fragment is detached, the callback returns before touching the dialog
                // or any view.
                if (getActivity() == null)
                    return;
                progressDialog.dismiss();
                loadRecents();
                // Rebuilds the host activity's options menu after the list has changed.
                getActivity().invalidateOptionsMenu();
                Toast.makeText(getActivity().getApplicationContext(), R.string.recent_removed, Toast.LENGTH_SHORT).show();
            }
        });

    }
}
