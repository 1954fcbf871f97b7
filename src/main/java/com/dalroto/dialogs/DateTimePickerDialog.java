package com.dalroto.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Asks for a date and a time in one dialog: a DatePicker above a TimePicker, both opened on the
 * given date. OK reports the picked values (month zero-based, as Calendar uses it); Cancel reports
 * nothing. Callers may subclass it anonymously.
 */
public class DateTimePickerDialog extends AlertDialog {

    public interface OnDateTimeSetListener {
        void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, int year, int month, int day, int hourOfDay, int minute);
    }

    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final OnDateTimeSetListener listener;

    @SuppressWarnings("deprecation")
    public DateTimePickerDialog(Context context, OnDateTimeSetListener listener, Date date, boolean is24HourView) {
        super(context);
        this.listener = listener;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        datePicker = new DatePicker(context);
        datePicker.setCalendarViewShown(false);
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(is24HourView);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        // Both pickers together can be taller than a small screen, so they scroll.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        setView(scrollView);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DateTimePickerDialog.this.listener != null) {
                    // Commits any value still being typed into a picker field.
                    datePicker.clearFocus();
                    timePicker.clearFocus();
                    DateTimePickerDialog.this.listener.onDateTimeSet(datePicker, timePicker,
                            datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
