/*
 * A stored dose time that belongs to one GenericReminder; scheduleAndSave reads the date of each
 * one.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class GenericReminderDate extends BSModel<GenericReminderDate> {
    @PrimaryKey(autoIncrement = true)
    public long id;

    @ManyToOne
    public GenericReminder genericReminder;

    public Date date;

    /**
     * Every call inserts a new row without checking for an identical date already linked; a null
     * date is stored too, and scheduleAndSave later skips it.
     */
    public static GenericReminderDate generateGenericReminderDate(
            GenericReminder genericReminder,
            Date date,
            long itemId) {
        GenericReminderDate genericReminderDate = new GenericReminderDate();

        // Save the reminder before linking the date to it.
        genericReminder.save();

        genericReminderDate.genericReminder = genericReminder;
        genericReminderDate.date = date;

        genericReminderDate.save();

        genericReminderDate.genericReminder.save();

        return genericReminderDate;
    }
}
