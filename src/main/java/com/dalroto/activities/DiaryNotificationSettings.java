/*
 * Lets the user edit one diary's reminder settings: whether reminders are on, the notification
 * type and the time of day. The diary is loaded from the id in the starting intent. Each widget
 * listener writes its change straight onto the in-memory diary, and nothing is stored until
 * saveDiary runs. saveDiary is reached from the save button or the toolbar click; it registers the
 * alarm, saves and closes. setupView must run after the diary is loaded and typeButton is found,
 * because it reads both.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.model.Diary;
import com.dalroto.utils.ToolbarUtil;

import java.util.Calendar;
import java.util.List;

public class DiaryNotificationSettings extends AppCompatActivity{

    /**
     * Intent key for the long diary id; when the extra is absent the lookup falls back to id 0.
     */
    private static String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";

    private ToggleButton enabledButton;
    private Button saveButton;
    private Button typeButton;
    private TimePicker timePicker;

    private Diary diary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_notification_settings);
        // The listener handed to the toolbar also calls saveDiary, so that click saves exactly as
        // the save button does.
        ToolbarUtil.setupToolbar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDiary();
            }
        });
        diary = Diary.findById(Diary.class, getIntent().getLongExtra(EXTRA_DIARY_ID, 0));
        // When no diary comes back the activity closes before any view is set up, because
        // setupView and every listener below dereference diary.
        if (diary == null) {
            finish();
            return;
        }
        typeButton = (Button)findViewById(R.id.type_button);
        saveButton = (Button)findViewById(R.id.set);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDiary();
            }
        });
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> types = Diary.NotificationType.toList();
                AlertDialog.Builder builder = new AlertDialog.Builder(DiaryNotificationSettings.this);
                // The stored notificationType int is passed as the preselected position in the
                // list of type names.
                builder.setSingleChoiceItems(types.toArray(new CharSequence[0]), diary.notificationType, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int item) {
                        String type = types.get(item);
                        typeButton.setText(type);
                        // The chosen label is mapped back through getByName to the int value that
                        // is stored on the diary.
                        Diary.NotificationType notificationType = Diary.NotificationType.getByName(type);
                        diary.notificationType = notificationType.getValue();
                    }

                });
                builder.show();
            }
        });
        setupView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes without calling saveDiary, so edits made on this screen are not stored;
            // returning false leaves the item to default handling.
            finish();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /** Sets up the user interface */
    private void setupView(){
        Diary.NotificationType type = Diary.NotificationType.getByValue(diary.notificationType);
        typeButton.setText(type.getName());
        enabledButton = (ToggleButton)findViewById(R.id.toggleButton);
        timePicker = (TimePicker)findViewById(R.id.timePicker);
        enabledButton.setChecked(diary.notificationsEnabled);
        Calendar calendar = Calendar.getInstance();
        // With no stored time the picker shows 12:00, but timeOfDayToNotify stays null until the
        // user moves the picker.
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
                // Only the in-memory flag changes here; it is persisted later by saveDiary.
                diary.notificationsEnabled = isChecked;
            }
        });
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                setTimePicker(hourOfDay, minute);
            }
        });

    }

    /** Stores the picked time of day on the diary */
    private void setTimePicker(int hourOfDay, int minute)
    {
        try {
            // The calendar starts at the current moment and only hour and minute are replaced. For
            // example, picking 07:30 at 15:12:45 stores today's date at 07:30:45, keeping the
            // current seconds and milliseconds.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);


            diary.timeOfDayToNotify = c.getTime();
        } catch (Exception e) {
            // Any failure is only logged and the previous time stays on the diary.
            Log.v("setTimePickerError", e.getMessage());
        }
    }


    /** Registers the reminder alarm and saves the diary */
    private void saveDiary(){
        // The alarm is registered from the in-memory values before the diary is saved.
        diary.registerAlarm(getApplicationContext());
        diary.save();
        Toast.makeText(this, R.string.save_reminder, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch restarts the lock-screen inactivity timer.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

}
