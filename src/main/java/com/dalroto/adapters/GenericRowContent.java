package com.dalroto.adapters;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Holds one row's title, details, photo and toggle views so they are looked up once.
 */
final class GenericRowContent {
    TextView titleText;
    TextView detailsText;
    ImageView pillPhoto;
    ToggleButton toggleButton;
}
