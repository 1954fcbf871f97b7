package com.dalroto.interfaces;

import android.app.AlertDialog;
import android.view.View;

/**
 * Builds a picker dialog and presets its two choice labels.
 */
public interface CustomPicker {

    void genAlertDialog(AlertDialog.Builder builder, View v);

    void selectDefaultValues(String yes, String no);

    /**
     * The index of value in values, or fallback when values does not hold it.
     */
    static int indexOf(String[] values, String value, int fallback) {
        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i]))
                return i;
        }
        return fallback;
    }
}
