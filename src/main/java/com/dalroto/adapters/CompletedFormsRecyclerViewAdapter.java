/*
 * Shows a list of completed forms, each row labelled with the form name and, except for form id
 * "2", a completion time. A tap on form id "2" opens ViewDiaryChartActivity, and a tap on any
 * other form opens CompletedFormActivity. Both screens are started for a result from the adapter's
 * context, so that context must be an Activity. A long press on any row not named "MSIS" asks for
 * confirmation and then sends a delete request with the stored username and password. The form is
 * removed from the shared list and the rows redrawn only when that request succeeds.
 */
package com.dalroto.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalroto.R;
import com.dalroto.activities.CompletedFormActivity;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.activities.ViewDiaryChartActivity;
import com.dalroto.model.Brand;
import com.dalroto.model.CompletedForm;
import com.dalroto.utils.GenericWebRequestUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CompletedFormsRecyclerViewAdapter extends RecyclerView.Adapter<FormViewHolder> {

    /**
     * The caller's own list, assigned without copying, so removals made after a successful delete
     * also change the caller's list.
     */
    private List<CompletedForm> forms;
    /**
     * Cast to Activity when a row is tapped, so an Activity context must be passed in.
     */
    private Context context;
    private String username;
    private String password;
    private Brand brand;

    public CompletedFormsRecyclerViewAdapter(List<CompletedForm> forms, Context context, String username, String password, Brand brand) {
        this.forms = forms;
        this.context = context;
        this.password = password;
        this.username = username;
        this.brand = brand;
    }

    @Override
    public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.form_row, parent, false);
        return new FormViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FormViewHolder holder, int position) {
        final CompletedForm completedForm = forms.get(position);
        // Form id "2" rows show only the name; every other row appends the completion time built
        // by getDateString.
        if (completedForm.getForm_id().equals("2")) {
            holder.name.setText(completedForm.getForm_name());

        } else {
            holder.name.setText(completedForm.getForm_name() + " " +
                    getDateString(completedForm.getCompletion_time()));
        }
        // Listeners are set again on every bind because holders are recycled across positions and
        // must act on the form now shown.
        holder.clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(completedForm);
            }
        });
        // Rows named "MSIS" get no long-press delete.
        if (!completedForm.getForm_name().equals("MSIS")) {
            holder.clickable.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongItemClick(completedForm);
                    // Returning true consumes the long press, so only the dialog opens.
                    return true;
                }
            });
        } else {
            // Cleared explicitly so a recycled holder that last showed a deletable row does not
            // keep its delete dialog on an "MSIS" row.
            holder.clickable.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return forms.size();
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000 to get milliseconds (e.g. 90 seconds
     * becomes 90000 ms). It then joins the month's long name in the default locale, the day of the
     * month, and the 24-hour hour and minute separated by a colon.
     */
    private String getDateString(long completion_time_seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(completion_time_seconds * 1000);
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " +
                calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" +
                calendar.get(Calendar.MINUTE);
    }

    private void onItemClick(CompletedForm completedForm) {
        // Form id "2" opens the chart screen flagged as a diary. Other forms are opened by their
        // record id, with their name passed as the screen title.
        if (completedForm.getForm_id().equals("2")) {
            Intent intent = new Intent(context, ViewDiaryChartActivity.class);
            intent.putExtra(ViewDiaryChartActivity.EXTRA_IS_MSDIARY, true);
            intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, brand.brandId);
            ((Activity) context).startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(context, CompletedFormActivity.class);
            intent.putExtra("EXTRA_FORM_ID", completedForm.getId());
            intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, brand.brandId);
            intent.putExtra("EXTRA_TITLE", completedForm.getForm_name());
            ((Activity) context).startActivityForResult(intent, 0);
        }
    }

    private void onLongItemClick(CompletedForm completedForm) {
        long id = completedForm.getId();
        deleteDialog(id, completedForm).show();
    }

    /**
     * Returns a builder that the caller must show. The OK button sends the delete request for the
     * given id, and Cancel only dismisses the dialog.
     */
    AlertDialog.Builder deleteDialog(final long id, final CompletedForm completedForm) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.delete_diary_confirmation)
                .setTitle(R.string.delete_diary)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        GenericWebRequestUtil.deleteMSDiary(context, username, password, id, new GenericWebRequestUtil.WebServiceListener() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // Removes by object through equals rather than by position, so the
                                // right row goes even if positions shifted while the request was
                                // running; notifyDataSetChanged then redraws all rows.
                                forms.remove(completedForm);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(String message) {

                            }
                        });
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }
}
