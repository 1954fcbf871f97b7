/*
 * Renders each DoseImage as a list row that shows its dose strength, the tail of its data id and
 * its creation time. getView reuses or inflates the row layout and sizes it to a tenth of the
 * screen height through initSize. It then writes two colored HTML spans into the row's text views.
 * The context given to the constructor must be an Activity, because initSize reads the display
 * from its window manager.
 */
package com.dalroto.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.dalroto.R;
import com.dalroto.model.DoseImage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScanAdapter extends ArrayAdapter {

	/**
	 * Scratch strings rebuilt on every getView call; they hold only the most recent row's text.
	 */
	String strengthText;
	String dataIdText;
	String dateText;
	
	/**
	 * US-locale pattern giving the abbreviated month, day and year, then 12-hour time with AM/PM.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM d, y, h:mm a", Locale.US);
	private Context parentContext;
	private LinearLayout rowContainer;

	
	public ScanAdapter(Context context, List<DoseImage> dates) {
		super(context, 0, dates);
		this.parentContext = context;
	}
	
	@SuppressLint("ViewHolder")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		// Get the data item for this position
		Context context = getContext();
        DoseImage doseImage = (DoseImage) getItem(position);
        
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.scanned_dose_image_row, null);
        }

	    initSize(convertView);

        // Create strings
        strengthText = Integer.toString(doseImage.dose_strength) + "mg" + "  ";
        // Keeps the last ten characters plus two spaces, so data_id needs at least ten characters;
        // for "AB1234567890" this gives "1234567890  ".
        dataIdText = doseImage.data_id.substring(doseImage.data_id.length() - 10, doseImage.data_id.length()) + "  ";
		Calendar cal = Calendar.getInstance();
		cal.setTime(doseImage.created);
		dateText = dateTimeFormat.format(doseImage.created);

        // Lookup view for data population
        FitTextView header = (FitTextView) convertView.findViewById(R.id.info_text);
        FitTextView date = (FitTextView) convertView.findViewById(R.id.date_text);

        // Strings for span
        String span1 = "<font color=#000000>"  + strengthText + dataIdText  + "</font>";
        String span2 = "<font color=#919191>" + dateText + "</font>";

        // Populate the data into the template view using the data object
        header.setText(Html.fromHtml(span1));
        date.setText(Html.fromHtml(span2));

	    return convertView;
    }

	private void initSize(View convertView) {

		rowContainer = (LinearLayout) convertView.findViewById(R.id.scan_row_container);

		Display display = ((Activity) this.parentContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		// Row height is ten percent of the display height in pixels, truncated: a display 1920
		// pixels tall gives 192.
		Double rowHeight = height * 0.1;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, rowHeight.intValue());
		rowContainer.setLayoutParams(layoutParams);

	}
}
