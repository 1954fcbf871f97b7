/*
 * Shows one list row with a left image, a title and an optional accessory image, and routes row
 * clicks to a listener supplied by the caller. The Context given at construction is used in bind
 * to resolve drawables and colors. bind stores the position as the row's tag, so a single shared
 * listener can tell which row was clicked from the clicked view's tag.
 */
package com.dalroto.viewholders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalroto.R;
import com.dalroto.model.ImageAccessoryData;

public class ImageAccessoryViewHolder extends RecyclerView.ViewHolder
{
    @BindView(R.id.accessory_view_holder_accessory_image)
    ImageView accessoryView;
    @BindView(R.id.accessory_view_holder_title)
    TextView title;
    @BindView(R.id.accessory_view_holder_left_image)
    ImageView leftImage;
    @BindView(R.id.root_layout)
    RelativeLayout layout;

    private Context context;

    public ImageAccessoryViewHolder(View itemView, Context context)
    {
        super(itemView);

        ButterKnife.bind(this, itemView);

        this.context = context;
    }

    public void bind(ImageAccessoryData data, View.OnClickListener listener, int position)
    {
        itemView.setOnClickListener( listener );
        // The position is boxed into an Integer tag for the click listener to read back.
        itemView.setTag(position);

        // getImage must return a drawable resource id, because it is resolved through
        // ContextCompat.getDrawable.
        leftImage.setImageDrawable(ContextCompat.getDrawable(context, data.getImage()));

        title.setText( data.getTitle() );

        // GONE rather than INVISIBLE, so a row without an accessory does not reserve space for it.
        accessoryView.setVisibility( data.isContainsAccessory() ? View.VISIBLE : View.GONE );
        accessoryView.setColorFilter(ContextCompat.getColor(context, R.color.ap_gray));

        // Both branches set the background, so a recycled row does not keep the highlight from an
        // earlier item.
        if(data.isHighlighted())
        {
            layout.setBackgroundColor(context.getResources().getColor(R.color.highlight));
        }
        else
        {
            layout.setBackground(null);
        }
    }
}
