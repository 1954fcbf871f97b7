/*
 * Configures per-day reminder times for a brand's photo diary. The number of reminders and each
 * row's label come from the GenericPhotoDiaryInformation extra. loadSettingsItems builds a
 * read-only type row, one tappable time row per reminder and an enabled switch. Tapping a time row
 * stores it in itemModifying and opens the shared time picker; the chosen time goes into both the
 * local times map and diaryNotifications, and is rescheduled at once when reminders are enabled.
 * The switch schedules or cancels every stored time, refusing to turn on until each row has a
 * time, and diaryNotifications is saved in onPause.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalroto.DiaryNotificationReceiver;
import com.dalroto.R;
import com.dalroto.adapters.DiaryNotificationSettingsAdapter;
import com.dalroto.model.Brand;
import com.dalroto.model.DiaryNotificationSettingItem;
import com.dalroto.model.GenericDiaryNotifications;
import com.dalroto.model.GenericPhotoDiaryInformation;
import com.dalroto.model.Time;
import com.dalroto.utils.ToolbarUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GenericDiaryNotificationSettings extends AppCompatActivity {

    /**
     * The key string is "EXTRA_DIARY_ID", the same text DiaryNotificationSettings uses for its
     * diary id.
     */
    public final static String EXTRA_CONTENT_ID = "EXTRA_DIARY_ID";
    public final static String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
    public final static String EXTRA_PHOTO_DIARY_INFO = "EXTRA_PHOTO_DIARY_INFO";

    /**
     * Maps a row index from 0 to remindersPerDay minus 1 to its chosen time; the same index is the
     * notification id, so each row owns exactly one scheduled notification.
     */
    private Map<Integer, Time> times;
    private int remindersPerDay;
    private GenericDiaryNotifications diaryNotifications;
    private AlertDialog missingTimesAlert;
    private long contentId;
    private GenericPhotoDiaryInformation photoDiaryInfo;
    private DiaryNotificationReceiver diaryNotificationReceiver;

    /**
     * The row whose time the picker is editing; it is set on tap and cleared once a time is set.
     */
    private DiaryNotificationSettingItem itemModifying;
    private TimePickerDialog timePickerDialog;

    @BindView(R.id.recyclerview_setting_items)
    RecyclerView settingsList;
    private DiaryNotificationSettingsAdapter settingsAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_diary_notification_settings);
        ButterKnife.bind(this);

        long brandId = getIntent().getLongExtra(EXTRA_BRAND_ID, 0);
        if (Brand.findByBrandId(brandId) == null) {
            // finish only marks the activity to close, so onCreate returns here to skip the
            // remaining setup.
            finish();
            return;
        }
        // Defaults to -1 when absent; it is passed with every notification that gets scheduled.
        contentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, -1);
        photoDiaryInfo = (GenericPhotoDiaryInformation) getIntent().getSerializableExtra(EXTRA_PHOTO_DIARY_INFO);
        // Sets both the number of time rows and the label index, so it must be at least 1.
        remindersPerDay = photoDiaryInfo.getRemindersPerDayInt();
        // A settings object is always available here, new or stored.
        diaryNotifications = GenericDiaryNotifications.findOrCreateWithBrandId(brandId);
        diaryNotificationReceiver = new DiaryNotificationReceiver();
        ToolbarUtil.setupToolbar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // One dialog is created here and reused for every row; it opens at 00:00.
        timePickerDialog = createTimePickerDialog();
        missingTimesAlert = createMissingTimesAlert();

        // Setup recycler view
        LinearLayoutManager llm = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        settingsAdapter = new DiaryNotificationSettingsAdapter();
        // The rows are added before the adapter is attached to the list.
        loadSettingsItems();
        settingsList.setAdapter(settingsAdapter);
        settingsList.setLayoutManager(llm);
        settingsList.addItemDecoration(dividerItemDecoration);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause stores changes without a separate save action, including when the
        // screen is left.
        diaryNotifications.save();
    }

    private void loadSettingsItems() {
        // times is rebuilt from the stored settings each time the rows are built.
        times = new HashMap<>();
        String[] labels = getResources().getStringArray(R.array.diary_notification_frequencies);
        DiaryNotificationSettingItem typeItem = new DiaryNotificationSettingItem(-1, getString(R.string.type), DiaryNotificationSettingItem.SettingsItemType.TEXT);
        typeItem.setClickable(false);
        // For example, 3 reminders per day selects labels[2], so the frequencies array needs at
        // least remindersPerDay entries.
        typeItem.setTextValue(labels[remindersPerDay - 1]);
        settingsAdapter.addSettingItem(typeItem);

        for (int i = 0; i < remindersPerDay; i++) {
            // Row ids run from 0 to n-1 and match the keys used in times and in
            // diaryNotifications.
            DiaryNotificationSettingItem settingItem = new DiaryNotificationSettingItem(i, photoDiaryInfo.getLabel(i), DiaryNotificationSettingItem.SettingsItemType.TEXT);
            settingItem.addItemListener(new MealItemListener(settingItem));
            settingItem.setTextValue(getString(R.string.please_choose_a_time));
            Time time = diaryNotifications.getTime(i);
            // Rows without a stored time keep the prompt text and stay out of times, and that
            // count is what the enabled switch checks.
            if (time != null) {
                times.put(i, time);
                settingItem.setTextValue(time.toString());
            }
            settingsAdapter.addSettingItem(settingItem);
        }
        // The type and enabled rows use id -1 and never reach times, because only MealItemListener
        // sets itemModifying.
        DiaryNotificationSettingItem enabledItem = new DiaryNotificationSettingItem(-1, getString(R.string.enabled), DiaryNotificationSettingItem.SettingsItemType.SWITCH);
        enabledItem.setClickable(false);
        enabledItem.itemChecked(diaryNotifications.enabled);
        enabledItem.addItemListener(new EnabledItemListener(enabledItem));
        settingsAdapter.addSettingItem(enabledItem);
    }


    private TimePickerDialog createTimePickerDialog() {
        // Starts at 00:00 and follows the device's 24-hour setting.
        return new TimePickerDialog(this, new NotificationTimeSetListener(), 0, 0, DateFormat.is24HourFormat(this));
    }

    private AlertDialog createMissingTimesAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GenericDiaryNotificationSettings.this);
        alertDialogBuilder.setMessage(R.string.missing_times_message);
        // A null listener makes the button simply dismiss the alert.
        alertDialogBuilder.setPositiveButton(R.string.dismiss, null);
        return alertDialogBuilder.create();
    }

    private void scheduleAllDiaryNotifications() {
        for (Integer id : times.keySet()) {
            // Schedules one notification per row that has a time, using the row index as its id.
            scheduleNotificationTime(times.get(id), id);
        }
    }

    private void scheduleNotificationTime(Time time, int id) {
        Calendar c = time.toCalendar();
        // a time already past today is scheduled for tomorrow
        if (c.getTimeInMillis() < (new Date()).getTime()) {
            // For example, at 18:00 a stored time of 08:00 moves one day ahead. Calendar is
            // lenient by default, so day 366 of a 365-day year becomes 1 January of the next year.
            c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
        }
        DiaryNotificationReceiver diaryNotificationReceiver = new DiaryNotificationReceiver();
        // Each notification is keyed by the row id and carries contentId.
        diaryNotificationReceiver.scheduleNotification(id, c.getTime(), contentId, this);
    }

    private void cancelAllDiaryNotifications() {
        // Only ids present in times are cancelled.
        for (Integer id : times.keySet()) {
            DiaryNotificationReceiver diaryNotificationReceiver = new DiaryNotificationReceiver();
            diaryNotificationReceiver.cancelNotification(id, this);
        }
    }



    /**
     * Handles the enabled switch row; taps and text changes are ignored.
     */
    private class EnabledItemListener implements DiaryNotificationSettingItem.DiarySettingItemListener {

        private DiaryNotificationSettingItem item;

        public EnabledItemListener(DiaryNotificationSettingItem item) {
            this.item = item;
        }

        @Override
        public boolean onTapped() {
            return false;
        }

        @Override
        public boolean onSwitchToggled(boolean state) {
            diaryNotifications.setEnabled(state);
            if (state) {
                // Enabling with fewer times than reminders, such as 2 of 3 set, unchecks the
                // switch, shows the alert and returns true without scheduling anything.
                if (times.size() < remindersPerDay) {
                    item.itemChecked(false);
                    missingTimesAlert.show();
                    return true;
                } else {
                    scheduleAllDiaryNotifications();
                }
            } else {
                // Turning the switch off cancels every row that has a time.
                cancelAllDiaryNotifications();
            }
            return false;
        }

        @Override
        public boolean onTextValueChanged(String string) {
            return false;
        }
    }

    private class MealItemListener implements DiaryNotificationSettingItem.DiarySettingItemListener {

        private DiaryNotificationSettingItem item;

        public MealItemListener(DiaryNotificationSettingItem item) {
            this.item = item;
        }

        @Override
        public boolean onTapped() {
            // Remembers the tapped row so onTimeSet knows which time to replace.
            itemModifying = item;
            timePickerDialog.show();
            return false;
        }

        @Override
        public boolean onSwitchToggled(boolean state) {
            return false;
        }

        @Override
        public boolean onTextValueChanged(String string) {
            return false;
        }
    }

    private class NotificationTimeSetListener implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // Returns early when no row was tapped before the picker reported a time.
            if (itemModifying == null) {
                return;
            }
            Time time = new Time(hour, minute);
            // The same row id keys both the in-memory map and the stored settings, which are saved
            // in onPause.
            times.put(itemModifying.getId(), time);
            diaryNotifications.setTime(itemModifying.getId(), time);
            itemModifying.setTextValue(time.toString());
            if (diaryNotifications.enabled) {
                // The old notification for this row is cancelled before the new one is scheduled
                // under the same id.
                diaryNotificationReceiver.cancelNotification(itemModifying.getId(), GenericDiaryNotificationSettings.this);
                scheduleNotificationTime(time, itemModifying.getId());
            }
            // Cleared so a later time set without a fresh tap changes nothing.
            itemModifying = null;
        }
    }
}
