/*
 * Lists the reminders of a clinical brand's reminder set, found by the token in the starting
 * intent, oldest first, and lets the user change the set's time of day. The AGPAT extra tells the
 * two kinds of brands apart: AGPAT brands show their web-form reminders and are rescheduled through
 * MalUtil.setFormReminders, the MS diary shows its diary reminders and is rescheduled through
 * MalUtil.setMSDiaryReminders. The reminders are read again on every resume and when MalUtil has
 * rebuilt them.
 */
package com.dalroto.activities;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.ClinicalReminderAdapter;
import com.dalroto.fragments.DiaryStatusFragment;
import com.dalroto.fragments.UserStatusFragment;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalReminder;
import com.dalroto.model.ClinicalReminderSet;
import com.dalroto.model.FormData;
import com.dalroto.utils.MalUtil;
import com.dalroto.utils.ToolbarUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ClinicalRemindersActivity extends AppCompatActivity {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);

    ListView listView;
    Button timeButton;
    Brand brand;
    ClinicalReminderSet reminderSet;
    boolean isAGPAT;
    MalUtil util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinical_reminders);
        ToolbarUtil.setupToolbar(this);

        brand = Brand.findByBrandId(getIntent().getLongExtra(UserStatusFragment.EXTRA_BRAND_ID, 0));
        if (brand == null) {
            finish();
            return;
        }
        isAGPAT = getIntent().getBooleanExtra(FormsActivity.EXTRA_AGPAT, false);
        util = new MalUtil(this, brand);
        util.onRemindersSet = new DiaryStatusFragment.OnSetRemindersListener() {
            @Override
            public void onSet() {
                loadReminders();
            }
        };

        listView = (ListView) findViewById(R.id.clinical_reminders_list);
        listView.setEmptyView(findViewById(R.id.clinical_reminders_empty_tv));
        timeButton = (Button) findViewById(R.id.clinical_reminders_time_btn);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (brand != null) {
            loadReminders();
        }
    }

    private void loadReminders() {
        reminderSet = ClinicalReminderSet.findByToken(getIntent().getStringExtra(UserStatusFragment.EXTRA_TOKEN_ID));

        List<ClinicalReminder> reminders = new ArrayList<>();
        if (reminderSet != null) {
            ClinicalReminder.ReminderType type = isAGPAT ? ClinicalReminder.ReminderType.WEBFORM : ClinicalReminder.ReminderType.MSDIARY;
            for (ClinicalReminder reminder : reminderSet.getClinicalReminders()) {
                if (reminder.type == type && reminder.getDate() != null) {
                    reminders.add(reminder);
                }
            }
            Collections.sort(reminders, new Comparator<ClinicalReminder>() {
                @Override
                public int compare(ClinicalReminder lhs, ClinicalReminder rhs) {
                    return lhs.getDate().compareTo(rhs.getDate());
                }
            });
        }
        updateTimeButton();

        // Each row shows the reminder's name over its date.
        listView.setAdapter(new ClinicalReminderAdapter(this, android.R.layout.simple_list_item_2, reminders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                ClinicalReminder reminder = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(reminder.getName() != null ? reminder.getName() : getString(R.string.diary_reminder));
                ((TextView) row.findViewById(android.R.id.text2)).setText(dateFormat.format(reminder.getDate()));
                return row;
            }
        });
    }

    private void updateTimeButton() {
        // Without a reminder set the button offers to choose the first time, which starts the set.
        if (reminderSet != null && reminderSet.getTimeOfDayToNotify() != null) {
            timeButton.setText(getString(R.string.clinical_reminders_time, DateFormat.getTimeFormat(this).format(reminderSet.getTimeOfDayToNotify())));
        } else {
            timeButton.setText(R.string.set_time);
        }
    }

    /**
     * The chosen time replaces the clock part of every reminder of the set (the first chosen time
     * creates the set): the set is saved and the reminders are scheduled again by MalUtil, which
     * rebuilds them after its server requests.
     */
    private void showTimePicker() {
        final Calendar calendar = Calendar.getInstance();
        if (reminderSet == null) {
            reminderSet = new ClinicalReminderSet();
            reminderSet.setToken(getIntent().getStringExtra(UserStatusFragment.EXTRA_TOKEN_ID));
        } else if (reminderSet.getTimeOfDayToNotify() != null) {
            calendar.setTime(reminderSet.getTimeOfDayToNotify());
        }
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                reminderSet.setTimeOfDayToNotify(calendar.getTime());
                reminderSet.save();

                util.setInitDate();
                FormData formData = FormData.findByBrandid(brand.brandId);
                if (formData != null) {
                    if (isAGPAT) {
                        util.setFormReminders(getApplicationContext(), formData, brand);
                    } else {
                        util.setMSDiaryReminders(getApplicationContext(), formData, brand);
                    }
                }
                updateTimeButton();
                Toast.makeText(ClinicalRemindersActivity.this, R.string.save_reminder, Toast.LENGTH_SHORT).show();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
