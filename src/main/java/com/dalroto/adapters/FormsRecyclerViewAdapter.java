/*
 * Lists available forms by name and label. Tapping a form that has a URL opens it in
 * ViewWebsiteActivity with two login values read from the brand's SharedPreferences. Tapping a
 * form without a URL shows a short "unavailable" toast. Which pair of stored keys is read depends
 * on whether the brand keyword contains "AGPAT" or "MALDEV", decided once in the constructor. The
 * screen is started for a result through a cast of the context, so that context must be an
 * Activity.
 */
package com.dalroto.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalroto.R;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.model.Brand;
import com.dalroto.model.FormDescription;

import java.util.List;

public class FormsRecyclerViewAdapter extends RecyclerView.Adapter<FormViewHolder> {

    private List<FormDescription> forms;
    private Context context;
    private Brand brand;
    private boolean isAGPAT;

    public FormsRecyclerViewAdapter(List<FormDescription> forms, Context context, Brand brand) {
        this.forms = forms;
        this.context = context;
        this.brand = brand;
        // Computed once, so later changes to brand.keyword do not switch the keys used. brand and
        // its keyword must be non-null, otherwise the constructor throws.
        isAGPAT = brand.keyword.contains("AGPAT") || brand.keyword.contains("MALDEV");
    }

    @Override
    public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.form_row, parent, false);
        return new FormViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FormViewHolder holder, int position) {
        final FormDescription formDescription = forms.get(position);
        // The label is always appended after a space, so rows read as the form name followed by
        // its label.
        holder.name.setText(formDescription.getFormName() + " " + formDescription.label);
        // Reset on each bind so a recycled holder opens the form now at this position.
        holder.clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(formDescription);
            }
        });
    }

    @Override
    public int getItemCount() {
        return forms.size();
    }

    private void onItemClick(FormDescription formDescription) {
        if (formDescription.getFormUrl() != null) {
            // The preferences file is named after the brand and opened with mode 0 (private).
            // Missing keys yield empty strings rather than null.
            SharedPreferences settings = context.getSharedPreferences(brand.name, 0);
            String pw;
            String username;
            if (isAGPAT) {
                username = settings.getString("CLINICAL_USERNAME_KEY", "");
                pw = settings.getString("CLINICAL_PASSWORD_KEY", "");
            } else {
                username = settings.getString("MSDIARY_USERNAME", "");
                pw = settings.getString("MSDIARY_PASSWORD", "");
            }
            Intent intent = new Intent(context, ViewWebsiteActivity.class);
            intent.putExtra(ViewWebsiteActivity.EXTRA_URL, formDescription.formUrl);
            intent.putExtra(ViewWebsiteActivity.EXTRA_FORM, true);
            // Zoom controls are turned off, and the page is flagged as a form.
            intent.putExtra(ViewWebsiteActivity.EXTRA_ZOOM_CONTROLS, false);

            // The stored username is sent as EXTRA_PATIENT_ID and the stored password as
            // EXTRA_SITE_ID.
            intent.putExtra("EXTRA_PATIENT_ID", username);
            intent.putExtra("EXTRA_SITE_ID", pw);
            intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, brand.brandId);

            ((Activity) context).startActivityForResult(intent, 0);
        } else {
            Toast.makeText(context, R.string.form_unavail, Toast.LENGTH_SHORT).show();
        }
    }
}
