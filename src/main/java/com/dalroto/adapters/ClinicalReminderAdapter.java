package com.dalroto.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dalroto.model.ClinicalReminder;

import java.util.List;

public class ClinicalReminderAdapter extends ArrayAdapter<ClinicalReminder> {

    Context context;

    /**
     * Keeps the context; rows come from ArrayAdapter's default view, which is built from the
     * resource passed in here.
     */
    public ClinicalReminderAdapter(Context context, int resource, List<ClinicalReminder> objects) {
        super(context, resource, objects);
        this.context = context;
    }
}
