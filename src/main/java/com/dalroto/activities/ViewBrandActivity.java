/*
 * Shows one brand's screen. It loads the brand online through Brand.BrandWebServiceTask, or from
 * local storage when the network is down, and handles token or username/password prompts and
 * lock-screen requirements. It then fills up to seven fixed content rows from the brand's
 * available contents. loadBrand and loadBrandOffline both end in loadBrandComplete, which stores
 * the brand in the shared brand field that later methods read; clinical brands branch further into
 * loadClinicalBrandComplete and checkClinicalForms. A tapped row goes through onSelectContent,
 * which starts the content's screen with its list position as request code, so onActivityResult
 * can map the result back and ask about actions, understanding or ratings. Offline sync, PDF
 * downloads, sharing, bookmarks, language choice and time-released messages are driven from the
 * options menu, and running tasks are stopped on pause, stop and back.
 */
package com.dalroto.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.AlarmReceiverService;
import com.dalroto.AuthenticationType;
import com.dalroto.BrandCredentials;
import com.dalroto.BrandRecentSuggestionsProvider;
import com.dalroto.DownloadFilesProgress;
import com.dalroto.DownloadFilesTask;
import com.dalroto.KerydinAPINetworking;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLScrollView;
import com.dalroto.MHLURLRequest;
import com.dalroto.Network;
import com.dalroto.ObjectSerializer;
import com.dalroto.OfflineModeListener;
import com.dalroto.OfflineModeTask;
import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.URLImageViewHelper;
import com.dalroto.URLImageViewHelperListener;
import com.dalroto.UrlSchema;
import com.dalroto.audit.AppAudit;
import com.dalroto.audit.ContentAudit;
import com.dalroto.dialogs.NoConnectionDialog;
import com.dalroto.interfaces.MHLScrollViewListener;
import com.dalroto.interfaces.OnGetBrandCompleteListener;
import com.dalroto.interfaces.OnGetUserStatusListener;
import com.dalroto.model.Bookmark;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalDiary;
import com.dalroto.model.CompletedFormsData;
import com.dalroto.model.Content;
import com.dalroto.model.FormData;
import com.dalroto.model.Recent;
import com.dalroto.push.DeviceService;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;
import com.dalroto.utils.ToolbarUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ViewBrandActivity extends AppCompatActivity {
    /**
     * Intent extras read in loadBrand. A non-zero BRAND_ID wins over BRAND_KEYWORD, and a keyword
     * ending in "@" sets clearIndicators.
     */
    public static final String BRAND_ID = "brand_id";
    public static final String BRAND_KEYWORD = "brand_keyword";
    /**
     * Read by checkIfCanViewBrand. Only the value true lets a brand that is already in recents, or
     * that has enabled time-released content, be opened here.
     */
    public static final String EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS = "extra_launched_from_recents_bookmarks";
    public static final String EXTRA_REQUEST_TYPE = "EXTRA_REQUEST_TYPE";
    /**
     * Key under which onSaveInstanceState stores the serialized brandCredentials; onCreate reads
     * it back.
     */
    public static final String BRAND_CREDENTIALS = "brand_credentials";
    /**
     * Request code matched in performActivityResultActionsIfApplicable. On return it finishes a
     * clinical load, or reloads the brand when none is loaded yet.
     */
    public static final int authRequestCode = 15536;
    /**
     * Flags in the preferences file named by the brand id, set by the terms dialog's accept
     * button. The first is written for brands whose title lacks "Patient", the second for titles
     * containing it. Once the matching flag is set, that first-load dialog no longer opens.
     */
    public static final String KERYDIN_HCP_FIRST_LOAD_KEY = "KERYDIN_HCP_FIRST_LOAD_KEY";
    public static final String KERYDIN_PATIENT_FIRST_LOAD_KEY = "KERYDIN_PATIENT_FIRST_LOAD_KEY";
    /**
     * Keys in the preferences file named after brand.name that hold the clinical login. An empty
     * stored username makes loadClinicalBrandComplete skip the form fetch and lets loadResource
     * reveal the content list itself.
     */
    public static final String CLINICAL_USERNAME_KEY = "CLINICAL_USERNAME_KEY";
    public static final String CLINICAL_PASSWORD_KEY = "CLINICAL_PASSWORD_KEY";
    /**
     * Content id from the last selected search-type content. startActivity copies it into any
     * ACTION_SEARCH intent, and it stays 0 until such a content is selected.
     */
    long search_contentid;

    /**
     * Tags used with findViewWithTag to find the label, detail, icon and disclosure views in each
     * content row, so every row layout must carry all four tags.
     */
    public static final String CONTENT_TEXT_LABEL = "contentTextLabel";
    public static final String CONTENT_DETAIL_LABEL = "contentDetailLabel";
    public static final String CONTENT_IMAGE = "contentImage";
    public static final String CONTENT_DISCLOSURE_IMAGE = "contentDisclosureImage";
    /**
     * Optional parent id extra, 0 when absent, passed along with the brand web-service request.
     */
    public static final String PARENT_ID = "parent_id";

    // Responsible for loading the ImageViews in the correct
    // order
    private class PendingLoadingResources {
        /**
         * A row plus the drawable to put in its icon view. A null resource marks a row whose
         * remote icon is already set and only needs to be made visible in loadResource.
         */
        LinearLayout layout;
        Integer resource;

        PendingLoadingResources(LinearLayout _layout, @Nullable Integer _resource) {
            layout = _layout;
            resource = _resource;
        }
    }




    /**
     * The value string is compared with Content.contentType in onSelectContent to send photo-diary
     * content to the generic diary screen.
     */
    public enum ContentType {
        PHOTO_DIARY("photo_diary");

        public String value;

        private ContentType(String p_val) { this.value = p_val; }
    }


    /**
     * Set only by loadBrandComplete and null until a load finishes. onCreateOptionsMenu, onRestart
     * and viewNotes check it for null before use.
     */
    public Brand brand;
    /**
     * Filled in askToAuthenticate and kept across recreation through the saved instance state. It
     * is sent with every online brand request and checked locally in the offline path.
     */
    public BrandCredentials brandCredentials;
    /**
     * Checked and cancelled first by stopAllTasksIfRunning; the online load itself runs through
     * brandWebServiceTask.
     */
    AsyncTask<Void, Void, Brand> getFromWebServiceTask;
    Brand.BrandWebServiceTask brandWebServiceTask;


    public LinearLayout brandContentContainer;
    public ProgressBar progress;
    RelativeLayout offlineModeContainer;
    ProgressBar offlineModeProgressBar;
    TextView offlineModeText;
    TextView patientSupportMessagesText;
    Button cancelOfflineSync;
    TextView viewBrandHeaderText;
    ImageView timedReleaseImageView;
    ImageView headerImage;

    /**
     * Number of pinned contents placed by the last populateContentButtons pass; unpinned contents
     * start at this row index. It can exceed 7 when more contents are pinned, in which case no
     * unpinned row is filled.
     */
    private int pinnedIndex = 0;

    RequestType requestType;

    Menu menu;
    /**
     * Non-null while an offline sync or file removal runs. toggleOfflineMode ignores clicks while
     * it is set, and the listeners' onEnd clears it.
     */
    OfflineModeTask offlineModeTask;

    /**
     * Holds the PDF download so that stopAllTasksIfRunning can cancel it.
     */
    AsyncTask<String, DownloadFilesProgress, List<File>> downloadFileTask;

    // set when the brand keyword ends with "@": clears content indicators on load
    boolean clearIndicators;

    /**
     * Icons queued for loadResource. populateContentButtons fills it, and loadResource empties it
     * after applying them.
     */
    ArrayList<PendingLoadingResources> resourcesToLoad = new ArrayList<>();

    /**
     * Created in loadBrandComplete only for clinical brands with a stored clinical username.
     * checkClinicalForms calls it inside its timestamp callback.
     */
    MalUtil util;
    /**
     * The row whose content is a "url" labelled "Questionnaires", found in populateContentButtons.
     * checkClinicalForms highlights it, and nothing is highlighted while it is null.
     */
    private LinearLayout questionaireRow = null;

    /*
        Broadcast listener for receiving
        time released content alerts
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the rows after the alarm service broadcasts time-released content. The
            // receiver is registered in onResume and unregistered in onPause, so broadcasts are
            // handled only while the screen is in the foreground.
            reloadBrandContentList();
        }
    };

    /**
     * Binds the views, restores credentials, hides the time-release views and the sync overlay,
     * then starts loading with the default language.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_brand);

        ToolbarUtil.setupToolbar(this);

        headerImage = (ImageView) findViewById(R.id.view_brand_header_image);
        brandContentContainer = (LinearLayout) findViewById(R.id.brand_container);
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewNotes();
            }
        });

        progress = (ProgressBar) findViewById(R.id.view_brand_progress);

        offlineModeContainer = (RelativeLayout) findViewById(R.id.view_brand_offline_mode_progress);
        offlineModeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // consume intercepting clicks
            }
        });
        offlineModeProgressBar = (ProgressBar) findViewById(R.id.view_brand_offline_mode_progress_bar);
        offlineModeText = (TextView) findViewById(R.id.view_brand_offline_mode_text);

        timedReleaseImageView = (ImageView) findViewById(R.id.timed_release_image_view);

        patientSupportMessagesText = (TextView) findViewById(R.id.patient_support_messages);

        cancelOfflineSync = (Button) findViewById(R.id.view_brand_cancel_offline_sync);
        cancelOfflineSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOfflineSync();
            }
        });

        viewBrandHeaderText = (TextView) findViewById(R.id.view_brand_header_text);

        // Credentials are restored before loadBrand runs, so a recreated screen sends the same
        // login instead of prompting again.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BRAND_CREDENTIALS))
                brandCredentials = (BrandCredentials) ObjectSerializer.deserializeObject(savedInstanceState.getByteArray(BRAND_CREDENTIALS));
        }

        patientSupportMessagesText.setVisibility(View.GONE);
        timedReleaseImageView.setVisibility(View.GONE);

        hideOfflineSyncProgress();

        // A null language lets loadBrand fall back to the locally stored brand's language code.
        loadBrand(null);
    }

    /**
     * Search intents started from this activity carry the id of the search content chosen in
     * onSelectContent.
     */
    @Override
    public void startActivity(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.putExtra("EXTRA_CONTENT_ID", search_contentid);

        }
        super.startActivity(intent);
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {

        super.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }

    /**
     * Returning from a content screen rebuilds the rows so that new completed, flagged or updated
     * states show.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        if (brand != null) {
            populateContentButtons();
        }
    }

    /**
     * Works only for a logged-in clinical brand once populateContentButtons has found the
     * questionnaire row. It posts the stored clinical login for the completed forms, then asks for
     * the server time, and highlights the row when util reports any form still available at that
     * time. Every completion path reveals the content list, so this is where a clinical load
     * becomes visible.
     */
    private void checkClinicalForms() {
        if (brand != null && questionaireRow != null && brand.isLoggedIn && brand.is_clinical_flag) {
            final SharedPreferences clinicalLogin = getSharedPreferences(brand.name, Context.MODE_PRIVATE);
            // Empty strings are sent when no clinical login is stored.
            GenericWebRequestUtil.getCompletedFormsRequest(this, clinicalLogin.getString(CLINICAL_USERNAME_KEY, ""), clinicalLogin.getString(CLINICAL_PASSWORD_KEY, ""), brand,
                    new GenericWebRequestUtil.WebServiceListener() {
                        @Override
                        public void onSuccess(JSONObject response) {

                            // Parsed before the nested request so the timestamp callback can
                            // compare against it.
                            final CompletedFormsData completedFormsData = CompletedFormsData.parseJson(response, brand.token, brand.username);
                            // highlight the questionnaire row if forms are available at the server time
                            GenericWebRequestUtil.clinicalTimestampRequest(ViewBrandActivity.this, new GenericWebRequestUtil.WebServiceStringListener() {
                                @Override
                                public void onSuccess(String response) {

                                    FormData formData = FormData.findByBrandid(brand.brandId);
                                    // FormData comes from local storage by brand id; without it
                                    // the row keeps its current background.
                                    if (formData != null) {
                                        // The server time arrives in seconds and is scaled to
                                        // milliseconds; a response of "1500" becomes 1500000.
                                        if (util.getAvailableForms(
                                                formData.getFormDescriptions(),
                                                completedFormsData.getCompletedForms(),
                                                Long.valueOf(response) * 1000L).size() > 0) {
                                            questionaireRow.setBackgroundColor(Color.rgb(247, 255, 175));
                                        } else {
                                            questionaireRow.setBackgroundResource(R.drawable.brand_content_button);
                                        }
                                    }
                                    hideProgress();
                                    brandContentContainer.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onFailure(String error) {
                                    // Without the server time, availability can't be judged, so
                                    // the row falls back to the plain background.
                                    questionaireRow.setBackgroundResource(R.drawable.brand_content_button);
                                    hideProgress();
                                    brandContentContainer.setVisibility(View.VISIBLE);
                                }
                            });

                        }

                        @Override
                        public void onFailure(String error) {
                            hideProgress();
                            brandContentContainer.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            brandContentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers the time-release receiver, purges temporary clinical data, then refreshes the
     * questionnaire highlight.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Any exception here is swallowed so that checkClinicalForms still runs. On the first
        // resume the brand has not loaded yet, so reading its clinical flag throws into this
        // catch, after the receiver is already registered.
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver),
                    new IntentFilter(AlarmReceiverService.TIME_RELEASED_CONTENT_UPDATED) );

            // clean up non-persistent clinical data
            if (brand.is_clinical_flag) {
                cleanNonPersistentClinicalData();
            }
        } catch (Exception e) {

        }

        checkClinicalForms();

    }

    /**
     * Only the credentials are saved; the brand itself is loaded again in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (brandCredentials != null)
            outState.putByteArray(BRAND_CREDENTIALS, ObjectSerializer.serializeObject(brandCredentials));
        super.onSaveInstanceState(outState);
    }

    /**
     * onStop repeats the task stop already done in onPause.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopAllTasksIfRunning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        stopAllTasksIfRunning();
    }

    /**
     * Cancelling an unfinished brand request doesn't count as stopping a task here, so in that
     * case back still leaves.
     */
    @Override
    public void onBackPressed() {
        // go back unless a running download or offline sync was stopped
        if (stopAllTasksIfRunning() == false) {
            super.onBackPressed();
        }
    }


    /** Attempts to stop all asynctasks **/
    protected boolean stopAllTasksIfRunning() {
        // At most one task is cancelled per call, tried in this order. Cancelling the web-service
        // task still returns false, while a download or offline sync returns true. The offline
        // task's field is left set here.
        if (getFromWebServiceTask != null && getFromWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            getFromWebServiceTask.cancel(true);
        } else if (downloadFileTask != null && downloadFileTask.getStatus() != AsyncTask.Status.FINISHED) {
            downloadFileTask.cancel(true);
            hideProgress();
            return true;
        } else if (offlineModeTask != null) {
            offlineModeTask.cancel();
            hideOfflineSyncProgress();
            return true;
        }

        return false;
    }

    protected void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /**
     * Hides the framework action bar while the sync overlay shows; getActionBar may return null,
     * hence the check.
     */
    protected void showOfflineSyncProgress() {
        offlineModeContainer.setVisibility(View.VISIBLE);

        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    protected void hideOfflineSyncProgress() {
        offlineModeContainer.setVisibility(View.GONE);

        if (getActionBar() != null) {
            getActionBar().show();
        }
    }


    /**
     * Shows a blocking login prompt whose layout depends on the authentication type. OK stores the
     * typed values in brandCredentials and calls loadBrand again with the same language, so the
     * next online or offline load carries them. Cancel closes the screen.
     */
    protected void askToAuthenticate(final AuthenticationType authenticationType, final String language) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View textEntryView = inflater.inflate(authenticationType == AuthenticationType.SINGLE ? R.layout.alert_dialog_single_authentication : R.layout.alert_dialog_double_authentication, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.restricted)
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (authenticationType == AuthenticationType.SINGLE) {
                            TextView tokenField = (TextView) textEntryView.findViewById(R.id.alert_dialog_single_authentication_token);
                            // Token-only login, so the username slot is null.
                            brandCredentials = new BrandCredentials(null, tokenField.getText().toString());
                        } else if (authenticationType == AuthenticationType.DOUBLE) {
                            TextView usernameField = (TextView) textEntryView.findViewById(R.id.alert_dialog_double_authentication_username);
                            TextView passwordField = (TextView) textEntryView.findViewById(R.id.alert_dialog_double_authentication_password);
                            brandCredentials = new BrandCredentials(usernameField.getText().toString(), passwordField.getText().toString());
                        }
                        loadBrand(language);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .create();

        dialog.show();
    }

    protected void loadBrand(final String languageCode) {
        brandContentContainer.setVisibility(View.INVISIBLE);
        showProgress();

        Intent intent = getIntent();

        final long brandId = intent.getLongExtra(BRAND_ID, 0);

        // A brand id of 0 means none was passed, so the keyword extra is used instead. Example: id
        // 0 with keyword "abc" gives "abc", while id 12 gives "12".
        String brandIdOrKeyword = (brandId != 0) ? String.valueOf(brandId) : intent.getStringExtra(BRAND_KEYWORD);

        if (intent.hasExtra(EXTRA_REQUEST_TYPE))
            requestType = (RequestType) intent.getSerializableExtra(EXTRA_REQUEST_TYPE);
        else
            requestType = RequestType.Other;

        // 0 when the extra is missing.
        long parent_id = intent.getLongExtra(PARENT_ID, 0);

        // Every "@" is removed, not just the last one. "abc@" becomes "abc" and marks the content
        // indicators for clearing once the brand loads.
        if (brandIdOrKeyword.endsWith("@")) {
            clearIndicators = true;
            brandIdOrKeyword = brandIdOrKeyword.replace("@", "");
        }

        // check if the network is available, if so, get the brand via web service
        if (Network.isAvailable(this) == true) {
            // Local copy, possibly null, used only for the view check and the language fallback;
            // the request fetches the fresh brand.
            Brand brand = Brand.findByBrandIdOrKeyword(brandIdOrKeyword);

            // The view check runs only while no brand has been shown yet; a reload after one has
            // loaded, such as a language change, skips it.
            if (this.brand == null && !checkIfCanViewBrand(brand)) {
                return;
            }

            final String temp = brandIdOrKeyword;

            // Order of preference: the requested language, else the stored brand's language, else
            // null.
            final String authenticationLanguage = (languageCode != null) ? languageCode
                    : (brand != null) ? brand.languageCode
                    : languageCode; // however we got to this branch, the languageCode must be nil so just use it

            brandWebServiceTask =
                    new Brand.BrandWebServiceTask(new WeakReference<Context>(this),
                            temp, parent_id, brandCredentials, authenticationLanguage, requestType, new OnGetBrandCompleteListener() {

                        @Override
                        public void onGetBrandComplete(Brand brand) {
                            // checkIfLockscreenEnabled returns true for non-clinical brands. A
                            // clinical brand without a configured lock box therefore gets the
                            // set-password prompt instead of its content.
                            if (checkIfLockscreenEnabled(brand) || !brand.is_clinical_flag)
                                loadBrandComplete(brand);
                            else {
                                showLockScreenClinical();
                            }
                        }

                        @Override
                        public void onGetBrandRequiresAuthentication(AuthenticationType authenticationType) {
                            // The prompt's OK button calls loadBrand again, which starts a fresh
                            // request with the typed credentials.
                            hideProgress();  // stop showing the progress spinner
                            askToAuthenticate(authenticationType, authenticationLanguage);
                        }
                    });

            // Runs asynchronously; the screen stays on the spinner until one of the listener
            // methods fires.
            brandWebServiceTask.execute();
        }
        // else assume there's no internet and display a warning dialog then load offline
        else {
            // The offline load goes by brand id only, so a launch that passed just a keyword looks
            // up id 0.
            new NoConnectionDialog(this).show();
            hideProgress();
            loadBrandOffline(brandId);
        }
    }

    /**
     * True for null or non-clinical brands. For clinical brands it reports whether the lock box is
     * enabled.
     */
    private boolean checkIfLockscreenEnabled(final Brand brand) {
        if (brand != null && brand.is_clinical_flag) {
            boolean flag = LockScreen.isLockboxEnabled(this);
            return flag;
        } else {
            return true;
        }
    }

    /**
     * Offline fallback. A missing brand ends in loadBrandComplete's not-found toast, and
     * unrestricted or logged-in brands load directly. Restricted brands need a saved token and
     * authentication type, an unexpired token, and credentials that pass BrandCredentials.check;
     * otherwise the user is told to connect, told the login expired, or prompted to log in.
     */
    protected void loadBrandOffline(final long brandId) {
        final Brand brand = Brand.findByBrandId(brandId);

        // A null brand passes the lock check as true, so it isn't dereferenced here. The view
        // check's result is ignored, but a false result has already called finish.
        if (!checkIfLockscreenEnabled(brand) && brand.is_clinical_flag) {
            showLockScreenClinical();
            return;
        } else {
            checkIfCanViewBrand(brand);
        }

        // Example: a null brand gives the not-found toast and finish, and a brand with
        // isRestricted false is shown at once without any login.
        if (brand == null || brand.isLoggedIn || !brand.isRestricted) {
            loadBrandComplete(brand);
            return;
        } else if (brand.token == null
                || brand.authenticationType == null
                || brand.authenticationType.length() == 0) {

            // Without a stored token or authentication type, there is nothing to check credentials
            // against offline.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.offline_mode_connect_to_network)
                    .setCancelable(false)
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();

            alertDialog.show();
            return;
        } else if (brand.tokenExpiration.before(new Date())) {
            // A tokenExpiration earlier than now means the stored login can no longer unlock the
            // brand offline.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.offline_mode_login_info_expired)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();

            alertDialog.show();
            return;
        } else if (this.brandCredentials != null) {
            // Credentials typed in askToAuthenticate are compared locally against the stored
            // brand.
            progress.setVisibility(View.VISIBLE);

            if (brandCredentials.check(brand)) {
                progress.setVisibility(View.INVISIBLE);
                loadBrandComplete(brand);
            } else {
                progress.setVisibility(View.INVISIBLE);

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.offline_mode_invalid_credentials)
                        .setCancelable(false)
                        .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored type string is upper-cased with Locale.US so it
                                // matches the enum names in any device locale; "double" maps to
                                // DOUBLE.
                                askToAuthenticate(AuthenticationType.valueOf(brand.authenticationType.toUpperCase(Locale.US)), brand.languageCode);
                            }

                        })
                        .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }

                        })
                        .show();
            }
        } else // prompt user to login
        {
            // No credentials yet, so prompt. askToAuthenticate calls loadBrand, which comes back
            // here if the network is still unavailable.
            askToAuthenticate(AuthenticationType.valueOf(brand.authenticationType.toUpperCase(Locale.US)), brand.languageCode);
        }
    }

    /**
     * Offers the lock-screen setup for clinical brands. Cancel only dismisses, leaving the content
     * list hidden.
     */
    private void showLockScreenClinical() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.reminder_set_password_title);
        alertDialog.setMessage(R.string.reminder_set_password_text_clinical);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LockScreen.showConfigureLockScreenForResultClinical(ViewBrandActivity.this, "LOCK_SCREEN_CLINICAL_KEY");
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        })
                .show();


    }

    /**
     * Returns false and closes the screen when three things hold: a brand exists, the intent did
     * not set EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS to true, and the brand is already in recents
     * or has enabled time-released content. Such brands can then be reopened only through a launch
     * that sets the extra.
     */
    protected boolean checkIfCanViewBrand(final Brand brand) {
        // Holds true when the extra is absent or false.
        boolean launchedFromRecentsBookmarks = getIntent().getBooleanExtra(EXTRA_LAUNCHED_FROM_RECENTS_BOOKMARKS, false) == false;

        if (brand != null && launchedFromRecentsBookmarks && (isInRecents(brand) || brand.hasEnabledTimeReleasedContent())) {
            Toast.makeText(this, R.string.access_app_from_recents_bookmarks, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        return true;
    }

    /**
     * Linear scan over every stored Recent, matching by brand id.
     */
    private boolean isInRecents(final Brand brand) {
        List<Recent> recents = Recent.findAll(Recent.class);

        for (Recent r : recents) {
            if (brand.brandId == r.getBrand().brandId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Second stage of a clinical load, also reached from the authRequestCode result. With a stored
     * clinical username it first hides the list and fetches form data, and checkClinicalForms
     * reveals the list when that finishes. The remaining steps mirror the non-clinical branch of
     * loadBrandComplete, without its brand-specific first-load dialogs and with Recent.log for any
     * keyword.
     */
    private void loadClinicalBrandComplete(Brand brand) {
        if (brand.is_clinical_flag && !getSharedPreferences(brand.name, MODE_PRIVATE).getString(CLINICAL_USERNAME_KEY, "").equals("")) {
            showProgress();
            brandContentContainer.setVisibility(View.INVISIBLE);
            // The callback re-runs checkClinicalForms now that FormData is stored; while
            // questionaireRow is null, that only reveals the list.
            FormData.getFromWebServiceSynchronously(new WeakReference<Context>(this),
                    brand,
                    new OnGetUserStatusListener() {
                        @Override
                        public void onGetStatusComplete(FormData formData) {
                            checkClinicalForms();
                        }
                    });

        }
        viewBrandHeaderText.setText(brand.name);
        // Static flag on ClinicalDiary, reset to false each time a clinical brand is shown.
        ClinicalDiary.useForDiary = false;
        // The banner comes from the brand field, which loadBrandComplete has already set to this
        // brand. The spinner is hidden when the banner arrives.
        URLImageViewHelper.setUrlDrawable(
                headerImage,
                this.brand.getBannerImageURL(this),
                new URLImageViewHelperListener() {
                    @Override
                    public void onImageLoadComplete() {
                        viewBrandHeaderText.setVisibility(View.GONE);
                        hideProgress();
                    }

                    @Override
                    public void onImageLoadFailed() {
                        viewBrandHeaderText.setVisibility(View.VISIBLE);
                    }
                }
        );

        if (brand.timedReleaseImageURL != null && brand.timedReleaseImageURL.length() > 0)
            URLImageViewHelper.setUrlDrawable(timedReleaseImageView, brand.timedReleaseImageURL);

        // One-shot: the flag set by an "@" keyword is cleared after the contents' indicators and
        // actions are wiped and saved.
        if (clearIndicators) {
            for (Content c : brand.contents) {
                c.clearDisclosureProperties();
                c.clearActions();
                c.save();
            }
            clearIndicators = false;
        }

        // The load alert takes precedence. Pre-content opens now only when there is no alert;
        // otherwise it opens after the alert's yes button.
        if (brand.loadAlertText != null
                && brand.loadAlertText.length() > 0
                && (brand.shouldShowLoadAlertEveryLoad || !brand.hasShownLoadAlert)) {
            showFirstLoadDialog();
        } else if (brand.preContentURL != null
                && brand.preContentURL.length() > 0) {
            showPreContent();
        }

        populateContentButtons();

        // record the add if the brand is neither a recent nor a bookmark
        boolean isAdd = brand.getRecent() == null && brand.getBookmark() == null;

        // isAdd is read before this call, so it reflects whether the brand was already recent or
        // bookmarked before this visit.
        if (brand.keyword != null && brand.keyword.length() > 0) {
            Recent.log(brand);
        }

        // Only brands with no recent and no bookmark are logged as adds and trigger a device sync.
        if (isAdd) {
            AppAudit.logAdd(this, brand);
            DeviceService.getInstance().updateItemsOnServer(this);
        }

        // timed release not started yet: ask the user to enable the messages
        if (brand.isTimedRelease
                && brand.timedActionsBegan == null) {
            if (brand.alphaParentHasReminders()) {
                patientSupportMessagesText.setText(R.string.must_enable_dosing_reminders_time_released_messages);
            } else {
                patientSupportMessagesText.setText(R.string.must_enable_time_released_messages);
            }
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Entry point for every finished load, online or offline. It stores the brand, then splits:
     * clinical brands whose keyword contains one of the two checked strings go through credential
     * storage and the lock check into loadClinicalBrandComplete, and all others render here. Both
     * paths end in populateContentButtons and supportInvalidateOptionsMenu, which rebuilds the
     * menu now that brand is set.
     */
    protected void loadBrandComplete(final Brand brand) {
        // A missing brand closes the screen with a not-found toast.
        if (brand == null) {
            Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Brands whose name contains either checked string get the networking whitelist set before
        // anything else.
        if (brand.name.contains("Kerydin") || brand.name.contains("TEST")) {
            KerydinAPINetworking kerydinAPINetworking = new KerydinAPINetworking(this);
            kerydinAPINetworking.setWhitelist();

        }
        // Stored before any rendering, because populateContentButtons, the menu and every callback
        // read this field.
        this.brand = brand;


        //saves clinical API credentials
        SharedPreferences clinicalLogin = getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        // The clinical branch needs both the clinical flag and one of the two keyword strings;
        // other clinical brands render through the else branch.
        if (this.brand.is_clinical_flag && (brand.keyword.contains("AGPAT") || brand.keyword.contains("MALDEV"))) {
            try {
                SharedPreferences.Editor clinicalLoginEdit = clinicalLogin.edit();
                // The typed credentials are copied into the clinical preference keys only when
                // neither key exists yet and credentials were typed, so a login stored earlier is
                // never overwritten here.
                if (clinicalLogin.getString(CLINICAL_PASSWORD_KEY, "nothing").equals("nothing") && clinicalLogin.getString(CLINICAL_USERNAME_KEY, "nothing").equals("nothing") && brandCredentials != null) {
                    clinicalLoginEdit.putString(CLINICAL_PASSWORD_KEY, brandCredentials.getUsername());
                    clinicalLoginEdit.putString(CLINICAL_USERNAME_KEY, brandCredentials.getToken());
                    clinicalLoginEdit.apply();
                }

                // util is created only when a clinical username is stored, which is also when
                // checkClinicalForms has a login to send.
                if (!clinicalLogin.getString(CLINICAL_USERNAME_KEY, "").equals("")) {
                    util = new MalUtil(this, brand);
                    util.setInitDate();
                }

                // should not load clinical brand in case of locks disabled
                if (checkIfLockscreenEnabled(brand))
                    loadClinicalBrandComplete(brand);
                else {
                    showLockScreenClinical();
                }
            } catch (NullPointerException e) {
                // A NullPointerException anywhere in this block is logged, and the rest of the
                // block is skipped.
                Log.e("error", e.toString());
            }
        } else {
            viewBrandHeaderText.setText(brand.name);
            // On success the spinner stays until loadResource hides it; only a failed banner hides
            // it here.
            URLImageViewHelper.setUrlDrawable(
                    headerImage,
                    this.brand.getBannerImageURL(this),
                    new URLImageViewHelperListener() {
                        @Override
                        public void onImageLoadComplete() {
                            viewBrandHeaderText.setVisibility(View.GONE);
                        }

                        @Override
                        public void onImageLoadFailed() {
                            hideProgress();
                            viewBrandHeaderText.setVisibility(View.VISIBLE);
                        }
                    }
            );

            if (brand.timedReleaseImageURL != null && brand.timedReleaseImageURL.length() > 0)
                URLImageViewHelper.setUrlDrawable(timedReleaseImageView, brand.timedReleaseImageURL);

            if (clearIndicators) {
                for (Content c : brand.contents) {
                    c.clearDisclosureProperties();
                    c.clearActions();
                    c.save();
                }
                clearIndicators = false;
            }

            // Same precedence as the clinical path, with a third case: when there is neither an
            // alert nor pre-content, the brand-specific first-load dialogs may show.
            if (brand.loadAlertText != null
                    && brand.loadAlertText.length() > 0
                    && (brand.shouldShowLoadAlertEveryLoad || !brand.hasShownLoadAlert)) {
                showFirstLoadDialog();
            } else if (brand.preContentURL != null
                    && brand.preContentURL.length() > 0) {
                showPreContent();
            } else { //adding 1st screen checkbox dialogue for kerydins
                // These preferences are keyed by the brand id, unlike the clinical login, which is
                // keyed by the brand name.
                SharedPreferences prefs = getSharedPreferences(String.valueOf(brand.brandId), MODE_PRIVATE);

                // Titles without "Patient" go straight to the terms dialog. Titles with it get the
                // age question first, whose yes leads to the same terms dialog. Each dialog shows
                // until its flag is set by accepting the terms.
                if (brand.name.contains("Kerydin") && (!prefs.getBoolean(KERYDIN_HCP_FIRST_LOAD_KEY, false) && !brand.title.contains("Patient"))) {
                    kerydinTermsofUseDialog().show();
                } else if (brand.name.contains("Kerydin") && (!prefs.getBoolean(KERYDIN_PATIENT_FIRST_LOAD_KEY, false) && brand.title.contains("Patient"))) {
                    kerydinPatientageDialog().show();
                }
            }

            populateContentButtons();

            // record the add if the brand is neither a recent nor a bookmark
            boolean isAdd = brand.getRecent() == null && brand.getBookmark() == null;

            // Brands whose name contains the checked string are logged later, when their terms are
            // accepted.
            if (brand.keyword != null && brand.keyword.length() > 0 && !brand.name.contains("Kerydin")) {
                Recent.log(brand);
            }

            // after Recent.log, so that the device sync carries this brand
            if (isAdd) {
                // Adds are audited, and the device's items sent to the server, only for brands
                // that were neither recent nor bookmarked.
                AppAudit.logAdd(this, brand);
                DeviceService.getInstance().updateItemsOnServer(this);
            }

            // timed release not started yet: ask the user to enable the messages
            if (brand.isTimedRelease
                    && brand.timedActionsBegan == null) {
                if (brand.alphaParentHasReminders()) {
                    patientSupportMessagesText.setText(R.string.must_enable_dosing_reminders_time_released_messages);
                } else {
                    patientSupportMessagesText.setText(R.string.must_enable_time_released_messages);
                }
            }

            supportInvalidateOptionsMenu();
        }
    }

    private void checkUpdates() {
        // if this is a child, this should check the parent's hasUpdate flag
        Brand parentBrand = Brand.findById(Brand.class, brand.parentId);
        // A brand without a stored parent skips straight to its own flag.
        if (parentBrand != null) {
            boolean hasUpdate = false;

            // check whether any of this brand's contents still has an update
            for (Content c : brand.contents) {
                if (c.hasUpdate)
                    hasUpdate = true;
            }

            if (!hasUpdate) {
                for (Content c : parentBrand.contents) {
                    if (c.hasUpdate
                            // only clear it if it came from this brand
                            && c.content.contains(String.format("mhl://i/v/%d", brand.brandId))) {
                        c.clearHasUpdate();
                        c.save();
                    }
                }
            }
        }

        // The same scan, repeated for the brand's own hasUpdate flag.
        if (brand.hasUpdate) {
            boolean hasUpdate = false;

            for (Content c : brand.contents) {
                if (c.hasUpdate)
                    hasUpdate = true;
            }

            if (!hasUpdate)
                brand.clearHasUpdate();
        }
    }

    /**
     * Rebuilds the seven fixed rows. Pinned contents of non-clinical brands take the first rows in
     * list order; everything else is sorted by sortNumber and fills the rows after them, and
     * unused rows are hidden. Remote icons load asynchronously while local icons are queued, and
     * loadResource applies the queue once every remote icon has reported back, or at once when
     * there are none.
     */
    private void populateContentButtons() {
        checkUpdates();

        // need this calendar object to use later
        final Calendar calendar = Calendar.getInstance();
        // availableContents comes from the brand and defines the positions used as request codes.
        final List<Content> availableContents = brand.availableContents();
        final List<Content> remaining = new ArrayList<>();

        // iterate through each and assign as many pinned as possible
        pinnedIndex = 0;
        // Clinical brands treat pinned contents as ordinary ones. Non-clinical pinned contents are
        // drawn at once; only the first seven get a row, but pinnedIndex keeps counting past that.
        for (int index = 0; index < availableContents.size(); index++) {
            final Content content = availableContents.get(index);

            // pinned content is only shown for non-clinical brands
            if (content.timeReleasePinned && !brand.is_clinical_flag) {
                // findContentResourceIdUsingIndex gives 0 for indexes past 6, and setContentRow is
                // called only below 7.
                LinearLayout contentRow = (LinearLayout) findViewById(findContentResourceIdUsingIndex(pinnedIndex));

                if (pinnedIndex < 7) // there is a hard limit of 7
                    setContentRow(content, contentRow, pinnedIndex, availableContents.size(), calendar);
                pinnedIndex += 1;
            } else if (!content.hasUpdate || brand.is_clinical_flag) // this is not pinned... add it to remaining if it doesn't have an hasUpdate flag
                remaining.add(content);
        }

        // add remaining content that has hasUpdate
        for (int index = 0; index < availableContents.size(); index++) {
            final Content content = availableContents.get(index);

            // ignore content that has already been added, and pinned content, drawn above
            if (remaining.contains(content) || content.timeReleasePinned)
                continue;

            remaining.add(content);
        }

        // The two passes above put contents without updates before those with updates. The sort
        // keeps the first of equal sortNumbers, so that order only decides ties. Example:
        // sortNumbers 3 and 1 come out as 1, 3 whatever their update flags.
        final ArrayList<Content> sortedContent = sortBySortNumber(remaining);

        // One-element array so the anonymous image listeners can increment a shared counter.
        final int[] numLoaded = {0};

        // Counts only remote icons in rows that will be filled and exist, so the callbacks can
        // tell when the last one has finished. Example: with 2 pinned rows, 3 unpinned remote
        // icons all count, but with 6 unpinned only the first 5 can count, for rows 2 to 6.
        int numToLoad = 0;

        // grab the number of remote images so we know when all the remote images are loaded
        for (int i = 0; i < sortedContent.size() && pinnedIndex + i < 7; i++)
            if (sortedContent.get(i).icon.startsWith("http")
                    && findViewById(findContentResourceIdUsingIndex(pinnedIndex + i)) != null)
                numToLoad++;

        for (int i = 0; i < sortedContent.size(); i++) {
            // only fill the rows left after the pinned ones, up to 7
            if (pinnedIndex + i < 7) {
                // Reloads the stored copy by id, so the row shows and opens the persisted state.
                final Content content = Content.findById(Content.class, sortedContent.get(i).id);
                LinearLayout contentRow = (LinearLayout) findViewById(findContentResourceIdUsingIndex(pinnedIndex + i));

                if (contentRow == null) // the row may not exist in the layout
                    continue;

                if (i >= availableContents.size()) {
                    contentRow.setVisibility(View.INVISIBLE);
                } else {
                    contentRow.setVisibility(View.VISIBLE);

                    // The click handler takes the reloaded content; onSelectContent resolves it
                    // back to a position by contentId.
                    contentRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSelectContent(content);
                        }
                    });

                    contentRow.setBackgroundColor(Color.WHITE);
                    // show the divider on all but the last row
                    if (i < availableContents.size() - 1)
                        contentRow.setBackgroundResource(R.drawable.brand_content_button);

                    TextView contentTextLabel = (TextView) contentRow.findViewWithTag(CONTENT_TEXT_LABEL);
                    contentTextLabel.setText(content.label);

                    TextView contentDetailLabel = (TextView) contentRow.findViewWithTag(CONTENT_DETAIL_LABEL);
                    // While a timed release runs, the detail line shows the release date instead
                    // of the description.
                    if (brand.isTimedRelease && brand.timedActionsBegan != null) {
                        contentDetailLabel.setVisibility(View.VISIBLE);

                        // show the date the content will be available
                        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, y", Locale.US);
                        // Release date is timedActionsBegan plus timeShownAfter seconds; a
                        // timeShownAfter of 86400 shows the day after the start.
                        calendar.setTime(brand.timedActionsBegan);
                        calendar.add(Calendar.SECOND, content.timeShownAfter);
                        contentDetailLabel.setText(sdf.format(calendar.getTime()));
                    } else if (content.description != null && content.description.length() > 0) {
                        contentDetailLabel.setText(content.description);
                    } else {
                        contentDetailLabel.setVisibility(View.GONE);
                    }

                    ImageView contentImageView = (ImageView) contentRow.findViewWithTag(CONTENT_IMAGE);

                    // Remote icons use the counting listener. Failures count too, so one broken
                    // URL doesn't stall loadResource.
                    if (content.icon.startsWith("http")) {
                        // numToLoad was incremented above, so it isn't effectively final and can't
                        // be captured by the listener directly.
                        final int finalNumToLoad = numToLoad;
                        URLImageViewHelper.setUrlDrawable(contentImageView,
                                content.icon,
                                new URLImageViewHelperListener() {
                                    @Override
                                    public void onImageLoadComplete() {
                                        // Only successful loads queue the row to be made visible;
                                        // a failed one is counted, but its icon view is left as it
                                        // was.
                                        numLoaded[0] += 1;
                                        //THIS IS ALL SO THAT THE IMAGES SHOW UP IN THE CORRECT ORDER

                                        resourcesToLoad.add(new PendingLoadingResources(contentRow, null));

                                        if (finalNumToLoad == numLoaded[0]) // all images are loaded
                                            loadResource(availableContents);
                                    }

                                    @Override
                                    public void onImageLoadFailed() {
                                        numLoaded[0] += 1;

                                        if (finalNumToLoad == numLoaded[0]) // all images are loaded
                                            loadResource(availableContents);
                                    }
                                });
                    } else {
                        // Local icons are drawable resources named "<icon>_color". Icon "video"
                        // looks up "video_color", and getIdentifier returns 0 when no such
                        // drawable exists.
                        int resourceId = getResources().getIdentifier(String.format("%s_color", content.icon), "drawable", getPackageName());

                        resourcesToLoad.add(new PendingLoadingResources(contentRow, resourceId));
                    }

                    ImageView contentDisclosureImageView = (ImageView) contentRow.findViewWithTag(CONTENT_DISCLOSURE_IMAGE);
                    // Disclosure precedence: update, then follow-up flag, then completed, then the
                    // default indicator. An update also highlights the row.
                    if (content.hasUpdate) {
                        contentDisclosureImageView.setImageResource(R.drawable.disclosure_email);
                        contentRow.setBackgroundColor(Color.rgb(247, 255, 175));
                    } else if (content.isMarkedForFollowup)
                        contentDisclosureImageView.setImageResource(R.drawable.disclosure_flag);
                    else if (content.isCompleted)
                        contentDisclosureImageView.setImageResource(R.drawable.disclosure_check);
                    else
                        contentDisclosureImageView.setImageResource(R.drawable.disclosure_indicator);

                    // Remembered for checkClinicalForms; when several rows match, the last one
                    // wins.
                    if (content.contentType.equals("url") && content.label.contains("Questionnaires")) {
                        questionaireRow = contentRow;
                    }
                }
            }
        }

        // hide the rows beyond the new count
        for (int i = pinnedIndex + sortedContent.size(); i < 7; i++)
            findViewById(findContentResourceIdUsingIndex(i)).setVisibility(View.INVISIBLE);

        // Without remote icons nothing would ever call loadResource, so it runs here directly.
        if (numToLoad == 0)
            loadResource(availableContents);
    }

    /**
     * Shows the queued icons in queue order and hides the spinner, then chooses between the
     * timed-release placeholder and the normal header. The queue is cleared after use so the next
     * pass starts empty.
     */
    private void loadResource(List<Content> availableContents) {
        hideProgress();
        for(PendingLoadingResources p : resourcesToLoad) {
            ImageView contentImageView = (ImageView) p.layout.findViewWithTag(CONTENT_IMAGE);
            contentImageView.setVisibility(View.VISIBLE);
            if (p.resource != null)
                contentImageView.setImageResource(p.resource);
        }

        resourcesToLoad.clear();

        // check to see if we need to show the timed release image
        if (availableContents.size() == 0
                && brand.isTimedRelease
                && brand.timedActionsBegan == null) {
            // With no contents yet because the timed release hasn't started, the support text or
            // the release image replaces the header. The text shows only when the brand has no
            // release image.
            if (brand.timedReleaseImageURL == null || brand.timedReleaseImageURL.length() == 0) {
                patientSupportMessagesText.setVisibility(View.VISIBLE);
            }
            else
                timedReleaseImageView.setVisibility(View.VISIBLE);

            headerImage.setVisibility(View.GONE);
            viewBrandHeaderText.setVisibility(View.GONE);

        } else {
            timedReleaseImageView.setVisibility(View.GONE);
            patientSupportMessagesText.setVisibility(View.GONE);
            headerImage.setVisibility(View.VISIBLE);

            // Falls back to the brand name when the banner never loaded.
            if (headerImage.getDrawable() == null)
                viewBrandHeaderText.setVisibility(View.VISIBLE);
        }
        // With a stored clinical login the list stays hidden here, and checkClinicalForms reveals
        // it instead.
        SharedPreferences clinicalLogin = getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        if (clinicalLogin.getString(CLINICAL_USERNAME_KEY, "").equals("")) {
            brandContentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selection sort by ascending sortNumber, O(n²). It removes every element from the passed
     * list, so the caller's list ends up empty. Empty input returns an empty list without calling
     * getSmallestSortNumber.
     */
    private ArrayList<Content> sortBySortNumber(List<Content> contents) {
        final ArrayList<Content> newList = new ArrayList<>();
        final int size = contents.size();

        for (int i = 0; i < size; i++) {
            Content c = getSmallestSortNumber(contents);
            // remove uses equals, removing the first element equal to the chosen one.
            contents.remove(c);
            newList.add(c);
        }

        return newList;
    }

    /**
     * Needs a non-empty list. Strict less-than keeps the earliest of equal sortNumbers;
     * sortNumbers 2, 1, 1 pick the second element.
     */
    private Content getSmallestSortNumber(List<Content> contents) {
        Content smallest = contents.get(0);

        for (Content c : contents) {
            if (c.sortNumber < smallest.sortNumber)
                smallest = c;
        }

        return smallest;
    }

    /**
     * Maps row indexes 0 to 6 to the seven row views of the layout; any other index yields 0.
     */
    private int findContentResourceIdUsingIndex(int i) {
        switch (i) {
            case 0:
                return R.id.view_brand_content_one;
            case 1:
                return R.id.view_brand_content_two;
            case 2:
                return R.id.view_brand_content_three;
            case 3:
                return R.id.view_brand_content_four;
            case 4:
                return R.id.view_brand_content_five;
            case 5:
                return R.id.view_brand_content_six;
            case 6:
                return R.id.view_brand_content_seven;
        }

        return 0;
    }

    /**
     * Fills one pinned row. It mirrors the row setup in populateContentButtons but sets remote
     * icons without a listener and local icons at once, outside the loadResource queue. A null row
     * is skipped, and an index at or past size hides the row.
     */
    private void setContentRow(final Content content, LinearLayout contentRow, int index, int size, Calendar calendar) {
        if (contentRow == null) // the row may not exist in the layout
            return;

        if (index >= size) {
            contentRow.setVisibility(View.INVISIBLE);
        } else {
            contentRow.setVisibility(View.VISIBLE);

            contentRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectContent(content);
                }
            });

            contentRow.setBackgroundColor(Color.WHITE);
            // show the divider on all but the last row
            if (index < size - 1)
                contentRow.setBackgroundResource(R.drawable.brand_content_button);

            TextView contentTextLabel = (TextView) contentRow.findViewWithTag(CONTENT_TEXT_LABEL);
            contentTextLabel.setText(content.label);

            TextView contentDetailLabel = (TextView) contentRow.findViewWithTag(CONTENT_DETAIL_LABEL);
            if (brand.isTimedRelease && brand.timedActionsBegan != null) {
                contentDetailLabel.setVisibility(View.VISIBLE);

                // show the date the content will be available
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, y", Locale.US);
                // The date is formatted with a full month name, day and year in US English,
                // whatever the device locale.
                calendar.setTime(brand.timedActionsBegan);
                calendar.add(Calendar.SECOND, content.timeShownAfter);
                contentDetailLabel.setText(sdf.format(calendar.getTime()));
            } else if (content.description != null && content.description.length() > 0) {
                contentDetailLabel.setText(content.description);
            } else {
                contentDetailLabel.setVisibility(View.GONE);
            }

            ImageView contentImageView = (ImageView) contentRow.findViewWithTag(CONTENT_IMAGE);

            if (content.icon.startsWith("http")) {
                URLImageViewHelper.setUrlDrawable(contentImageView, content.icon);
            } else {
                int resourceId = getResources().getIdentifier(String.format("%s_color", content.icon), "drawable", getPackageName());
                contentImageView.setImageResource(resourceId);
            }

            ImageView contentDisclosureImageView = (ImageView) contentRow.findViewWithTag(CONTENT_DISCLOSURE_IMAGE);
            if (content.hasUpdate) {
                contentDisclosureImageView.setImageResource(R.drawable.disclosure_email);
                contentRow.setBackgroundColor(Color.rgb(247, 255, 175));
            } else if (content.isMarkedForFollowup)
                contentDisclosureImageView.setImageResource(R.drawable.disclosure_flag);
            else if (content.isCompleted)
                contentDisclosureImageView.setImageResource(R.drawable.disclosure_check);
            else
                contentDisclosureImageView.setImageResource(R.drawable.disclosure_indicator);
        }
    }

    /**
     * Shows the brand's load alert. Yes continues to pre-content and the brand-specific first-load
     * dialogs; no notifies the server through didRespondNoToFirstLoadDialog and closes the screen.
     */
    private void showFirstLoadDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(brand.loadAlertText)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Pre-content waits for this yes, because loadBrandComplete skips it while
                        // an alert is due.
                        if (brand.preContentURL != null
                                && brand.preContentURL.length() > 0) {
                            showPreContent();
                        }

                        //Kerydin HCP and Patient AlertDialog for 1st Login
                        SharedPreferences prefs = getSharedPreferences(String.valueOf(brand.brandId), MODE_PRIVATE);

                        if (brand.name.contains("Kerydin") && (!prefs.getBoolean(KERYDIN_HCP_FIRST_LOAD_KEY, false) && !brand.title.contains("Patient"))) {
                            kerydinTermsofUseDialog().show();
                        } else if (brand.name.contains("Kerydin") && (!prefs.getBoolean(KERYDIN_PATIENT_FIRST_LOAD_KEY, false) && brand.title.contains("Patient"))) {
                            kerydinPatientageDialog().show();
                        }

                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish runs straight after, without waiting for the server response.
                        didRespondNoToFirstLoadDialog();
                        finish();
                    }
                })
                .create();

        alertDialog.show();

        // For brands not matching the checked name, the alert is marked shown as soon as it opens,
        // so with shouldShowLoadAlertEveryLoad off it appears once. The checked brand is marked
        // only when its terms are accepted.
        if (!brand.name.contains("Kerydin")) {
            brand.hasShownLoadAlert = true;
            brand.save();
        }
    }

    /**
     * Age question before the patient terms: no closes the screen, yes opens the terms dialog.
     */
    private AlertDialog.Builder kerydinPatientageDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.kerydin_patient_age)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        kerydinTermsofUseDialog().show();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        finish();

                    }
                });
    }

    /**
     * Privacy notice whose accept stays disabled until the text is scrolled to the very end.
     * Accept then opens the terms dialog, and decline closes the screen.
     */
    private AlertDialog kerydinPrivacyAlertDialog() {
        final AlertDialog.Builder kerydinbldr = new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_alert)
                .setCancelable(false)
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        kerydinTermsofUseDialog().show();
                    }
                });
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_scroll, null, false);

        TextView contenttextview = (TextView) view.findViewById(R.id.content_tv);
        contenttextview.setText(R.string.kerydin_privacy_note);

        final MHLScrollView sviewscroll = (MHLScrollView) view.findViewById(R.id.content_sv);
        kerydinbldr.setView(view);
        final AlertDialog dialog = kerydinbldr.create();
        // Dialog buttons exist only once the dialog is shown, so disabling happens in the show
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // accept is enabled only after scrolling to the bottom
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                sviewscroll.setScrollViewListener(new MHLScrollViewListener() {
                    @Override
                    public void onScroll(MHLScrollView scrollView, int x, int y, int oldx, int oldy) {
                        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                        // diff is 0 when the bottom of the scroll child lines up with the bottom
                        // of the visible area. Example: child bottom 1200, view height 400 and
                        // scrollY 800 give 0.
                        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
                                .getScrollY()));

                        // Once enabled, the button stays enabled even if the user scrolls back up.
                        if (diff == 0) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }

                    }
                });

            }
        });


        return dialog;
    }

    /**
     * Terms dialog with the same scroll-to-bottom gate. Accepting stores the patient or
     * non-patient first-load flag by title, shows the notice, logs the brand as recent and marks
     * its load alert shown; decline closes the screen.
     */
    private AlertDialog kerydinTermsofUseDialog() {
        final AlertDialog.Builder kerydinbldr = new AlertDialog.Builder(this)
                .setTitle(R.string.termsofuse)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences prefs = getSharedPreferences(String.valueOf(brand.brandId), MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Must match the checks in loadBrandComplete and showFirstLoadDialog,
                        // which pick the dialog by whether the title contains "Patient".
                        if (brand.title.contains("Patient")) {
                            editor.putBoolean(KERYDIN_PATIENT_FIRST_LOAD_KEY, true);
                        } else {
                            editor.putBoolean(KERYDIN_HCP_FIRST_LOAD_KEY, true);
                        }

                        editor.apply();

                        kerydinNoticeDialog().show();
                        // This is where the checked brand, skipped by loadBrandComplete's recent
                        // logging, becomes a recent.
                        Recent.log(brand);
                        brand.hasShownLoadAlert = true;
                        brand.save();
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });


        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_scroll, null, false);

        TextView contenttextview = (TextView) view.findViewById(R.id.content_tv);
        contenttextview.setText(R.string.kerydin_terms);


        final MHLScrollView sviewscroll = (MHLScrollView) view.findViewById(R.id.content_sv);
        kerydinbldr.setView(view);
        final AlertDialog dialog = kerydinbldr.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // accept is enabled only after scrolling to the bottom
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                sviewscroll.setScrollViewListener(new MHLScrollViewListener() {
                    @Override
                    public void onScroll(MHLScrollView scrollView, int x, int y, int oldx, int oldy) {
                        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
                                .getScrollY()));

                        if (diff == 0) {

                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }

                    }
                });

            }
        });


        return dialog;
    }

    /**
     * Final notice after the terms are accepted; the message depends on whether the title contains
     * "Patient".
     */
    private AlertDialog.Builder kerydinNoticeDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(brand.title.contains("Patient") ? R.string.notice_dialog_message : R.string.notice_dialog_message_HCP)
                .setTitle(R.string.notice_dialog_title)
                .setCancelable(false)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Blocking progress dialog while the server is told about the "no". isDestroyed keeps it from
     * being dismissed after the screen is gone, since finish is called right after this method.
     */
    private void didRespondNoToFirstLoadDialog() {
        final ProgressDialog progress = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true, false);

        Brand.didRespondNotToFirstDialog(
                new WeakReference<Context>(this),
                brand,
                new Brand.OnRespondNoListener() {
                    @Override
                    public void onRespondNo() {
                        if (!isDestroyed())
                            progress.dismiss();
                    }
                }
        );
    }

    /**
     * Opens the brand's pre-content through a throwaway Content built from the brand's URL and
     * type. It opens on every load when preContentPersist is set, otherwise only until it has been
     * viewed once.
     */
    private void showPreContent() {
        if (brand.preContentPersist || !brand.hasViewedPreContent(this)) {
            Content content = new Content(); // don't save it

            content.brand = brand;
            content.content = brand.preContentURL;
            content.contentType = brand.preContentType;

            Intent intent = content.getIntent(this);
            if (intent != null) {
                startActivity(intent);
                // Marked as viewed only when a screen was actually started for it.
                brand.setHasViewedPreContent(this,true);
            }
        }
    }

    protected void onSelectContent(final Content content) {
        // convert the unique contentId to the position and pass it on to each of the intents
        onSelectContent(getContentPositionUsingId(content.contentId));
    }
    /**
     * Opens the content at a position in availableContents. PDF URLs are downloaded first,
     * clinical diaries and photo diaries get their own screens, search-type intents start a search
     * instead, and everything else launches with the position as request code. A missing handler,
     * including a null intent, ends in the catch below.
     */
    protected void onSelectContent(final int position) {
        // The position must be valid for the current list. getContentPositionUsingId falls back to
        // 0, so an unknown id opens the first content.
        final Content content = brand.availableContents().get(position);

        try {
            // clears all flags and sub views if applicable
            content.clearDisclosureProperties();

            ContentAudit.logOpen(this,content);
            // checks if this is a pdf
            if (content.content.endsWith(".pdf") && content.contentType.equals("url")) {
                // The PDF path bypasses launchIntentFromContentSelection, which clears the update
                // flag for other contents, so it is cleared here.
                downloadAndViewPDF(content);
                content.clearHasUpdateAsynchronously();
            } else {
                Intent intent = content.getIntent(this);
                // Clinical diaries replace whatever intent the content built.
                if (brand.is_clinical_flag && content.contentType.equals("diary")){
                    intent = new Intent(this, ClinicalViewDiaryActivity.class);
                    // The diary screen reads its brand from a static field, so it is set before
                    // launch.
                    ClinicalViewDiaryActivity.brand = content.brand;
                    intent.putExtra(ClinicalViewDiaryActivity.EXTRA_CLINICAL_URL, brand.clinical_data_url);
                    intent.putExtra(ClinicalViewDiaryActivity.EXTRA_CONTENT_ID, content.id);
                }else if (content.contentType.equals(ContentType.PHOTO_DIARY.value)){
                    intent = new Intent(this, ViewDiaryGenericActivity.class);
                    intent.putExtra(ViewDiaryGenericActivity.EXTRA_CONTENT_ID, content.id);
                }
                // Search contents never reach startActivityForResult, so they get no follow-up
                // prompts in onActivityResult.
                if (intent != null && intent.getBooleanExtra(Content.EXTRA_IS_SEARCH, false)) {
                    // The id is kept here for startActivity and handed to the suggestions provider
                    // through its static field.
                    search_contentid = intent.getLongExtra(Content.EXTRA_CONTENT_ID, 0);
                    BrandRecentSuggestionsProvider.contentid = search_contentid;
                    onSearchRequested();
                    content.clearHasUpdateAsynchronously();
                    return;
                } else {
                    launchIntentFromContentSelection(position, content, intent);
                }


            }


        } catch (ActivityNotFoundException e) {
            // Matches any content ending in "pdf". A missing viewer offers a store listing through
            // a market: URI; anything else just shows a toast.
            if (content.content.endsWith("pdf")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.no_application_available)
                        .setMessage(R.string.download_from_google_play)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                                startActivity(intent);
                            }
                        });
                alertDialog.setNegativeButton(android.R.string.no, null);
                alertDialog.create().show();
            } else {
                Toast.makeText(this, "No application available for this action", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts the content screen with the position as request code. A null intent is turned into
     * ActivityNotFoundException so the caller's catch reports it; any other exception from
     * starting is swallowed.
     */
    private void launchIntentFromContentSelection(final int position, final Content content, Intent intent) {
        if (intent == null)
            throw new ActivityNotFoundException();

        // filterEquals ignores extras, so an intent that only names this activity class, such as
        // one opening another brand here, keeps the update flag. checkUpdates on that screen
        // clears the parent's flag once the brand has no updates left.
        if (!intent.filterEquals(new Intent(this, ViewBrandActivity.class))) {
            content.clearHasUpdateAsynchronously();
        }

        try {
            startActivityForResult(intent, position);
        } catch (ActivityNotFoundException e) {
            throw e;
        } catch (Exception e) {
        }
    }

    /**
     * Downloads the PDF, then opens it in PDFReaderActivity with the position as request code, so
     * the usual follow-up prompts run on return. An empty file list shows a download error
     * instead.
     */
    protected void downloadAndViewPDF(final Content content) {
        progress.setVisibility(View.VISIBLE);

        downloadFileTask = new DownloadFilesTask(new WeakReference<Context>(this), new DownloadFilesTask.DownloadFilesCallback() {
            @Override
            public void onDownloaded(List<File> list) {
                progress.setVisibility(View.INVISIBLE);

                if (list.size() == 0) {
                    Toast.makeText(ViewBrandActivity.this, R.string.problem_downloading_pdf, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ViewBrandActivity.this, PDFReaderActivity.class);

                    intent.putExtra("EXTRA_PDF_FILE_PATH", list.get(0).getAbsolutePath());
                    intent.putExtra("EXTRA_BRAND_CREDENTIALS", ViewBrandActivity.this.brandCredentials);
                    intent.putExtra("EXTRA_CONTENT_ID", content.id);
                    intent.putExtra("EXTRA_CONFIRM_EXIT", false);
                    intent.putExtra("EXTRA_HIDE_EDIT_MENU", false);

                    // The position is looked up again by contentId on completion, against the list
                    // as it is at that moment.
                    startActivityForResult(intent, getContentPositionUsingId(content.contentId));
                }

                hideProgress();
            }
        }).execute(content.content);
    }

    /**
     * Flips offline sync. Disabling clears the flag and removes the brand's files at once.
     * Enabling on Wi-Fi starts the sync; on other networks a data-charge warning must be confirmed
     * first. The save and menu refresh at the end run before the warning is answered, so the OK
     * handler repeats them.
     */
    protected void toggleOfflineMode() {
        if (offlineModeTask != null) return; // ignore clicks while offline mode task running

        if (brand.isOfflineSyncEnabled) {
            brand.isOfflineSyncEnabled = false;

            offlineModeTask = new OfflineModeTask(new WeakReference<Context>(this), new OfflineModeListener() {

                @Override
                public void onStart() {
                    showOfflineSyncProgress();
                    offlineModeText.setText(R.string.disabling_offline_sync);
                }

                @Override
                public void onProgressUpdate(DownloadFilesProgress progress) {
                    // do nothing
                }

                @Override
                public void onEnd() {
                    hideOfflineSyncProgress();
                    offlineModeTask = null;
                }

            });

            offlineModeTask.removeFilesForBrand(brand);
        } else if (brand.canUseOfflineSync) {
            // Network.isOnWiFi decides whether the warning is needed.
            if (Network.isOnWiFi(this)) {
                brand.isOfflineSyncEnabled = true;
                performOfflineSync();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.data_charges_may_apply))
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                brand.isOfflineSyncEnabled = true;
                                brand.save();
                                performOfflineSync();
                                supportInvalidateOptionsMenu();
                            }

                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // do nothing
                            }
                        })
                        .create();

                alertDialog.show();
            }
        }

        brand.save();

        supportInvalidateOptionsMenu();
    }

    /**
     * Downloads the brand's files with the overlay shown. Progress reads like "Downloading 2 of 5
     * files", singular when the total is 1. onEnd clears offlineModeTask, which lets
     * toggleOfflineMode act again.
     */
    protected void performOfflineSync() {
        offlineModeTask = new OfflineModeTask(new WeakReference<Context>(this), new OfflineModeListener() {
            @Override
            public void onStart() {
                showOfflineSyncProgress();
                offlineModeText.setText(R.string.checking_for_updates);
            }

            @Override
            public void onProgressUpdate(DownloadFilesProgress progress) {
                offlineModeProgressBar.setProgress(progress.getProgress());
                offlineModeText.setText(
                        String.format("Downloading %d of %d %s",
                                progress.getFilePosition(),
                                progress.getNumberOfFiles(),
                                (progress.getNumberOfFiles() > 1) ? "files" : "file")
                );
            }

            @Override
            public void onEnd() {
                hideOfflineSyncProgress();
                offlineModeTask = null;
            }

        });

        offlineModeTask.downloadFilesForBrand(brand);
    }

    /**
     * Cancelling from the overlay also closes the screen; with no sync running it does nothing.
     */
    protected void cancelOfflineSync() {
        if (offlineModeTask != null) {
            offlineModeTask.cancel();
            offlineModeTask = null;

            finish();
        }
    }

    /**
     * The menu is built only once a brand is loaded; loadBrandComplete calls
     * supportInvalidateOptionsMenu to rebuild it then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (brand != null) {
            this.getMenuInflater().inflate(R.menu.view_brand, menu);

            this.menu = menu;

            MenuItem enablePatientSupportMessages = menu.findItem(R.id.menu_enable_patient_support_messages);
            MenuItem disablePatientSupportMessages = menu.findItem(R.id.menu_disable_patient_support_messages);

            // Let T mean the reminders are tied to the timed release and present. Without T, a
            // release not yet started shows the enable item and a started one shows the disable
            // item. With T, neither item is made visible here. Example: untied and
            // timedActionsBegan null gives enable.
            if (brand.isTimedRelease) {
                boolean alphaParentHasReminders = brand.alphaParentHasReminders();
                if ((brand.alphaParent().areRemindersTiedToTimedRelease && alphaParentHasReminders) || brand.timedActionsBegan != null) {
                    if ((brand.alphaParent().areRemindersTiedToTimedRelease && alphaParentHasReminders) || brand.timedActionsBegan == null)
                        ; // do nothing
                    else {
                        disablePatientSupportMessages.setVisible(true);
                    }
                } else {
                    enablePatientSupportMessages.setVisible(true);
                }
            }

            // Brands without a keyword skip all of these adjustments.
            if (brand.keyword != null && brand.keyword.length() > 0) {
                MenuItem offlineMode = menu.findItem(R.id.menu_offline_mode);
                MenuItem bookmark = menu.findItem(R.id.menu_bookmark);
                MenuItem logout = menu.findItem(R.id.menu_logout);
                MenuItem share = menu.findItem(R.id.menu_share);
                MenuItem chooseLanguage = menu.findItem(R.id.menu_choose_language);

                // logout and share
                logout.setVisible(brand.isLoggedIn);
                // Sharing shows when any of the four flags is set. Further down, the language item
                // needs supportedLanguages longer than 2 characters: "en" alone hides it, while
                // "en,es" shows it.
                share.setVisible(
                        brand.canShareEmail
                                | brand.canShareText
                                | brand.canShareTwitter
                                | brand.canShareBlindEmail
                );

                // offline mode
                offlineMode.setVisible(brand.canUseOfflineSync | brand.isOfflineSyncEnabled);

                // bookmarks
                bookmark.setVisible(!brand.keyword.equals("showcase"));

                // language
                chooseLanguage.setVisible((brand.supportedLanguages != null && brand.supportedLanguages.length() > 2) ? true : false);

                // update icon/title to enable offline mode
                if (brand.isOfflineSyncEnabled) {
                    // Icon and title switch to the disable wording while sync is on.
                    offlineMode.setIcon(R.drawable.ic_action_offline_mode_enabled);
                    offlineMode.setTitle(R.string.disable_offline_mode);

                }

                // A bookmarked brand shows the checked icon and the remove title.
                if (brand.getBookmark() != null) {
                    bookmark.setIcon(R.drawable.ic_action_bookmarks_checked);
                    bookmark.setTitle(R.string.remove_bookmark);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }



    /*
        Callback for when activity returns
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions from the follow-up handling are logged, so a request code past the end of the
        // current list, for example, is logged instead of crashing.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            performActivityResultActionsIfApplicable(requestCode);
        }catch (Exception e){
            Log.e("error",e.toString());
        }
    }

    /**
     * Request code 7483 reloads the brand, and authRequestCode finishes a clinical load. Any other
     * non-negative code is a content position from onSelectContent or downloadAndViewPDF: that
     * content may get an action prompt, an understanding question and a rating prompt, and is then
     * marked completed.
     */
    private void performActivityResultActionsIfApplicable(int requestCode) {
        if (requestCode == 7483) {
            // Online, the rows are refilled at once from the current brand while the reload runs.
            if (Network.isAvailable(this)) {
                loadBrand(null);
                populateContentButtons();
            } else
                loadBrandOffline(brand.brandId);
        } else if (requestCode == authRequestCode) {
            // With no brand yet, the whole load is restarted.
            if (brand != null) {
                loadClinicalBrandComplete(brand);
            } else {
                loadBrand(null);
            }
        } else if (requestCode >= 0
                && brand != null
                && brand.contents != null) {
            // the request code is the position of the returning content
            final Content content = brand.availableContents().get(requestCode);

            // check if this is an action
            if (content.isActionEnabled) {
                // The three dialogs below are independent, so up to three can open on top of each
                // other.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(content.actionLabel)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_go, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onContentActionGo(content);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // do nothing here so it just dismisses
                            }
                        })
                        .create();

                alertDialog.show();
            }

            // check if this is did understand
            if (content.didUnderstand == false
                    && content.isFeedbackEnabled == true) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.understand_topic)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onContentDidUnderstandTopic(content, true);
                            }

                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onContentDidUnderstandTopic(content, false);
                            }

                        })
                        .create();

                alertDialog.show();
            }

            // check if this is rating
            if (content.didRate == false
                    && content.areRatingsEnabled == true) {
                LinearLayout layout = new LinearLayout(this);
                final RatingBar ratingBar = new RatingBar(this);
                // Five whole stars, so getRating yields 0 to 5 in steps of 1.
                ratingBar.setNumStars(5);
                ratingBar.setStepSize(1.0f);
                ratingBar.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
                layout.addView(ratingBar);

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.rate_this_content)
                        .setCancelable(false)
                        .setView(layout)
                        .setPositiveButton(R.string.alert_dialog_rate, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onContentRate(content, ratingBar.getRating());
                            }

                        })
                        .setNegativeButton(R.string.alert_dialog_no_thanks, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onContentNoThanks(content);
                            }

                        })
                        .create();

                alertDialog.show();
            }

            // consider the content as completed
            content.isCompleted = true;
            // Completion is saved right away, before any of the dialogs is answered.
            content.save();
        }
    }

    /**
     * Asks the server to refresh the brand's contents, and rebuilds the rows when it calls back.
     */
    protected void reloadBrandContentList() {
        Brand.refreshBrandContents(new WeakReference<Context>(this), brand, new Brand.OnEnableTimeReleasedContentListener() {

            @Override
            public void onEnable() {
                populateContentButtons();
            }

        });
    }

    protected void onContentActionGo(final Content content) {
        // if it is a web address then launch the web view
        // otherwise launch the user to the content referenced by id
        if (content.actionURL.matches(".*https?://.*")
                || content.actionURL.contains("/mhl/i")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(content.actionURL));

            startActivity(intent);
        } else {
            // An id not in the list opens the first content, through getContentPositionUsingId's
            // fallback.
            onSelectContent(getContentPositionUsingId(Long.parseLong(content.actionURL)));
        }
    }

    /**
     * Restarts the lock screen timer on every user interaction
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    /**
     * Posts the yes or no answer without waiting. A no wipes the content's indicators, redraws the
     * rows and offers three choices: view again, flag for follow-up, or see more information.
     * didUnderstand stays false, so the question comes back next time. A yes saves didUnderstand.
     */
    protected void onContentDidUnderstandTopic(final Content content, final boolean didUnderstand) {
        MHLURLRequest request = new MHLURLRequest(this);

        request.setPath(content.getFeedbackPath());
        request.addPostData("answer", didUnderstand ? "yes" : "no");

        new MHLHTTPRequestTask(new WeakReference<Context>(this), true).execute(request);

        if (!didUnderstand) {
            content.clearDisclosureProperties();
            content.save();
            populateContentButtons();

            Resources resources = getResources();
            List<String> items = new ArrayList<String>();
            items.add(resources.getString(R.string.view_content_again));
            items.add(resources.getString(R.string.mark_for_followup));

            if (content.isMoreInformation)
                items.add(resources.getString(R.string.more_information));

            // Option indexes follow the list order, so option 2 exists only when isMoreInformation
            // added the third entry.
            final CharSequence[] chars = items.toArray(new CharSequence[items.size()]);

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.options)
                    .setCancelable(false)
                    .setItems(chars, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int option) {
                            if (option == 0) {
                                onSelectContent(content);
                            } else if (option == 1) {
                                markContentForFollowup(content);
                            } else if (option == 2) {
                                viewMoreInformation(content);
                            }
                        }
                    }).create();

            alertDialog.show();
        } else {
            content.didUnderstand = true;
            content.save();
        }

        // Runs for both answers, after the local save.
        reloadBrandContentList();
    }

    /**
     * The rating is posted as a US-formatted float, so 4 stars send "4.000000" with a dot in any
     * device locale. didRate keeps the prompt from returning.
     */
    protected void onContentRate(final Content content, float numberOfStars) {
        MHLURLRequest request = new MHLURLRequest(this);

        request.setPath(content.getRatingPath());
        request.addPostData("rating", String.format(Locale.US, "%f", numberOfStars));

        new MHLHTTPRequestTask(new WeakReference<Context>(this), true).execute(request);

        content.didRate = true;
        content.save();

        reloadBrandContentList();
    }

    /**
     * Declining counts as rated, so the prompt isn't shown again.
     */
    protected void onContentNoThanks(final Content content) {
        content.didRate = true;
        content.save();

        reloadBrandContentList();
    }

    protected void markContentForFollowup(final Content content) {
        content.isMarkedForFollowup = true;
        content.save();

        // The brand's content list is refreshed so the redraw sees the saved follow-up flag.
        brand.contents.refreshList();

        populateContentButtons();
    }

    /**
     * UrlSchema gets the first chance at the link. Otherwise a web view opens it, treating values
     * starting with "http" as URLs and anything else as inline HTML.
     */
    protected void viewMoreInformation(final Content content) {
        if (UrlSchema.checkMHLSchemaAndLaunchActivityIfApplicable(this,
                Uri.parse(content.additionalURL)) == false) {
            Intent intent = new Intent(this, ViewWebsiteActivity.class);

            intent.putExtra(ViewWebsiteActivity.EXTRA_CONTENT_ID, content.id);
            intent.putExtra(ViewWebsiteActivity.EXTRA_ZOOM_CONTROLS, true);

            if (content.additionalURL.startsWith("http")) {
                intent.putExtra(ViewWebsiteActivity.EXTRA_URL, content.additionalURL);
            } else {
                intent.putExtra(ViewWebsiteActivity.EXTRA_HTML, content.additionalURL);
            }

            startActivity(intent);
        }
    }

    /**
     * Index of the content with this contentId in availableContents, or 0 when absent, so callers
     * fall back to the first content.
     */
    protected int getContentPositionUsingId(long contentId) {
        List<Content> availableContents = brand.availableContents();
        for (int i = 0; i < availableContents.size(); i++) {
            if (availableContents.get(i).contentId == contentId)
                return i;
        }

        return 0;
    }

    /**
     * Bookmark toggles are stored locally, push the device's items to the server and rebuild the
     * menu for the new icon and title. Always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_choose_language:
                chooseLanguage();
                break;
            case R.id.menu_share:
                share();
                break;
            case R.id.menu_logout:
                logout();
                break;
            case R.id.menu_bookmark:
                if (Bookmark.exists(brand)) {
                    Bookmark.remove(this, brand);
                    Toast.makeText(this, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
                } else {
                    Bookmark.log(brand);
                    Toast.makeText(this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
                }
                DeviceService.getInstance().updateItemsOnServer(this);
                supportInvalidateOptionsMenu();

                break;
            case R.id.menu_offline_mode:
                toggleOfflineMode();
                break;
            case R.id.menu_enable_patient_support_messages:
                enableTimeReleasedContent();
                break;
            case R.id.menu_disable_patient_support_messages:
                disableTimeReleasedContent();
                break;
        }

        return false;
    }

    /**
     * Lists supportedLanguages, comma-separated codes, by their names in the device locale;
     * "en,es" on an English device shows English and Spanish. Each code adds one entry, so the
     * tapped index maps straight back to languageCodes, and loadBrand reloads in that language.
     */
    protected void chooseLanguage() {
        Locale locale = Locale.getDefault();
        final ArrayList<String> languages = new ArrayList<String>();
        final String[] languageCodes = brand.supportedLanguages.split(",");

        for (String languageCode : languageCodes) {
            Locale tmpLocale = new Locale(languageCode);
            String l = tmpLocale.getDisplayLanguage(locale);

            if (l != null) languages.add(l);
        }

        if (languages.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_language);
            builder.setItems(languages.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String languageCode = languageCodes[which];

                    loadBrand(languageCode);

                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Brands whose alpha parent has time-released content need the recents-and-bookmarks lock
     * configured first; otherwise enabling runs at once.
     */
    protected void enableTimeReleasedContent() {
        if (brand.alphaParentHasTimeReleasedContent()
                && LockScreen.isRecentsAndBookmarksEnabled(this) == false) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.reminder_set_password_title);
            alertDialog.setMessage(R.string.reminder_set_password_text);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LockScreen.showConfigureLockScreen(ViewBrandActivity.this, "LOCK_TYPE_RECENTS_BOOKMARKS", false, "");
                }
            });
            alertDialog.setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            runEnableTimeReleasedContentTask();
        }
    }

    /**
     * Non-cancelable spinner while the server enables the messages. On completion, the rows and
     * menu are rebuilt for the started timed release.
     */
    protected void runEnableTimeReleasedContentTask() {
        final ProgressDialog progressDialog =
                ProgressDialog.show(
                        this,
                        null,
                        getResources().getString(R.string.enabling_patient_support_messages),
                        true,
                        false);

        Brand.enableTimeReleasedContent(
                new WeakReference<Context>(this),
                new Brand.OnEnableTimeReleasedContentListener() {

                    @Override
                    public void onEnable() {
                        progressDialog.dismiss();

                        populateContentButtons();

                        supportInvalidateOptionsMenu();
                    }
                },
                brand
        );
    }

    /**
     * Mirror of the enable task. The shared listener's onEnable also fires when disabling
     * completes.
     */
    protected void disableTimeReleasedContent() {
        final ProgressDialog progressDialog =
                ProgressDialog.show(
                        this,
                        null,
                        getResources().getString(R.string.disabling_patient_support_messages),
                        true,
                        false);

        Brand.disableTimeReleasedContent(
                new WeakReference<Context>(this),
                new Brand.OnEnableTimeReleasedContentListener() {

                    @Override
                    public void onEnable() {
                        progressDialog.dismiss();

                        populateContentButtons();

                        supportInvalidateOptionsMenu();
                    }
                },
                brand
        );
    }

    /**
     * Shows the spinner, then closes the screen once the logout completes.
     */
    protected void logout() {
        showProgress();

        Brand.logout(new WeakReference<Context>(this), new Brand.LogoutListener() {
            @Override
            public void onLogout() {
                hideProgress();

                finish();
            }
        }, brand);
    }

    /**
     * Offers only the share methods the brand allows. The tapped entry is matched by its text
     * against the same string resources, so the order of the list doesn't matter.
     */
    protected void share() {
        final List<String> itemsFinal = new ArrayList<String>();
        if (brand.canShareEmail) {
            itemsFinal.add(getString(R.string.share_email));
        }

        if (brand.canShareBlindEmail) {
            itemsFinal.add(getString(R.string.forward_from_mhl));
        }

        if (brand.canShareText) {
            itemsFinal.add(getString(R.string.share_text));
        }

        if (brand.canShareTwitter) {
            itemsFinal.add(getString(R.string.share_twitter));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_via);
        builder.setItems(itemsFinal.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (itemsFinal.get(which).equals(getString(R.string.share_email))) {
                    shareViaEmail();
                } else if (itemsFinal.get(which).equals(getString(R.string.share_text))) {
                    shareViaText();
                } else if (itemsFinal.get(which).equals(getString(R.string.share_twitter))) {
                    shareViaTwitter();
                } else if (itemsFinal.get(which).equals(getString(R.string.forward_from_mhl))) {
                    shareViaBlindEmail();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Forwarding e-mail. The brand's stored HTML description from its preferences, empty when
     * none, goes along with the login.
     */
    protected void shareViaBlindEmail() {
        Intent intent = new Intent(this, ShareEmailActivity.class);

        intent.putExtra(ShareEmailActivity.EXTRA_BRAND_ID, brand.brandId);
        intent.putExtra(ShareEmailActivity.EXTRA_IS_BRAND_EMAIL, true);
        intent.putExtra(ShareEmailActivity.EXTRA_IS_BLIND_EMAIL, true);

        SharedPreferences prefs = getSharedPreferences(Long.toString(brand.brandId), MODE_PRIVATE);
        String html = prefs.getString("html_description", "");

        intent.putExtra(ShareEmailActivity.EXTRA_WEBPAGE_URL, html);

        putLogin(intent);

        startActivity(intent);
    }

    /**
     * The login the e-mail screen posts with: the one typed here, else the saved one, as the
     * brand's own request sends it.
     */
    private void putLogin(Intent intent) {
        if (brandCredentials != null) {
            intent.putExtra(ShareEmailActivity.EXTRA_USERNAME, brandCredentials.getUsername());
            intent.putExtra(ShareEmailActivity.EXTRA_TOKEN, brandCredentials.getToken());
        } else if (brand.isLoggedIn) {
            intent.putExtra(ShareEmailActivity.EXTRA_USERNAME, brand.username);
            intent.putExtra(ShareEmailActivity.EXTRA_TOKEN, brand.token);
        }
    }

    /**
     * Opens an SMS composer through a chooser, with the share text and the brand link separated by
     * a blank line.
     */
    protected void shareViaText() {
        Resources resources = getResources();
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:"));
        smsIntent.putExtra("sms_body", String.format("%s\n\n%s", resources.getString(R.string.sms_body), brand.getMHLLink()));
        startActivity(Intent.createChooser(smsIntent, getResources().getString(R.string.share_via)));
    }

    /**
     * Plain brand e-mail, with the same login handling as the forwarding variant.
     */
    protected void shareViaEmail() {
        Intent intent = new Intent(this, ShareEmailActivity.class);
        intent.putExtra(ShareEmailActivity.EXTRA_BRAND_ID, brand.brandId);
        intent.putExtra(ShareEmailActivity.EXTRA_IS_BRAND_EMAIL, true);

        putLogin(intent);

        startActivity(intent);
    }

    /**
     * Plain-text share of the brand link through the system chooser, open to any app that accepts
     * text.
     */
    protected void shareViaTwitter() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_TEXT, brand.getMHLLink());
        shareIntent.setType("text/plain");

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_on_twitter)));
    }

    /**
     * A header tap shows the brand's notes; nothing happens before a brand loads or when the notes
     * are empty.
     */
    protected void viewNotes() {
        if (brand != null
                && brand.notes != null
                && brand.notes.length() > 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.about_this_app)
                    .setMessage(brand.notes)
                    .setCancelable(false)
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }

                    }).create();

            alertDialog.show();
        }
    }
    /**
     * Deletes from local storage the clinical diaries marked for deletion or not used for the
     * diary, and the form data marked temporary. Runs on each resume of a clinical brand.
     */
    private void cleanNonPersistentClinicalData(){
        for (ClinicalDiary diary:ClinicalDiary.findAll(ClinicalDiary.class)){
            if(diary.markForDeletion||!diary.isUsedForDiary){
                diary.delete();
            }
        }
        for (FormData formData:FormData.findAll(FormData.class)){
            if(formData.markedAsTemporary){
                formData.delete();
            }
        }
    }

}
