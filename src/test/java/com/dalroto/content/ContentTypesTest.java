/*
 * Drives the shared brand-screen helpers through three flows: tapping the content rows of brand 1
 * and its child brand 2 and checking the intent each one starts, playing a video on mobile data,
 * on WiFi and with no network, and listing a brand's locations before and after a device location
 * is known. Each test first opens a brand through view, then builds the target activity from the
 * intent that tap returns, so every later screen is reached from the brand screen. The network
 * state set through network stays in effect for the rest of a test, so the video test sets it
 * before each player it builds.
 */
package com.dalroto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalroto.DownloadFilesTask;
import com.dalroto.R;
import com.dalroto.activities.TextActivity;
import com.dalroto.activities.VideoPlayerActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewLocationsActivity;
import com.dalroto.activities.ViewWebsiteActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** A brand's content row opens the screen for the content's type. */
@RunWith(RobolectricTestRunner.class)
public class ContentTypesTest extends ContentScreens {

    @Test
    public void eachContentRowOpensTheScreenForItsType() throws Exception {
        // Rows are zero-based indexes into ROWS, and row 3 of brand 1 (the PDF) is not tapped
        // here. Each tap consumes the intent it started, so the next tap sees only its own.
        ViewBrandActivity showcase = view(1);

        Intent text = tap(showcase, 0);
        // The text screen is built from the tapped intent to check that the text reaches its view,
        // not just an extra.
        TextActivity textScreen = Robolectric.buildActivity(TextActivity.class, text).setup().get();
        assertTrue(((TextView) textScreen.findViewById(R.id.text_tv)).getText().toString().startsWith("Zelorin is an invented tablet"));

        Intent web = tap(showcase, 1);
        assertEquals(ViewWebsiteActivity.class.getName(), web.getComponent().getClassName());
        // The expected URL is built from site(), so the test follows whatever site_url the
        // resources hold.
        assertEquals(site() + "pages/zelorin.html", web.getStringExtra(ViewWebsiteActivity.EXTRA_URL));

        Intent html = tap(showcase, 2);
        assertEquals(ViewWebsiteActivity.class.getName(), html.getComponent().getClassName());
        assertTrue(html.getStringExtra(ViewWebsiteActivity.EXTRA_HTML).contains("<h2>Safety information</h2>"));

        // Online, the video intent points at the server URL; the offline step of the next test
        // shows the same row giving a local file instead.
        Intent video = tap(showcase, 4);
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(Uri.parse(site() + "files/zelorin-intro.mp4"), video.getData());
        assertEquals("video/mp4", video.getType());

        // The child-brand row carries both the child's id and this brand's id as PARENT_ID, and
        // view(child) then opens the child from that same intent.
        Intent child = tap(showcase, 5);
        assertEquals(2, child.getLongExtra(ViewBrandActivity.BRAND_ID, 0));
        assertEquals(showcase.brand.id, child.getLongExtra(ViewBrandActivity.PARENT_ID, 0));
        ViewBrandActivity tools = view(child);
        assertEquals("Zelorin Support Tools", tools.brand.name);

        // Row indexes restart on the child brand. The calendar content is an edit intent on an
        // event item type rather than one of the app's screens.
        Intent calendar = tap(tools, 3);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());

        Intent call = tap(tools, 4);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+15555550123"), call.getData());

        // The brand id is passed on so the locations screen loads this brand's list.
        Intent places = tap(tools, 5);
        assertEquals(ViewLocationsActivity.class.getName(), places.getComponent().getClassName());
        assertEquals(tools.brand.id, places.getLongExtra(ViewLocationsActivity.BRAND_ID, 0));

