/*
 * Shows and edits the medication reminder tied to one Brand, whose id comes from an intent extra.
 * onCreate loads the brand, or finishes if there is none. Each onResume fetches dose info through
 * GenericReminder.getDrugInfoFromWebServiceSynchronously; its callback loads the brand's reminder,
 * or creates and saves a default one, and then builds the list adapter. Taps on list rows open
 * dialogs that write into the shared genericReminder, save it and rebuild the adapter. The
 * adapter's toggle runs validation, a backup alert and a lock-screen check, then schedules. Edits
 * to times, days or frequency turn the reminder off and remove its alarms. genericReminder and
 * dosingInfo stay null until the first callback, and the row handlers assume both are set.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.URLImageViewHelper;
import com.dalroto.URLImageViewHelperListener;
import com.dalroto.adapters.GenericReminderAdapter;
import com.dalroto.adapters.GenericReminderDoseAdapter;
import com.dalroto.dialogs.DateTimePickerDialog;
import com.dalroto.interfaces.OnGetGenericReminderDrugInfoCompleteListener;
import com.dalroto.model.Brand;
import com.dalroto.model.DoseInfo;
import com.dalroto.model.GenericReminder;
import com.dalroto.model.GenericReminderDate;
import com.dalroto.model.GenericReminderDayOfWeek;
import com.dalroto.model.GenericReminderDose;
import com.dalroto.model.GenericReminderInterval;
import com.dalroto.utils.ToolbarUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class GenericReminderActivity extends AppCompatActivity {
    /**
     * Intent extra key for the Brand id; onCreate reads it with a default of 0 and finishes when
     * no Brand matches.
     */
    public static String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";

    public static String EXTRA_LAUNCH_FROM_NOTIFICATION = "EXTRA_LAUNCH_FROM_NOTIFICATION";
    /**
     * Read once in onCreate. onNewIntent swaps the intent but does not re-read it, so the value
     * from onCreate stays. It makes Back and Up restart MainActivity instead of returning
     * normally.
     */
    boolean launchedFromNotification;

    /**
     * Read from the "EXTRA_CONTENT_ID" extra, default 0, and passed to both the dose-info fetch
     * and GenericReminder.scheduleAndSave.
     */
    long contentid;

    ImageView headerImage;

    /**
     * The toggle last tapped in the list, stored by the adapter's click listener so that
     * checkLockScreen's Cancel can uncheck it later.
     */
    ToggleButton currentToggleButton;

    /**
     * Null until the fetch callback in getGenericReminder runs. Every dialog, the validation and
     * the scheduling read and change this one object and persist it with save().
     */
    GenericReminder genericReminder;

    /**
     * Loaded in onCreate; the header image URL, the fetch and the stored reminder all come from
     * it.
     */
    Brand brand;
    TextView viewBrandHeaderText;
    TextView textView;
    ListView listView;
    ProgressBar progressBar;

    /**
     * Set by the fetch callback; the drug-type and dosage dialogs read their choices from it.
     */
    DoseInfo dosingInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the views and extras, then loads the brand; the brand must exist before onResume
        // builds the header and the list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_reminder);

        ToolbarUtil.setupToolbar(this);

        headerImage = (ImageView) findViewById(R.id.generic_brand_header_image);
        viewBrandHeaderText = (TextView) findViewById(R.id.generic_brand_header_text);
        textView = (TextView)findViewById(R.id.generic_textView);

        // Uses this class's key; the lock check further down reads the same flag through
        // ReminderActivity's constant.
        launchedFromNotification = getIntent().getBooleanExtra(EXTRA_LAUNCH_FROM_NOTIFICATION, false);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        final long brandId = getIntent().getLongExtra(EXTRA_BRAND_ID, 0);
        contentid = getIntent().getLongExtra("EXTRA_CONTENT_ID", 0);

        // The activity finishes and returns before any list setup when the id matches no Brand.
        // Finishing inside onCreate skips onResume, so refreshHeaderImage never sees a null brand.
        brand = Brand.findById(Brand.class, brandId);
        if (brand == null) {
            finish();
            return;
        }
        viewBrandHeaderText.setText(brand.name);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(onItemClickListener);


        // A launch from a notification may require unlocking. The lock screen returns with
        // ViewBrandActivity.authRequestCode, and onActivityResult then reloads the screen.
        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false)) {
            if (LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS")) {
                LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps the newest intent so later getIntent() calls see its extras. The lock decision
        // here uses isRecentsAndBookmarksEnabled rather than shouldShow.
        super.onNewIntent(intent);

        setIntent(intent);

        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false)) {
            if (LockScreen.isRecentsAndBookmarksEnabled(this)) {
                LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
            }
        }
    }


    @Override
    protected void onResume() {
        // Each resume shows the list again, then reloads the header and refetches dose info and
        // the reminder, so the list always comes from a fresh callback.
        super.onResume();

        listView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);

        refreshHeaderImage();

        getGenericReminder();

    }


    @Override
    public void onBackPressed() {
        // From a notification there may be no screen below this one, so it restarts MainActivity
        // with the terms flag and CLEAR_TOP, then closes this activity.
        if (launchedFromNotification) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.EXTRA_SHOW_TERMS_AND_CONDITIONS, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onUserInteraction() {
        // Any touch or key press restarts the lock-screen inactivity timer.
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }


    /**
     * Builds a new adapter from the current genericReminder and dosingInfo on every call; each
     * edit calls this to redraw its row. The toggle listener records the button and passes on its
     * new checked state.
     */
    protected void refreshListView() {
        listView.setAdapter(new GenericReminderAdapter(this, genericReminder, dosingInfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentToggleButton = (ToggleButton) v;
                enabledButtonPressed(currentToggleButton, ((ToggleButton) v).isChecked());
            }
        }));
    }


    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Loads the brand banner into the header. On success the image replaces the brand name text;
     * on failure the text stays visible as the fallback.
     */
    private void refreshHeaderImage() {
        // Set header image
        URLImageViewHelper.setUrlDrawable(headerImage, brand.getBannerImageURL(this), new URLImageViewHelperListener() {
            @Override
            public void onImageLoadComplete() {
                headerImage.setVisibility(View.VISIBLE);
                viewBrandHeaderText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onImageLoadFailed() {
                viewBrandHeaderText.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Shows the progress bar and starts the dose-info fetch, holding the activity only through a
     * WeakReference. The list is built only inside the completion callback.
     */
    protected void getGenericReminder() {

        progressBar.setVisibility(View.VISIBLE);

        GenericReminder.getDrugInfoFromWebServiceSynchronously(new WeakReference<Context>(this), brand, contentid, new OnGetGenericReminderDrugInfoCompleteListener() {
            @Override
            public void onGetGenericReminderDrugInfoComplete(DoseInfo dosingInfo) {

                progressBar.setVisibility(View.INVISIBLE);

                // Reuses the brand's stored reminder when there is one; otherwise the block below
                // creates a default.
                GenericReminder genericReminder = brand.getGenericReminder();
                GenericReminderActivity.this.dosingInfo = dosingInfo;

                if (genericReminder == null) {
                    genericReminder = new GenericReminder();
                    genericReminder.brand = brand;
                    // Starts as an empty string, not null, because the row click handler calls
                    // isEmpty() and equals() on frequency without a null check.
                    genericReminder.frequency = "";


                    Resources r = getApplicationContext().getResources();
                    Uri fallbackUri = Uri.parse(
                            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                                    r.getResourcePackageName(R.drawable.pillbottle_color) + '/' +
                                    r.getResourceTypeName(R.drawable.pillbottle_color) + '/' +
                                    r.getResourceEntryName(R.drawable.pillbottle_color)
                    );
                    genericReminder.drugPhotoUri = (fallbackUri.toString());
                    // Persisted before any edit, so the later save() calls in the dialogs write to
                    // this record.
                    genericReminder.save();
                }

                // The field is set only after a reminder surely exists, and only then is the list
                // built.
                GenericReminderActivity.this.genericReminder = genericReminder;
                refreshListView();
            }
        });

    }


    /**
     * The onclick callback for the entire generic reminder layout
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        // Rows 0 to 5 are fixed and are matched first. Then come the rows counted back from
        // inputfields: minus 2 is the RX number, minus 3 the pharmacy phone, minus 4 the pharmacy
        // name and minus 5 the reminder message. Any remaining position is a dose-date row.
        // Because the fixed rows come first, a counted-back row that falls at 0 to 5 is never
        // reached.
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            if (position == 0) {
                showInstructionInputAlert();
            } else if (position == 3) {
                showDrugPhoto();
            } else if (position == 1) {
                showDrugTypePickerDialog();
            } else if (position == 2 && genericReminder.drugType != null) {
                showDosageListDialog();
            } else if (position == 4) {
                // The interval row is inactive until a frequency is chosen, and it never applies
                // to "Specific dates" or "As needed", whose row 5 is the prescribing doctor. "Specific
                // dates" gets its interval object when it is picked.
                showFrequencyTypePickerDialog();
            } else if (position == 5 && !genericReminder.frequency.isEmpty() && !genericReminder.frequency.equals("As needed") && !genericReminder.frequency.equals("Specific dates")) {
                showIntervalListDialog();
            } else if (position == genericReminder.inputfields - 2) {
                enterRXnumberDialog().show();
            } else if (position == genericReminder.inputfields - 3) {
                enterPharmPhoneDialog().show();
            } else if (position == genericReminder.inputfields - 4) {
                enterPharmNameDialog().show();
            } else if (position == genericReminder.inputfields - 5) {
                showReminderInputAlert();

            } else if (position > 4 && genericReminder.frequency.equals("Specific dates")) {
                Date newDate = new Date();
                showDateTimePicker((genericReminder.doseDates.get(position-5).date != null) ? genericReminder.doseDates.get(position-5).date : newDate, position);
            } else if (position > 5 && genericReminder.genericReminderInterval != null){
                Date newDate = new Date();
                showDateTimePicker((genericReminder.doseDates.get(position-6).date != null) ? genericReminder.doseDates.get(position-6).date : newDate, position);
            }
        }

    };


    @SuppressWarnings("deprecation")
    protected void showDateTimePicker(final Date date, final int intervalRow) {
        Calendar t = Calendar.getInstance();
        t.setTime(date);

        Dialog datetimepicker = null;

        final int dateRow;

        if (genericReminder.frequency.equals("Specific dates")) {
            dateRow = intervalRow - 5;
        } else {
            dateRow = intervalRow - 6;
        }

        // These three frequencies repeat at a time of day, so they get only a time picker. Every
        // other frequency gets a combined date and time picker.
        if (genericReminder.frequency.equals("Daily") || genericReminder.frequency.equals("Every X hours") || genericReminder.frequency.equals("X times a week")) {
            datetimepicker = new TimePickerDialog(this,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            // The stored time is today's date at the chosen hour and minute, with
                            // seconds set to 0.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(new Date());
                            cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
                            cal.set(java.util.Calendar.MINUTE, minute);
                            cal.set(java.util.Calendar.SECOND, 0);
                            Date timestamp = cal.getTime();

                            genericReminder.save();

                            // Writes the chosen time into the mapped dose row and saves that row
                            // on its own, since it is a separate record.
                            genericReminder.doseDates.get(dateRow).date = timestamp;
                            genericReminder.doseDates.get(dateRow).save();

                            // if its already enabled, we need to make sure alarms are removed before new timestamp is selected
                            if (genericReminder.enabled) {
                                genericReminder.enabled = false;
                                genericReminder.removeAlarms(GenericReminderActivity.this);
                            }

                            genericReminder.save();

                            refreshListView();
                        }
                    },
                    t.get(Calendar.HOUR_OF_DAY),
                    t.get(Calendar.MINUTE),
                    false);
        } else {
            datetimepicker = new DateTimePickerDialog(this,
                    new DateTimePickerDialog.OnDateTimeSetListener() {
                        @Override
                        public void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, int year, int month,
                                                  int day, int hour, int minute) {
                            // Starts from the current moment and then overwrites the time and date
                            // fields with the picker's values.
                            Calendar cal = Calendar.getInstance();
                            cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
                            cal.set(java.util.Calendar.MINUTE, minute);
                            cal.set(java.util.Calendar.SECOND, 0);

                            cal.set(java.util.Calendar.MONTH, month);
                            cal.set(java.util.Calendar.DAY_OF_MONTH, day);
                            cal.set(java.util.Calendar.YEAR, year);

                            Date timestamp = cal.getTime();

                            genericReminder.save();

                            genericReminder.doseDates.get(dateRow).date = timestamp;
                            genericReminder.doseDates.get(dateRow).save();

                            // if its already enabled, we need to make sure alarms are removed before new timestamp is selected
                            if (genericReminder.enabled) {
                                genericReminder.enabled = false;
                                genericReminder.removeAlarms(GenericReminderActivity.this);
                            }

                            genericReminder.save();

                            // Filling in the last "Specific dates" row adds a new blank row, so
                            // the list always ends with one empty slot. _validateForm skips that
                            // last row for this reason.
                            if (genericReminder.frequency.equals("Specific dates")) {
                                if (dateRow == genericReminder.doseDates.size()-1) {
                                    generateNumberOfIntervalInputs(0);
                                }
                            }

                            refreshListView();
                        }
                    },
                    date, false
            );
        }

        datetimepicker.setTitle(R.string.please_choose_a_time);
        datetimepicker.show();
    }


    /**
     * The click handler opens this only for a non-empty frequency other than "As needed" and
     * "Specific dates"; only the six frequencies below produce items. Each call replaces the
     * interval with a new saved one before the dialog opens.
     */
    protected void showIntervalListDialog() {
        final String[] displayData;
        String[] staticBuilderItems = null;
        boolean multiselect = false;

        genericReminder.genericReminderInterval = new GenericReminderInterval();
        genericReminder.genericReminderInterval.save();

        if (genericReminder.frequency.equals("Daily")) {
            staticBuilderItems = getResources().getStringArray(R.array.daily_intervals);
        } else if (genericReminder.frequency.equals("Weekly")) {
            staticBuilderItems = getResources().getStringArray(R.array.weekly_intervals);
        } else if (genericReminder.frequency.equals("Monthly")) {
            staticBuilderItems = getResources().getStringArray(R.array.monthly_intervals);
        } else if (genericReminder.frequency.equals("Every X hours")) {
            // Builds the labels "Every 1 hour(s)" to "Every 24 hour(s)", so item index i stands
            // for i+1 hours.
            staticBuilderItems = new String[24];
            for (int i = 0; i < 24; i++) {
                staticBuilderItems[i] = "Every " + (i+1) +" hour(s)";
            }
        } else if (genericReminder.frequency.equals("Every X days")) {
            // Builds "Every 1 day(s)" to "Every 31 day(s)" on the same index-plus-one rule.
            staticBuilderItems = new String[31];
            for (int i = 0; i < 31; i++) {
                staticBuilderItems[i] = "Every " + (i+1) +" day(s)";
            }
        } else if (genericReminder.frequency.equals("X times a week")) {
            staticBuilderItems = getResources().getStringArray(R.array.days_of_week);
            multiselect = true;
        }
        // displayData is the array the listeners index into, so the label stored for a choice
        // matches the item at that position.
        displayData = staticBuilderItems.clone();

        AlertDialog.Builder IntervalAlertDialog = new AlertDialog.Builder(this);
        IntervalAlertDialog.setTitle("Select Interval");
        IntervalAlertDialog.setCancelable(false);

        if (!multiselect) {
            IntervalAlertDialog.setItems(staticBuilderItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    genericReminder.genericReminderInterval.displayText = displayData[which];
                    // The amount is the 1-based position; for example picking "Every 3 hour(s)"
                    // (which = 2) stores 3. The same index then sets how many dose rows a "Daily"
                    // reminder gets.
                    genericReminder.genericReminderInterval.intervalAmount = which + 1;
                    generateNumberOfIntervalInputs(which);
                    genericReminder.genericReminderInterval.save();
                    refreshListView();
                }
            }).show();
        } else {
            // Holds the indices of the checked days; the entries are boxed Integers.
            final ArrayList mSelectedItems = new ArrayList();  // Where we track the selected items

            IntervalAlertDialog.setMultiChoiceItems(displayData, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which,
                                    boolean isChecked) {
                    if (isChecked) {
                        // If the user checked the item, add it to the selected items
                        mSelectedItems.add(which);
                    } else if (mSelectedItems.contains(which)) {
                        // Else, if the item is already in the array, remove it
                        mSelectedItems.remove(Integer.valueOf(which));
                    }
                }
            });

            IntervalAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    String data = "";
                    String[] displayText = getResources().getStringArray(R.array.days_of_week_abbreviation);
                    String[] fulldisplayText = getResources().getStringArray(R.array.days_of_week);

                    // sort the selected items by index
                    Collections.sort(mSelectedItems);

                    // Clear the days list
                    genericReminder.days.clear();

                    for (Object integer : mSelectedItems) {
                        // The label uses the short names and the saved day records use the full
                        // names, taken from two arrays in the same order.
                        data += displayText[((int)integer)] + ",";
                        GenericReminderDayOfWeek newDayOfWeek = GenericReminderDayOfWeek.generateGenericReminderDayOfWeek(genericReminder, fulldisplayText[((int) integer)]);
                        genericReminder.days.add(newDayOfWeek);
                    }
                    // Remove the last comma
                    if (data.length() > 0) {
                        data = data.substring(0, data.length() - 1);
                    }

                    genericReminder.genericReminderInterval.displayText = data;
                    genericReminder.genericReminderInterval.save();

                    // if its already enabled, we need to make sure alarms are removed before days are modified
                    if (genericReminder.enabled) {
                        genericReminder.enabled = false;
                        genericReminder.removeAlarms(GenericReminderActivity.this);
                    }

                    genericReminder.save();

                    // "X times a week" takes the default branch there, so it gets one dose row set
                    // to the current time.
                    generateNumberOfIntervalInputs(0);

                    refreshListView();
                }
            }).setNegativeButton("Cancel", null).show();
        }
    }


    /**
     * Rebuilds the dose-date rows for the current frequency. The existing rows are dropped first,
     * so any times already entered are lost, except for "Specific dates", whose dates are kept and
     * which only gets one more row (picking that frequency has already dropped the old rows).
     */
    protected void generateNumberOfIntervalInputs(int totalAmount) {
        // Frequencies other than "Specific dates" replace their rows; "Specific dates" keeps the
        // earlier rows and only adds one.
        if (!genericReminder.frequency.equals("Specific dates")) {
            genericReminder.doseDates.clear();
            genericReminder.doseDates.removeAll(genericReminder.doseDates);
        }
        refreshListView();

        if (genericReminder.frequency.equals("Daily")) {
            // totalAmount is the 0-based index of the option picked, so "Daily" gets totalAmount +
            // 1 rows with null dates. For example index 2 gives 3 empty time rows that must all be
            // filled before validation passes.
            genericReminder.genericReminderInterval.numberOfOptions = totalAmount + 1;
            genericReminder.genericReminderInterval.save();
            genericReminder.save();

            for (int i = 0; i <= totalAmount; i++) {
                GenericReminderDate genericReminderDate = GenericReminderDate.generateGenericReminderDate(genericReminder, null, 0);
                genericReminder.doseDates.add(genericReminderDate);
                genericReminder.save();
            }
        } else if (genericReminder.frequency.equals("Specific dates")) {
            // Each call adds one option and one row with a null date, which becomes the trailing
            // blank slot.
            genericReminder.genericReminderInterval.numberOfOptions += 1;
            genericReminder.genericReminderInterval.save();
            genericReminder.save();

            GenericReminderDate genericReminderDate = GenericReminderDate.generateGenericReminderDate(genericReminder, null, 0);
            genericReminder.doseDates.add(genericReminderDate);
            genericReminder.save();
        } else {
            // Every other frequency keeps a single dose row, set to the current time, so it starts
            // out filled.
            genericReminder.genericReminderInterval.numberOfOptions = 1;
            genericReminder.genericReminderInterval.save();

            GenericReminderDate genericReminderDate = GenericReminderDate.generateGenericReminderDate(genericReminder, new Date(), 0);
            genericReminder.doseDates.clear();
            genericReminder.save();
            genericReminder.doseDates.add(genericReminderDate);
            genericReminder.save();
        }

    }


    /**
     * Returns an unshown builder for the caller to show. The entry is numeric, at most 20
     * characters and multi-line; empty input keeps the old value.
     */
    private AlertDialog.Builder enterRXnumberDialog() {
        final EditText input = getInputLine(false, 20, genericReminder.rxNumber != null ? genericReminder.rxNumber : "");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder entry
                = textInputDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                if (input.getText() != null && input.getText().length() > 0) {
                    genericReminder.rxNumber = input.getText().toString();
                    genericReminder.save();
                    refreshListView();
                }
            }
        }, R.string.reminder_rxnumber_message, R.string.reminder_rxnumber_title, input);
        return entry;
    }


    private AlertDialog.Builder enterPharmPhoneDialog() {
        // The limit is 14 characters, the keyboard is for phone numbers, and a formatting watcher
        // adds separators as the user types.
        final EditText input = getInputLine(false, 14, genericReminder.pharmacyPhone != null ? genericReminder.pharmacyPhone : "");
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        AlertDialog.Builder entry
                = textInputDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                if (input.getText() != null && input.getText().length() > 0) {
                    genericReminder.pharmacyPhone = input.getText().toString();
                    genericReminder.save();
                    refreshListView();
                }
            }
        }, R.string.reminder_pharmPhone_message, R.string.reminder_pharmPhone_title, input);
        return entry;
    }


    private AlertDialog.Builder enterPharmNameDialog() {
        // This is the only one-line input. As in the other entry dialogs, empty input leaves the
        // stored value as it was.
        final EditText input = getInputLine(true, 20, genericReminder.pharmacyName != null ? genericReminder.pharmacyName : "");
        AlertDialog.Builder entry
                = textInputDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                if (input.getText() != null && input.getText().length() > 0) {
                    genericReminder.pharmacyName = input.getText().toString();
                    genericReminder.save();
                    refreshListView();
                }
            }
        }, R.string.reminder_pharmName_message, R.string.reminder_pharmName_title, input);
        return entry;
    }


    /**
     * Builds the shared text field for the entry dialogs: no Enter action on the keyboard, a
     * length limit of maxlength characters, and prefilled with the current value or "".
     */
    private EditText getInputLine(boolean singleline, int maxlength, String prefill) {
        final EditText input = new EditText(this);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxlength)});
        input.setSingleLine(singleline);
        input.setText(prefill);

        return input;
    }


    protected void showInstructionInputAlert() {
        // An empty entry shows a toast and leaves instructions as they were. While instructions
        // stay null, _validateForm refuses to enable the reminder.
        final EditText input = getInputLine(false, 30, genericReminder.instructions != null ? genericReminder.instructions : "");
        AlertDialog.Builder entry = textInputDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (input.getText() != null && input.getText().length() > 0) {
                    genericReminder.instructions = input.getText().toString();
                    genericReminder.save();
                    refreshListView();
                } else {
                    Toast.makeText(GenericReminderActivity.this, R.string.reminder_enter_instructions, Toast.LENGTH_SHORT).show();
                }
            }
        }, R.string.instructions_message, R.string.instructions, input);
        entry.show();
    }


    protected void showReminderInputAlert() {
        // Same flow as the instructions dialog, with a limit of 20 characters.
        final EditText input = getInputLine(false, 20, genericReminder.reminderMessage != null ? genericReminder.reminderMessage : "");
        AlertDialog.Builder entry = textInputDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (input.getText() != null && input.getText().length() > 0) {
                    genericReminder.reminderMessage = input.getText().toString();
                    genericReminder.save();
                    refreshListView();
                } else {
                    Toast.makeText(GenericReminderActivity.this, R.string.reminder_choose_time, Toast.LENGTH_SHORT).show();
                }
            }
        }, R.string.reminder_message_message, R.string.reminder_message, input);
        entry.show();
    }


    private void showDrugPhoto() {
        // A photo can be shown only after a dose with a local photo path has been chosen in the
        // dosage dialog.
        if (genericReminder.genericReminderDose == null || genericReminder.genericReminderDose.photoLocalPath == null) {
            Toast.makeText(this, R.string.no_drug_photo, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, ViewImageActivity.class);
            intent.putExtra(ViewImageActivity.EXTRA_IMAGE_PATH, genericReminder.genericReminderDose.photoLocalPath);
            startActivity(intent);
        }
    }


    /**
     * Builds a dialog whose OK button runs the caller's listener and whose Cancel button only
     * dismisses. The message and title are string resource ids.
     */
    private AlertDialog.Builder textInputDialog(DialogInterface.OnClickListener listener, int message, int title, EditText edittext) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);

        myAlertDialog.setPositiveButton(R.string.button_ok, listener);
        myAlertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        myAlertDialog.setMessage(message);
        myAlertDialog.setTitle(title);
        myAlertDialog.setView(edittext);

        return myAlertDialog;
    }


    protected void showDrugTypePickerDialog() {
        final ArrayList<String> staticBuilderItems;
        AlertDialog.Builder DrugTypeAlertDialog = new AlertDialog.Builder(this);
        DrugTypeAlertDialog.setTitle("Select Drug Type");
        DrugTypeAlertDialog.setCancelable(false);

        // The resource array is read even when the service list is used, because the dosage-label
        // test below compares against it.
        final String[] drugTypeResource = getResources().getStringArray(R.array.drug_type_array);

        // If the dosingInfo has types
        if (dosingInfo.getDoseTypes() != null && !dosingInfo.getDoseTypes().isEmpty()) {
            staticBuilderItems = new ArrayList<String>();

            for (String dosetype : dosingInfo.getDoseTypes()) {
                staticBuilderItems.add(dosetype);
            }
        } else {
            staticBuilderItems = new ArrayList<String>(Arrays.asList(drugTypeResource));
        }

        DrugTypeAlertDialog.setItems(staticBuilderItems.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                genericReminder.drugType = staticBuilderItems.get(which);
                // Changing the type clears the amount, which is set again only by choosing a dose
                // in the dosage dialog.
                genericReminder.amount = null;
                // When the chosen type equals entry 6, 7 or 10 of drug_type_array, the type itself
                // becomes the dosage label; any other type clears it. This requires the array to
                // have at least 11 entries.
                if (genericReminder.drugType.equals(drugTypeResource[6]) || genericReminder.drugType.equals(drugTypeResource[7]) || genericReminder.drugType.equals(drugTypeResource[10])) {
                    genericReminder.dosageLabel = genericReminder.drugType;
                } else {
                    genericReminder.dosageLabel = null;
                }

                genericReminder.save();

                refreshListView();
            }
        }).show();
    }


    protected void showFrequencyTypePickerDialog() {
        AlertDialog.Builder FrequencyTypeAlertDialog = new AlertDialog.Builder(this);
        FrequencyTypeAlertDialog.setCancelable(false);
        FrequencyTypeAlertDialog.setTitle("Select Frequency");
        FrequencyTypeAlertDialog.setItems(R.array.frequency_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] daily_array = getResources().getStringArray(R.array.frequency_array);

                // Choosing the current frequency again changes nothing but the save and redraw
                // below. A new choice drops all dose rows and the interval.
                if (!genericReminder.frequency.equals(daily_array[which])) {
                    genericReminder.frequency = daily_array[which];
                    genericReminder.doseDates.clear();
                    genericReminder.doseDates.removeAll(genericReminder.doseDates);

                    // if enabled - dates/frequencies changes, so disable
                    if (genericReminder.enabled) {
                        genericReminder.enabled = false;
                        genericReminder.removeAlarms(GenericReminderActivity.this);
                    }

                    // If interval has a value, remove it
                    if (genericReminder.genericReminderInterval != null) {
                        genericReminder.genericReminderInterval = null;
                    }

                    // If "specific dates" was selected, create the interval and fill in the dates
                    if (genericReminder.frequency.equals("Specific dates")) {
                        genericReminder.genericReminderInterval = new GenericReminderInterval();
                        genericReminder.genericReminderInterval.numberOfOptions = 0;
                        generateNumberOfIntervalInputs(which);
                        genericReminder.genericReminderInterval.save();
                    }
                }
                genericReminder.save();

                refreshListView();
            }
        }).show();
    }


    protected void showDosageListDialog() {
        // The choices are the dose pictures from the fetched info; -1 means nothing starts
        // selected.
        GenericReminderDoseAdapter genericReminderDoseAdapter = new GenericReminderDoseAdapter(dosingInfo.getGenericReminderDoseList().getDosePics(), this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setSingleChoiceItems(genericReminderDoseAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen dose is saved first, then linked to the reminder, and its amount is
                // copied over. Linking the dose is what passes the dosage check in _validateForm.
                GenericReminderDose genericReminderDose = dosingInfo.getGenericReminderDoseList().getDosePics().get(which);
                genericReminderDose.save();
                genericReminder.genericReminderDose = genericReminderDose;
                genericReminder.amount = genericReminderDose.amount;
                genericReminder.save();
                refreshListView();
                // Asks for the options menu to be rebuilt once a dose is linked.
                GenericReminderActivity.this.supportInvalidateOptionsMenu();
                dialog.dismiss();
            }
        });

        builder.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result for this request code redraws the list and schedules the reminder. Other
        // result codes for it do nothing.
        if (requestCode == 7483) {
            if (resultCode == Activity.RESULT_OK) {
                refreshListView();
                scheduleAndSave();
            }
        } else if (requestCode == ViewBrandActivity.authRequestCode) {
            listView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);

            refreshHeaderImage();

            getGenericReminder();
        }
    }


    /**
     * Turning on runs validation first. If it passes, a backup alert follows, and Agree removes
     * any old alarms and continues to checkLockScreen. A failed check or Decline unchecks the
     * button. Turning off removes alarms only if the reminder was enabled.
     */
    protected void enabledButtonPressed(final ToggleButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (_validateForm(true)) {
                // Backup your medication - alert
                new android.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.backup_reminder_title))
                        .setMessage(getString(R.string.backup_reminder_message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                genericReminder.removeAlarms(GenericReminderActivity.this);
                                checkLockScreen();
                            }
                        })
                        .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setReminderAsDisabled(buttonView);
                            }
                        })
                        .create()
                        .show();
            } else {
                setReminderAsDisabled(buttonView);
            }

        } else {
            // If the reminder was enabled but has changed to disabled, make sure to disable it
            if (genericReminder.enabled) {
                genericReminder.removeAlarms(this);
            }

            setReminderAsDisabled(buttonView);
        }

        // This save runs at once, before any alert is answered; the reminder becomes enabled only
        // later, in scheduleAndSave.
        genericReminder.save();
    }


    /**
     * Clears the enabled flag and the button together so they match. It does not save;
     * enabledButtonPressed saves after its immediate paths.
     */
    private void setReminderAsDisabled(ToggleButton btn) {
        genericReminder.enabled = false;
        btn.setChecked(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back: from a notification it restarts MainActivity, otherwise it only
        // finishes. Returning false leaves other menu items to default handling.
        if (android.R.id.home == item.getItemId()) {
            // Respond to the action bar's Up/Home button
            if (launchedFromNotification) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(MainActivity.EXTRA_SHOW_TERMS_AND_CONDITIONS, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        }
        return false;
    }


    protected void checkLockScreen() {
        // Scheduling needs the recents/bookmarks lock. Without it, the user is asked to set a
        // password; Cancel unchecks the toggle and leaves the reminder off. When the lock is
        // already on, scheduling starts at once.
        if (!LockScreen.isRecentsAndBookmarksEnabled(GenericReminderActivity.this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.reminder_set_password_title)
                    .setMessage(R.string.reminder_set_password_text_clinical)
                    .setCancelable(false)
                    .setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LockScreen.showConfigureLockScreenForResult(GenericReminderActivity.this, "LOCK_TYPE_RECENTS_BOOKMARKS");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            currentToggleButton.setChecked(false);
                            refreshListView();
                        }
                    })
                    .show();
        } else {
            scheduleAndSave();
        }

    }


    private void scheduleAndSave() {
        // The flag is set before the reminder is passed to the scheduler, so the saved reminder is
        // marked enabled.
        genericReminder.enabled = true;

        // An indeterminate progress dialog that cannot be cancelled, dismissed only when the
        // scheduler's onSave callback fires.
        final ProgressDialog loadDeviceDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true, false);

        GenericReminder.scheduleAndSave(genericReminder, new WeakReference<Context>(this), contentid, new GenericReminder.OnScheduleAndSaveListener() {
            @Override
            public void onSave() {
                loadDeviceDialog.dismiss();
            }
        });
    }


    /**
     * Checks the fields in a fixed order and stops at the first failure, showing one alert for it
     * when showAlerts is true. The order is instructions, drug type, dose, frequency, interval,
     * dose rows, then each dose date. "As needed" skips the interval and dose-row checks.
     */
    protected boolean _validateForm(boolean showAlerts) {

        if (genericReminder.instructions == null) {
            if (showAlerts) {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.genericreminder_instructions_error)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
            }

            return false;
        }

        if (genericReminder.drugType == null) {
            if (showAlerts) {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.genericreminder_drugtype_error)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
            }
            return false;
        }

        if (genericReminder.genericReminderDose == null) {
            if (showAlerts) {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.genericreminder_dosage_error)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
            }

            return false;
        }

        if (genericReminder.frequency == null || genericReminder.frequency.equals("")) {
            if (showAlerts) {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.genericreminder_frequency_error)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
            }

            return false;
        }

        if (!genericReminder.frequency.equals("As needed") && genericReminder.genericReminderInterval == null) {
            if (showAlerts) {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.genericreminder_interval_error)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
            }
            return false;
        }

        if (!genericReminder.frequency.equals("As needed") && genericReminder.doseDates.size() == 0) {
            if (showAlerts) {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.genericreminder_time_error)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
            }
            return false;
        }

        // Iterate through all the inputs to make sure all of them are not null.
        if (genericReminder.doseDates.size() > 0) {
            // Every dose row must have a date, except that "Specific dates" skips its trailing
            // blank row. For example, with 3 rows only rows 0 and 1 are checked.
            int howmany = genericReminder.doseDates.size();

            // For specific dates, the last entry may be left empty
            if (genericReminder.frequency.equals("Specific dates")) {
                howmany -= 1;
            }

            for (int i = 0; i < howmany; i++) {
                if (genericReminder.doseDates.get(i).date == null) {
                    if (showAlerts) {
                        new android.app.AlertDialog.Builder(this)
                                .setMessage(R.string.genericreminder_prescription_time_error)
                                .setNegativeButton(R.string.dismiss, null)
                                .show();
                    }
                    return false;
                }
            }
        } else if (!genericReminder.frequency.equals("As needed") && genericReminder.reminderMessage == null) {
            if (showAlerts) {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.genericreminder_reminder_message_error)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
            }
            return false;

        }

        return true;
    }
}
