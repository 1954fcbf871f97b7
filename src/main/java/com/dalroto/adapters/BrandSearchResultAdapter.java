/*
 * Adapts brand search results to ListView rows. getView inflates brand_row only when there is no
 * recycled view, then fills the name, title and keyword, and on every call resets the background,
 * type image, markers and country flag. Because everything is reset, a recycled row never keeps a
 * value from the brand it showed before.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.model.Brand;

import java.util.List;

/**
 * Search results in the brand row layout of BrandAdapter: name, title, app code and country flag.
 * The rows only open a brand, so the update, reorder and activated markers stay hidden.
 */
public class BrandSearchResultAdapter extends ArrayAdapter<Brand> {

    public BrandSearchResultAdapter(Context context, List<Brand> brands) {
        // Passes resource id 0 because getView inflates its own layout rather than letting
        // ArrayAdapter build the row.
        super(context, 0, brands);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        Brand brand = getItem(position);

        // Recycled rows come back as convertView, so inflating happens only for new rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.brand_row, null);
        }

        TextView name = convertView.findViewById(R.id.brand_row_name);
        name.setText(brand.name);

        TextView title = convertView.findViewById(R.id.brand_row_title);
        title.setText(brand.title);

        TextView appCode = convertView.findViewById(R.id.brand_row_app_code);
        appCode.setText(brand.keyword);

        // These are reset on every call rather than only after inflating, since a recycled row may
        // still show another brand's markers.
        convertView.setBackgroundColor(Color.WHITE);
        ((ImageView) convertView.findViewById(R.id.brand_row_type_image)).setImageDrawable(null);
        convertView.findViewById(R.id.brand_row_type_second_image).setVisibility(View.GONE);
        convertView.findViewById(R.id.brand_row_disclosure_image).setVisibility(View.GONE);
        convertView.findViewById(R.id.brand_row_move_row).setVisibility(View.GONE);
        convertView.findViewById(R.id.brand_row_activated_image).setVisibility(View.GONE);

        // Same flag lookup as BrandAdapter: "flag_<country>", left unset when no such drawable.
        ImageView countryFlagImage = convertView.findViewById(R.id.brand_row_country_flag_image);
        // getIdentifier returns 0 when no drawable has that name; for a country "xx" it looks up
        // the drawable "flag_xx".
        int drawableId = context.getResources().getIdentifier(String.format("flag_%s", brand.country), "drawable", context.getPackageName());
        // Cleared first so a recycled row does not keep the previous brand's flag when this lookup
        // finds nothing.
        countryFlagImage.setImageDrawable(null);
        if (drawableId > 0) {
            countryFlagImage.setImageResource(drawableId);
        }

        return convertView;
    }
}
