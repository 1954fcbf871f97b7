/*
 * Holds a day as separate year, month and day fields. month is zero-based, as Calendar.MONTH is.
 */
package com.dalroto.model;

import java.util.Calendar;
import java.util.Date;

public class MDate {

	public int year;
	public int month;
	public int day;
	
	/**
	 * Calendar.getInstance() starts at the current moment and set(y, m, d) changes only the date,
	 * so the returned Date keeps the current time of day.
	 */
	public Date getDate()
	{
		Calendar cal=Calendar.getInstance();
		cal.set(this.year, this.month, this.day);
		return cal.getTime();
	}
	
	public void setDate(Date date)
	{
		Calendar cal=Calendar.getInstance();
		cal.setTime(date);
		this.year=cal.get(Calendar.YEAR);
		this.month=cal.get(Calendar.MONTH);
		this.day=cal.get(Calendar.DAY_OF_MONTH);
	}

}
