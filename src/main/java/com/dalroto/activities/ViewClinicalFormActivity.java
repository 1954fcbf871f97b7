/*
 * Builds a clinical diary form on screen from a FormDescription, holds the user's answers in
 * fields and in brand-scoped SharedPreferences, and submits them as a ClinicalDiaryEntry. onCreate
 * resolves the diary and form, reads any saved draft values, and calls setupView, which fetches a
 * server timestamp and then adds radio, dose and date inputs to formContainer. Each input's
 * listeners send answers through logAnswer, which sets the matching field and stages it in the
 * shared editor. The submit button runs saveEntry, which checks dose and dates and then hands the
 * entry to commenceSavingOfDiaryEntry; that posts the answers when online and otherwise saves the
 * entry as a draft. Views tagged HIDEABLE_MARKER are hidden or shown together, driven by the
 * yes/no answer of the one radio field type that is never tagged.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.AlarmReceiverService;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalDiary;
import com.dalroto.model.ClinicalDiaryEntry;
import com.dalroto.model.ClinicalDiaryEntryAnswer;
import com.dalroto.model.Field;
import com.dalroto.model.FieldOption;
import com.dalroto.model.FormData;
import com.dalroto.model.FormDescription;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;
import com.dalroto.utils.ToolbarUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ViewClinicalFormActivity extends AppCompatActivity {

    /**
     * Parent of every generated input. Each addView uses getChildCount() - 1 as the index, so new
     * views go in before the last child, which stays at the bottom.
     */
    LinearLayout formContainer;
    /**
     * One LayoutParams object shared by the labels. Its margins and gravity are set in onCreate
     * before setupView runs, and they apply to every view that uses it.
     */
    private LinearLayout.LayoutParams params;
    public FormDescription mForm;
    /**
     * Number of answers the submit button requires. setupView adds one for each radio field and
     * each dose field; date pickers do not count.
     */
    private int inputCount = 0;
    /**
     * Preference keys for the draft values. loadReminderData reads them, logAnswer and the yes/no
     * listeners write them, and clearDraft resets them.
     */
    private static final String DOSE_AMOUNT = "DOSE_AMOUNT";
    private static final String DOSE_TIME = "DOSE_TIME";
    private static final String DOSE_DATE = "DOSE_DATE";
    public static final String DATE_PRESCRIPTION_RECIEVED = "DATE_PRESCRIPTION_RECIEVED";
    private static final String RECIEVED_PRESCRIPTION = "RECIEVED_PRESCRIPTION";
    private static final String INJECTIONS_STARTED = "INJECTIONS_STARTED";
    /**
     * These fields hold the button checked when a draft was reloaded. The listeners uncheck it
     * and clear the reference once the user picks something else, so only one button in each group
     * stays checked.
     */
    private RadioButton doseAmountButton;
    private RadioButton doseTimeButton;
    private RadioButton recievedPrescriptionButton;
    private RadioButton injectionsStartedButton;
    /**
     * Tag value that getViewsByTag looks for. Every tagged view is hidden or shown as one group.
     */
    public static String HIDEABLE_MARKER = "HIDEABLE_MARKER";
    /**
     * Set when a field of the special radio type appears, so the other fields start hidden. A
     * draft whose prescription was received turns it off again.
     */
    private boolean onlyShowFirstForm = false;
    /**
     * While true, the submit button requires only one answer, since only the ungated question is
     * visible.
     */
    private boolean fieldsAreHidden = false;
    /**
     * Evaluates to 604800000, which fits in an int, so the multiplication does not overflow before
     * it is widened to long.
     */
    private static final long MILLIS_IN_WEEK = 86400000 * 7;
    /**
     * Comes from EXTRA_IS_DISPLAYING_A_DRAFT. When true, the input builders precheck buttons and
     * fill values from the fields that loadReminderData set.
     */
    boolean displayingADraft;
    public static String EXTRA_FORM_ID = "EXTRA_FORM_ID";
    public static Context alarmContext;
    public static String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
    public static String EXTRA_DIARY_DATE = "EXTRA_DIARY_DATE";
    public static String EXTRA_CLINICAL_REMINDER_TEXT = "EXTRA_CLINICAL_REMINDER_TEXT";
    public static String EXTRA_DIARY_ENTRY_DRAFT_ID;
    public static String EXTRA_IS_DISPLAYING_A_DRAFT = "EXTRA_IS_DISPLAYING_A_DRAFT";
    /**
     * onActivityResult compares against this code and rebuilds the inputs when it matches.
     */
    private static final int DIARY_AUTH_CODE = 0xFFFA;
    /**
     * Answered-question markers. The submit button compares the size of this list with inputCount.
     * Group listeners add a field's label_before only once, checked through amIChecked, while
     * draft prechecking adds option text or labels directly.
     */
    private ArrayList<String> isChecked = new ArrayList<>();
    private boolean recievedPrescription;
    private String doseAmount;
    private String doseTime;
    /**
     * Preferences file named after the brand, so each brand keeps its own draft values and
     * credentials.
     */
    SharedPreferences mPref;
    /**
     * A single editor shared by every write. Values put through it are only stored once apply()
     * runs, which happens in the injections listeners, in saveEntry, in clearDraft and in the
     * offline path.
     */
    SharedPreferences.Editor mEditor;
    private boolean injectionsStarted;
    public static String CLINICAL_DRAFT_KEY = "CLINICAL_DRAFT_KEY";
    public static Long draftId;
    Button submitButton;
    long draftEntryId;
    Button clearReminders;
    private String datePrescriptionRecieved;
    private String doseDate;
    /**
     * Earliest accepted date. checkDate compares against this value minus one day and saveEntry
     * compares against it directly.
     */
    Calendar livedate;
    /**
     * Reference "now" for saveEntry. It stays null until the setupView callback runs, and until
     * then the submit button refuses to save.
     */
    Calendar today;

    MalUtil util;
    /**
     * Static, so the value is shared across instances and can be replaced through setDiary.
     */
    public static ClinicalDiary diary;
    Date date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_clinical_form);

        ToolbarUtil.setupToolbar(this);

        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Keeps the soft keyboard closed when the form opens, even though it contains an EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Starts from the current time and overwrites year, month, day, hour and second. Minute
        // and millisecond keep the values they had at creation.
        livedate = Calendar.getInstance();
        livedate.set(Calendar.MONTH, 8);
        livedate.set(Calendar.DAY_OF_MONTH, 11);
        livedate.set(Calendar.YEAR, 2015);
        livedate.set(Calendar.HOUR_OF_DAY, 00);
        livedate.set(Calendar.SECOND, 00);

        formContainer = (LinearLayout) findViewById(R.id.form_content);


        // The diary is looked up by EXTRA_DIARY_ID first. If that throws, or returns null as
        // checked below, the brand stored under AlarmReceiverService.EXTRA_DIARY_ID supplies its
        // clinical diary instead.
        try {
            diary = ClinicalDiary.findById(ClinicalDiary.class, getIntent().getLongExtra(EXTRA_DIARY_ID, 0));
        } catch (Exception e) {

            diary = Brand.findById(Brand.class, getIntent().getLongExtra(AlarmReceiverService.EXTRA_DIARY_ID, 0)).getClinicalDiary();
        }

        if (diary == null)
            diary = Brand.findById(Brand.class, getIntent().getLongExtra(AlarmReceiverService.EXTRA_DIARY_ID, 0)).getClinicalDiary();


        util = new MalUtil(this, diary.brand);
        util.setInitDate();

        // A missing EXTRA_FORM_ID defaults to 0, which looks up form "0".
        mForm = getCurrentForm(getIntent().getLongExtra(EXTRA_FORM_ID, 0));
        // finish() does not stop onCreate, so onCreate returns here when mForm is null.
        if (mForm == null) {
            Toast.makeText(this, "You have already completed this diary entry", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Must come after the diary is resolved, because the file name is taken from
        // diary.brand.name.
        mPref = this.getSharedPreferences(diary.brand.name, MODE_PRIVATE);
        mEditor = mPref.edit();

        clearReminders = (Button) findViewById(R.id.disableNotifications);
        // Clears the notifications flag, then calls registerAlarm and saves the diary, so the
        // alarm code sees the flag already cleared.
        clearReminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diary.notificationsEnabled = false;
                diary.registerAlarm(getApplicationContext(), mForm.id, mForm.reminder_text);
                diary.save();
                Toast.makeText(ViewClinicalFormActivity.this, R.string.reminders_disabled, Toast.LENGTH_SHORT).show();
            }
        });

        displayingADraft = getIntent().getBooleanExtra(EXTRA_IS_DISPLAYING_A_DRAFT, false);
        if(displayingADraft){
            Toast.makeText(this, R.string.draft_message, Toast.LENGTH_SHORT).show();
            draftEntryId = getIntent().getLongExtra(EXTRA_DIARY_ENTRY_DRAFT_ID, 0);
        }

        submitButton = (Button) findViewById(R.id.clinicalSubmit);
        recievedPrescription = false;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // inputCount is saved and restored around the check. Hidden fields lower the
                // requirement to one answer for this tap only, so showing the fields later
                // requires all answers again. For example, with inputCount 3 and the fields
                // hidden, one entry in isChecked is enough, and afterwards inputCount is 3 again.
                int temp = inputCount;

                if(fieldsAreHidden) inputCount = 1;

                // A null today means the timestamp callback in setupView has not run yet, so no
                // reference time exists for saveEntry's date checks.
                if (today != null && isChecked.size() >= inputCount)
                    saveEntry();
                else
                    Toast.makeText(ViewClinicalFormActivity.this, R.string.question_message, Toast.LENGTH_SHORT).show();

                inputCount = temp;
            }
        });

        // Set before setupView, whose callback adds the views that use these shared params.
        params.setMargins(5, 20, 0, 20);
        params.gravity = Gravity.LEFT;

        // Must run before setupView, because the input builders read recievedPrescription,
        // injectionsStarted, doseAmount, doseTime and the dates when displayingADraft is true.
        if(displayingADraft)
            loadReminderData();

        setupView();

        // A launch from a notification may show the lock screen, depending on
        // LockScreen.shouldShow.
        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false)) {
            if (LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS"))
                LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls in checkDate and addDateInput read
        // the new extras.
        setIntent(intent);
        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false)) {
            if (LockScreen.isRecentsAndBookmarksEnabled(this))
                LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch restarts the lock-screen timer.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    /**
     * Reads the draft values that logAnswer and the listeners stored, so the inputs can be
     * prechecked. Missing booleans read as false.
     */
    private void loadReminderData(){
        recievedPrescription = mPref.getBoolean(RECIEVED_PRESCRIPTION, false);
        injectionsStarted = mPref.getBoolean(INJECTIONS_STARTED, false);
        // Missing numbers default to "nothing", the value clearDraft writes and saveEntry skips; a
        // missing dose time defaults to a single space.
        doseAmount = mPref.getString(DOSE_AMOUNT, "nothing");
        doseDate = mPref.getString(DOSE_DATE, "nothing");
        doseTime = mPref.getString(DOSE_TIME, " ");
        datePrescriptionRecieved = mPref.getString(DATE_PRESCRIPTION_RECIEVED, "nothing");

    }

    /**
     * Compares each form_id string with the id in decimal, so id 1 matches form_id "1". Returns
     * null when nothing matches, and onCreate then closes the activity. Depends on the static
     * ClinicalViewDiaryActivity.brand already being set.
     */
    private FormDescription getCurrentForm(long id) {
        FormData data = FormData.findByBrandid(ClinicalViewDiaryActivity.brand.brandId);
        for (FormDescription f : data.formDescriptions) {
            if (f.getForm_id().equals(String.valueOf(id)))
                return f;
        }
        return null;
    }

    public static void setDiary(ClinicalDiary diary) {
        ViewClinicalFormActivity.diary = diary;
    }

    /**
     * Both callbacks build the same inputs. The only difference is the reference time: the
     * server's value on success, device time on failure. The inputs therefore appear only after
     * the request finishes.
     */
    private void setupView() {


        GenericWebRequestUtil.clinicalTimestampRequest(ViewClinicalFormActivity.this, new GenericWebRequestUtil.WebServiceStringListener() {
            @Override
            public void onSuccess(String result) {

                today = Calendar.getInstance();
                // The server result is read as seconds and multiplied by 1000 for Calendar. For
                // example, "60" becomes 60000 ms. A non-numeric result would throw
                // NumberFormatException here.
                today.setTimeInMillis((Long.valueOf(result)) * 1000);

                // The field type selects the builder. Radio and special radio fields, and dose
                // fields, raise inputCount. A "picker" field gets a DatePicker only when
                // input_type is "date". Any other type adds nothing.
                for (Field field : mForm.fields) {
                    if (field.type.equals("radio")||field.type.equals("radio-mallinckrodt")) {
                        addRadioInput(field);
                        inputCount++;
                        if(field.type.equals("radio-mallinckrodt"))
                            onlyShowFirstForm = true;
                    } else if (field.type.equals("picker") && field.input_type.equals("date")) {
                        addDateInput(field);
                    } else if (field.type.equals("radio-other-integer_above_0")) {
                        inputCount++;
                        addDoseInput(field);
                    }

                    if(displayingADraft && recievedPrescription)
                        onlyShowFirstForm = false;
                    // Runs after every field while the flag is set, so views added in later
                    // iterations are hidden as well.
                    if(onlyShowFirstForm)
                        hideAllFieldsExceptRadioMallinckrodt();
                }
            }

            @Override
            public void onFailure(String error) {
                today = Calendar.getInstance();

                for (Field field : mForm.fields) {
                    if (field.type.equals("radio")||field.type.equals("radio-mallinckrodt")) {
                        addRadioInput(field);
                        inputCount++;
                        if(field.type.equals("radio-mallinckrodt"))
                            onlyShowFirstForm = true;
                    } else if (field.type.equals("picker") && field.input_type.equals("date")) {
                        addDateInput(field);
                    } else if (field.type.equals("radio-other-integer_above_0")) {
                        inputCount++;
                        addDoseInput(field);
                    }

                    if(displayingADraft && recievedPrescription)
                        onlyShowFirstForm = false;
                    if(onlyShowFirstForm)
                        hideAllFieldsExceptRadioMallinckrodt();
                }
            }
        });


    }

    /**
     * Hides every tagged view anywhere under formContainer and records the prescription answer as
     * not received.
     */
    private void hideAllFieldsExceptRadioMallinckrodt(){
        recievedPrescription = false;
        ArrayList<View> hiddenFields = getViewsByTag(formContainer, HIDEABLE_MARKER);
        for(View v : hiddenFields){
            v.setVisibility(View.GONE);
        }
        fieldsAreHidden = true;
    }

    /**
     * Opposite of the hide method. It marks the prescription as received and makes every tagged
     * view visible again.
     */
    private void showAllHiddenFields(){
        recievedPrescription = true;
        ArrayList<View> hiddenFields = getViewsByTag(formContainer, HIDEABLE_MARKER);
        for(View v : hiddenFields)
            v.setVisibility(View.VISIBLE);
        fieldsAreHidden = false;
    }

    /**
     * Adds a label, a vertical RadioGroup of the field's options, and an optional after-label.
     * Each option's listener depends on its text: "yes" and "no" (in any case) drive either the
     * show/hide gate or the injections flag, and other options log their text. Views of the
     * special radio type are left untagged so they stay visible.
     */
    private void addRadioInput(final Field field) {
        TextView textView = new TextView(this);
        if(!field.type.equals("radio-mallinckrodt"))
            textView.setTag(HIDEABLE_MARKER);
        textView.setTextSize(20);
        textView.setText(field.label_before);
        textView.setLayoutParams(params);

        //Instantiate the container parameter first before editing.
        LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameter.gravity = Gravity.LEFT;
        //Declare the radiogroup.
        RadioGroup radiogroup = new RadioGroup(this);
        radiogroup.setOrientation(LinearLayout.VERTICAL);

        for (final FieldOption option : field.options) {
            RadioButton button = new RadioButton(this);
            button.setText(option.option);

            if(option.option.equalsIgnoreCase("no")){
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // For the special radio type, checking "no" hides the other fields and
                        // unchecking it shows them. Otherwise "no" sets injectionsStarted to false
                        // and applies the change to preferences at once.
                        if(field.type.equals("radio-mallinckrodt")){
                            if(isChecked){
                                hideAllFieldsExceptRadioMallinckrodt();
                                if(recievedPrescriptionButton!=null){
                                    recievedPrescriptionButton.setChecked(false);
                                    recievedPrescriptionButton = null;
                                }
                            }
                            else
                                showAllHiddenFields();
                        }
                        else {
                            if(isChecked) {
                                injectionsStarted = false;
                                mEditor.putBoolean(INJECTIONS_STARTED, false).apply();
                                if (injectionsStartedButton != null) {
                                    injectionsStartedButton.setChecked(false);
                                    injectionsStartedButton = null;
                                }
                            }
                        }
                    }
                });
            }
            else if(option.option.equalsIgnoreCase("yes")) {
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(field.type.equals("radio-mallinckrodt")) {
                            // Logs the checked state as a Boolean, which is the type the "Has your
                            // prescription arrived?" case in logAnswer casts to. Unchecking "yes"
                            // therefore records false.
                            logAnswer(field, isChecked);
                            if(isChecked){
                                showAllHiddenFields();
                                if(recievedPrescriptionButton!=null){
                                    recievedPrescriptionButton.setChecked(false);
                                    recievedPrescriptionButton = null;
                                }
                            }
                            else
                                hideAllFieldsExceptRadioMallinckrodt();
                        }
                        else {
                            // A non-gating "yes" sets injectionsStarted to true and applies it
                            // right away instead of waiting for saveEntry.
                            if(isChecked) {
                                injectionsStarted = true;
                                mEditor.putBoolean(INJECTIONS_STARTED, true).apply();
                                if (injectionsStartedButton != null) {
                                    injectionsStartedButton.setChecked(false);
                                    injectionsStartedButton = null;
                                }
                            }
                        }
                    }
                });
            }
            else {
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Other options log their text whether they were checked or unchecked. For
                        // "Dose time", logAnswer turns the text into morning, afternoon, evening
                        // or night. A check also clears any draft-prechecked button reference.
                        if(!field.type.equals("radio-mallinckrodt")) {
                            logAnswer(field, option.option);
                            if(isChecked) {
                                if (recievedPrescriptionButton != null) {
                                    recievedPrescriptionButton.setChecked(false);
                                    recievedPrescriptionButton = null;
                                }
                                if (injectionsStartedButton != null) {
                                    injectionsStartedButton.setChecked(false);
                                    injectionsStartedButton = null;
                                }
                                if (doseTimeButton != null) {
                                    doseTimeButton.setChecked(false);
                                    doseTimeButton = null;
                                }
                            }
                        }
                    }
                });
            }

            // Prechecks options from draft values, keyed by the exact label and option text. For
            // example, a stored doseTime of "evening" checks only the Evening option. For the
            // yes/no questions, a stored false checks "no". The listeners are already attached, so
            // these setChecked calls also run them.
            if(displayingADraft){
                switch(field.label_before) {
                    case "Dose time":
                        switch(option.option) {
                            case "Morning (6:00am to 11:59am)":
                                button.setChecked(doseTime.equalsIgnoreCase("morning"));
                                if(button.isChecked()) {
                                    doseTimeButton = button;
                                    isChecked.add(option.option);
                                }
                                break;
                            case "Afternoon (12:00pm to 5:59pm)":
                                button.setChecked(doseTime.equalsIgnoreCase("afternoon"));
                                if(button.isChecked()) {
                                    doseTimeButton = button;
                                    isChecked.add(option.option);
                                }
                                break;
                            case "Evening (6:00pm to 11:59pm)":
                                button.setChecked(doseTime.equalsIgnoreCase("evening"));
                                if(button.isChecked()) {
                                    doseTimeButton = button;
                                    isChecked.add(option.option);
                                }
                                break;
                            case "Night (12:00am to 5:59am)":
                                button.setChecked(doseTime.equalsIgnoreCase("night"));
                                if(button.isChecked()) {
                                    doseTimeButton = button;
                                    isChecked.add(option.option);
                                }
                                break;
                        }
                        break;
                    case "Have you started your daily injections?":
                        switch(option.option.toLowerCase()){
                            case "yes":
                                button.setChecked(injectionsStarted);
                                if(button.isChecked()) {
                                    injectionsStartedButton = button;
                                    isChecked.add(option.option);
                                }
                                break;
                            case "no":
                                button.setChecked(!injectionsStarted);
                                if(button.isChecked()) {
                                    injectionsStartedButton = button;
                                    isChecked.add(option.option);
                                }
                                break;
                        }
                        break;
                    case "Has your prescription arrived?":
                        switch(option.option.toLowerCase()){
                            case "yes":
                                button.setChecked(recievedPrescription);
                                if(button.isChecked()) {
                                    isChecked.add(option.option);
                                    recievedPrescriptionButton = button;
                                }
                                break;
                            case "no":
                                button.setChecked(!recievedPrescription);
                                if(button.isChecked()) {
                                    isChecked.add(option.option);
                                    recievedPrescriptionButton = button;
                                }
                                break;
                        }
                        break;
                }
            }
            radiogroup.addView(button);
        }

        // Tagged like the label, so the gate hides the group along with its question.
        if(!field.type.equals("radio-mallinckrodt"))
            radiogroup.setTag(HIDEABLE_MARKER);
        formContainer.addView(textView, formContainer.getChildCount() - 1);
        formContainer.addView(radiogroup, formContainer.getChildCount() - 1, parameter);

        // A null label_after throws inside the try and is skipped. The literal text "null" is
        // skipped too.
        try {
            TextView quesText = new TextView(this);
            if(!field.type.equals("radio-mallinckrodt"))
                quesText.setTag(HIDEABLE_MARKER);
            quesText.setText(field.label_after);
            quesText.setLayoutParams(params);
            if (!field.label_after.equals("null"))
                formContainer.addView(quesText, formContainer.getChildCount() - 1);
        } catch (Exception ignored) {

        }

        // Records the question as answered the first time any option in the group changes.
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!amIChecked(field.label_before))
                    isChecked.add(field.label_before);
            }
        });
    }

    /**
     * Builds a dose question: preset mL buttons plus an "Other" number box in the same RadioGroup.
     * Choosing a preset clears the box, and typing in the box unchecks the presets, so only one
     * source sets doseAmount. Every view is tagged, so the gate hides the whole question.
     */
    private void addDoseInput(final Field field) {
        TextView textView = new TextView(this);
        textView.setTag(HIDEABLE_MARKER);
        textView.setTextSize(20);
        textView.setText(field.label_before);
        textView.setLayoutParams(params);

        //Instantiate the container parameter first before editing.
        LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameter.gravity = Gravity.LEFT;
        //Declare the radiogroup.
        final EditText otherText = new EditText(this);
        // otherText is created before the loop because the preset listeners clear it.
        final RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(LinearLayout.VERTICAL);

        for (final FieldOption option : field.options) {
            RadioButton button = new RadioButton(this);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a check does anything here. Unchecking a preset, such as when the Other
                    // box unchecks all presets, leaves doseAmount alone.
                    if (isChecked) {

                        if (doseAmountButton != null) {
                            doseAmountButton.setChecked(false);
                            doseAmountButton = null;
                        }

                        // Dose amounts are stored in mL
                        if (option.option.equals("40 units (0.5mL)"))
                            logAnswer(field, "0.5");
                        else if (option.option.equals("80 units (1.0mL)"))
                            logAnswer(field, "1.0");
                        else if (option.option.equals("120 units (1.5mL)"))
                            logAnswer(field, "1.5");

                        // Clearing the box triggers afterTextChanged with empty text, which that
                        // watcher ignores, so the preset value just logged stays in place.
                        otherText.setText("");
                    }
                }
            });
            // Draft doses are compared as floats. The values 0.5, 1.0 and 1.5 are exact in binary,
            // so == matches a stored "1.0" against 1.0. A stored value such as "1" also parses to
            // 1.0 and checks the 80-unit button.
            if (displayingADraft){
                switch(option.option) {
                    case "40 units (0.5mL)":
                        // The "nothing" default means the draft has no dose saved, so no
                        // preset is checked.
                        button.setChecked(!doseAmount.equals("nothing") && Float.valueOf(doseAmount)==0.5);
                        if(button.isChecked()) {
                            doseAmountButton = button;
                            isChecked.add(option.option);
                        }
                        break;
                    case "80 units (1.0mL)":
                        button.setChecked(!doseAmount.equals("nothing") && Float.valueOf(doseAmount)==1.0);
                        if(button.isChecked()) {
                            doseAmountButton = button;
                            isChecked.add(field.label_before);
                        }
                        break;
                    case "120 units (1.5mL)":
                        button.setChecked(!doseAmount.equals("nothing") && Float.valueOf(doseAmount)==1.5);
                        if(button.isChecked()) {
                            doseAmountButton = button;
                            isChecked.add(field.label_before);
                        }
                        break;
                }
            }
            // Text is set after prechecking. The switch keys on the option text, not on the
            // button.
            button.setText(option.option);
            radioGroup.addView(button);
        }

        // The Other row is added as a child of the radio group, so it sits under the presets. This
        // is also why the uncheck loop below meets a LinearLayout and not only RadioButtons.
        LinearLayout inputAnswerLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView otherLabel = new TextView(this);
        otherLabel.setText("Other: ");
        // A saved draft dose that matched no preset button above is copied into the Other box.
        if(displayingADraft && doseAmountButton == null && !doseAmount.equalsIgnoreCase("nothing")){
            otherText.setText(doseAmount);
            isChecked.add("input_text");
        }
        otherText.setMinimumWidth(200);
        // Accepts digits and a decimal point, so values like "0.75" can be typed. saveEntry later
        // rejects anything above 1.5.
        otherText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams customAnswerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        otherText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text becomes the dose and every preset is unchecked. Empty text,
                // including the clear done by a preset, changes nothing.
                if (!s.toString().equalsIgnoreCase("")) {
                    logAnswer(field, otherText.getText().toString());
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        if (doseAmountButton != null)
                            doseAmountButton.setChecked(false);
                    }
                    // The cast fails on the Other row, the LinearLayout child, and the
                    // ClassCastException is ignored so the loop still reaches the remaining
                    // buttons.
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        try {
                            ((RadioButton) radioGroup.getChildAt(i)).setChecked(false);
                        } catch (ClassCastException e) {}
                    }
                }
            }
        });
        // With width MATCH_PARENT and weight 1, the EditText fills the row space left after the
        // "Other: " label.
        customAnswerParams.weight = 1;
        otherText.setLayoutParams(customAnswerParams);
        otherText.setEnabled(true);
        inputAnswerLayout.addView(otherLabel);
        inputAnswerLayout.addView(otherText);

        radioGroup.addView(inputAnswerLayout);

        radioGroup.setTag(HIDEABLE_MARKER);
        formContainer.addView(textView, formContainer.getChildCount() - 1);
        formContainer.addView(radioGroup, formContainer.getChildCount() - 1, parameter);

        try {
            TextView quesText = new TextView(this);
            quesText.setText(field.label_after);
            quesText.setLayoutParams(params);
            quesText.setTag(HIDEABLE_MARKER);
            if (!field.label_after.equals("null"))
                formContainer.addView(quesText, formContainer.getChildCount() - 1);
        } catch (Exception ignored) {

        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!amIChecked(field.label_before))
                    isChecked.add(field.label_before);
            }
        });

        // Focusing the Other box also counts the question as answered, even before any text is
        // typed.
        otherText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!amIChecked(field.label_before))
                    isChecked.add(field.label_before);
            }
        });


        radioGroup.setTag(HIDEABLE_MARKER);
        otherText.setTag(HIDEABLE_MARKER);
    }

    /**
     * Adds a label and a DatePicker. For a new entry the start date is EXTRA_DIARY_DATE or today,
     * and doseDate is set to it whatever the label is. For a draft, the start date comes from the
     * stored date for this field's label. The date is checked once now and again on every change.
     */
    private void addDateInput(final Field field) {
        TextView quesText = new TextView(this);
        quesText.setTag(HIDEABLE_MARKER);
        quesText.setTextSize(20);
        quesText.setText(field.label_before);
        quesText.setLayoutParams(params);

        final DatePicker datePicker = new DatePicker(this);
        datePicker.setSpinnersShown(false);

        int year = 0;
        int month = 0;
        int day = 0;

        Calendar calendar = Calendar.getInstance();

        // A missing or zero EXTRA_DIARY_DATE leaves the calendar at the current time.
        if (!displayingADraft) {
            if (getIntent().getLongExtra(EXTRA_DIARY_DATE, 0) != 0)
                calendar.setTimeInMillis(getIntent().getLongExtra(EXTRA_DIARY_DATE, 0));

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            doseDate = String.valueOf(calendar.getTimeInMillis());
        } else {
            // With a label that matches neither case, year, month and day stay 0 for init, while
            // checkDate still uses the current date.
            switch(field.label_before) {
                case "Dose date":
                    // The draft value may be "nothing". On NumberFormatException the picker
                    // keeps the current date.
                    try {
                        calendar.setTimeInMillis(Long.valueOf(doseDate));
                    } catch(NumberFormatException ignored) {}
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    year = calendar.get(Calendar.YEAR);
                    break;
                case "Date you received your prescription":
                    try {
                        calendar.setTimeInMillis(Long.valueOf(datePrescriptionRecieved));
                    } catch(NumberFormatException ignored) {}
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    year = calendar.get(Calendar.YEAR);
                    break;
            }
        }

        // Validates and logs the initial date before the picker is initialized, so a valid
        // starting date is recorded even if the user never touches the picker.
        checkDate(calendar, field, datePicker);

        // The local today shadows the field. It is set to midnight of the chosen day and then
        // copied into a fresh Calendar that checkDate can change.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                Calendar today = Calendar.getInstance();
                today.set(Calendar.YEAR, year);
                today.set(Calendar.MONTH, monthOfYear);
                today.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);

                Calendar chosenDate = Calendar.getInstance();
                chosenDate.setTimeInMillis(today.getTimeInMillis());

                checkDate(chosenDate,field,view);
            }
        });

        // Sets the picker's latest day to the end of the current day, so future days cannot be
        // picked.
        Calendar todayEndOfDay = Calendar.getInstance();
        todayEndOfDay.set(Calendar.HOUR_OF_DAY, 23);
        todayEndOfDay.set(Calendar.MINUTE,59);
        todayEndOfDay.set(Calendar.SECOND, 59);
        Date dateEndOfDay = todayEndOfDay.getTime();
        datePicker.setMaxDate(dateEndOfDay.getTime());

        datePicker.setTag(HIDEABLE_MARKER);
        formContainer.addView(quesText, formContainer.getChildCount() - 1);
        formContainer.addView(datePicker, formContainer.getChildCount() - 1);

        try {
            TextView quesText2 = new TextView(this);
            quesText2.setTag(HIDEABLE_MARKER);
            quesText2.setText(field.label_after);
            quesText2.setLayoutParams(params);

            if (!field.label_after.equals("null"))
                formContainer.addView(quesText2, formContainer.getChildCount() - 1);
        } catch (Exception ignored) {

        }
    }

    /**
     * Checks a candidate date against a reference time: EXTRA_TIMESTAMP, or the current time when
     * that extra is 0. The candidate is changed in place to the reference's hour with minutes and
     * seconds zeroed. A passing date is logged; a failing one shows a dialog and resets the picker
     * to the reference date without logging.
     */
    private void checkDate(Calendar today, Field field, DatePicker view) {

        long timestamp = getIntent().getLongExtra(ClinicalViewDiaryActivity.EXTRA_TIMESTAMP,0);
        Date compareDate;

        if (timestamp != 0)
            compareDate = new Date(timestamp);
        else
            compareDate = new Date();

        Calendar timestampCalendar = Calendar.getInstance();
        timestampCalendar.setTimeInMillis(compareDate.getTime());

        // Giving the candidate the reference hour makes a same-day pick compare as not after. For
        // example, with a reference of 14:35, the same day becomes 14:00 and passes, while the
        // next day at 14:00 fails as a future date.
        today.set(Calendar.HOUR_OF_DAY, timestampCalendar.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);

        AlertDialog.Builder alertBuilder = null;

        // The tests run in order, and the first match shows its dialog: a future date; on forms
        // other than "0", a date before the recorded prescription date; a date more than a fixed
        // offset before the reference; a date more than one day before livedate.
        if (today.after(timestampCalendar)) {
            alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(getString(R.string.select_todays_date_clinical));
            alertBuilder.setTitle(getString(R.string.select_date_clinical_title));
            alertBuilder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else if(!mForm.getForm_id().equals("0") && today.getTimeInMillis()<getDatePerscriptionRecieved()){
            alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(getString(R.string.select_todays_date_clinical_past_error));
            alertBuilder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else if (today.getTimeInMillis()<(timestampCalendar.getTimeInMillis())-630000000){
            alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(getString(R.string.select_more_current_date));
            alertBuilder.setTitle(getString(R.string.select_date_clinical_title));
            alertBuilder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else if (today.getTimeInMillis()<(livedate.getTimeInMillis())-86400000){
            alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(getString(R.string.sept11_error));
            alertBuilder.setTitle(getString(R.string.select_date_clinical_title));
            alertBuilder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else
            logAnswer(field, String.valueOf(today.getTimeInMillis()));

        // The picker is moved back to the reference day, but the last logged value is kept,
        // because logAnswer runs only when no test fails.
        if (alertBuilder != null){
            alertBuilder.show();
            view.updateDate(timestampCalendar.get(Calendar.YEAR), timestampCalendar.get(Calendar.MONTH), timestampCalendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Returns the date of the first saved, non-draft form-0 entry whose first answer contains
     * "true". saveAnswersToDiaryEntry stores the prescription-received answer first for form 0.
     * Returns 0 when no entry matches, and then checkDate's prescription test never fails.
     */
    private long getDatePerscriptionRecieved(){
        List<ClinicalDiaryEntry> entries = ClinicalDiaryEntry.findAll(ClinicalDiaryEntry.class);
        for(ClinicalDiaryEntry entry: entries){
            if(!entry.isDraft && entry.form_number == 0 && entry.entryAnswers.get(0).answerText.contains("true")){
               return entry.entrySpecifiedDate.getTime();
            }
        }
        return 0;
    }

    /**
     * Routes an answer by the field's label_before. It sets the matching field and stages the
     * value in mEditor without applying it. The Object type differs per label: the date and
     * dose-time labels cast to String, and the prescription label casts to Boolean. An unknown
     * label does nothing.
     */
    private void logAnswer(Field field, Object answer) {

        switch (field.label_before) {
            case "Date you received your prescription":
                datePrescriptionRecieved = (String) answer;
                mEditor.putString(DATE_PRESCRIPTION_RECIEVED, datePrescriptionRecieved);
                break;
            case "Has your prescription arrived?":
                recievedPrescription = (Boolean) answer;
                mEditor.putBoolean(RECIEVED_PRESCRIPTION, recievedPrescription);
                break;
            case "Have you started your daily injections?":
                injectionsStarted = answer.equals("true");
                mEditor.putBoolean(INJECTIONS_STARTED, injectionsStarted);
                break;
            case "Dose amount":
                doseAmount = String.valueOf(answer);
                mEditor.putString(DOSE_AMOUNT, doseAmount);
                break;
            case "Dose time":
                // Option text is stored as a short word, which the draft prechecking in
                // addRadioInput compares against. Text that matches no case leaves doseTime
                // unchanged, and the old value is written again.
                String choice = (String) answer;
                switch(choice) {
                    case "Afternoon (12:00pm to 5:59pm)":
                        doseTime = "afternoon";
                        break;
                    case "Evening (6:00pm to 11:59pm)":
                        doseTime = "evening";
                        break;
                    case "Night (12:00am to 5:59am)":
                        doseTime = "night";
                        break;
                    case "Morning (6:00am to 11:59am)":
                        doseTime = "morning";
                        break;
                }
                mEditor.putString(DOSE_TIME, doseTime);
                break;
            case "Dose date":
                doseDate = (String) answer;
                mEditor.putString(DOSE_DATE, doseDate);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's home arrow closes the form, and the event is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs four checks first and stops at the first failure with a toast: dose above 1.5 mL; dose
     * date older than a week before today; prescription date older than a week; today before
     * livedate. For example, Other "2" fails and "1.5" passes. "nothing" and null skip the dose
     * and date checks. Only then is the entry built.
     */
    private void saveEntry() {
        if ((doseAmount!=null)&&(!doseAmount.equals("nothing")) && Float.valueOf(doseAmount) > 1.5) {
            Toast.makeText(this, R.string.dose_too_high, Toast.LENGTH_SHORT).show();
        } else if ((doseDate!=null)&&(!doseDate.equals("nothing"))
                && Long.valueOf(doseDate)<(today.getTimeInMillis()- MILLIS_IN_WEEK)) {
            Toast.makeText(this, R.string.dose_date_week, Toast.LENGTH_SHORT).show();
        } else if ((datePrescriptionRecieved!=null)&&(!datePrescriptionRecieved.equals("nothing"))
                && Long.valueOf(datePrescriptionRecieved)<(today.getTimeInMillis()- MILLIS_IN_WEEK)) {
            Toast.makeText(this, R.string.prescrip_week, Toast.LENGTH_SHORT).show();
        } else if (today.getTimeInMillis()<livedate.getTimeInMillis()) {
            Toast.makeText(this, R.string.sept11_error, Toast.LENGTH_SHORT).show();
        } else {

            // Disabled before saving, so a second tap cannot start another save while this one
            // runs.
            submitButton.setEnabled(false);

            final ClinicalDiaryEntry entry = new ClinicalDiaryEntry();
            entry.created = new Date();

            entry.diary = diary;
            entry.contentId = diary.brand.brandId;
            entry.form_name = mForm.formName;
            entry.form_number = Long.valueOf(mForm.form_id);
            // Form "0" is dated by the prescription date and other forms by the dose date. That
            // value must hold a number, or Long.valueOf throws.
            entry.entrySpecifiedDate = mForm.form_id.equals("0") ?
                    new Date(Long.valueOf(datePrescriptionRecieved)) : new Date(Long.valueOf(doseDate));

            // When another entry of the same form has the same day, the user chooses: yes saves
            // anyway, no closes the form without saving.
            if (otherEntriesWithThisDate()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.same_date_message);

                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        commenceSavingOfDiaryEntry(entry);
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                // Writes the staged answers to preferences before saving, so they are kept if the
                // request fails.
                mEditor.apply();
                commenceSavingOfDiaryEntry(entry);
            }
        }
    }

    /**
     * Stores the answers in the entry before any network call. Online, it posts the answer map
     * with the stored credentials and form id; on success it clears the draft, sets the reregister
     * flag, saves the entry and closes. Offline, it saves the entry as a draft and marks the form
     * as a draft.
     */
    private void commenceSavingOfDiaryEntry(final ClinicalDiaryEntry entry) {
        saveAnswersToDiaryEntry(entry);
        if (GenericWebRequestUtil.isInternetConnectionAvailable(this)) {

            // Credentials come from the brand's preferences and default to empty strings.
            String username = mPref.getString("CLINICAL_USERNAME_KEY","");
            String password = mPref.getString("CLINICAL_PASSWORD_KEY","");

            HashMap<String, Object> answers = new HashMap<>();
            buildAnswerMap(answers);

           GenericWebRequestUtil.postUserFormInputsString(this, diary.brand, new GenericWebRequestUtil.WebServiceListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    Toast.makeText(ViewClinicalFormActivity.this, "Form submitted", Toast.LENGTH_SHORT).show();
                    clearDraft();
                    ClinicalViewDiaryActivity.reregisterAlarmAfterFormSubmission = true;
                    entry.save();
                    finish();
                }

                @Override
                public void onFailure(String error) {
                    // On failure the entry is not saved again and the draft values are kept, but
                    // the flag for ClinicalViewDiaryActivity is still set.
                    ClinicalViewDiaryActivity.reregisterAlarmAfterFormSubmission = true;
                    finish();
                    Toast.makeText(ViewClinicalFormActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();

                }
            }, answers, username, password, mForm.form_id);
        } else {
            Toast.makeText(this, getString(R.string.clinical_diary_offline), Toast.LENGTH_SHORT).show();
            // Offline entries are kept with isDraft true. getDatePerscriptionRecieved ignores
            // them.
            entry.isDraft = true;
            entry.save();
            // Only the first draft form id is recorded. Later offline saves leave an existing
            // value in place.
            String draftIdString = mPref.getString(CLINICAL_DRAFT_KEY, "nothing");
            if(draftIdString.equals("nothing")){
                mEditor.putString(CLINICAL_DRAFT_KEY, String.valueOf(mForm.id));
                mEditor.apply();
            }
            // The static draftId and the form's isDraft flag both point at this form until
            // clearDraft resets them.
            draftId = mForm.id;
            mForm.isDraft = true;
            mForm.save();
        }
    }

    /**
     * Resets every draft value to its empty marker: false for the booleans and "nothing" for the
     * strings. It also clears the form's draft state and then applies the changes. After this,
     * loadReminderData sees "nothing", and the prechecking branches skip those values.
     */
    private void clearDraft(){
        mEditor.putBoolean(RECIEVED_PRESCRIPTION, false);
        mEditor.putBoolean(INJECTIONS_STARTED, false);
        mEditor.putString(DOSE_AMOUNT, "nothing");
        mEditor.putString(DOSE_TIME, "nothing");
        mEditor.putString(DOSE_DATE, "nothing");
        mEditor.putString(DATE_PRESCRIPTION_RECIEVED, "nothing");
        mEditor.putString(CLINICAL_DRAFT_KEY, "nothing");
        mForm.isDraft = false;
        mForm.save();
        draftId = null;
        mEditor.apply();
    }

    private boolean otherEntriesWithThisDate() {

        // Returns false only when both dates are missing. Otherwise it parses the date in use:
        // the prescription date on form "0" and the dose date on other forms.
        if (((doseDate==null)||(doseDate.equals("nothing")))&&
                ((datePrescriptionRecieved==null)||(datePrescriptionRecieved.equals("nothing"))))
            return false;

        // Loads every diary entry, drafts included, and filters them in memory.
        List<ClinicalDiaryEntry> entries = ClinicalDiaryEntry.findAll(ClinicalDiaryEntry.class);

        Date specDate = new Date(Long.valueOf(mForm.form_id.equals("0") ? datePrescriptionRecieved : doseDate));

        // A match needs the same form number and the same calendar day, compared by year and day
        // of year. The time of day is ignored. For example, 09:00 and 21:00 on one day match, but
        // 23:50 and 00:10 the next day do not.
        for (ClinicalDiaryEntry entry : entries) {
            if (entry.form_number == Long.valueOf(mForm.form_id)) {
                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();

                c1.setTime(specDate);
                c2.setTime(entry.entrySpecifiedDate);

                if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                        c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR))
                    return true;

            }
        }

        return false;
    }

    /**
     * Fills the request body according to the form name. The initiation form sends the two
     * booleans and the prescription date, and the use form sends the dose date, time and amount.
     * Dates are formatted as MM/dd/yyyy. Any other form name leaves the map empty.
     */
    private void buildAnswerMap(HashMap<String, Object> answers) {

        if (mForm.formName.equals("Acthar Gel Initiation")) {

            answers.put("receivedPrescription", recievedPrescription);
            answers.put("injectionsStarted", injectionsStarted);

            answers.put("datePrescriptionReceived", new SimpleDateFormat("MM/dd/yyyy")
                    .format(new Date(Long.valueOf(datePrescriptionRecieved))));
        } else if (mForm.formName.equals("Acthar Gel Use")) {
            answers.put("doseDate", new SimpleDateFormat("MM/dd/yyyy").format(new Date(Long.valueOf(doseDate))));
            answers.put("doseTime", doseTime);
            answers.put("doseAmount", String.valueOf(doseAmount));
        }
    }

    /**
     * Linear scan for an exact, case-sensitive match. The loop does not stop at the first hit, but
     * the result is the same.
     */
    private boolean amIChecked(String text) {
        boolean ischecked = false;
        for (String a : isChecked) {
            if (a.equals(text))
                ischecked = true;
        }
        return ischecked;
    }

    /**
     * Depth-first walk. Each ViewGroup's tagged descendants are added before the group itself, so
     * a tagged RadioGroup and the tagged EditText inside it are both returned.
     */
    private ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            // The recursion must run before the tag test, because tagged views such as the Other
            // EditText sit inside nested groups.
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }

    /**
     * Rebuilds the entry's answer list from the fields. Form "0" stores prescription received, its
     * date and injections started, and form "1" stores dose date, time and amount. Any other form
     * id saves the entry with no answers. Prescription received must stay first for form 0,
     * because getDatePerscriptionRecieved reads entryAnswers.get(0).
     */
    private void saveAnswersToDiaryEntry(ClinicalDiaryEntry entry) {

        List<ClinicalDiaryEntryAnswer> answers = entry.entryAnswers;
        // Clears earlier answers so a repeated save does not duplicate them.
        answers.clear();
        if (mForm.form_id.equals("0")) {
            ClinicalDiaryEntryAnswer recievedPrescription = new ClinicalDiaryEntryAnswer();
            recievedPrescription.questionText = "Prescription Received: ";
            recievedPrescription.answerText = String.valueOf(this.recievedPrescription);
            recievedPrescription.save();
            entry.save();
            answers.add(recievedPrescription);

            ClinicalDiaryEntryAnswer datePrescriptionRecieved = new ClinicalDiaryEntryAnswer();
            datePrescriptionRecieved.questionText = "Date Prescription Received: ";
            datePrescriptionRecieved.answerText = new SimpleDateFormat("MM/dd/yyyy")
                    .format(new Date(Long.valueOf(this.datePrescriptionRecieved)));
            datePrescriptionRecieved.save();
            answers.add(datePrescriptionRecieved);

            ClinicalDiaryEntryAnswer injectionsStarted = new ClinicalDiaryEntryAnswer();
            injectionsStarted.questionText = "Injections Started: ";
            injectionsStarted.answerText = String.valueOf(this.injectionsStarted);
            injectionsStarted.save();
            entry.save();
            answers.add(injectionsStarted);
        } else if (mForm.form_id.equals("1")) {
            ClinicalDiaryEntryAnswer doseDate = new ClinicalDiaryEntryAnswer();
            doseDate.questionText = "Dose Date: ";
            doseDate.answerText = new SimpleDateFormat("MM/dd/yyyy")
                    .format(new Date(Long.valueOf(this.doseDate)));
            doseDate.save();
            entry.save();
            answers.add(doseDate);

            ClinicalDiaryEntryAnswer doseTime = new ClinicalDiaryEntryAnswer();
            doseTime.questionText = "Dose Time: ";
            doseTime.answerText = String.valueOf(this.doseTime);
            doseTime.save();
            entry.save();
            answers.add(doseTime);

            ClinicalDiaryEntryAnswer doseAmount = new ClinicalDiaryEntryAnswer();
            doseAmount.questionText = "Dose Amount: ";
            doseAmount.answerText = String.valueOf(this.doseAmount);
            doseAmount.save();
            entry.save();
            answers.add(doseAmount);
        }

        // Final save, so the entry is stored even when the form id adds no answers.
        entry.save();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only this request code rebuilds the inputs. Other results are ignored.
        if (requestCode == DIARY_AUTH_CODE)
            setupView();
    }

    /**
     * Returns true without inflating a menu, so the toolbar shows no items, but the home arrow is
     * still handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
