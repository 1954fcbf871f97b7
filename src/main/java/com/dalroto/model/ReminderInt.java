/*
 * Persisted number of seconds linked to an AvailabilityCondition parent, with getters and setters
 * for the parent and the seconds.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ReminderInt extends BSModel<ReminderInt>
{
    @PrimaryKey(autoIncrement = true)
    public long id;
    @ManyToOne
    public AvailabilityCondition dataParent;

    /**
     * Stored as int seconds; no range is enforced here.
     */
    public int seconds;


    public AvailabilityCondition getDataParent() {
        return dataParent;
    }

    public void setDataParent(AvailabilityCondition dataParent) {
        this.dataParent = dataParent;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }
}
