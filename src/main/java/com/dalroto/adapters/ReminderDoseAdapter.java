/*
 * Lists a reminder's dose options, each row showing the dose's picture and amount. The count comes
 * from reminder.doses, while items come from getOrderedDoses() at the same position, so rows
 * follow that ordering. Rows are recycled with a ReminderDoseRowContent holder stored in the
 * view's tag.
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
import com.dalroto.model.Reminder;
import com.dalroto.model.ReminderDose;

public class ReminderDoseAdapter extends BaseAdapter {
    Context context;
    Reminder reminder;

    /**
     * Leaves context and reminder unset; the two-argument constructor fills them.
     */
    public ReminderDoseAdapter() {
    }

    public ReminderDoseAdapter(Context c, Reminder r) {
        this();
        this.context = c;
        this.reminder = r;
    }

    @Override
    public Object getItem(int position) {
        return this.reminder.getOrderedDoses()[position];
    }

    @Override
    public int getCount() {
        return reminder.doses.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        ReminderDoseRowContent rowContent = null;

        // A new row and holder are created only when no recycled view is given.
        if (result == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            result = inflater.inflate(R.layout.reminder_dose_row, parent, false);
            rowContent = new ReminderDoseRowContent();
            rowContent.imageView = (ImageView) result.findViewById(R.id.reminder_dose_image);
            rowContent.textView = (TextView) result.findViewById(R.id.reminder_dose_text);
            result.setTag(rowContent);
        }

        if (rowContent == null) {
            rowContent = (ReminderDoseRowContent) result.getTag();
        }

        ReminderDose dose = this.reminder.getOrderedDoses()[position];

        // A local photo path is decoded from disk; otherwise the dose's photoURL is parsed and
        // handed to the image view.
        if (dose.photoLocalPath != null)
            rowContent.imageView.setImageBitmap(BitmapFactory.decodeFile(dose.photoLocalPath));
        else
            rowContent.imageView.setImageURI(Uri.parse(dose.photoURL));
        rowContent.textView.setText(dose.amount);
        return result;
    }

}
