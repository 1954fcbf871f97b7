/*
 * Shows and edits one brand's dosing reminder: instructions, dose, drug photo, start time,
 * message, week interval, pharmacy details, and whether the reminder is enabled. The reminder is
 * fetched once by a web-service task and kept in the reminder field. Every editor dialog writes to
 * that object, saves it and rebuilds the list adapter. Turning the enable toggle on runs
 * _validateForm, then the terms and lock-screen prompts, then the task that schedules the alarms.
 * A launch from a notification may first put a lock screen in front, and back navigation then goes
 * to MainActivity. The same activity opens itself for a supplemental brand, passing the current
 * brand as parent.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.URLImageViewHelper;
import com.dalroto.adapters.ReminderAdapter;
import com.dalroto.adapters.ReminderDoseAdapter;
import com.dalroto.adapters.ReminderSection;
import com.dalroto.audit.AppFeatureAudit;
import com.dalroto.dialogs.DateTimePickerDialog;
import com.dalroto.interfaces.OnGetReminderCompleteListener;
import com.dalroto.model.Brand;
import com.dalroto.model.DoseImageLog;
import com.dalroto.model.DoseTrackerReminder;
import com.dalroto.model.Reminder;
import com.dalroto.model.ReminderDose;
import com.dalroto.utils.ToolbarUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves either a brand's own reminder or, when EXTRA_PARENT_BRAND_ID resolves to a
 * brand, a supplemental reminder whose times come from that parent. The parentBrand null check is
 * what switches both the Time row's picker and the adapter's mode.
 */
public class ReminderActivity extends AppCompatActivity {

    /**
     * Intent extra keys. The brand id is required: onCreate and onNewIntent finish the activity
     * when it resolves to no Brand. The parent id is optional and is read with a default of 0 when
     * absent.
     */
    public static String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
    public static String EXTRA_PARENT_BRAND_ID = "EXTRA_PARENT_BRAND_ID";
    /**
     * When true, back and Up navigation reopen MainActivity instead of simply returning, and a
     * lock screen may be shown before the reminder.
     */
    public static String EXTRA_LAUNCH_FROM_NOTIFICATION = "EXTRA_LAUNCH_FROM_NOTIFICATION";

    /**
     * Toggle that reminderEnableCanceled unchecks when the user backs out of setting up the lock
     * screen during enabling.
     */
    protected ToggleButton currentToggleButton;

    ListView listView;
    /**
     * Request code for the camera capture, matched in onActivityResult to store the returned
     * thumbnail as the drug photo.
     */
    public static int TAKE_DRUG_IMAGE_CAMERA_REQUEST = 1;

    /**
     * Stays null until the web-service task delivers a reminder; onResume and the lock-screen
     * return both use this null check to choose between fetching and just rebuilding the list.
     */
    Reminder reminder;
    /**
     * Non-null only when this screen edits a supplemental reminder; the Time row then offers the
     * parent's dosing times instead of a free date/time picker.
     */
    Brand parentBrand;
    Brand brand;
    ImageView logo;
    ImageView photo;
    ProgressBar progressBar;
    /**
     * Read from the intent in both onCreate and onNewIntent, so a reused instance follows the
     * latest launch.
     */
    boolean launchedFromNotification;

    // Allowed range for the reminder week interval
    private final int MIN_WEEK_INTERVAL = 1;
    /**
     * Inclusive bounds enforced by ReminderIntervalInputListener: 1 through 4 are accepted, 5 is
     * rejected with a "lower" hint and 0 with a "higher" hint.
     */
    private final int MAX_WEEK_INTERVAL = 4;

    // Lock Screen
    boolean alphaParentHasTimeReleasedContent;

