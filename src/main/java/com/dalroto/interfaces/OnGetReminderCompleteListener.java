/*
 * Single callback receiving the Reminder once loading it has completed.
 */
package com.dalroto.interfaces;

import com.dalroto.model.Reminder;

public interface OnGetReminderCompleteListener {
    void onGetReminderComplete(Reminder reminder);
}
