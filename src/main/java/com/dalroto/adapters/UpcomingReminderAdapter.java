/*
 * Turns each ClinicalReminder into a row showing its form name and name, plus when it becomes
 * available and when it expires. getView inflates the row only when no recycled view is given, and
 * it needs the context to be an Activity for its layout inflater.
 */
package com.dalroto.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.model.ClinicalReminder;

import java.text.SimpleDateFormat;
import java.util.List;

public class UpcomingReminderAdapter extends ArrayAdapter<ClinicalReminder> {

	Context context;
	/**
	 * Overwritten on every getView call with the current row's views; not a per-row cache.
	 */
	TextView title;
	TextView available;
	TextView expires;

	List<ClinicalReminder> reminders;

	public UpcomingReminderAdapter(Context context, int resource, List<ClinicalReminder> reminders) {
		super(context, resource, reminders);
		this.context = context;
		this.reminders = reminders;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View view = convertView;
		if (null == convertView) {
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			view = inflater.inflate(R.layout.upcoming_reminders_row, parent, false);
		}
		title = (TextView)view.findViewById(R.id.reminderTitle);
		available = (TextView)view.findViewById(R.id.reminderAvailable);
		expires = (TextView)view.findViewById(R.id.reminderExpires);

		title.setText(reminders.get(position).formName + " " + reminders.get(position).name);

		// A new formatter per call, using the default locale and time zone: two-digit month, day
		// and year, 12-hour time, AM/PM and zone.
		String availableDate = new SimpleDateFormat("MM/dd/yy hh:mm a z")
				.format(reminders.get(position).becomesAvailable);
		String expiresDate = new SimpleDateFormat("MM/dd/yy hh:mm a z")
				.format(reminders.get(position).expires);
		available.setText("Date Available: " + availableDate);
		expires.setText("Date Expired: " + expiresDate);
		return view;
	}
}
