/*
 * Drives four +/- pickers in a dialog view: column 0 cycles through col0, and columns 1 to 3 each
 * cycle on their own through the shared col1 array. genAlertDialog binds each PickerContent to its
 * views and shows the first entries. It also installs click handlers that step an index forward or
 * back with wrap-around and redisplay the entry. selectDefaultValues loads an existing value by
 * spreading its last three characters over columns 1 to 3 and its description into column 0, then
 * syncs the indexes. genAlertDialog must run before selectDefaultValues, since the label views the
 * latter uses are only bound there.
 */
package com.dalroto.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.interfaces.CustomPicker;
import com.dalroto.model.GenericReminder;

public class FourColumnCustomPicker implements CustomPicker {
    
    public final PickerContent picker0;
    public final PickerContent picker1;
    public final PickerContent picker2;
    public final PickerContent picker3;
    
    // Values
    String[] col0;
    /**
     * Shared by columns 1, 2 and 3; each keeps its own index into it.
     */
    String[] col1;
    
    GenericReminder genericReminder;
    
    // The current section of the values which is displayed
    int colZeroIteration;
    /**
     * This and the next two index col1, while colZeroIteration indexes col0; each stays between 0
     * and its array's length minus one.
     */
    int colOneIteration;
    int colTwoIteration;
    int colThreeIteration;
    
    public FourColumnCustomPicker(String[] col0Str, String[] col1Str, GenericReminder genericRem) {
        // Cloning means later changes to the caller's arrays do not reach the picker; a null array
        // throws here.
        col0 = col0Str.clone();
        col1 = col1Str.clone();
        genericReminder = genericRem;
        
        // Iterations
        colZeroIteration = 0;
        colOneIteration = 0;
        colTwoIteration = 0;
        colThreeIteration = 0;
        
        // PickerContent
        picker0 = new PickerContent();
        picker1 = new PickerContent();
        picker2 = new PickerContent();
        picker3 = new PickerContent();
    }
    
    @Override
    
