/*
 * Shows a clinical diary as a month calendar where the user can open a form for an allowed day,
 * start a new entry, or pause, resume or delete the diary. onCreate finds the diary from a content
 * id or a diary id extra. enableDiary then loads the completed forms and schedule from the web
 * service, or from per-brand cached preferences when offline, and hands off to setupCalendar.
 * setupCalendar fetches a server timestamp for "today", attaches the calendar, colours days that
 * have entries and picks the current form through setDiaryTitle. State is shared through the
 * static diary, brand and reregisterAlarmAfterFormSubmission fields, and draft status is
 * recomputed by checkForDrafts before each form launch.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvanor.database.BSModel;
import com.google.gson.Gson;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.audit.AppFeatureAudit;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalDiary;
import com.dalroto.model.ClinicalDiaryEntry;
import com.dalroto.model.Content;
import com.dalroto.model.FormData;
import com.dalroto.model.FormDescription;
import com.dalroto.model.jsonUtil.clinical.CompletedFormsRoster;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;
import com.dalroto.utils.ToolbarUtil;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClinicalViewDiaryActivity extends AppCompatActivity {

    /**
     * Preference keys for the cached schedule JSON and completed-forms JSON, stored per brand;
     * loadClinicalDiaryOffline works only when both are present.
     */
    public static final String SAVED_SCHEDULE_KEY = "SAVED_SCHEDULE_KEY";
    public static final String SAVED_COMPLETED_FORM_RECORDS_KEY = "SAVED_COMPLETED_FORM_RECORDS_KEY";
    /**
     * Multiplied by 1000 in the date listener to get one day in milliseconds for the cutoff check.
     */
    public static final long SECONDS_IN_A_DAY = 86400;
    public static String EXTRA_TIMESTAMP = "EXTRA_TIMESTAMP";
    /**
     * Static, so it outlives this instance; it is assigned in onCreate, loadDiary, the offline
     * load and onActivityResult, and set to null when the diary is deleted.
     */
    public static ClinicalDiary diary;
    public static Brand brand;
    /**
     * Request code used when opening the entries list; diarySettingsResultCode is the one
     * onActivityResult checks to reload the diary.
     */
    public static int diaryEntryViewResultCode = 9389;
    public static int diarySettingsResultCode = 4365;
    /**
     * When true, onResume fetches the completed forms again and setDiaryTitle registers the alarm
     * once more, then clears the flag.
     */
    public static boolean reregisterAlarmAfterFormSubmission = false;
    public static String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    public static String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
    public static String EXTRA_CLINICAL_URL = "EXTRA_CLINICAL_URL";
    LinearLayout diaryIntroductionLayout;
    Button enableDiary;
    TextView introText;
    CaldroidFragment caldroidFragment;
    /**
     * Set in onResume and cleared in onPause; the timestamp callbacks in setupCalendar do nothing
     * while it is false.
     */
    boolean isActivityrunning;
    /**
     * Server time, or device time if the timestamp request fails, set by setupCalendar; it stays
     * null until then, and both the date listener and newEntry read it.
     */
    Date today;
    FormDescription form;
    FormData formdata;
    Intent intent;
    /**
     * New-entry menu item whose title setDiaryTitle replaces with the current form name; assigned
     * only when onCreateOptionsMenu runs with a diary present.
     */
    MenuItem entry;
    MalUtil util;
    /**
     * Checks a tapped date against four rules in order: in the future, before the prescription
     * date, more than about a week ago, or before the livedate cutoff. The first rule that matches
     * shows a dismiss-only dialog; a date that passes all four opens the form screen.
     */
    CaldroidListener listener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {

            Calendar selectedDate = Calendar.getInstance();
            selectedDate.setTimeInMillis(date.getTime());

            Calendar todayDate = Calendar.getInstance();
            todayDate.setTimeInMillis(today.getTime());

            //sets todays hour in selected date
            selectedDate.set(Calendar.HOUR_OF_DAY, todayDate.get(Calendar.HOUR_OF_DAY));
            // Selected date gets today's hour with minutes and seconds zeroed. If today is 14:37,
            // tapping today gives 14:00:00, which is not after 14:37, so it passes. Tapping
            // tomorrow gives 14:00 the next day, which is after and is rejected.
            selectedDate.set(Calendar.MINUTE, 0);
            selectedDate.set(Calendar.SECOND, 0);

            AlertDialog.Builder dlgAlert;
            if (diary != null) {
                if (selectedDate.after(todayDate)) {
                    dlgAlert = new AlertDialog.Builder(ClinicalViewDiaryActivity.this);
                    dlgAlert.setMessage(getString(R.string.select_todays_date_clinical));
                    dlgAlert.setTitle(getString(R.string.select_date_clinical_title));
                    dlgAlert.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (selectedDate.getTimeInMillis() < getDatePerscriptionRecieved()) { //if selected date is before date perscription filled
                    dlgAlert = new AlertDialog.Builder(ClinicalViewDiaryActivity.this);
                    dlgAlert.setMessage(getString(R.string.select_todays_date_clinical_past_error));
                    dlgAlert.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (selectedDate.getTimeInMillis() < todayDate.getTimeInMillis() - 630000000L) { //a little more than a week back
                    dlgAlert = new AlertDialog.Builder(ClinicalViewDiaryActivity.this);
                    dlgAlert.setMessage(getString(R.string.select_more_current_date));
                    dlgAlert.setTitle(getString(R.string.select_date_clinical_title));
                    dlgAlert.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (selectedDate.getTimeInMillis() < livedate.getTimeInMillis() - (SECONDS_IN_A_DAY) * 1000) {
                    dlgAlert = new AlertDialog.Builder(ClinicalViewDiaryActivity.this);
                    dlgAlert.setMessage(getString(R.string.sept11_error));
                    dlgAlert.setTitle(getString(R.string.select_date_clinical_title));
                    dlgAlert.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    dlgAlert = null;
                    // Refreshes hasDraft and draftId so the intent built below reflects the latest
                    // saved draft.
                    checkForDrafts();
                    Intent selectedDiaryEntryIntent = new Intent(ClinicalViewDiaryActivity.this, ViewClinicalFormActivity.class);
                    selectedDiaryEntryIntent.putExtra(ViewClinicalFormActivity.EXTRA_DIARY_ID, diary.id);
                    selectedDiaryEntryIntent.putExtra(ViewClinicalFormActivity.EXTRA_FORM_ID, currentformid);

                    // With a draft pending, the form id extra is overwritten with draftId, so the
                    // draft opens instead of the current form.
                    if (hasDraft) {
                        selectedDiaryEntryIntent.putExtra(ViewClinicalFormActivity.EXTRA_IS_DISPLAYING_A_DRAFT, true);
                        selectedDiaryEntryIntent.putExtra(ViewClinicalFormActivity.EXTRA_FORM_ID, draftId);
                    }

                    // Unlike selectedDate, clickedDate keeps today's minute and second, so the
                    // entry is stamped with the tapped day at the current time of day from
                    // "today".
                    Calendar clickedDate = Calendar.getInstance();

                    Calendar todaysDate = Calendar.getInstance();
                    todaysDate.setTimeInMillis(ClinicalViewDiaryActivity.this.today.getTime());

                    //also set time
                    clickedDate.setTime(date);
                    clickedDate.set(Calendar.HOUR_OF_DAY, todaysDate.get(Calendar.HOUR_OF_DAY));
                    clickedDate.set(Calendar.MINUTE, todaysDate.get(Calendar.MINUTE));
                    clickedDate.set(Calendar.SECOND, todaysDate.get(Calendar.SECOND));

                    Date time = clickedDate.getTime();
                    selectedDiaryEntryIntent.putExtra(ViewClinicalFormActivity.EXTRA_DIARY_DATE, time.getTime());

                    selectedDiaryEntryIntent.putExtra(ViewClinicalFormActivity.EXTRA_DIARY_ID, diary.id);
                    selectedDiaryEntryIntent.putExtra(EXTRA_TIMESTAMP, ClinicalViewDiaryActivity.this.today.getTime());
                    // The form activity gets a static reference to this activity before it starts.
                    ViewClinicalFormActivity.alarmContext = ClinicalViewDiaryActivity.this;
                    startActivityForResult(selectedDiaryEntryIntent, 0);
                }

                // dlgAlert is null only on the branch that already launched the form.
                if (dlgAlert != null) {
                    dlgAlert.show();
                }
            }
        }
    };
    /**
     * Set only from EXTRA_CONTENT_ID; when it is non-null, its brand takes precedence over
     * diary.brand in the brand lookups below.
     */
    Content content;
    /**
     * Fixed cutoff date built in onCreate; hour and second are zeroed, while minute and
     * millisecond keep the values they had when it was created.
     */
    Calendar livedate;
    /**
     * Parsed completed-forms response; setDiaryTitle reads answeredQuestionnaires from it, so it
     * must be assigned before that callback runs.
     */
    private CompletedFormsRoster mRoster;
    /**
     * hasDraft and draftId are maintained by checkForDrafts; currentformid comes from
     * setDiaryTitle and stays 0 until the first title lookup succeeds.
     */
    private boolean hasDraft = false;
    private long draftId = 0;
    private long currentformid = 0;
    private long contentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clinical_diary_layout);
        ToolbarUtil.setupToolbar(this);

        // Calendar.getInstance starts at the current moment, so only the fields set below are
        // fixed.
        livedate = Calendar.getInstance();
        livedate.set(Calendar.MONTH, Calendar.SEPTEMBER);
        livedate.set(Calendar.DATE, 11);
        livedate.set(Calendar.YEAR, 2015);
        livedate.set(Calendar.HOUR_OF_DAY, 0);
        livedate.set(Calendar.SECOND, 0);

        diaryIntroductionLayout = (LinearLayout) findViewById(R.id.diary_content);
        diaryIntroductionLayout.setVisibility(View.GONE);//start with invisible

        enableDiary = (Button) findViewById(R.id.enable_diary);
        introText = (TextView) findViewById(R.id.intro_text);
        enableDiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnableDiaryButtonPressed();
            }
        });

        intent = getIntent();

        // Both extras default to 0, which means absent; when both are given, the content id wins.
        contentId = intent.getLongExtra(EXTRA_CONTENT_ID, 0);
        long diaryId = intent.getLongExtra(EXTRA_DIARY_ID, 0);

        if (contentId != 0) {
            content = Content.findById(Content.class, contentId);
            diary = content.brand.getClinicalDiary();
            util = new MalUtil(this, content.brand);
            AppFeatureAudit.logDiaryAccess(this, content.brand);

        } else if (diaryId != 0) {
            diary = ClinicalDiary.findById(ClinicalDiary.class, diaryId);
            AppFeatureAudit.logDiaryAccess(this, diary.brand);
            util = new MalUtil(this, diary.brand);
        }

        util.setInitDate();

        introText.setText(getString(R.string.diaryintrotext));

        // A diary already in use goes straight to loading; otherwise the intro with its enable
        // button stays visible.
        if (diary != null) {
            if (diary.isUsedForDiary) {
                diaryIntroductionLayout.setVisibility(View.GONE);
                enableDiary();
            } else {
                diaryIntroductionLayout.setVisibility(View.VISIBLE);
            }
        } else {
            diaryIntroductionLayout.setVisibility(View.VISIBLE);
        }

        // Form definitions are looked up by the static brand's id.
        formdata = FormData.findByBrandid(brand.brandId);

        // Runs before any diary load, so draft state is known even if the user never reaches the
        // calendar.
        checkForDrafts();

        // Uses the same lock-screen request code that onActivityResult handles after the PIN step.
        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false) && LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS")) {
            LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        //if we got here from a notification, lock the screen
        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false) && LockScreen.isRecentsAndBookmarksEnabled(this)) {
            LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
        }
    }

    /**
     * Fetch the completed forms again and refresh the diary title, alarm and calendar after a form submission
     */
    private void reRegisterAlarmAfterFormSub() {

        // Credentials are read from brand-named preferences and default to empty strings when
        // never stored.
        SharedPreferences prefs = getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        final String username = prefs.getString("CLINICAL_USERNAME_KEY", "");
        final String password = prefs.getString("CLINICAL_PASSWORD_KEY", "");
        final SharedPreferences.Editor editor = prefs.edit();
        GenericWebRequestUtil.getCompletedFormsRequest(this, username, password, brand, new GenericWebRequestUtil.WebServiceListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // Caches the raw response so loadClinicalDiaryOffline can rebuild the roster
                // without a connection.
                editor.putString(SAVED_COMPLETED_FORM_RECORDS_KEY, json.toString()).apply();

                mRoster = new Gson().fromJson(json.toString(), CompletedFormsRoster.class);

                // setDiaryTitle depends on mRoster, so it is called only after the roster is
                // parsed above.
                if (diary != null) {
                    setDiaryTitle();
                }

                populateCalendarData();

            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });

    }

    /**
     * Scans every stored diary entry, not just this diary's, for the first non-draft entry with
     * form_number 0 whose first answer text contains "true". It returns that entry's specified
     * date in milliseconds, or 0 when none matches.
     */
    private long getDatePerscriptionRecieved() {
        List<ClinicalDiaryEntry> entries = ClinicalDiaryEntry.findAll(ClinicalDiaryEntry.class);
        for (ClinicalDiaryEntry entry : entries) {
            if (!entry.isDraft) {
                if (entry.form_number == 0 && entry.entryAnswers.get(0).answerText.contains("true")) {
                    return entry.entrySpecifiedDate.getTime();
                }
            }
        }
        return 0;
    }

    /**
     * Retrieve and update form title information from previous form and update display information
     */
    private void setDiaryTitle() {

        // The server timestamp arrives as a string of seconds; multiplying by 1000 turns a value
        // of N seconds into N×1000 ms for getDiaryCurrentForm.
        GenericWebRequestUtil.clinicalTimestampRequest(this, new GenericWebRequestUtil.WebServiceStringListener() {
            @Override
            public void onSuccess(String json) {

                //get current form and set title
                form = util.getDiaryCurrentForm(formdata, mRoster.answeredQuestionnaires, Long.valueOf(json) * 1000);
                entry.setTitle(form.formName);
                entry.setTitleCondensed(form.formName);

                //remove reminder
                if (form.formName.equals(getString(R.string.acthar_gel_use))) {
                    // For the one form named by the gel-use string resource, the initial reminder
                    // is cleared instead of the entry auto-opening.
                    util.removeInitialReminder(getApplicationContext());
                }

                // form_id is a string; Long.parseLong throws NumberFormatException if it is not
                // numeric.
                currentformid = Long.parseLong(form.form_id);
                //register alarm again after a form submission
                if (diary.notificationsEnabled && reregisterAlarmAfterFormSubmission) {
                    //reset clinical diary alarm

                    diary.registerAlarm(getApplicationContext(), currentformid, form.reminder_text);
                    // Cleared so the alarm is registered only once per form submission.
                    reregisterAlarmAfterFormSubmission = false;
                }

                //auto open to current form if launched from notification
                if (intent.getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false) && !form.formName.equals(getString(R.string.acthar_gel_use))) {
                    newEntry();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // Falls back to the device clock when the server timestamp cannot be fetched.
                onSuccess(String.valueOf(System.currentTimeMillis() / 1000));
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityrunning = true;
        // Set elsewhere after a form is submitted; it makes returning here refresh the roster, the
        // title and the alarm.
        if (reregisterAlarmAfterFormSubmission) {
            reRegisterAlarmAfterFormSub();
        }
        // Reapplies entry colours and draft state each time the activity returns to the
        // foreground, for example after a form is saved.
        populateCalendarData();//reregister dates
        checkForDrafts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no diary, no menu is inflated, so entry stays null.
        if (diary != null) {
            getMenuInflater().inflate(R.menu.view_diary_clinical, menu);
            MenuItem pause = menu.findItem(R.id.menu_pause_diary);
            MenuItem resume = menu.findItem(R.id.menu_resume_diary);
            entry = menu.findItem(R.id.menu_new_entry);
            // Exactly one of pause and resume is shown, depending on notificationsEnabled.
            pause.setVisible(diary.notificationsEnabled);
            resume.setVisible(!diary.notificationsEnabled);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_pause_diary:
                pauseDiary();
                break;
            case R.id.menu_resume_diary:
                resumeDiary();
                break;
            case R.id.menu_notification_settings:
                Intent intent = new Intent(this, ClinicalDiaryNotificationSettings.class);
                intent.putExtra(ClinicalDiaryNotificationSettings.EXTRA_CLINICAL_DIARY_ID, diary.id);
                intent.putExtra(ClinicalDiaryNotificationSettings.EXTRA_NEXT_FORM_ID, currentformid);
                startActivityForResult(intent, diarySettingsResultCode);
                break;
            case R.id.menu_delete_diary:
                deleteDiary();
                break;
            case R.id.menu_new_entry:
                newEntry();
                break;
            case R.id.menu_view_entries:
                startActivityForResult(new Intent(this, ViewClinicalEntriesActivity.class), diaryEntryViewResultCode);
                break;
            case android.R.id.home:
                finish();
                break;
        }

        // Returns false for every item, including the ones handled above.
        return false;
    }

    /**
     * Starts a new entry stamped with the device's current time, unlike the calendar path, which
     * combines the tapped day with the time of day from "today". A pending draft is passed under
     * the draft-id extra.
     */
    private void newEntry() {
        if (today == null) {
            return;
        }
        checkForDrafts();
        Intent next = new Intent(this, ViewClinicalFormActivity.class);
        next.putExtra(ViewClinicalFormActivity.EXTRA_DIARY_ID, diary.id);
        next.putExtra(ViewClinicalFormActivity.EXTRA_DIARY_DATE, (new Date()).getTime());
        next.putExtra(ViewClinicalFormActivity.EXTRA_FORM_ID, currentformid);
        next.putExtra(EXTRA_TIMESTAMP, today.getTime());
        if (hasDraft) {
            next.putExtra(ViewClinicalFormActivity.EXTRA_IS_DISPLAYING_A_DRAFT, true);
            next.putExtra(ViewClinicalFormActivity.EXTRA_DIARY_ENTRY_DRAFT_ID, draftId);
        }
        ViewClinicalFormActivity.alarmContext = this;
        startActivity(next);
    }

    /**
     * Asks for confirmation, then turns off notifications, removes scheduled reminders and saves
     * the diary.
     */
    protected void pauseDiary() {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pause_diary))
                .setMessage(getString(R.string.pause_diary_confirmation))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        diary.notificationsEnabled = false;
                        // Left true so the diary stays in use and reopening skips the intro
                        // screen.
                        diary.isUsedForDiary = true; //diary can still be resumed
                        diary.removeClinicalReminders(getApplicationContext());
                        diary.save();
                        // Rebuilds the menu so resume replaces pause.
                        invalidateOptionsMenu();
                        Toast.makeText(ClinicalViewDiaryActivity.this, getString(R.string.diary_paused), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        dialog.show();

    }

    /**
     * Reads form, which setDiaryTitle assigns, to register the alarm with the current form's id
     * and reminder text.
     */
    protected void resumeDiary() {

        diary.notificationsEnabled = true;
        diary.isUsedForDiary = true;
        diary.registerAlarm(getApplicationContext(), currentformid, form.getReminder_text());
        diary.save();
        invalidateOptionsMenu();
        Toast.makeText(ClinicalViewDiaryActivity.this, getString(R.string.diary_resumed), Toast.LENGTH_SHORT).show();
    }

    /**
     * After confirmation, logs the disable, deletes the diary from storage, clears the static
     * diary, removes the calendar and rebuilds the menu, which is then empty.
     */
    protected void deleteDiary() {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_diary))
                .setMessage(getString(R.string.delete_diary_confirmation))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppFeatureAudit.logDiaryDisable(ClinicalViewDiaryActivity.this, diary.brand);

                        diary.delete();
                        diary = null;
                        hideCalendar();
                        invalidateOptionsMenu();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.show();

    }

    /**
     * Builds the calendar for the current month; the fragment is attached only in the timestamp
     * callback below.
     */
    public void setupCalendar() {

        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is 0-based while the month argument here is 1-based, hence the +1.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putBoolean("enableSwipe", true);
        args.putBoolean("sixWeeksInCalendar", false);
        args.putBoolean("squareTextViewCell", true);
        caldroidFragment.setArguments(args);

        GenericWebRequestUtil.clinicalTimestampRequest(this, new GenericWebRequestUtil.WebServiceStringListener() {

            @Override
            public void onSuccess(String timestamp) {

                // Results that arrive while the activity is paused are dropped and the calendar is
                // not attached.
                if (isActivityrunning) {
                    today = new Date(Long.valueOf(timestamp) * 1000);
                    caldroidFragment.setCaldroidListener(listener);

                    diaryIntroductionLayout.setVisibility(View.GONE);

                    FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                    t.replace(R.id.fragment_container, caldroidFragment);
                    t.commit();
                    populateCalendarData();

                    setDiaryTitle();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isActivityrunning) {

                    // Falls back to the device clock when the server timestamp cannot be fetched.
                    today = new Date();
                    caldroidFragment.setCaldroidListener(listener);

                    diaryIntroductionLayout.setVisibility(View.GONE);

                    FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                    t.replace(R.id.fragment_container, caldroidFragment);
                    t.commit();
                    populateCalendarData();

                    setDiaryTitle();
                }
            }

        });

    }

    /**
     * Leaves the calendar unchanged when there is no fragment yet or there are no dates to mark.
     */
    private void populateCalendarData() {

        HashMap<Date, Integer> backgroundForDateMap = getCalendarDateBackgrounds();

        if (caldroidFragment != null && backgroundForDateMap != null && backgroundForDateMap.size() > 0) {
            for (java.util.Map.Entry<Date, Integer> e : backgroundForDateMap.entrySet()) caldroidFragment.setBackgroundDrawableForDate(new android.graphics.drawable.ColorDrawable(getResources().getColor(e.getValue())), e.getKey());
            caldroidFragment.refreshView();
        }
    }

    /**
     * Maps the exact entrySpecifiedDate of each stored entry whose contentId equals this diary
     * brand's brandId to the green background. Returns null without a diary, an entry list or
     * fetched rows; duplicate dates just overwrite with the same colour.
     */
    protected HashMap<Date, Integer> getCalendarDateBackgrounds() {
        if (diary != null && diary.entries != null) {
            //refresh entries
            diary.entries.refreshList();// Retrieve data associated with model.
            // Fetches entries for every brand, which is why the loop filters by brandId.
            List<BSModel> allList = BSModel.fetchAll(ClinicalDiaryEntry.class);
            if (allList == null) {
                return null;
            }
            HashMap<Date, Integer> backgroundForDateMap = new HashMap<>();
            for (BSModel model : allList) {
                if (((ClinicalDiaryEntry) model).contentId == diary.brand.brandId) {
                    backgroundForDateMap.put(((ClinicalDiaryEntry) model).entrySpecifiedDate, R.color.mhl_green);
                }
            }
            return backgroundForDateMap;
        } else {
            return null;
        }
    }

    /**
     * Shows the intro layout again and detaches the calendar fragment.
     */
    public void hideCalendar() {

        diaryIntroductionLayout.setVisibility(View.VISIBLE);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.remove(caldroidFragment);
        t.commit();
    }

    /**
     * A diary can be enabled only once a lock screen is configured; otherwise the user is sent to
     * set one up, and onActivityResult continues from there.
     */
    public void onEnableDiaryButtonPressed() {
        if (!LockScreen.isClinicalEnabled(ClinicalViewDiaryActivity.this)) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.reminder_set_password_title)
                    .setMessage(R.string.reminder_set_diary_password_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LockScreen.showConfigureLockScreenForResult(ClinicalViewDiaryActivity.this, "LOCK_TYPE_RECENTS_BOOKMARKS");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            enableDiary();
        }
    }

    /**
     * The initial reminder is set only on a manual open with no diary yet, never on a launch from
     * a notification.
     */
    private void enableDiary() {

        if (!intent.getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false) && diary == null) {
            util.setInitialReminder(getApplicationContext(), contentId);
        }
        // Loads from the web service when online and from the cached schedule otherwise.
        loadDiaryFromWebService();
    }

    /**
     * Loads diary data retrieved from the web service
     */
    private void loadDiaryFromWebService() {

        //Use the content's brand when available, otherwise the diary's brand.
        Brand brand;
        if (content != null) {
            brand = content.brand;
        } else {
            brand = diary.brand;
        }
        final SharedPreferences prefs = getSharedPreferences(brand.name, Context.MODE_PRIVATE);

        if (GenericWebRequestUtil.isInternetConnectionAvailable(this)) {

            // Non-cancellable progress dialog, dismissed by loadDiary's listener or on request
            // failure.
            final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);

            final String username = prefs.getString("CLINICAL_USERNAME_KEY", "");
            final String password = prefs.getString("CLINICAL_PASSWORD_KEY", "");
            //THIS IS THE CALL TO WEB SERVICE:
            GenericWebRequestUtil.getCompletedFormsRequest(this, username, password, brand, new GenericWebRequestUtil.WebServiceListener() {
                /**
                 * Save the completed forms response, parse it and load the diary.
                 *
                 * @param json json object response from server with the completed forms
                 */
                @Override
                public void onSuccess(JSONObject json) {

                    // Caches the response for offline use before parsing it into the shared
                    // roster.
                    prefs.edit().putString(SAVED_COMPLETED_FORM_RECORDS_KEY, json.toString()).apply();

                    mRoster = new Gson().fromJson(json.toString(), CompletedFormsRoster.class);

                    loadDiary(dialog, prefs);
                }

                /**
                 * Dismiss the loading dialog.
                 *
                 * @param errorMessage
                 */
                @Override
                public void onFailure(String errorMessage) {
                    dialog.dismiss();
                }
            });
        } else {
            // Offline path; it finishes the activity when nothing is cached.
            loadClinicalDiaryOffline();
        }
        // Runs right after the request is started, not after it completes.
        checkForDrafts();
    }

    /**
     * A draft counts only when CLINICAL_DRAFT_KEY holds something other than the "nothing"
     * default, the form screen's static draftId is set and that FormDescription is found.
     */
    private void checkForDrafts() {

        Brand brand;
        if (content != null) {
            brand = content.brand;
        } else {
            brand = diary.brand;
        }

        SharedPreferences prefs = getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        //check for drafts
        FormDescription lastDraft = null;

        if (!prefs.getString(ViewClinicalFormActivity.CLINICAL_DRAFT_KEY, "nothing").equals("nothing") && ViewClinicalFormActivity.draftId != null) {
            lastDraft = FormDescription.findById(FormDescription.class, ViewClinicalFormActivity.draftId);
        } else {
            hasDraft = false;
        }
        if (lastDraft != null) {
            hasDraft = true;
            draftId = Long.parseLong(lastDraft.form_id);
        }
    }

    /**
     * Fetches the diary schedule. On success it marks the diary in use and not temporary, sets up
     * the calendar, stores the diary in the static field, saves it and caches its JSON. A null
     * result dismisses the dialog and closes the activity.
     */
    private void loadDiary(final ProgressDialog dialog, final SharedPreferences prefs) {

        //If diary is null, a new clinical diary is being registered.
        final boolean isEnablingDiary = (ClinicalViewDiaryActivity.diary == null);
        ClinicalDiary.useForDiary = true;
        ClinicalDiary.onGetClinicalDiaryCompleteListener getClinicalfinished = new ClinicalDiary.onGetClinicalDiaryCompleteListener() {

            @Override
            public void onGetClinicalDiary(ClinicalDiary newdiary) {

                if (newdiary != null) {
                    newdiary.isUsedForDiary = true;
                    //mark no temporary
                    newdiary.formData.markedAsTemporary = false;
                    dialog.dismiss();
                    invalidateOptionsMenu();
                    ClinicalViewDiaryActivity.this.setupCalendar();
                    ClinicalViewDiaryActivity.diary = newdiary;
                    ClinicalViewDiaryActivity.diary.save();

                    prefs.edit().putString(SAVED_SCHEDULE_KEY, newdiary.jsonString).apply();//save schedule

                    if (isEnablingDiary) {
                        //log enable feature
                        AppFeatureAudit.logDiaryEnable(ClinicalViewDiaryActivity.this, newdiary.brand);
                    }
                } else {
                    dialog.dismiss();
                    finish();
                }
            }
        };

        // The request uses the static brand field.
        ClinicalDiary.getFromWebService(this, brand, getClinicalfinished);

    }

    /**
     * Rebuilds the diary and roster from cached preferences; the "empty" default marks a missing
     * value.
     */
    private void loadClinicalDiaryOffline() {

        Brand brand;
        if (content != null) {
            brand = content.brand;
        } else {
            brand = ClinicalViewDiaryActivity.diary.brand;
        }
        SharedPreferences prefs = getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        String savedSchedule = prefs.getString(SAVED_SCHEDULE_KEY, "empty");
        String savedForms = prefs.getString(SAVED_COMPLETED_FORM_RECORDS_KEY, "empty");

        // Both cached strings are required; if either is missing, the user sees the internet error
        // and the activity closes.
        if (savedSchedule.equals("empty") || savedForms.equals("empty")) {
            Toast.makeText(this, R.string.internet_error, Toast.LENGTH_SHORT).show();
            finish();

        } else {
            ClinicalDiary diary = null;
            CompletedFormsRoster completedFormsRoster = null;
            try {
                ClinicalDiary.useForDiary = true;
                diary = ClinicalDiary.parseJson(new JSONObject(savedSchedule), brand);
                completedFormsRoster = new Gson().fromJson(savedForms, CompletedFormsRoster.class);
            } catch (JSONException e) {
                //problem with schedule
            }

            // Replaces the static diary and the roster with the cached copies, then saves the
            // diary before building the calendar.
            ClinicalViewDiaryActivity.diary = diary;
            this.mRoster = completedFormsRoster;
            ClinicalViewDiaryActivity.diary.isUsedForDiary = true;
            ClinicalViewDiaryActivity.diary.save();
            this.setupCalendar();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Stops the timestamp callbacks in setupCalendar from touching the UI while paused.
        isActivityrunning = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from notification settings reloads the diary from storage by id and runs
        // enableDiary, which fetches the data again.
        if (requestCode == diarySettingsResultCode) {
            //reload diary
            diary = ClinicalDiary.findById(ClinicalDiary.class, diary.id);
            invalidateOptionsMenu();
            enableDiary();
        } else if (requestCode == ViewBrandActivity.authRequestCode) {//we return to this activity after setting the PIN from lockscreen
            //we need to check whether we can register for diary

            if (diary != null && diary.isUsedForDiary) {
                diaryIntroductionLayout.setVisibility(View.GONE);
                enableDiary();
            } else {
                diaryIntroductionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        // Any touch restarts the lock-screen inactivity timer.
        super.onUserInteraction();
        //reset dynamic timer in case of user inactivity
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