    /**
     * Replaced on every refreshListView. Item clicks read its sections by position, so the list
     * must not be clickable before the first refresh has set it.
     */
    ReminderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminder);
        ToolbarUtil.setupToolbar(this);

        launchedFromNotification = getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false);
        // The id defaults to 0 when the extra is missing; if no Brand is found the activity
        // finishes, and the return keeps every later step, which dereferences brand, from running.
        brand = Brand.findById(Brand.class, getIntent().getLongExtra(ReminderActivity.EXTRA_BRAND_ID, 0));
        if(brand == null) {
            finish();
            return;
        }
        // Looked up with 0 when the extra is absent; the result may be null, and later code treats
        // null as an ordinary top-level reminder.
        parentBrand = Brand.findById(Brand.class, getIntent().getLongExtra(ReminderActivity.EXTRA_PARENT_BRAND_ID, 0));

        this.listView = (ListView)this.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(onItemClickListener);
        this.logo = (ImageView)this.findViewById(R.id.reminder_logo);
        this.photo = (ImageView)this.findViewById(R.id.reminder_photo);
        this.progressBar = (ProgressBar)this.findViewById(R.id.reminder_progress_bar);
        // Kept hidden until getReminder starts a fetch.
        this.progressBar.setVisibility(View.INVISIBLE);

        // Lock Screen
        alphaParentHasTimeReleasedContent = this.brand.alphaParentHasTimeReleasedContent();


        // The lock screen is started with request code 15536, which onActivityResult matches to
        // reload or refresh the list once it is dismissed.
        if(launchedFromNotification && LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS"))
            LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so returning from the camera, the image viewer or a supplemental
        // screen logs another access.
        AppFeatureAudit.logDosingReminderAccess(this, brand);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.listView.setVisibility(View.VISIBLE); // Default to visible when returning from lock screen
        // The first resume fetches; later resumes only rebuild the adapter from the reminder
        // already in memory, picking up edits made elsewhere such as a new camera photo.
        if(this.reminder == null) {
            this.getReminder();   // Loaded from web service call
        }
        else {
            this.refreshListView();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event on this screen restarts the LockScreenTask timer.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    @Override
    public void onBackPressed() {
        // A notification launch has no in-app back stack to return to, so MainActivity is started
        // with CLEAR_TOP and the terms flag and this screen finishes.
        if(this.launchedFromNotification) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.EXTRA_SHOW_TERMS_AND_CONDITIONS, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the spinner and starts the fetch; all screen setup that depends on the reminder
     * happens in the callback, not here.
     */
    protected void getReminder() {
        this.progressBar.setVisibility(View.VISIBLE);
        // The task gets the activity only through a WeakReference, and the listener below runs
        // when it completes with either a reminder or null.
        new Reminder.ReminderWebServiceTask(new WeakReference<>(this), this.brand, new OnGetReminderCompleteListener() {
            @Override
            public void onGetReminderComplete(Reminder reminder) {

                if(reminder != null) {
                    ReminderActivity.this.reminder = reminder;
                    // Links the fetched reminder to the parent brand, which may be null for a
                    // top-level reminder.
                    reminder.supplementalParent = parentBrand;

                    /*------------------ Update the dosetracker alarm ---------------*/
                    DoseTrackerReminder.getAlarm(getSharedPreferences(Long.toString(reminder.brand.id), 0)).setBrand(reminder.brand);

                    /*--- Set default photo --*/
                    if (reminder.drugPhotoUri == null) {
                        // No photo has been selected yet, set default photo

                        Context context = getApplicationContext();
                        // We get a handle to our app's resources singleton object
                        Resources res = context.getResources();

                        Uri uri = Uri.parse("android.resource://" + // First get a Uri object that points to the res item
                                res.getResourcePackageName(R.drawable.pillbottle_color) + '/' +
                                res.getResourceTypeName(R.drawable.pillbottle_color) + '/' +
                                res.getResourceEntryName(R.drawable.pillbottle_color));

                        reminder.drugPhotoUri = uri.toString();
                    }


                    // The list is built only after the default photo is filled in so the adapter
                    // sees it; invalidating the menu lets it reflect the loaded reminder.
                    refreshListView();
                    supportInvalidateOptionsMenu();
                    ReminderActivity.this.progressBar.setVisibility(View.INVISIBLE);

                    ReminderDose selectedDose = reminder.getSelectedDose();
                    // The selected dose's local image, when present, overrides the photo view.
                    if (selectedDose != null && selectedDose.photoLocalPath != null) {
                        photo.setImageURI(Uri.parse(selectedDose.photoLocalPath));
                    }
                    // The banner is fetched from the alpha parent's logo URL only when the
                    // reminder asks for it; otherwise the logo view takes no space.
                    if(reminder.showBrandBanner) {
                        URLImageViewHelper.setUrlDrawable(logo, brand.alphaParentLogo().getBannerImageURL(ReminderActivity.this));
                    }
                    else {
                        logo.setVisibility(View.GONE);
                    }
                }
                else {
                    // Generic error message
                    Toast.makeText(ReminderActivity.this,
                        ReminderActivity.this.getString(R.string.problem_reminder_configuration),
                        Toast.LENGTH_SHORT).show();
                    // A null reminder means nothing can be edited, so a generic toast is shown and
                    // the screen closes.
                    finish();
                }
            }
        }).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Numeric prompt used for the week interval. The result goes to the callback: OK passes the
     * parsed number, or defaultValue when parsing fails, and Cancel calls onCancelled.
     */
    private void showIntegerInputDialog(final IntegerInputListener callback, final int defaultValue) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);
        alert.setTitle(R.string.week_interval);

        alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty or unparsable text reaches the listener as defaultValue, so the listener
                // must treat that value as invalid.
                callback.onValueEntered(ReminderActivity.this.toInt(input.getText().toString(), defaultValue));
            }
        });

        alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.onCancelled();
            }
        });
        alert.create().show();
    }

    /**
     * Returns defaultValue when parsing fails for any reason. For example "3" gives 3, while "",
     * "abc" and "99999999999" (beyond int range) all give defaultValue.
     */
    private int toInt(String string, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(string);
        }catch(Exception ignore) {}
        return defaultValue;
    }

    private void showInvalidInputDialog(boolean inputValueWasTooHigh, DialogInterface.OnClickListener onDismissListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.invalid_input);
        // The word substituted into the message tells the user which way to correct: "lower" when
        // the value exceeded the maximum, "higher" in every other rejected case, including empty
        // input.
        alert.setMessage(getString(R.string.invalid_dosing_input_description, inputValueWasTooHigh ? "lower" : "higher"));
        alert.setPositiveButton(R.string.button_ok, onDismissListener);
        alert.create().show();
    }

    /**
     * Free-text editor for the Rx number. The same pattern is repeated for pharmacist name, phone
     * number and instructions: prefill the current value, and on OK save and rebuild only when the
     * text is non-empty.
     */
    protected void showRxNumberAlert() {
        final EditText input = new EditText(this);
        input.setSingleLine(false);
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        if(this.reminder.rxNumber != null) {
            input.setText(this.reminder.rxNumber);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.instructions)
                .setMessage(this.getString(R.string.reminder_rx_number))
                .setView(input)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Empty input keeps the existing value unchanged and just repeats the
                        // prompt as a toast, so a field cannot be cleared through this dialog.
                        if(input.getText() != null && input.getText().length() > 0) {
                            reminder.rxNumber = input.getText().toString();
                            reminder.save();
                            refreshListView();
                        }
                        else {
                            Toast.makeText(ReminderActivity.this, R.string.reminder_rx_number, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null).show();
    }

    protected void showPharmacistNameAlert() {
        final EditText input = new EditText(this);
        input.setSingleLine(false);
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        if(this.reminder.pharmacistName != null) {
            input.setText(this.reminder.pharmacistName);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.instructions)
                .setMessage(this.getString(R.string.reminder_pharmacist_name))
                .setView(input)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(input.getText() != null && input.getText().length() > 0) {
                            reminder.pharmacistName = input.getText().toString();
                            reminder.save();
                            refreshListView();
                        }
                        else {
                            Toast.makeText(ReminderActivity.this, R.string.reminder_pharmacist_name, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null).show();
    }

    protected void showPhoneNumberAlert() {
        final EditText input = new EditText(this);
        input.setSingleLine(false);
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        if(this.reminder.phoneNumber != null) {
            input.setText(this.reminder.phoneNumber);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.instructions)
                .setMessage(this.getString(R.string.reminder_phone_number))
                .setView(input)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(input.getText() != null && input.getText().length() > 0) {
                            reminder.phoneNumber = input.getText().toString();
                            reminder.save();
                            refreshListView();
                        }
                        else {
                            Toast.makeText(ReminderActivity.this, R.string.reminder_phone_number, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null).show();
    }

    protected void showInstructionInputAlert() {
        final EditText input = new EditText(this);
        input.setSingleLine(false);
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        if(this.reminder.instructions != null) {
            input.setText(this.reminder.instructions);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.instructions)
                .setMessage(this.getString(R.string.instructions_message))
                .setView(input)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(input.getText() != null && input.getText().length() > 0) {
                            reminder.instructions = input.getText().toString();
                            reminder.save();
                            refreshListView();
                        }
                        else {
                            Toast.makeText(ReminderActivity.this, R.string.reminder_enter_instructions, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null).show();
    }


    protected void showDrugPhotoInputDialog() {
        // The switch below dispatches on position, so this array's order (view, take, default,
        // cancel) must stay aligned with its cases.
        final String [] items = new String [] {getString(R.string.view_photo), getString(R.string.take_photo), getString(R.string.use_default_image), getString(R.string.button_cancel)};
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch(item) {
                            case 0:
                                viewReminderDrugImage();
                                break;
                            case 1: {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // No output file is passed, so the camera returns only a small
                                // bitmap in the result's "data" extra, which onActivityResult
                                // stores.
                                ReminderActivity.this.startActivityForResult(intent, TAKE_DRUG_IMAGE_CAMERA_REQUEST);
                                break;
                            }
                            case 2: {
                                Context context = getApplicationContext();
                                // We get a handle to our app's resources singleton object
                                Resources res = context.getResources();

                                Uri uri = Uri.parse("android.resource://" + // First get a Uri object that points to the res item
                                        res.getResourcePackageName(R.drawable.pillbottle_color) + '/' +
                                        res.getResourceTypeName(R.drawable.pillbottle_color) + '/' +
                                        res.getResourceEntryName(R.drawable.pillbottle_color));

                                // Unlike the default set in getReminder, this choice is saved at
                                // once.
                                reminder.drugPhotoUri = uri.toString();
                                reminder.save();
                                refreshListView();
                                break;
                            }
                            case 3: {
                                dialog.dismiss();
                                break;
                            }
                        }

                    }
                }).show();
    }

    /**
     * Prefers the selected dose's local image when it is non-empty and falls back to the
     * reminder's drug photo URI, which may be the bundled default.
     */
    protected void viewReminderDrugImage() {
        // Selected Dose
        ReminderDose selectedDose = reminder.getSelectedDose();
        // Default to selected dose image
        String imagePath = selectedDose != null && selectedDose.photoLocalPath != null && selectedDose.photoLocalPath.length() > 0 ? selectedDose.photoLocalPath : reminder.drugPhotoUri;

        Intent intent = new Intent(ReminderActivity.this, ViewImageActivity.class);
        intent.putExtra(ViewImageActivity.EXTRA_IMAGE_PATH, imagePath);
        ReminderActivity.this.startActivity(intent);
    }

    protected void showMessageInputAlert() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        if(this.reminder.message != null) {
            input.setText(this.reminder.message);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.message)
                .setView(input)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(input.getText() != null && input.getText().length() > 0) {
                            reminder.message = input.getText().toString();
                            reminder.save();
                            refreshListView();
                        }
                        else {
                            Toast.makeText(ReminderActivity.this, R.string.reminder_enter_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null).show();
    }

    protected void showAMPMTimePicker() {

        final List<CharSequence> items = new ArrayList<>();
        // Requires parentBrand to be set; the item click handler calls this only in that case.
        final Reminder parentReminder = parentBrand.getReminder();

        // Stays -1, so no item is pre-selected, when the reminder has no start time or it matches
        // none of the parent's times.
        int checked = -1; // None

        // Offers at most four of the parent's dosing times, fetched with 1-based indexes. With
        // timesPerDay of 2, for example, only times 1 and 2 are listed.
        if(parentReminder.timesPerDay > 0) {
            Date time = parentReminder.getDosingTime(1);
            items.add(parentReminder.getDoseString(time));
            // The match uses exact Date equality, so a start time that differs by even a
            // millisecond leaves the item unchecked.
            if(this.reminder.startTime != null && time.compareTo(this.reminder.startTime) == 0) {
                checked = 0; // Index of first item
            }
        }

        if(parentReminder.timesPerDay > 1) {
            Date time = parentReminder.getDosingTime(2);
            items.add(parentReminder.getDoseString(time));
            if(this.reminder.startTime != null && time.compareTo(this.reminder.startTime) == 0) {
                checked = 1;    // Index of second item
            }
        }

        if(parentReminder.timesPerDay > 2) {
            Date time = parentReminder.getDosingTime(3);
            items.add(parentReminder.getDoseString(time));
            if(this.reminder.startTime != null && time.compareTo(this.reminder.startTime) == 0) {
                checked = 2;
            }
        }

        if(parentReminder.timesPerDay > 3) {
            Date time = parentReminder.getDosingTime(4);
            items.add(parentReminder.getDoseString(time));
            if(this.reminder.startTime != null && time.compareTo(this.reminder.startTime) == 0) {
                checked = 3;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(items.toArray(new CharSequence[0]), checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List positions are 0-based while getDosingTime is 1-based, hence which + 1. This
                // path does not call adjustSupplementalDosingStartTimeIfApplicable.
                setReminderStartTime(parentReminder.getDosingTime(which + 1));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    protected void showDosePickerDialog(){

        // The adapter builds the rows that the click handler below indexes into getOrderedDoses.
        final ReminderDoseAdapter adapter = new ReminderDoseAdapter(this, this.reminder);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (this.reminder.notice != null && this.reminder.notice.length() > 0) {
            // Show notice as alert title
            builder.setTitle(this.reminder.notice);
        }

        // Starts with no item checked (-1).
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Relies on the adapter's row order matching getOrderedDoses(); position which
                // picks the dose whose id is saved.
                ReminderDose selectedDose = reminder.getOrderedDoses()[which];
                reminder.selectedDoseId = selectedDose.id;
                reminder.save();
                refreshListView();
                supportInvalidateOptionsMenu();

                // The photo view changes only when the dose has both a remote photo URL and a
                // local path; otherwise the previous image stays.
                if (selectedDose.photoURL != null && selectedDose.photoURL.length() > 0 && selectedDose.photoLocalPath != null) {
                    photo.setImageURI(Uri.parse(selectedDose.photoLocalPath));
                }

                dialog.dismiss();
            }
        });
        builder.show();
    }

    // Time picker
    protected void showDateTimePicker(Date date) {
        // The listeners below change this calendar, so every field they do not set keeps the value
        // from the initial date.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Dialog dialog = null;
        // A null picker type falls back to the combined date and time dialog.
        if(this.reminder.datePickerType == null || this.reminder.datePickerType.equals(Reminder.DatePickerType.DateTime.toString())) {
            DateTimePickerDialog.OnDateTimeSetListener listener = new DateTimePickerDialog.OnDateTimeSetListener() {
                @Override
                public void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, int year, int month, int day, int hourOfDay, int minute) {
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DATE, day);
                    cal.set(Calendar.YEAR, year);
                    Date date = new Date(cal.getTimeInMillis());

                    // Called before setReminderStartTime so that the reminder still holds its old
                    // start time, which the supplemental offset is computed from.
                    adjustSupplementalDosingStartTimeIfApplicable(date);
                    setReminderStartTime(date);
                }
            };

            dialog  = new DateTimePickerDialog(this, listener, date, false) {
            };
        }
        else if(this.reminder.datePickerType.equals(Reminder.DatePickerType.Time.toString())) {
            // Time mode changes only hour and minute, so the day remains that of the date the
            // picker was opened with.
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    adjustSupplementalDosingStartTimeIfApplicable(new Date(cal.getTimeInMillis()));
                    setReminderStartTime(new Date(cal.getTimeInMillis()));
                }
            };

            dialog = new TimePickerDialog(this, listener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false) {
            };
        }
        else if(this.reminder.datePickerType.equals(Reminder.DatePickerType.Date.toString())) {
            // Date mode resets the time to midnight, so a date-only reminder starts at
            // 00:00:00.000 of the chosen day.
            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DATE, day);
                    cal.set(Calendar.YEAR, year);
                    Date date = new Date(cal.getTimeInMillis());

                    adjustSupplementalDosingStartTimeIfApplicable(date);
                    setReminderStartTime(date);
                }
            };

            dialog = new DatePickerDialog(this, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) {

            };
        }

        // Unknown picker types show no dialog
        if(dialog != null) {
            // A picker type matching none of the three branches leaves dialog null and nothing is
            // shown.
            dialog.setTitle(R.string.please_choose_a_time);
            dialog.show();
        }
    }

    /**
     * Saves the new start time and, if the reminder is already enabled, reruns the enable task so
     * the alarms are rescheduled for the new time before the list is rebuilt.
     */
    protected void setReminderStartTime(Date startTime) {
        reminder.setStartTime(startTime);
        reminder.save();
        if (reminder.enabled) {
            // Already enabled just reschedule
            runEnableTimeReleasedContentTask();
        }

        refreshListView();
    }

    /**
     * Moves the supplemental reminder by the same change applied to the brand. It needs the
     * brand's old start time still in this.reminder and both reminders present; seconds and
     * milliseconds are dropped before the offset is taken.
     */
    protected void adjustSupplementalDosingStartTimeIfApplicable(Date newTime) {
        // If we have a supplemental dosing reminder set up and the brand time changes, we change the supplemental time.
        // This maintains a relationship between brand and sup time
        if(this.reminder.supplementalBrand != null && this.reminder.startTime != null) {
            // Start time has changed for brand, check supplemental
            Reminder supReminder = this.reminder.supplementalBrand.getReminder();
            if (supReminder != null && supReminder.startTime != null) {

                // First get original difference (between reminder.brand time and reminder.supplemental time)
                Calendar calendar = Calendar.getInstance();

                calendar.setTime(this.reminder.startTime);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date brandTime = calendar.getTime();

                calendar.setTime(supReminder.startTime);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date supTime = calendar.getTime();

                // Calculate difference of brand and sup time
                long difference = (supTime.getTime() - brandTime.getTime()) / 1000;

                // Now set new time for supplemental taking brand into account
                calendar.setTime(newTime);
                // The difference is supplemental minus brand in whole seconds, added to the new
                // brand time. For example, brand 10:00 and supplemental 09:00 give -3600, so a new
                // brand time of 11:00 sets the supplemental to 10:00.
                calendar.add(Calendar.SECOND, safeLongToInt(difference));

                // Only the supplemental start time is saved here; its alarms are not rescheduled
                // by this method.
                supReminder.startTime = calendar.getTime();
                supReminder.save();
            }
        }
    }

    /**
     * Narrows a long to int or throws IllegalArgumentException; for example 3,000,000,000 throws,
     * while any offset under about 68 years in seconds fits.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    protected void refreshListView() {
        // The third argument tells the adapter whether this is a supplemental screen. The toggle
        // listener is attached here because every refresh creates a new adapter.
        this.adapter = new ReminderAdapter(this, reminder, this.parentBrand != null, new View.OnClickListener() {
            public void onClick(View view) {
                // A ToggleButton flips its state before onClick runs, so isChecked here is the
                // state the user just chose.
                enabledButtonPressed((ToggleButton) view, ((ToggleButton) view).isChecked());
            }
        });

        this.listView.setAdapter(adapter);
    }

    /**
     * Turning on requires a valid form, then one-time agreement to the backup terms, then
     * enableTimeReleasedContent. Turning off always disables and removes alarms, and additionally
     * disables timed content when the form is still valid and the brand ties reminders to it.
     */
    protected void enabledButtonPressed(final ToggleButton view, boolean isChecked) {
        currentToggleButton = view;
        if (isChecked) {
            // Errors are shown because the user is actively enabling; a failed check leaves the
            // reminder off and unchecks the toggle.
            if (this._validateForm(true)) {

                //------------------- Agree to the Back Up Reminder Terms -------------------//
                if (!this.reminder.agreed) {
                    // show dialog asking to accept the backup reminder notice
                    new AlertDialog.Builder(this)
                            .setTitle(this.getString(R.string.backup_reminder_title))
                            .setMessage(this.getString(R.string.backup_reminder_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                                // Agreement is saved before enabling so the terms dialog is not
                                // shown again on later enables.
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    reminder.agreed = true;
                                    reminder.save();
                                    enableTimeReleasedContent();
                                }
                            })
                            .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Declining leaves the reminder off, unchecks the toggle and
                                    // logs a disable.
                                    setReminderAsDisabled(view);
                                }
                            }).create().show();
                } else {
                    // User has already agreed earlier, just enable notification
                    enableTimeReleasedContent();
                }
            } else {
                setReminderAsDisabled(view);
            }
        } else {
            // Alarms are removed after the disabled state is saved. The silent validation that
            // follows only decides whether timed content should be disabled as well.
            this.setReminderAsDisabled(view);
            reminder.removeAlarms(ReminderActivity.this);
            // Cancel Notifications
            if (this._validateForm(false) && reminder.brand.areRemindersTiedToTimedRelease) {
                disableTimeReleasedContent();
            }
        }
    }

    /**
     * Persists the off state, forces the toggle off and also switches off the brand's dose image
     * log, if one exists, logging each disable.
     */
    private void setReminderAsDisabled(ToggleButton view) {
        reminder.enabled = false;
        reminder.save();
        view.setChecked(false);
        AppFeatureAudit.logDosingReminderDisable(this, brand);
        DoseImageLog doseImageLog = brand.getDoseImageLog();
        if(doseImageLog != null) {
            AppFeatureAudit.logDoseImageLogDisable(this, brand);
            doseImageLog.enabled = false;
            doseImageLog.save();
        }
    }

    /**
     * Checks the reminder in a fixed order and returns false at the first failure, so at most one
     * alert is shown per call. With showErrors false it is a silent completeness test.
     */
    protected boolean _validateForm(boolean showErrors) {

        // Instructions selected
        if(this.reminder.showInstructions && this.reminder.instructions == null) {

            if (showErrors)
                new AlertDialog.Builder(this)
                        .setMessage(R.string.reminder_enter_instructions)
                        .setNegativeButton(R.string.dismiss, null).show();

            return false;
        }

        // Week Interval Indicated
        if(this.reminder.isUserConfigurable) {
            // A weekInterval of 0 counts as not yet chosen for user-configurable reminders.
            if(this.reminder.weekInterval == 0) {

                if (showErrors)
                    new AlertDialog.Builder(this)
                        .setMessage(R.string.reminder_enter_interval)
                        .setNegativeButton(R.string.dismiss, null).show();

                return false;
            }
        }

        // Dose selected
        if(this.reminder.showDosingImages && this.reminder.selectedDoseId == 0) {

            // For example, a doseLabel of "Tablet" yields "tablet" in the message, and a missing
            // label yields "dose".
            if (showErrors) {
                String doseDescription;
                if (this.reminder.doseLabel != null) {
                    doseDescription = this.reminder.doseLabel.toLowerCase(Locale.US);
                } else {
                    doseDescription = "dose";
                }

                String label = String.format(getResources().getString(R.string.please_choose_a_dose), doseDescription);

                new AlertDialog.Builder(this)
                        .setMessage(label)
                        .setNegativeButton(R.string.dismiss, null).show();
            }

            return false;
        }

        // Time Selected
        if(this.reminder.startTime == null) {

            if (showErrors)
                new AlertDialog.Builder(this)
                        .setMessage(R.string.reminder_choose_time)
                        .setNegativeButton(R.string.dismiss, null).show();

            return false;
        }

        // Message Selected
        if(this.reminder.message == null || this.reminder.message.length() == 0) {

            if (showErrors)
                new AlertDialog.Builder(this)
                        .setMessage(R.string.reminder_enter_message)
                        .setNegativeButton(R.string.dismiss, null).show();

            return false;
        }


        /* Supplemental Dosing Reminder */
        if (this.reminder.supplementalBrand != null) {

            // The supplemental reminder must also be complete, so its dose, time and message are
            // checked in that order.
            Resources res = getResources();

            // Cache the reminder
            final Reminder supplementalReminder = this.reminder.supplementalBrand.getReminder();

            /*** Dose selected ***/
            if (supplementalReminder == null || supplementalReminder.selectedDoseId == 0) {

                if (showErrors) {
                    String header = "";
                    // The supplemental header is lowercased for the dose message but passed
                    // unchanged to the time and message prompts below.
                    if (this.reminder.supplementalDosingHeader != null)
                        header = this.reminder.supplementalDosingHeader.toLowerCase();

                    String doseDescription;
                    if (supplementalReminder != null && supplementalReminder.doseLabel != null) {
                        doseDescription = supplementalReminder.doseLabel.toLowerCase();
                    } else {
                        doseDescription = "dose";
                    }

                    // Fills two placeholders: the dose description first, then the header, which
                    // is empty when none is set.
                    String label = String.format(res.getString(R.string.choose_supplemental_dose), doseDescription, header);

                    new AlertDialog.Builder(this)
                            .setMessage(label)
                            .setNegativeButton(R.string.dismiss, null).show();
                }

                return false;
            }

            /*** Time Selected ***/
            if (supplementalReminder.startTime == null) {

                if (showErrors) {
                    String label = String.format(res.getString(R.string.choose_supplemental_time), this.reminder.supplementalDosingHeader);
                    new AlertDialog.Builder(this)
                            .setMessage(label)
                            .setNegativeButton(R.string.dismiss, null).show();
                }

                return false;
            }

            /*** Message Selected ***/
            if (supplementalReminder.message == null || supplementalReminder.message.length() == 0) {

                if (showErrors) {
                    String label = String.format(res.getString(R.string.choose_supplemental_message), this.reminder.supplementalDosingHeader);
                    new AlertDialog.Builder(this)
                            .setMessage(label)
                            .setNegativeButton(R.string.dismiss, null).show();
                }

                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up follows the same notification rule as back, but here the activity finishes in every
        // case.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(this.launchedFromNotification) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra(MainActivity.EXTRA_SHOW_TERMS_AND_CONDITIONS, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                break;
        }

        // Returns false even after Up has been handled.
        return false;
    }

    /**
     * Enabling requires the recents-and-bookmarks lock to be set up. If it is not, the user must
     * configure it or cancel, and the enable continues only once a configuration result arrives;
     * otherwise the task runs at once.
     */
    protected void enableTimeReleasedContent() {
        if(!LockScreen.isRecentsAndBookmarksEnabled(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.reminder_set_password_title)
                    .setMessage(R.string.reminder_set_password_text_clinical)
                    .setCancelable(false)
                    .setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The lock-screen setup is started for a result, and onActivityResult
                            // either resumes the enable or cancels it.
                            LockScreen.showConfigureLockScreenForResult(ReminderActivity.this, "LOCK_TYPE_RECENTS_BOOKMARKS");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling here leaves the reminder disabled and unchecks the stored
                            // toggle.
                            reminderEnableCanceled();
                        }
                    }).show();
        }
        else {
            this.runEnableTimeReleasedContentTask();
        }
    }

    private void reminderEnableCanceled() {
        if(reminder != null) {
            // Skipped while no reminder is loaded, because setReminderAsDisabled writes to it.
            this.setReminderAsDisabled(currentToggleButton);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of configuring the lock screen
        if (requestCode == 7483) {
            // A successful configuration resumes the enable; a cancelled one undoes it. Other
            // result codes do nothing.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    this.runEnableTimeReleasedContentTask();
                    break;
                case Activity.RESULT_CANCELED:
                    reminderEnableCanceled();
                    break;
            }
        } else if (requestCode == TAKE_DRUG_IMAGE_CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                try {
                    // Reads the thumbnail bitmap the camera placed in the "data" extra.
                    Bitmap image = (Bitmap) data.getExtras().get("data");
                    // The file is named after the reminder id, so a new photo replaces the
                    // previous one for the same reminder.
                    String filename = String.valueOf(reminder.id) + ".jpg";
                    // Written at JPEG quality 100 to the app's private files directory, and its
                    // file URI becomes the drug photo.
                    FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                    image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    Uri uri = Uri.fromFile(new File(getFilesDir(), filename));
                    reminder.drugPhotoUri = uri.toString();
                    // No refresh is called here; the list is rebuilt when the activity resumes,
                    // because reminder is already set.
                    reminder.save();

                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Backing out of the camera reopens the photo options instead of leaving the user
                // on the list.
                showDrugPhotoInputDialog();
            }
        } else if (requestCode == ViewBrandActivity.authRequestCode) {
            // Returning from the lock screen
            this.listView.setVisibility(View.VISIBLE);
            // Same fetch-or-refresh choice as onResume, made when the lock screen started with
            // 15536 returns.
            if(this.reminder == null) {
                this.getReminder();   // Loaded from web service call
            }
            else {
                this.refreshListView();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent makes every getIntent call below read the new launch's
        // extras.
        this.setIntent(intent);

        this.launchedFromNotification = getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false);

        // Lock Screen
        if(getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false) && LockScreen.isRecentsAndBookmarksEnabled(this)) {
            // Here the lock is shown only when recents-and-bookmarks locking is enabled, using the
            // same request code as in onCreate.
            LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
        }

        // The reminder field is cleared, so onResume fetches the reminder for this brand rather
        // than showing the one already in memory.
        brand = Brand.findById(Brand.class, getIntent().getLongExtra(ReminderActivity.EXTRA_BRAND_ID, 0));
        if(brand == null) {
            finish();
            return;
        }
        reminder = null;

        parentBrand = Brand.findById(Brand.class, getIntent().getLongExtra(ReminderActivity.EXTRA_PARENT_BRAND_ID, 0));

        // Set Alpha Parent Value
        alphaParentHasTimeReleasedContent = brand.alphaParentHasTimeReleasedContent();
    }


    /**
     * Marks the reminder enabled and logs the change only when it was previously off, so
     * reschedules from setReminderStartTime do not log again.
     */
    protected void runEnableTimeReleasedContentTask() {
        if (!this.reminder.enabled) {
            this.reminder.enabled = true;
            AppFeatureAudit.logDosingReminderEnable(this, brand);
        }

        // The progress dialog cannot be cancelled; it is dismissed only in the completion callback
        // below.
        final ProgressDialog dialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true, false);

        Brand.enableTimeReleasedContent(new WeakReference<>(this), new Brand.OnEnableTimeReleasedContentListener() {
            @Override
            public void onEnable() {
                // Scheduling and saving run only after the brand's timed content is enabled, using
                // the application context rather than the activity.
                Reminder.scheduleAndSave(new WeakReference<>(getApplicationContext()), reminder);
                dialog.dismiss();
            }
        }, brand);
    }

    protected void disableTimeReleasedContent() {
        // Without alpha-parent timed content nothing happens; otherwise the user must confirm
        // before the disable task runs.
        if(this.alphaParentHasTimeReleasedContent) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.disable_reminder)
                    .setCancelable(false)
                    .setPositiveButton(R.string.disable, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                           runDisableTimeReleasedContentTask();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancelling only closes the dialog; the reminder stays disabled and its
                        // alarms are already removed.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * Shows a blocking progress dialog until the brand's disable call reports back through the
     * listener.
     */
    protected void runDisableTimeReleasedContentTask() {
        final ProgressDialog dialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true, false);

        Brand.disableTimeReleasedContent(new WeakReference<>(this), new Brand.OnEnableTimeReleasedContentListener() {
            @Override
            public void onEnable() {
                dialog.dismiss();
            }
        }, brand);
    }

    /**
     * Validates the entered week interval. Rejected values show the invalid-input dialog, whose OK
     * reopens the prompt with this same listener, so the user loops until a valid value or Cancel.
     */
    private class ReminderIntervalInputListener implements IntegerInputListener {
        private final int DEFAULT_VALUE;
        public ReminderIntervalInputListener(int defaultValue) {
            DEFAULT_VALUE = defaultValue;
        }
        @Override
        public void onValueEntered(int weekInterval) {
            // DEFAULT_VALUE is what empty or unparsable input becomes, so it is rejected too. With
            // the default of -1, typing 2 is stored, while an empty entry or 0 gives the "higher"
            // hint.
            if(weekInterval < MIN_WEEK_INTERVAL || weekInterval > MAX_WEEK_INTERVAL || weekInterval == DEFAULT_VALUE) {
                showInvalidInputDialog(weekInterval > MAX_WEEK_INTERVAL, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showIntegerInputDialog(ReminderIntervalInputListener.this, DEFAULT_VALUE);
                    }
                });
            } else {
                // The interval is set in memory, the list rebuilt, and then scheduleAndSave is
                // given the activity's reminder.
                reminder.weekInterval = weekInterval;
                refreshListView();
                Reminder.scheduleAndSave(new WeakReference<>(ReminderActivity.this), reminder);
            }
        }
        @Override
        public void onCancelled() { }
    }

   /**
    * Callback for showIntegerInputDialog: one method receives the parsed or default value and the
    * other reports Cancel.
    */
   private interface IntegerInputListener {
        void onValueEntered(int integer);
        void onCancelled();
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Maps the clicked row to its section through the adapter built by the latest
            // refreshListView.
            Integer section = (Integer)ReminderActivity.this.adapter.getSections().get(position);

            if(section == ReminderSection.Instructions.getValue()) {
                showInstructionInputAlert();
            } else if(section == ReminderSection.Doses.getValue()) {
                showDosePickerDialog();
            } else if(section == ReminderSection.DrugImage.getValue()) {
                // If image already taken, show image, otherwise show image picker
                // Selected Dose
                ReminderDose selectedDose = reminder.getSelectedDose();
                // An existing dose image opens the viewer directly; otherwise the photo options
                // dialog is shown.
                if(selectedDose != null && selectedDose.photoLocalPath != null && selectedDose.photoLocalPath.length() > 0) {
                    viewReminderDrugImage();
                }
                else {
                    showDrugPhotoInputDialog();
                }
            } else if(section == ReminderSection.Time.getValue()) {
                // Supplemental screens pick one of the parent's dosing times; top-level reminders
                // use the free picker.
                if (parentBrand != null) {
                    showAMPMTimePicker();
                } else {
                    // Default value every time wheel opens
                    Date initialDate = new Date();
                    // The picker opens at the saved start time; with none set, it opens today at
                    // 12:00.
                    if (ReminderActivity.this.reminder.startTime != null) {
                        // If reminder has a time set update to that time
                        initialDate = ReminderActivity.this.reminder.startTime;
                    } else {
                        // Default start time of 12 PM when the reminder has no time yet
                        int hours = 12;
                        // Only hours and minutes are changed, so seconds and milliseconds still
                        // come from the current clock; the picker listeners reset them to zero.
                        initialDate.setHours(hours);
                        initialDate.setMinutes(0);
                    }
                    showDateTimePicker(initialDate);
                }
            } else if(section == ReminderSection.Message.getValue()) {
                showMessageInputAlert();
            }
            else if(section == ReminderSection.SupplementalDosing.getValue()) {
                // Opens a new instance of this activity for the supplemental brand, passing the
                // current brand as its parent, which puts it in supplemental mode.
                Intent intent = new Intent(ReminderActivity.this, ReminderActivity.class);
                intent.putExtra(ReminderActivity.EXTRA_BRAND_ID, reminder.supplementalBrand.id);
                intent.putExtra(ReminderActivity.EXTRA_PARENT_BRAND_ID, reminder.brand.id);
                startActivity(intent);
            }
            else if(section == ReminderSection.rxNumber.getValue()) {
                showRxNumberAlert();
            }
            else if(section == ReminderSection.pharmacistName.getValue()) {
                showPharmacistNameAlert();
            }
            else if(section == ReminderSection.phoneNumber.getValue()) {
                showPhoneNumberAlert();
            }
            else if(section == ReminderSection.IsUserConfigurable.getValue()) {

                // Both the listener's rejected value and the dialog's fallback are -1, so empty
                // input is always treated as invalid.
                showIntegerInputDialog(new ReminderIntervalInputListener(-1), -1);
            }
        }
    };
}
