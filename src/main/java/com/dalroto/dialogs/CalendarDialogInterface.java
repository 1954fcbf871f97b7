/*
 * Callback that receives the start and end of a chosen date range.
 */
package com.dalroto.dialogs;

import java.util.Date;

public interface CalendarDialogInterface{
    public abstract void onDateUpdated(Date startDate, Date endDate);
}