    public void genAlertDialog(AlertDialog.Builder add_dosage_amount_dialog,
                               View add_dosage_amount_view) {
        // Picker0
        picker0.add = (Button) add_dosage_amount_view.findViewById(R.id.bAdd0);
        picker0.add.setText("+");
        picker0.sub = (Button) add_dosage_amount_view.findViewById(R.id.bSub0);
        picker0.sub.setText("-");
        picker0.pickValue = (TextView) add_dosage_amount_view.findViewById(R.id.dosage_amount_title0);
        // An empty col0 or col1 makes this first lookup throw, as index 0 does not exist.
        picker0.pickValue.setText(col0[colZeroIteration]);
        // Picker 1
        picker1.add = (Button) add_dosage_amount_view.findViewById(R.id.bAdd1);
        picker1.sub = (Button) add_dosage_amount_view.findViewById(R.id.bSub1);
        picker1.pickValue = (TextView) add_dosage_amount_view.findViewById(R.id.dosage_amount_title1);
        picker1.pickValue.setText(col1[colOneIteration]);
        
        // Picker 2
        picker2.add = (Button) add_dosage_amount_view.findViewById(R.id.bAdd2);
        picker2.sub = (Button) add_dosage_amount_view.findViewById(R.id.bSub2);
        picker2.pickValue = (TextView) add_dosage_amount_view.findViewById(R.id.dosage_amount_title2);
        picker2.pickValue.setText(col1[colOneIteration]);
        
        // Picker 3
        picker3.add = (Button) add_dosage_amount_view.findViewById(R.id.bAdd3);
        picker3.sub = (Button) add_dosage_amount_view.findViewById(R.id.bSub3);
        picker3.pickValue = (TextView) add_dosage_amount_view.findViewById(R.id.dosage_amount_title3);
        picker3.pickValue.setText(col1[colOneIteration]);
        
        
        // Setup button click events
        // First Picker
        picker0.add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Wraps past the end: with 10 entries, index 9 goes to 0 and any lower index goes
                // up by one.
                colZeroIteration = (colZeroIteration < col0.length - 1) ? colZeroIteration + 1 : 0;
                // The label is found through the clicked button's parent, so it must sit inside
                // the same parent view as its buttons.
                TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.dosage_amount_title0);
                t.setText(col0[colZeroIteration]);
            }
        });
        
        picker0.sub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Wraps below zero: at index 0 the length is used before subtracting, so with 10
                // entries 0 becomes 9, and 5 becomes 4.
                colZeroIteration = ((colZeroIteration == 0) ? col0.length : colZeroIteration) - 1;
                TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.dosage_amount_title0);
                t.setText(col0[colZeroIteration]);
            }
        });
        
        // Pickers 1 to 3 repeat the same wrap-around stepping over col1, each with its own index
        // and label id.
        picker1.add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colOneIteration = (colOneIteration < col1.length - 1) ? colOneIteration + 1 : 0;
                TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.dosage_amount_title1);
                t.setText(col1[colOneIteration]);
            }
        });
        
        picker1.sub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colOneIteration
                        = ((colOneIteration == 0) ? col1.length : colOneIteration) - 1;
                TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.dosage_amount_title1);
                t.setText(col1[colOneIteration]);
            }
        });
        
        picker2.add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colTwoIteration = (colTwoIteration < col1.length - 1) ? colTwoIteration + 1 : 0;
                TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.dosage_amount_title2);
                t.setText(col1[colTwoIteration]);
            }
        });
        
        picker2.sub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colTwoIteration
                        = ((colTwoIteration == 0) ? col1.length : colTwoIteration) - 1;
                TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.dosage_amount_title2);
                t.setText(col1[colTwoIteration]);
            }
        });
        
        picker3.add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colThreeIteration = (colThreeIteration < col1.length - 1) ? colThreeIteration + 1 : 0;
                TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.dosage_amount_title3);
                t.setText(col1[colThreeIteration]);
            }
        });
        
        
        picker3.sub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colThreeIteration
                        = ((colThreeIteration == 0) ? col1.length : colThreeIteration) - 1;
                TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.dosage_amount_title3);
                t.setText(col1[colThreeIteration]);
            }
        });
    }
    
    /**
     * Shows the last three characters of selectedValue, right to left, in pickers 1, 2 and 3. It
     * also moves the iteration indexes to the shown values, so the next +/- press steps from
     * them.
     */
    @Override
    public void selectDefaultValues(String selectedValue,
                                    String selectedDescription) {
        // A null value or description leaves every label and index as it was.
        if (selectedValue == null || selectedDescription == null)
            return;
    
        // Only the last three characters are used: for "125", '5' goes to picker 1, '2' to picker
        // 2 and '1' to picker 3; a longer string's leading characters are skipped, and a shorter
        // one leaves the higher pickers untouched, so "7" sets only picker 1.
        char[] digits = selectedValue.toCharArray();
        for (int i = digits.length - 1; i >= 0; i--) {
            String sub_select_value = Character.toString(digits[i]);
        
            if (i == digits.length - 3) {
                picker3.pickValue.setText(sub_select_value);
                // CustomPicker.indexOf gets the current index as its third argument and its result
                // becomes the new index, so a later +/- press steps from the shown value.
                colThreeIteration = CustomPicker.indexOf(col1, sub_select_value, colThreeIteration);
            }
        
            if (i == digits.length - 2) {
                picker2.pickValue.setText(sub_select_value);
                colTwoIteration = CustomPicker.indexOf(col1, sub_select_value, colTwoIteration);
            }
        
            if (i == digits.length - 1) {
                picker1.pickValue.setText(sub_select_value);
                colOneIteration = CustomPicker.indexOf(col1, sub_select_value, colOneIteration);
            }
        }
    
        if (selectedDescription != null) {
            // The description is shown as given even if col0 does not contain it.
            picker0.pickValue.setText(selectedDescription);
            colZeroIteration = CustomPicker.indexOf(col0, selectedDescription, colZeroIteration);
        
        }
    }
}
