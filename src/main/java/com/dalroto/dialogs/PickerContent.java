/*
 * Holds one picker column's increment and decrement buttons and its value label.
 */
package com.dalroto.dialogs;

import android.widget.Button;
import android.widget.TextView;

public class PickerContent {
    public Button add, sub;
    public TextView pickValue;
}
