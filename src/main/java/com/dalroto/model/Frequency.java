/*
 * Persists a reminder's frequency as a string in frequencyType with a one-to-one link to its
 * Reminder, and lists the supported frequency kinds in FrequencyTypes.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.OneToOne;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Entity object of a Frequency, which will be saved to database using Orman ORM.
 */

@Entity
public class Frequency extends BSModel<Frequency>{
    public enum FrequencyTypes {
        Daily			("Daily"),
        Weekly			("Weekly"),
        Monthly			("Monthly"),
        EveryXHours		("Every X hours"),
        XTimesADay		("X times a day"),
        EveryXDays		("Every X days"),
        XTimesAWeek		("X times a week"),
        EveryXWeeks		("Every X weeks"),
        EveryXMonths	("Every X months"),
        SpecificDates	("Specific Dates"),
        AsNeeded		("As needed");

        private final String text;

        FrequencyTypes(String text) {
            this.text = text;
        }

        /**
         * Returns the display text, e.g. EveryXHours prints as "Every X hours" while name() stays
         * "EveryXHours", so the two forms don't compare equal.
         */
        @Override
        public String toString() {
            return this.text;
        }
    }

    @PrimaryKey(autoIncrement = true)
    public long id;

    public String frequencyType;
    @OneToOne
    public Reminder reminder;
}
