package com.dalroto.utils;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.dalroto.R;

public class ToolbarUtil {
    /**
     * Sets up the toolbar with the passed in OnClickListener
     * @param activity
     * @param listener
     */
    public static void setupToolbar(AppCompatActivity activity, View.OnClickListener listener) {
        // The layout must contain R.id.toolbar and R.id.home_icon, or the calls below throw a
        // NullPointerException.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        // Hides the default title text.
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView icon = (ImageView) activity.findViewById(R.id.home_icon);
        icon.setOnClickListener(listener);
    }

    /**
     * Sets up the toolbar and closes the activity when the icon is clicked.
     * @param activity
     */
    public static void setupToolbar(final AppCompatActivity activity) {
        // Same setup as above, but tapping the home icon finishes the activity.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView icon = (ImageView) activity.findViewById(R.id.home_icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
