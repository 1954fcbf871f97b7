/*
 * Holds a dose row's image and text views, kept in the row's tag.
 */
package com.dalroto.adapters;

import android.widget.ImageView;
import android.widget.TextView;

final class ReminderDoseRowContent {
    ImageView imageView;
    TextView textView;
}
