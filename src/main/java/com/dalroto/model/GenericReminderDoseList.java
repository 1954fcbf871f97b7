/*
 * Holds parsed doses and orders them by seq through its own compare.
 */
package com.dalroto.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GenericReminderDoseList implements Comparator<GenericReminderDose> {
    private ArrayList<GenericReminderDose> dosePics;

    /**
     * Sorts the stored list in place on every call, ascending by seq; equal seq values keep their
     * existing order because Collections.sort is stable.
     */
    public ArrayList<GenericReminderDose> getDosePics() {
        Collections.sort( dosePics, this );
        return dosePics;
    }

    public void setDosePics(ArrayList<GenericReminderDose> dosePics) {
        this.dosePics = dosePics;
    }

    @Override
    public int compare(GenericReminderDose dose1, GenericReminderDose dose2) {
        Integer seq1 = Integer.valueOf( dose1.seq );
        Integer seq2 = Integer.valueOf( dose2.seq );

        return seq1.compareTo(seq2);
    }

}
