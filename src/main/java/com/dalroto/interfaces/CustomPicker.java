package com.dalroto.interfaces;

import android.app.AlertDialog;
import android.view.View;

/**
 * Builds a picker dialog and presets its two choice labels.
 */
public interface CustomPicker {

    void genAlertDialog(AlertDialog.Builder builder, View v);

    void selectDefaultValues(String yes, String no);
}
