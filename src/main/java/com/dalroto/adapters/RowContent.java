package com.dalroto.adapters;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Class the holds references to views for holding in view cache
 *
 */
final class RowContent {
    /**
     * Fields are filled once per inflated row so repeated lookups by id can be skipped.
     */
    TextView detailsText;
    TextView subDetailsText;
    TextView footerText;
    TextView titleText;
    ImageView drugImageView;
    ToggleButton toggleButton;
    TextView headerText;
}
