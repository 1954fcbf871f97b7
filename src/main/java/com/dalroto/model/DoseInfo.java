/*
 * Holds a medicine reminder's dose type strings together with a GenericReminderDoseList as a plain
 * in-memory object with no database mapping. Both can be passed to the constructor or set later;
 * the no-argument constructor leaves both null until the setters run.
 */
package com.dalroto.model;

import java.util.List;

/**
 * Dose info of a Medicine Reminder.
 */
public class DoseInfo {
    private List<String> doseTypes;
    private GenericReminderDoseList genericReminderDoseList;

    public DoseInfo(List<String> doseTypes, GenericReminderDoseList genericReminderDoseList) {
        this.doseTypes = doseTypes;
        this.genericReminderDoseList = genericReminderDoseList;
    }

    public DoseInfo(){

    }

    public GenericReminderDoseList getGenericReminderDoseList() {
        return genericReminderDoseList;
    }

    public void setGenericReminderDoseList(GenericReminderDoseList genericReminderDoseList) {
        this.genericReminderDoseList = genericReminderDoseList;
    }

    public List<String> getDoseTypes() {
        return doseTypes;
    }

    public void setDoseTypes(List<String> doseTypes) {
        this.doseTypes = doseTypes;
    }
}
