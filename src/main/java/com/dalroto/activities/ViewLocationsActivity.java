/*
 * Lists a brand's locations (LocationAdapter). They come with the brand's "gps" content: its
 * content text is a JSON array of places, each {"title", "description", "latitude",
 * "longitude"}. Where the device's last known location is available (location permission
 * granted), the places are sorted nearest first and show their distance.
 */
package com.dalroto.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.LocationAdapter;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;
import com.dalroto.model.Location;
import com.dalroto.utils.ToolbarUtil;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewLocationsActivity extends AppCompatActivity {

    /**
     * Intent extra holding the brand's id as a long.
     */
    public static final String BRAND_ID = "BRAND_ID";

    ListView listView;
    TextView title;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_locations);
        ToolbarUtil.setupToolbar(this);

        listView = (ListView) findViewById(R.id.view_locations_list);
        title = (TextView) findViewById(R.id.view_locations_title);
        emptyText = (TextView) findViewById(R.id.view_locations_empty);
        // The list shows emptyText whenever the adapter has no rows: no brand, no "gps" content,
        // or only unreadable place data.
        listView.setEmptyView(emptyText);

        // A missing extra gives 0, which is passed to findById as is; when no brand is found, the
        // title stays unset and the list stays empty.
        long brandId = getIntent().getLongExtra(BRAND_ID, 0);
        Brand brand = Brand.findById(Brand.class, brandId);

        List<Location> locations = new ArrayList<Location>();
        if (brand != null) {
            title.setText(brand.name);
            locations = getLocations(brand);
        }

        // Declared final so the anonymous comparator below can read it.
        final android.location.Location userLocation = getUserLocation();
        if (userLocation != null) {
            // Sorts ascending by metres from the user; without a location, places keep the order
            // they were read in. The same location (or null) is handed to the adapter.
            Collections.sort(locations, new Comparator<Location>() {
                @Override
                public int compare(Location a, Location b) {
                    return Float.compare(distanceTo(userLocation, a), distanceTo(userLocation, b));
                }
            });
        }

        listView.setAdapter(new LocationAdapter(this, locations, userLocation));
    }

    /**
     * Reads the places of every "gps" content of the brand.
     */
    protected List<Location> getLocations(Brand brand) {
        // Places from all of the brand's "gps" contents are appended into one list, content by
        // content in brand.contents order.
        List<Location> locations = new ArrayList<Location>();

        for (Content content : brand.contents) {
            // Contents of any other type, and "gps" contents with no text, are skipped.
            if (!"gps".equals(content.contentType) || content.content == null) continue;

            try {
                // The try wraps the whole loop, so a bad entry (for example one without
                // "latitude", where getDouble throws) ends reading that content's array. Places
                // already added stay, and the next content is still read.
                JSONArray places = new JSONArray(content.content);
                for (int i = 0; i < places.length(); i++) {
                    JSONObject place = places.getJSONObject(i);
                    LatLng latLng = new LatLng(place.getDouble("latitude"), place.getDouble("longitude"));
                    // Latitude and longitude are required, while a missing title or description
                    // becomes null through optString's null fallback.
                    locations.add(new Location(place.optString("title", null), place.optString("description", null), latLng));
                }
            } catch (JSONException e) {
                Log.e("ViewLocationsActivity", "Unreadable locations in content " + content.contentId, e);
            }
        }

        return locations;
    }

    /**
     * The most recent last known location of the enabled providers, or null without location
     * permission.
     */
    protected android.location.Location getUserLocation() {
        // Either the fine or the coarse permission is enough to go on; only when both are missing
        // does it return null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return null;

        android.location.Location best = null;
        try {
            // Only enabled providers are asked, and the fix with the latest getTime() wins: a gps
            // fix at time 1000 loses to a network fix at time 2000.
            for (String provider : locationManager.getProviders(true)) {
                android.location.Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Only the coarse permission was granted and a provider needs the fine one.
            e.printStackTrace();
        }
        // Null when no enabled provider has a last known location.
        return best;
    }

    /**
     * Straight-line distance in metres between the user and a place, used only to order the list.
     */
    private static float distanceTo(android.location.Location userLocation, Location location) {
        // distanceBetween writes the distance into the first array slot; one slot is enough
        // because the bearing slots are not requested.
        float[] result = {0};
        android.location.Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                location.getLatLng().latitude, location.getLatLng().longitude, result);
        return result[0];
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
