/*
 * Lets the user edit a clinical diary's reminder settings: whether reminders are on, the
 * notification type and the time of day. It does for a ClinicalDiary what DiaryNotificationSettings
 * does for a Diary. The diary is loaded from the id in the starting intent, and the form the
 * reminder opens is the one whose form_id is the next-form extra. Each widget listener writes its
 * change onto the in-memory diary; saveDiary registers the alarm, saves and closes.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.model.ClinicalDiary;
import com.dalroto.model.FormDescription;
import com.dalroto.utils.ToolbarUtil;

import java.util.Calendar;
import java.util.List;

public class ClinicalDiaryNotificationSettings extends AppCompatActivity {

    /**
     * Intent key for the long clinical diary id.
     */
    public static final String EXTRA_CLINICAL_DIARY_ID = "EXTRA_CLINICAL_DIARY_ID";
    /**
     * Intent key for the form_id (as a long) of the form the diary reminder should open next.
     */
    public static final String EXTRA_NEXT_FORM_ID = "EXTRA_NEXT_FORM_ID";

    private ToggleButton enabledButton;
    private Button saveButton;
    private Button typeButton;
    private TimePicker timePicker;

    private ClinicalDiary diary;
    private long nextFormId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_notification_settings);
        ToolbarUtil.setupToolbar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDiary();
            }
        });
        diary = ClinicalDiary.findById(ClinicalDiary.class, getIntent().getLongExtra(EXTRA_CLINICAL_DIARY_ID, 0));
        if (diary == null) {
            finish();
            return;
        }
        nextFormId = getIntent().getLongExtra(EXTRA_NEXT_FORM_ID, 0);

        typeButton = (Button) findViewById(R.id.type_button);
        saveButton = (Button) findViewById(R.id.set);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDiary();
            }
        });
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> types = ClinicalDiary.NotificationType.toList();
                AlertDialog.Builder builder = new AlertDialog.Builder(ClinicalDiaryNotificationSettings.this);
                builder.setSingleChoiceItems(types.toArray(new CharSequence[0]), diary.notificationType, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int item) {
                        String type = types.get(item);
                        typeButton.setText(type);
                        diary.notificationType = ClinicalDiary.NotificationType.getByName(type).getValue();
                    }
                });
                builder.show();
            }
        });
        setupView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    /** Sets up the user interface from the diary */
    private void setupView() {
        ClinicalDiary.NotificationType type = ClinicalDiary.NotificationType.getByValue(diary.notificationType);
        typeButton.setText(type.getName());
        enabledButton = (ToggleButton) findViewById(R.id.toggleButton);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        enabledButton.setChecked(diary.notificationsEnabled);
        Calendar calendar = Calendar.getInstance();
        // With no stored time the picker shows 12:00, and timeOfDayToNotify stays null until the
        // user moves the picker, so registerAlarm then schedules nothing.
        if (diary.timeOfDayToNotify != null) {
            calendar.setTime(diary.timeOfDayToNotify);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
        }
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        enabledButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                diary.notificationsEnabled = isChecked;
            }
        });
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                diary.timeOfDayToNotify = c.getTime();
            }
        });
    }

    /**
     * The form whose form_id equals the next-form extra; its reminder text is the text of the
     * notification. Null when the diary's form data has no such form.
     */
    private FormDescription getNextForm() {
        if (diary.formData != null) {
            for (FormDescription form : diary.formData.getFormDescriptions()) {
                if (String.valueOf(nextFormId).equals(form.getForm_id())) {
                    return form;
                }
            }
        }
        return null;
    }

    /** Registers the diary reminder for the next form and saves the diary */
    private void saveDiary() {
        FormDescription nextForm = getNextForm();
        // The alarm carries the form_id, which is what ViewClinicalFormActivity looks the form up
        // by when the notification is opened.
        diary.registerAlarm(getApplicationContext(), nextFormId, nextForm != null ? nextForm.getReminder_text() : null);
        diary.save();
        Toast.makeText(this, R.string.save_reminder, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