        // every tap was reported to the server as an open of that content and version
        assertTrue(waitFor(() -> {
            // recorded keeps only this device's entries and those with no device id, and the check
            // repeats inside waitFor until every expected path has arrived.
            Set<String> opened = new HashSet<>();
            for (JSONObject o : recorded("content_audit")) opened.add(o.getString("path"));
            // There is one id per tapped row: five on brand 1 and three on brand 2. 104, the
            // untapped PDF row, is left out, and each path ends in version 1.
            for (String id : new String[]{"101", "102", "103", "105", "106", "204", "205", "206"}) {
                // A single missing path returns false so that waitFor tries again. The set ignores
                // a path reported twice.
                if (!opened.contains("t/c/" + id + "/1")) return false;
            }
            return true;
        }));
    }

    @Test
    public void videoAsksOnMobileDataStreamsOnWiFiAndPlaysTheCachedCopyOffline() throws Exception {
        ViewBrandActivity showcase = view(1);
        Intent video = tap(showcase, 4);

        // Mobile data is set before the player is built, because the warning dialog is already
        // showing once setup returns.
        network(ConnectivityManager.TYPE_MOBILE);
        VideoPlayerActivity onMobile = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        AlertDialog warning = shownDialog();
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("Please use WiFi"));
        // The negative button opens the WiFi settings instead of playing. A second player is then
        // built so the positive button can be tried on a fresh warning.
        click(warning, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(onMobile).getNextStartedActivity().getAction());
        onMobile = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        // Accepting the warning streams from the server URL even on mobile data.
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        VideoView player = (VideoView) onMobile.findViewById(R.id.video_player_video_view);
        assertEquals(site() + "files/zelorin-intro.mp4", shadowOf(player).getVideoURIString());

        network(ConnectivityManager.TYPE_WIFI);
        VideoPlayerActivity onWiFi = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        // The earlier warning was dismissed by its button, so null here means the WiFi player
        // showed no new dialog.
        assertNull(shownDialog());
        player = (VideoView) onWiFi.findViewById(R.id.video_player_video_view);
        assertEquals(site() + "files/zelorin-intro.mp4", shadowOf(player).getVideoURIString());

        // With no active network, tapping the row again gives a file URI for the local copy that
        // DownloadFilesTask keeps for that URL.
        network(null);
        Intent offline = tap(showcase, 4);
        assertEquals(Uri.fromFile(DownloadFilesTask.getFileFromURL(app(), site() + "files/zelorin-intro.mp4")), offline.getData());
    }

    @Test
    public void locationsListInTheirOrderOrNearestFirstWhenTheDeviceLocationIsKnown() throws Exception {
        // Brand 2's row 5 is its locations content.
        ViewBrandActivity tools = view(2);
        Intent places = tap(tools, 5);

        ListView list = (ListView) Robolectric.buildActivity(ViewLocationsActivity.class, places).setup().get()
                .findViewById(R.id.view_locations_list);
        // With no permission and no known location, the three rows keep the server's order and the
        // description is only the address.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Harbor Street Pharmacy", row(list, 0, R.id.location_row_title));
        assertEquals("12 Harbor Street, Portland, OR", row(list, 0, R.id.location_row_description));

        // The permission, an enabled GPS provider and a last-known fix are all set before a new
        // screen is built, since the first screen's list was already filled.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location inSeattle = new Location(LocationManager.GPS_PROVIDER);
        inSeattle.setLatitude(47.61);
        inSeattle.setLongitude(-122.33);
        inSeattle.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, inSeattle);

        list = (ListView) Robolectric.buildActivity(ViewLocationsActivity.class, places).setup().get()
                .findViewById(R.id.view_locations_list);
        // Measured from the set point, the nearest location moves to the top and the others follow
        // by distance.
        assertEquals("Maple Care Drugs", row(list, 0, R.id.location_row_title));
        assertEquals("Harbor Street Pharmacy", row(list, 1, R.id.location_row_title));
        assertEquals("Sunrise Chemists", row(list, 2, R.id.location_row_title));
        // Once a distance is known, it prefixes the address in miles with two decimals, for
        // example "1xx.xxmi 12 Harbor Street…". The pattern only pins it between 100.00 and
        // 199.99.
        assertTrue(row(list, 1, R.id.location_row_description).matches("1\\d\\d\\.\\d\\dmi 12 Harbor Street, Portland, OR"));
    }

    /**
     * Each row view is made fresh through the adapter with no recycled view, so this works without
     * the list being laid out.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
