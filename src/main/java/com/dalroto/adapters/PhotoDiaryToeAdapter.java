/*
 * Lists toe types in a RecyclerView with a count beside each, reusing the patient_row layout.
 * Binding writes the type into the patient_tv view and the count into count_tv. It also sends a
 * row click to PatientToeTapListener.onToeTap with the bound position. The listener may be set
 * after construction; until then taps do nothing.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.model.PhotoDiaryToeType;

import java.util.ArrayList;

public class PhotoDiaryToeAdapter extends RecyclerView.Adapter<PhotoDiaryToeAdapter.ViewHolder> {
    ArrayList<PhotoDiaryToeType> mDataset;
    Context mContext;
    PatientToeTapListener listener;

    public void setListener(PatientToeTapListener listener) {
        this.listener = listener;
    }

    public PhotoDiaryToeAdapter(ArrayList<PhotoDiaryToeType> mDataset, Context mContext){
        this.mDataset = mDataset;
        this.mContext = mContext;
    }

    @Override
    public PhotoDiaryToeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.patient_row, parent, false);
        PhotoDiaryToeAdapter.ViewHolder vh = new PhotoDiaryToeAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        PhotoDiaryToeType patient = mDataset.get(position);
        holder.toe_type_tv.setText(patient.getToe_type());
        // The count is turned into text before display, so a count of 3 shows as "3".
        holder.count_tv.setText(String.valueOf(patient.getCount()));
        // Replaced on each bind so a recycled row reports the position it currently holds.
        holder.row.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onToeTap(position);
                }
            }
        });
    }

    @Override
    public int getItemCount(){
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView toe_type_tv;
        TextView count_tv;
        View row;
        public ViewHolder(View itemView) {
            super(itemView);
            // The toe type goes into the view that patient rows use for the name.
            toe_type_tv = (TextView) itemView.findViewById(R.id.patient_tv);
            count_tv = (TextView) itemView.findViewById(R.id.count_tv);
            row = itemView.findViewById(R.id.patient_row);
        }
    }

    public interface PatientToeTapListener{
        public void onToeTap(int position);
    }
}
