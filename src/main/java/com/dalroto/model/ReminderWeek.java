/*
 * In-memory weekly schedule row: week number and seven day-on flags.
 */
package com.dalroto.model;

public class ReminderWeek
{
	public int weekNumber;
	public boolean day1;
	public boolean day2;
	public boolean day3;
	public boolean day4;
	public boolean day5;
	public boolean day6;
	public boolean day7;		
}
