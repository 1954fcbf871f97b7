/*
 * Enumerates reminder sections, each paired with a fixed integer from 0 to 10 that getValue
 * returns.
 */
package com.dalroto.adapters;

public enum ReminderSection {
    Instructions(0), IsUserConfigurable(1), Doses(2), DrugImage(3), Time(4), Message(5), SupplementalDosing(6), Enabled(7), rxNumber(8), pharmacistName(9), phoneNumber(10);

    private final int value;
    public int getValue() { return  value; }
    private ReminderSection(int value) { this.value = value; }
}
