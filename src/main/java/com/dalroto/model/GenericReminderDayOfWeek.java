/*
 * A weekday chosen for a GenericReminder with the "X times a week" frequency, stored as a day
 * name.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class GenericReminderDayOfWeek extends BSModel<GenericReminderDayOfWeek> {
    @PrimaryKey(autoIncrement = true)
    public long id;

    @ManyToOne
    public GenericReminder genericReminder;

    /**
     * An English day name such as "Monday"; scheduleAndSave lower-cases it before matching.
     */
    public String dayOfWeek;

    /**
     * Not set by generateGenericReminderDayOfWeek; scheduleAndSave takes the time from the
     * reminder's first dose date.
     */
    public Date time;

    /**
     * Inserts a new day row on every call, duplicates included.
     */
    public static GenericReminderDayOfWeek generateGenericReminderDayOfWeek(GenericReminder genericReminder,
                                                                  String dayOfWeekString) {
        GenericReminderDayOfWeek genericReminderDayOfWeek = new GenericReminderDayOfWeek();

        genericReminder.save();

        genericReminderDayOfWeek.genericReminder = genericReminder;
        genericReminderDayOfWeek.dayOfWeek = dayOfWeekString;

        genericReminderDayOfWeek.save();
        genericReminderDayOfWeek.genericReminder.save();

        return genericReminderDayOfWeek;
    }
}
