/*
 * Renders each HasBrand item as a row showing its brand's name, title, keyword, audience-type
 * icons, update highlight, reorder handle, country flag and activated marker. Rows are recycled,
 * so each view is set or cleared on every call, and nothing carries over from the brand the row
 * showed before.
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
import com.dalroto.interfaces.HasBrand;
import com.dalroto.model.Brand;

import java.util.List;

public class BrandAdapter extends ArrayAdapter<HasBrand> {

    /**
     * When true, every row shows the move handle; the adapter only shows it and has no drag
     * handling of its own.
     */
    boolean canReorderRow;

    public BrandAdapter(Context context, List<HasBrand> items, boolean canReorderRow) {
        super(context, 0, items);
        
        this.canReorderRow = canReorderRow;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		HasBrand item = getItem(position); 
	    
	    if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			convertView = inflater.inflate(R.layout.brand_row, null);
	    }
	    
	    Brand brand = item.getBrand();
	    
	    TextView name = convertView.findViewById(R.id.brand_row_name);
	    name.setText(brand.name);

	    TextView title = convertView.findViewById(R.id.brand_row_title);
	    title.setText(brand.title);
	    
	    TextView app_code = convertView.findViewById(R.id.brand_row_app_code);
	    app_code.setText(brand.keyword);
	    
	    ImageView typeImage = convertView.findViewById(R.id.brand_row_type_image);
	    ImageView typeSecondImage = convertView.findViewById(R.id.brand_row_type_second_image);
	    // Hidden by default and shown only for "hcps_patients", so a recycled row never keeps a
	    // second icon.
	    typeSecondImage.setVisibility(View.GONE);
	    
	    // Null or unrecognized types clear the icon.
	    if (brand.type !=  null && brand.type.equals("hcps"))
			typeImage.setImageResource(R.drawable.brand_type_hcps);
		else if (brand.type !=  null && brand.type.equals("patients"))
			typeImage.setImageResource(R.drawable.brand_type_patients);
		else if (brand.type !=  null && brand.type.equals("health_industry"))
			typeImage.setImageResource(R.drawable.brand_type_health_industry);
		else if (brand.type !=  null && brand.type.equals("hcps_patients")) {
			typeImage.setImageResource(R.drawable.brand_type_hcps);
			typeSecondImage.setImageResource(R.drawable.brand_type_patients);
			typeSecondImage.setVisibility(View.VISIBLE);
		} else { 
			typeImage.setImageDrawable(null);
		}
	    
	    // Reset to white before the update check, so a recycled row does not keep the pale yellow
	    // highlight.
	    convertView.setBackgroundColor(Color.WHITE);
	    ImageView disclosure = convertView.findViewById(R.id.brand_row_disclosure_image);
	    if (brand.hasUpdate) {
	    	disclosure.setImageResource(R.drawable.disclosure_email);
	    	disclosure.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(Color.rgb(247, 255, 175));
	    } else {
	    	disclosure.setImageDrawable(null);
	    	disclosure.setVisibility(View.GONE);
	    }

	    ImageView moveRow = convertView.findViewById(R.id.brand_row_move_row);
	    if (canReorderRow) {
			moveRow.setVisibility(View.VISIBLE);
		} else {
			moveRow.setVisibility(View.GONE);
		}
		
	    ImageView countryFlagImage = convertView.findViewById(R.id.brand_row_country_flag_image);
		// Looks up a drawable named from the country code, for example country "us" gives
		// "flag_us"; getIdentifier returns 0 when no such drawable exists.
		int drawableId = context.getResources().getIdentifier(String.format("flag_%s", brand.country), "drawable", context.getPackageName());
	    // When no drawable is found the image is cleared, so a recycled row does not keep
	    // the previous brand's flag.
	    if (drawableId > 0) {
	    	countryFlagImage.setImageResource(drawableId);
		} else {
	    	countryFlagImage.setImageDrawable(null);
		}

		ImageView activatedImage = convertView.findViewById(R.id.brand_row_activated_image);
		// Either feature being on shows the marker.
		if (brand.hasEnabledTimeReleasedContent() || brand.areRemindersEnabled()) {
			activatedImage.setVisibility(View.VISIBLE);
		} else {
			activatedImage.setVisibility(View.GONE);
		}

	    return convertView;
	}
}
