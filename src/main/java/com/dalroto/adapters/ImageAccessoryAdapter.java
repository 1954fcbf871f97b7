/*
 * Backs a RecyclerView of image accessories from a list of ImageAccessoryData and reports taps to
 * its owner through ImageAccessoryAdapterInterface. Each holder is bound with this adapter as its
 * click listener and with its position. onClick reads that position back from the clicked view's
 * tag. The owner can then call updateHighlight to flag an item, and only that row is redrawn.
 */
package com.dalroto.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalroto.R;
import com.dalroto.model.ImageAccessoryData;
import com.dalroto.viewholders.ImageAccessoryViewHolder;

import java.util.ArrayList;

public class ImageAccessoryAdapter extends RecyclerView.Adapter<ImageAccessoryViewHolder>
        implements View.OnClickListener {
    private ArrayList<ImageAccessoryData> objects;
    private ImageAccessoryAdapterInterface accessoryAdapterInterface;

    public ImageAccessoryAdapter(
            @NonNull ArrayList<ImageAccessoryData> objects,
            @NonNull ImageAccessoryAdapterInterface accessoryAdapterInterface) {
        this.objects = objects;
        this.accessoryAdapterInterface = accessoryAdapterInterface;
    }

    @Override
    public ImageAccessoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_accessory_view_holder, parent, false);

        return new ImageAccessoryViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ImageAccessoryViewHolder viewHolder, int position) {
        viewHolder.bind(objects.get(position), this, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of throwing.
        if (objects != null) {
            return objects.size();
        }

        return 0;
    }

    @Override
    public void onClick(View v) {
        // The tag must hold the item's Integer position; a missing or non-Integer tag throws when
        // cast.
        int position = (int)v.getTag();
        accessoryAdapterInterface.onItemSelection(position);
    }

    public void updateHighlight(boolean highlighted, int position) {
        // Positions outside the list, such as -1, are ignored. notifyItemChanged rebinds only the
        // one affected row, not the whole list.
        if (position >= 0 && position < objects.size()) {
            objects.get(position).setHighlighted(highlighted);
            notifyItemChanged(position);
        }
    }

    public interface ImageAccessoryAdapterInterface {
        void onItemSelection(int position);
    }
}
