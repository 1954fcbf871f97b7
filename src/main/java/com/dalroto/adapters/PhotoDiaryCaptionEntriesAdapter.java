/*
 * Feeds a list widget one row per photo diary entry. The entry's date and time form the title, and
 * its caption forms the description. A placeholder text replaces a null or empty caption. Rows
 * reuse convertView when one is given and look up their two text views on each call.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.model.PhotoDiaryEntry;

import java.text.SimpleDateFormat;
import java.util.List;

public class PhotoDiaryCaptionEntriesAdapter extends BaseAdapter {
    private Context context;
    private List<PhotoDiaryEntry> entries;
    /**
     * Two-digit month, day and year with 12-hour time, using the default locale.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yy, h:mm a");

    public PhotoDiaryCaptionEntriesAdapter(List<PhotoDiaryEntry> entries, Context context){
        this.entries = entries;
        this.context = context;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public PhotoDiaryEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        // A new row is inflated only when there is no recycled view to fill.
        if (result == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            result =
                    inflater.inflate(R.layout.adapter_photo_diary_list_item
                            , parent
                            , false);
        }

        PhotoDiaryEntry entry = getItem(position);

        TextView titleTv = (TextView) result.findViewById( R.id.title );
        titleTv.setText(dateTimeFormat.format(
                entry.datestamp));

        String caption = entry.getCaption();

        TextView descTv = (TextView) result.findViewById( R.id.description );
        // Null and empty captions both fall back to the no_caption string.
        if (caption == null || caption.length() == 0) {
            descTv.setText( R.string.no_caption );
        } else {
            descTv.setText( caption );
        }

        return result;
    }
}
