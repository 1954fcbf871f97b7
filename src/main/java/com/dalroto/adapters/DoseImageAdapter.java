/*
 * Fills a ListView with dose photos. Each row shows the image decoded from the entry's local file
 * path, with its creation time below it.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalroto.BSBitmapFactory;
import com.dalroto.R;
import com.dalroto.model.DoseImage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class DoseImageAdapter extends ArrayAdapter {

    SimpleDateFormat dateTimeFormat;

    public DoseImageAdapter(Context context, List<DoseImage> doseEntries) {
        super(context, 0, doseEntries);
        // The US locale keeps month abbreviations and AM/PM in English; the pattern is abbreviated
        // month, day, year and 12-hour time.
        dateTimeFormat = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        DoseImage doseImage = (DoseImage) getItem(position);
        // Inflates only when no recycled row is given; the image and date are set below in every
        // case, so reused rows show the current dose.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.dose_image_row, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
        // The file is decoded again each time a row is bound, passing
        // BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE along with the context and path.
        imageView.setImageBitmap(BSBitmapFactory.decodeFile(context, doseImage.localPath,
                BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE));
        TextView textView = (TextView) convertView.findViewById(R.id.date_text);
        textView.setText(dateTimeFormat.format(doseImage.created));
        return convertView;
    }
}
