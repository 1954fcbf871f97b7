/*
 * Persisted record of one registered alarm: the intent action and data needed to cancel it, plus
 * its first fire and end dates.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ReminderIntentAction extends BSModel<ReminderIntentAction>
{
	@PrimaryKey(autoIncrement = true)
	public long id;

	public Reminder reminder;
	
	public Date fireDate;
	public Date endDate;	
	public String intentAction;
	public String intentData;	
}
