/*
 * Fills a list of place options. Each row shows the title and, when the user's location is known,
 * the distance in miles before the description. A row is inflated from location_row only when no
 * recycled view is given. The distance is worked out for each row with Location.distanceBetween
 * from the stored user location to the option's LatLng.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.dalroto.R;
import com.dalroto.model.Location;

import java.util.List;

public class LocationAdapter extends ArrayAdapter<Location>{
    android.location.Location userLocation;

    public LocationAdapter(Context context, List<Location> options, android.location.Location userLocation) {
        super(context, 0, options);
        this.userLocation = userLocation;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        final Location placeOption = getItem(position);

        if (convertView == null) {
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.location_row, null);
        }

        TextView place = (TextView) convertView.findViewById(R.id.location_row_title);
        // A null title clears any text from a recycled row.
        if( placeOption.getTitle() != null ){
            place.setText(placeOption.getTitle());
        } else {
            place.setText("");
        }

        // Distance stays 0 when there is no user location or when the measured distance is exactly
        // zero.
        double distance = 0;
        if( userLocation != null ){
            LatLng latLng = placeOption.getLatLng();
            // distanceBetween writes the distance in metres into the first element of this array.
            float[] result = {0};
            android.location.Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latLng.latitude, latLng.longitude, result);
            if( result[0] != 0 ){
                // Example: 3218.688 m / 1609.344 = 2.0 miles.
                distance = result[0]/1609.344; // m to miles
            }
        }

        TextView address = (TextView) convertView.findViewById(R.id.location_row_description);
        // A null description becomes empty, so the formatted text never shows "null".
        String descriptionText = placeOption.getDescription() != null ? placeOption.getDescription() : "";
        if( userLocation != null ){
            // Example: a distance of 2.0 and the description "Main St" give "2.00mi Main St".
            address.setText(String.format("%.2fmi %s", distance, descriptionText));
        } else if( descriptionText != null ){
            address.setText(descriptionText);
        }


        return convertView;
    }

}
