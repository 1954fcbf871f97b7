/*
 * One row per alarm that registerAlarm scheduled, holding the random action string removeAlarms
 * needs to rebuild and cancel it.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class GenericReminderIntentAction extends BSModel<GenericReminderIntentAction> {
    @PrimaryKey(autoIncrement = true)
    public long id;

    public GenericReminder genericReminder;

    public String intentAction;
}
