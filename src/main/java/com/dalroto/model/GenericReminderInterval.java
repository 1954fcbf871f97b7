package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class GenericReminderInterval extends BSModel<GenericReminderInterval> {
    @PrimaryKey(autoIncrement = true)
    public long id;

    public GenericReminder genericReminder;

    // Set to true if a set of options is supplied by default.
    public boolean hasFixedNumberOfOptions;

    // How many options should be supplied.
    public long numberOfOptions;

    /**
     * Multiplier for the Weekly, Every X hours and Every X days frequencies in registerAlarm.
     */
    public long intervalAmount;

    public String displayText;
}
