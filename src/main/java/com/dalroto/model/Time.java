/*
 * Time of day held as hour and minute, with -1 in both meaning unset. Values are placed on today's
 * date for comparison and formatting.
 */
package com.dalroto.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Time {

	private int hour = -1;
	private int minute = -1;
	
	private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
	
	public Time(int hour, int minute) {
		setTime(hour, minute);
	}
	
	public Time() {
		this(-1, -1);
	}
	
	public void setTime(int hour, int minute) {
		// Out-of-range values are ignored and the previous time is kept, so setTime(24, 0) changes
		// nothing.
		if (!isValid(hour, minute)) {
			return;
		}
		this.hour = hour;
		this.minute = minute;
	}
	
	public void reset() {
		this.hour = this.minute = -1;
	}
	
	public boolean isValid() {
		return isValid(this.hour, this.minute);
	}
	
	public boolean isBefore(Time time) {
		return this.toCalendar().before(time.toCalendar());
	}
	
	public boolean isAfter(Time time) {
		return this.toCalendar().after(time.toCalendar());
	}
	
	/**
	 * Uses today's date with seconds and milliseconds zeroed, so isBefore and isAfter compare only
	 * hour and minute.
	 */
	public Calendar toCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, this.hour);
		calendar.set(Calendar.MINUTE, this.minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	@Override
	public String toString() {
		// Formats with "h:mm a", so hour 14 and minute 5 give "2:05 PM".
		return timeFormat.format(this.toCalendar().getTime());
	}
	
	private boolean isValid(int hour, int minute) {
		return (hour >= 0 && hour < 24) && (minute >= 0 && minute < 60);
	}
}
