/*
 * Holds the tappable container and name label of a form_row layout. Both form list adapters set
 * text and listeners directly on these package-private fields.
 */
package com.dalroto.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalroto.R;

public class FormViewHolder extends RecyclerView.ViewHolder {

    View clickable;
    TextView name;

    public FormViewHolder(View itemView) {
        super(itemView);
        clickable = itemView.findViewById(R.id.clickable_rl);
        name = (TextView) itemView.findViewById(R.id.formnameTV);

    }
}
