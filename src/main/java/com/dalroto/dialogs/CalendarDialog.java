/*
 * Lets the user pick a date range, either by tapping one day in a Caldroid calendar or by setting
 * start and end with two buttons that open date picker dialogs. Two MDate fields hold the range. A
 * tapped day sets both fields, while a picker moves one end and pulls the other along if the two
 * would cross. After each change the button labels and pickers are refreshed. The listener then
 * receives the start passed through DateUtils.dateAtMidnight and the end passed through
 * DateUtils.dateRightBeforeNextDay.
 */
package com.dalroto.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.dalroto.R;
import com.dalroto.fragments.CalendarDialogFragment;
import com.dalroto.model.MDate;
import com.dalroto.utils.DateUtils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarDialog extends CaldroidListener {
	private Button startDate, endDate;

	// the callback listener
	private CalendarDialogInterface calendarDialogInterface;

	private DatePickerDialog dateDialogStart;
	private DatePickerDialog dateDialogEnd;
    private MDate dateRangeStart = new MDate();
	private MDate dateRangeEnd = new MDate();

	private LinearLayout dateButtons;
	private CalendarDialogFragment calendarFragment;
	private CaldroidFragment caldroidFragment;
	private Context context;
	private boolean calenderState = false;

	public CalendarDialog(Context pContext,
			final CalendarDialogInterface listener) {

		LayoutInflater layoutInflater = (LayoutInflater) pContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without an inflater the constructor returns early, leaving the buttons, fragments,
		// pickers and listener null, so getCalendarFragment then returns null.
		if (layoutInflater == null)
			return;

		View dialogView = layoutInflater.inflate(
				R.layout.dialog_calendar_layout, null);

		dateButtons = (LinearLayout) dialogView.findViewById(R.id.datebuttons);
		startDate = (Button) dialogView.findViewById(R.id.start_date);
		endDate = (Button) dialogView.findViewById(R.id.end_date);

		context = pContext;

		calendarDialogInterface = listener;


		setup();
	}

	public CalendarDialogFragment getCalendarFragment() {
		return calendarFragment;
	}

	@Override
	public void onSelectDate(Date date, View view) {
        // A tapped day becomes a one-day range: start and end both take it, and both buttons and
        // both pickers show it before the listener is told.
        dateRangeStart.setDate(date);
        dateRangeEnd.setDate(date);
		calenderState = !calenderState;
		setDateRangeButtonText(false, date, true);
		calendarDialogInterface.onDateUpdated(DateUtils
				.dateAtMidnight(dateRangeStart.getDate()), DateUtils
				.dateRightBeforeNextDay(dateRangeEnd.getDate()));
	}


	private void setup() {

        Date dateToday = Calendar.getInstance().getTime();
		// Get the current date
        dateRangeStart.setDate(dateToday);
		dateRangeEnd.setDate(dateToday);

		// initButtons has to run before the button text is set, because setDateRangeButtonText
		// dereferences both DatePickerDialogs that initButtons creates; it also replaces the two
		// MDate objects just set with fresh ones holding the current time.
		initButtons();

		buildCalendarLayout();

		setDateRangeButtonText(false, dateRangeStart.getDate(), true);
	}

	private void buildCalendarLayout() {
		calendarFragment = new CalendarDialogFragment();
		calendarFragment.setButtons(dateButtons);

		caldroidFragment = new CaldroidFragment();

		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Calendar months count from 0, so the +1 turns January's 0 into 1 and December's 11 into
		// 12 for the Caldroid argument.
		args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
		args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
		args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
		args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);
		caldroidFragment.setArguments(args);
		// Both fragments get the same Bundle and this object as listener, so a day picked in
		// either ends in onSelectDate.
		calendarFragment.setArguments(args);
		caldroidFragment.setCaldroidListener(this);
		calendarFragment.setCaldroidListener(this);
	}

	private void setDateRangeButtonText(boolean isStartButton,
			Date newDate, boolean setBoth) {

		String newDateStr;
		// Labels read as abbreviated weekday, abbreviated month, two-digit day and four-digit year
		// in US English, whatever the device locale.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM dd, yyyy",
				Locale.US);
		newDateStr = formatter.format(newDate);

		// With setBoth the isStartButton flag is ignored and both labels get newDate, while each
		// picker is moved to its own stored year, month and day.
		if (setBoth) {
			startDate.setText("Start Date: " + newDateStr);
			endDate.setText("End Date: " + newDateStr);

			dateDialogStart.getDatePicker().updateDate(dateRangeStart.year
                    , dateRangeStart.month, dateRangeStart.day);
			dateDialogEnd.getDatePicker().updateDate(dateRangeEnd.year
                    , dateRangeEnd.month, dateRangeEnd.day);

		} else {
			if (isStartButton) {
				dateDialogStart.getDatePicker().updateDate(
                        dateRangeStart.year,
						dateRangeStart.month, dateRangeStart.day);
				;
				startDate.setText("Start Date: " + newDateStr);

			} else {
				dateDialogEnd.getDatePicker().updateDate(
						dateRangeEnd.year,
						dateRangeEnd.month, dateRangeEnd.day);

				endDate.setText("End Date: " + newDateStr);
			}
		}
	}

	private void initButtons() {
        dateRangeStart = new MDate();
		dateRangeStart.setDate(new Date());

		dateRangeEnd = new MDate();
		dateRangeEnd.setDate(new Date());

		dateButtons.setVisibility(LinearLayout.GONE);

		dateDialogStart = new DatePickerDialog(context, new PickDateStart(),
                dateRangeStart.year, dateRangeStart.month,
                dateRangeStart.day);
		dateDialogEnd = new DatePickerDialog(context, new PickDateEnd(),
                dateRangeStart.year, dateRangeStart.month,
                dateRangeStart.day);

		startDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialogStart.show();
			}
		});

		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialogEnd.show();
			}
		});
	}

	private class PickDateStart implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// false selects the start field, since setDateRange's flag is true only for the end.
			setDateRange(false, year, monthOfYear, dayOfMonth);
		}
	}

	private class PickDateEnd implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			setDateRange(true, year, monthOfYear, dayOfMonth);
		}
	}

	private void setDateRange(boolean bEndDate, int year, int monthOfYear,
			int dayOfMonth) {
        MDate targetDate = (bEndDate ? dateRangeEnd : dateRangeStart);

		targetDate.year = year;
		targetDate.month = monthOfYear;
		targetDate.day = dayOfMonth;

		if (!bEndDate) {
			// A start after the current end collapses the range: end takes the start date, and
			// because oldRangeEnd is the same object as dateRangeEnd, both buttons then show the
			// picked start.
			if (targetDate.getDate().after(dateRangeEnd.getDate())) {
                MDate oldRangeEnd = dateRangeEnd;
				dateRangeEnd.setDate(dateRangeStart.getDate());
				setDateRangeButtonText(false, oldRangeEnd.getDate(), true);
			} else {
				setDateRangeButtonText(true, targetDate.getDate(), false);
			}

		} else if (targetDate.getDate().before(dateRangeStart.getDate())) {
            // Mirror case: an end before the start makes start take the end date, and
            // oldRangeStart, being the same object, puts that end date on both buttons.
            MDate oldRangeStart = dateRangeStart;
			dateRangeStart.setDate(dateRangeEnd.getDate());
			setDateRangeButtonText(false, oldRangeStart.getDate(), true);

		} else {
			setDateRangeButtonText(false, targetDate.getDate(), false);
		}

		// Every path, including the collapsing ones, reports the range to the listener.
		calendarDialogInterface.onDateUpdated(DateUtils
				.dateAtMidnight(dateRangeStart.getDate()), DateUtils
				.dateRightBeforeNextDay(dateRangeEnd.getDate()));
	}
}
