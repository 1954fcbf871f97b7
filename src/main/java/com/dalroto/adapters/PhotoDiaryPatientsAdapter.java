/*
 * Shows patients in a RecyclerView, one row each with the patient's first name. Each bind sets a
 * click listener on the row that forwards the bound position to the PatientTapListener, when one
 * has been set through setListener.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.model.PhotoDiaryHCPPatient;

import java.util.ArrayList;

public class PhotoDiaryPatientsAdapter extends RecyclerView.Adapter<PhotoDiaryPatientsAdapter.ViewHolder> {
    private ArrayList<PhotoDiaryHCPPatient> mDataset;
    private Context mContext;

    public void setListener(PatientTapListener listener) {
        this.listener = listener;
    }

    /**
     * Null until setListener is called; taps are ignored while it is null.
     */
    PatientTapListener listener;

    public interface PatientTapListener{
        public void onTap(int position);
    }

    public PhotoDiaryPatientsAdapter(ArrayList<PhotoDiaryHCPPatient> mDataset, Context mContext){
        this.mDataset = mDataset;
        this.mContext = mContext;
    }

    @Override
    public PhotoDiaryPatientsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.patient_row, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        PhotoDiaryHCPPatient patient = mDataset.get(position);
        holder.patient_tv.setText(patient.getFirst_name());
        // Replaced on every bind, so a recycled row reports the position it now holds rather than
        // an earlier one.
        holder.row.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onTap(position);
                }
            }
        });


    }


    @Override
    public int getItemCount(){
        return mDataset.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView patient_tv;
        View row;

        /**
         * Both views come from the patient_row layout; row is the clickable area.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            patient_tv = (TextView) itemView.findViewById(R.id.patient_tv);
            row = itemView.findViewById(R.id.patient_row);
        }
    }


}
