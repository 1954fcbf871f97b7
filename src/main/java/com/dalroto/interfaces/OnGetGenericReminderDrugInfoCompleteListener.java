/*
 * Single callback receiving the DoseInfo for a generic reminder drug lookup.
 */
package com.dalroto.interfaces;

import com.dalroto.model.DoseInfo;

public interface OnGetGenericReminderDrugInfoCompleteListener {
    void onGetGenericReminderDrugInfoComplete(DoseInfo doseInfo);
}
