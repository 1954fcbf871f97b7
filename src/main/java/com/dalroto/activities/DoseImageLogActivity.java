/*
 * A brand's dose tracker: hosts DoseImageFragment with the brand's DoseImageLog. A tap on a logged
 * dose shows its photo, a long press offers to delete it; the date range narrows the list. The
 * switch turns the daily DoseTrackerReminder on (at a chosen time, enabling the brand's log) and
 * off. Opened from the dose tracker notification, it shows the lock screen first when the lock
 * applies.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.audit.AppFeatureAudit;
import com.dalroto.dialogs.RangeSeekBarDialog;
import com.dalroto.fragments.DoseImageFragment;
import com.dalroto.interfaces.OnDateRangeSeekListener;
import com.dalroto.model.Brand;
import com.dalroto.model.DoseImage;
import com.dalroto.model.DoseImageLog;
import com.dalroto.model.DoseTrackerReminder;
import com.dalroto.utils.DateUtils;
import com.dalroto.utils.ToolbarUtil;

import java.util.Date;

/**
 * Receives the fragment's taps and long presses on logged doses; the fragment exists only when the
 * brand already has a DoseImageLog.
 */
public class DoseImageLogActivity extends AppCompatActivity implements DoseImageFragment.OnFragmentInteractionListener {

    public static final String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
    /**
     * Either this extra or ReminderActivity's launch-from-notification extra being true makes the
     * screen ask for the lock before showing the log.
     */
    public static final String EXTRA_ACCESSED_FROM_NOTIFICATION = "EXTRA_ACCESSED_FROM_NOTIFICATION";

    Brand brand;
    DoseImageLog doseImageLog;
    /**
     * Stays null when the brand has no log, which is why the date range and the delete paths check
     * it first.
     */
    DoseImageFragment doseImageFragment;

