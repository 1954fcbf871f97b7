/*
 * Fills a ListView with diary entries. Each row shows the entry's creation time as an upper-case
 * gray title and its notes as a larger subtitle, and both are restyled on every call.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.model.DiaryEntry;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class DiaryEntryAdapter extends ArrayAdapter {

    SimpleDateFormat dateTimeFormat;

    public DiaryEntryAdapter(Context context, List<DiaryEntry> diaryEntries) {
        super(context, 0, diaryEntries);
        // The US locale keeps month abbreviations and the AM/PM marker in English; the pattern
        // gives abbreviated month, day, year and 12-hour time.
        dateTimeFormat = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        DiaryEntry entry = (DiaryEntry) getItem(position);
        // Inflates only when no recycled row is given. Both text views are set below in every
        // case, so a reused row never keeps another entry's text.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.diary_entry_row, null);
        }
        TextView dateTextView = (TextView) convertView.findViewById(R.id.title);
        // DateFormat.format(Object) accepts a Date or Number and throws IllegalArgumentException
        // for other types, so created must be one of these.
        dateTextView.setText(dateTimeFormat.format(entry.created));
        dateTextView.setTextSize(17);
        dateTextView.setAllCaps(true);
        dateTextView.setTextColor(context.getResources().getColor(R.color.dark_gray));

        TextView textView = (TextView) convertView.findViewById(R.id.subtitle);
        textView.setText(entry.notes);
        textView.setTextSize(22);
        return convertView;
    }
}
