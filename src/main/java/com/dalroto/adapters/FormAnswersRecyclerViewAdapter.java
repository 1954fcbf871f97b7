/*
 * Shows a read-only list of form answers, each row pairing a field label with the answer given.
 * The list is the caller's own object, so changes made to it appear only after the caller notifies
 * the adapter.
 */
package com.dalroto.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.model.FormAnswer;

import java.util.ArrayList;

public class FormAnswersRecyclerViewAdapter extends RecyclerView.Adapter<FormAnswersRecyclerViewAdapter.ViewHolder> {

    ArrayList<FormAnswer> answers;


    public FormAnswersRecyclerViewAdapter(ArrayList<FormAnswer> answers) {
        this.answers = answers;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_answer_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FormAnswer answer = answers.get(position);
        holder.answer.setText(answer.getAnswer());
        holder.field.setText(answer.getField());
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    /**
     * Looks up both TextViews once per inflated row, so binding a recycled row only sets text.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView field;
        TextView answer;

        public ViewHolder(View itemView) {
            super(itemView);
            field = (TextView) itemView.findViewById(R.id.field);
            answer = (TextView) itemView.findViewById(R.id.answer);
        }
    }
}
