/*
 * A two-column value picker in which each column cycles through its own string array using add and
 * subtract buttons. genAlertDialog binds the buttons and labels from a view that is already
 * inflated. selectDefaultValues positions both columns from a single stored string. The column
 * indexes are shared state between these two paths, so a default chosen before any button press is
 * where cycling continues from.
 */
package com.dalroto.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.interfaces.CustomPicker;
import com.dalroto.model.GenericReminder;

/**
 * This class is the Picker that is generated specifically for 2 column pickers!
 * Any 2 column picker perhaps can just extend this class unless otherwise needed.
 */
public class TwoColumnCustomPicker implements CustomPicker {
    public final PickerContent picker0, picker1;
    /**
     * Current index into col0 and col1, both starting at 0; each is kept in the range 0 to
     * length-1 by the wrap-around arithmetic below.
     */
    int colZeroIteration, colOneIteration;
    String[] col0, col1;
    GenericReminder genericReminder;

    public TwoColumnCustomPicker(String[] col0, String[] col1, GenericReminder reminder) {
        // The arrays are cloned, so later changes to the caller's arrays do not affect the picker;
        // both must be non-empty, because index 0 is displayed right away.
        this.col0 = col0.clone();
        this.col1 = col1.clone();
        this.genericReminder = reminder;
        colZeroIteration = colOneIteration = 0;
        picker0 = new PickerContent();
        picker1 = new PickerContent();
    }

    @Override
    public void genAlertDialog(AlertDialog.Builder dialogBuilder, View v) {
        picker0.add = (Button) v.findViewById(R.id.bAdd0);
        picker0.sub = (Button) v.findViewById(R.id.bSub0);
        picker0.pickValue = (TextView) v.findViewById(R.id.dosage_amount_title0);
        // Shows the column's current index, which is 0 unless selectDefaultValues already moved
        // it.
        picker0.pickValue.setText(col0[colZeroIteration]); // start @ this position

        picker1.add = (Button) v.findViewById(R.id.bAdd1);
        picker1.sub = (Button) v.findViewById(R.id.bSub1);
        picker1.pickValue = (TextView) v.findViewById(R.id.dosage_amount_title1);
        picker1.pickValue.setText(col1[colOneIteration]); // start @ this position

        picker0.add.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps forward: with a 4-element col0, index 3 goes to 0 and index 1 goes to
                    // 2.
                    colZeroIteration = (colZeroIteration < (col0.length - 1)) ? colZeroIteration + 1 : 0;

                    // have to hack this ... this to get our view ...
                    ((TextView)((View)v.getParent()).findViewById(R.id.dosage_amount_title0))
                            .setText(col0[colZeroIteration]);
                }
            }
        );
        picker0.sub.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps backward: index 0 goes to col0.length-1, and any other index goes down
                    // by one.
                    colZeroIteration = ( colZeroIteration != 0) ? colZeroIteration - 1 : col0.length - 1;

                    // have to hack this ... this to get our view ...
                    ((TextView)((View)v.getParent()).findViewById(R.id.dosage_amount_title0))
                            .setText(col0[colZeroIteration]);
                }
            }
        );

        picker1.add.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same forward wrap as column 0, applied to col1 and colOneIteration.
                    colOneIteration = (colOneIteration < (col1.length - 1)) ? colOneIteration + 1 : 0;

                    // have to hack this ... this to get our view ...
                    ((TextView)((View)v.getParent()).findViewById(R.id.dosage_amount_title1))
                            .setText(col1[colOneIteration]);
                }
            }
        );
        picker1.sub.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same backward wrap as column 0, applied to col1 and colOneIteration.
                    colOneIteration = (colOneIteration != 0 )? colOneIteration - 1 : col1.length - 1;

                    // have to hack this ... this to get our view ...
                    ((TextView)((View) v.getParent()).findViewById(R.id.dosage_amount_title1))
                            .setText(col1[colOneIteration]);
                }
            }
        );
    }

    @Override
    public void selectDefaultValues(String value1, String value2) {
        // Returns without changes if either value is null; value2 is used only for this check.
        if (value1 == null || value2 == null) return;
        if (genericReminder.drugType.equals(GenericReminder.DrugType.Tablet.toString())) {
            // For tablets without a half sign, a trailing space is added after trimming, so "2"
            // becomes "2 " and the space fills the last position.
            if (!value1.contains(Character.toString('\u00bd'))) {
                value1 = String.format("%s ", value1.trim());
            }
        }

        char[] charArray = value1.toCharArray();
        // Only the last two characters are used: the last goes to column 0 and the second-to-last
        // to column 1. For example, "1½" puts "½" in picker0 and "1" in picker1, while "2 " puts "
        // " in picker0 and "2" in picker1; any earlier characters are ignored.
        for (int i = charArray.length - 1; i >= 0; --i) {
            String val = Character.toString(charArray[i]);  // get individually
            if (i == charArray.length - 2) {
                picker1.pickValue.setText(val);
                // The index is looked up from the character, with the current index passed in, so
                // later add or subtract presses continue from the shown value.
                colOneIteration = CustomPicker.indexOf(col1, val, colOneIteration);
            }
            if (i == charArray.length - 1) {
                picker0.pickValue.setText(val);
                colZeroIteration = CustomPicker.indexOf(col0, val, colZeroIteration);
            }
        }
    }

    public String getInputs() {
        return "";
    }
}
