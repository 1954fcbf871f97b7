/*
 * Callback receiving the new start and end dates of a range.
 */
package com.dalroto.interfaces;

import java.util.Date;

public interface OnDateRangeSeekListener {
    void didChangeDateRange(Date startDate, Date endDate);
}