    TextView title;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dose_image_log);
        ToolbarUtil.setupToolbar(this);

        title = (TextView) findViewById(R.id.dose_image_log_title);
        emptyText = (TextView) findViewById(R.id.dose_image_log_empty);

        long brandId = getIntent().getLongExtra(EXTRA_BRAND_ID, 0);
        // The brand is looked up by its local id, not by its brand id; if none is found, brand
        // stays null, the empty text shows and the reminder switch is disabled.
        brand = Brand.findById(Brand.class, brandId);

        if (brand != null) {
            title.setText(brand.name);
            doseImageLog = brand.getDoseImageLog();
            AppFeatureAudit.logDoseImageLogAccess(this, brand);
        }

        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // rather than replaced; replacing it again would add a fresh instance.
        if (doseImageLog == null) {
            emptyText.setVisibility(View.VISIBLE);
        } else if (savedInstanceState == null) {
            doseImageFragment = DoseImageFragment.newInstance(doseImageLog);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.dose_image_log_container, doseImageFragment)
                    .commit();
        } else {
            doseImageFragment = (DoseImageFragment) getSupportFragmentManager().findFragmentById(R.id.dose_image_log_container);
        }

        findViewById(R.id.dose_image_log_range).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateRange();
            }
        });
        Switch reminderSwitch = (Switch) findViewById(R.id.dose_image_log_reminder);
        // setReminder reads brand.id, so the switch cannot be used without a brand.
        reminderSwitch.setEnabled(brand != null);
        if (brand != null) {
            // The stored state is applied before the listener is attached, so restoring it does
            // not run setReminder.
            reminderSwitch.setChecked(DoseTrackerReminder.getAlarm(getSharedPreferences(Long.toString(brand.id), 0)).isEnabled);
        }
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                setReminder(button, isChecked);
            }
        });

        // A notification intent that creates the activity is checked here; one that reaches a
        // running instance is checked in onNewIntent.
        showLockScreenIfLaunchedFromNotification();
    }

    /**
     * Narrows the list to the days chosen between the first logged dose and today.
     */
    private void showDateRange() {
        if (doseImageFragment == null) {
            return;
        }
        // The earliest start is now; any image with an earlier created date moves it back and null
        // dates are skipped. With images from 3 and 10 days ago the range starts at midnight 10
        // days ago; with none it covers today only.
        Date first = new Date();
        for (DoseImage image : doseImageLog.getDoseImages()) {
            if (image.created != null && image.created.before(first)) {
                first = image.created;
            }
        }
        RangeSeekBarDialog dialog = new RangeSeekBarDialog(this, DateUtils.dateAtMidnight(first), new Date(), new OnDateRangeSeekListener() {
            @Override
            public void didChangeDateRange(Date fromDate, Date toDate) {
                // The end is pushed to just before the next day so doses from the whole last
                // chosen day stay in the list.
                doseImageFragment.reloadVisibleScanImages(DateUtils.dateAtMidnight(fromDate), DateUtils.dateRightBeforeNextDay(toDate));
            }
        });
        dialog.setTitle(R.string.menu_title_date_range);
        dialog.show();
    }

    /**
     * On: asks the time, enables the brand's dose image log (creating it the first time) and
     * registers the daily DoseTrackerReminder. Off: cancels it and disables the log. The reminder
     * lives in the preferences named after the brand's local id, where the dosing reminder looks
     * for it.
     */
    private void setReminder(final CompoundButton button, boolean on) {
        // Mode 0 is MODE_PRIVATE, and the preferences name is the brand's local id as text,
        // matching the lookup in onCreate.
        final DoseTrackerReminder reminder = DoseTrackerReminder.getAlarm(getSharedPreferences(Long.toString(brand.id), 0));
        reminder.setBrand(brand);
        if (!on) {
            reminder.isEnabled = false;
            reminder.cancelAlarm(this);
            // The log is saved and the disable audited only when it was actually enabled, so
            // repeated switch-offs log nothing.
            if (doseImageLog != null && doseImageLog.enabled) {
                doseImageLog.enabled = false;
                doseImageLog.save();
                AppFeatureAudit.logDoseImageLogDisable(this, brand);
            }
            return;
        }
        TimePickerDialog picker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The log is created on first use and tied to the brand by its local id.
                if (doseImageLog == null) {
                    doseImageLog = new DoseImageLog();
                    doseImageLog.brand_id = brand.id;
                }
                // Enabling and its audit happen only on a real change from disabled to enabled.
                if (!doseImageLog.enabled) {
                    doseImageLog.enabled = true;
                    doseImageLog.save();
                    AppFeatureAudit.logDoseImageLogEnable(DoseImageLogActivity.this, brand);
                }
                reminder.hour = hourOfDay;
                reminder.minute = minute;
                reminder.registerAlarm(getApplicationContext());
            }
        }, reminder.hour, reminder.minute, false);
        // Leaving the picker without a time leaves the reminder off.
        picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Unchecking fires the switch listener again with false, so the off branch also
                // runs: the alarm is cancelled and an enabled log is disabled.
                button.setChecked(false);
            }
        });
        picker.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without replacing the intent, the check below would read the extras of the intent that
        // first created the activity.
        setIntent(intent);

        showLockScreenIfLaunchedFromNotification();
    }

    private void showLockScreenIfLaunchedFromNotification() {
        Intent intent = getIntent();
        boolean fromNotification = intent.getBooleanExtra(EXTRA_ACCESSED_FROM_NOTIFICATION, false)
                || intent.getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false);

        // The lock is shown only when LockScreen says it applies to the recents and bookmarks
        // type.
        if (fromNotification && LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS")) {
            LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
        }
    }

    @Override
    public void onDoseImageClicked(DoseImage image) {
        // A dose without a stored local photo path, null or empty, cannot be opened, so only a
        // message is shown.
        if (image.localPath == null || image.localPath.length() == 0) {
            Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, ViewImageActivity.class);
        intent.putExtra(ViewImageActivity.EXTRA_IMAGE_PATH, image.localPath);
        startActivity(intent);
    }

    @Override
    public void onDoseImageLongClicked(final DoseImage image) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_dose_image)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is reloaded after the delete so the removed dose disappears at
                        // once.
                        image.delete();
                        if (doseImageFragment != null) {
                            doseImageFragment.reloadScanImages();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch restarts the inactivity timer of the lock screen.
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
