/*
 * Maps each reminder duration option to an integer code; TwoToFourWeeks is 0.
 */
package com.dalroto.adapters;

public enum ReminderConfigurationDuration {

    TwoToFourWeeks(0);

    private final int value;

    public int getValue(){
        return value;
    }

    private ReminderConfigurationDuration(int value) {
        this.value = value;
    }
}
