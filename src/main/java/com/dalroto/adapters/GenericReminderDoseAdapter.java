/*
 * Supplies a list view with one row per GenericReminderDose, each row showing a photo and the dose
 * amount. getView inflates reminder_dose_row only when it is given no recycled row. It keeps a
 * ReminderDoseRowContent holder in the row's tag, so a reused row gets its image and text views
 * from that tag without searching for them again.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.model.GenericReminderDose;

import java.util.ArrayList;

public class GenericReminderDoseAdapter extends BaseAdapter {

    ArrayList<GenericReminderDose> genericReminderDoses;
    Context context;
    public GenericReminderDoseAdapter(ArrayList<GenericReminderDose> genericReminderDoses, Context context){
        this.genericReminderDoses = genericReminderDoses;

        this.context = context;
    }

    @Override
    public int getCount() {
        return genericReminderDoses.size();
    }

    @Override
    public Object getItem(int position) {
        return genericReminderDoses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list index serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReminderDoseRowContent viewHolder = null;
        if( convertView == null ) {
            convertView = LayoutInflater.from(context).inflate(R.layout.reminder_dose_row,parent,false);

            viewHolder = new ReminderDoseRowContent();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.reminder_dose_image);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.reminder_dose_text);

            convertView.setTag(viewHolder);
        }


        // A recycled row still carries the holder stored when it was first inflated, so the tag is
        // read only when this call did not create a holder.
        if (viewHolder == null){
            viewHolder = (ReminderDoseRowContent) convertView.getTag();
        }

        GenericReminderDose generic = genericReminderDoses.get(position) ;

        // A local photo path takes precedence. Otherwise the row falls back to the photo URL,
        // parsed as a Uri.
        if (generic.photoLocalPath != null){
            viewHolder.imageView.setImageBitmap(BitmapFactory.decodeFile(generic.photoLocalPath ));
        } else {
            viewHolder.imageView.setImageURI(Uri.parse(generic.photoURL));
        }

        viewHolder.textView.setText(generic.amount);

        return convertView;
    }
}
