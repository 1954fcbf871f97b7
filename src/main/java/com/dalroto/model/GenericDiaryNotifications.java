/*
 * Stores, per brand, an on/off switch and up to four daily notification times for a diary. Callers
 * get the row through findOrCreateWithBrandId. They then read and write times by slot index 0 to 3
 * through getTime and setTime, which map each slot onto one of the four Date fields via the
 * private getDate and setDate switches.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class GenericDiaryNotifications extends BSModel<GenericDiaryNotifications> {
    @PrimaryKey(autoIncrement = true)
    public long id;

    public long brandId;
    
    public boolean enabled;
    
    public Date dateOne;
    public Date dateTwo;
    public Date dateThree;
    public Date dateFour;
    
    /**
     * Latched by setEnabled: the first enable turns it on and nothing there clears it, so it
     * survives a later disable.
     */
    public boolean hasEnabledOnce;
    
    /**
     * When the brand has no saved row, returns a new unsaved instance holding only brandId; the
     * caller must save it.
     */
    public static GenericDiaryNotifications findOrCreateWithBrandId(long brandId) {
        GenericDiaryNotifications notifications = findWithBrandId( brandId );

        if (notifications == null) {
            notifications = new GenericDiaryNotifications();
            notifications.brandId = brandId;
        }

        return notifications;
    }

    /**
     * Scans every row in memory; the first match in list order wins, and no match gives null.
     */
    public static GenericDiaryNotifications findWithBrandId( long brandId ) {
        List<GenericDiaryNotifications> genericDiaryNotificationsList = GenericDiaryNotifications.findAll(GenericDiaryNotifications.class);

        for (GenericDiaryNotifications info : genericDiaryNotificationsList) {
            if (info.brandId == brandId) {
                return info;
            }
        }

        return null;
    }

    public void setEnabled( boolean enable ) {
        this.enabled = enable;

        if (enable) {
            this.hasEnabledOnce = true;
        }
    }
    
    /**
     * Slots out of range and empty slots both give null. Only hour and minute are read, so a
     * dateThree of 14:30:45 on any day gives Time(14, 30) for slot 2.
     */
    public Time getTime( int timeNumber ) {
        Time time = null;
        
        if (timeNumber >= 0 && timeNumber < 4) {
            Date date = getDate( timeNumber );
            
            if (date == null) {
                return null;
            }
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            
            time = new Time( calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) );
        }

        return time;
    }
    
    /**
     * Out-of-range indices are ignored; time must be non-null.
     */
    public void setTime( int timeNumber, Time time ) {
        if (timeNumber < 0 || timeNumber >= 4) {
            return;
        }

        setDate( timeNumber, time.toCalendar().getTime() );
    }
    
    private Date getDate( int dateNumber ) {
        Date date = null;
        
        switch(dateNumber) {
            case 0:
                date = dateOne;
                break;
            case 1:
                date = dateTwo;
                break;
            case 2:
                date = dateThree;
                break;
            case 3:
                date = dateFour;
                break;
        }
        return date;
    }
    
    private void setDate( int dateNumber, Date date ) {
        switch(dateNumber) {
            case 0:
                dateOne = date;
                break;
            case 1:
                dateTwo = date;
                break;
            case 2:
                dateThree = date;
                break;
            case 3:
                dateFour = date;
                break;
        }
    }
}
