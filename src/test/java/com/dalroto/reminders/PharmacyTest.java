/*
 * Runs the prescription refill and transfer flows. The pharmacy screen takes a scanned or typed
 * prescription number, or a camera photo, and starts the website screen. That screen's landing
 * page is fetched over HTTP and its callback links are followed one by one. landingPage reads the
 * website screen's private fields by reflection and makes the POST itself; answers pulls the
 * callback links out of the page, and followAll sends each link to a fresh website screen's
 * WebViewClient. Each flow must end on every answer except the restarting one, which must reopen
 * the pharmacy screen with the scanner or camera ready.
 */
package com.dalroto.reminders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.dalroto.R;
import com.dalroto.activities.WalgreensActivity;
import com.dalroto.activities.WalgreensWebsiteActivity;

import info.vividcode.android.zxing.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PharmacyTest extends ReminderScreens {

    /**
     * Pharmacy screen built from content 3.
     */
    private static WalgreensActivity open() throws Exception {
        return Robolectric.buildActivity(WalgreensActivity.class, openContent(3, "Refill a prescription")).setup().get();
    }

    /**
     * Reads a field of the website screen class by reflection, making it accessible first; it
     * throws if the name is not declared on that class itself.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = WalgreensWebsiteActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Opens the website screen and waits for the API's landing page and token. Robolectric's WebView
     * does nothing with postUrl, so the page is fetched here with the screen's landing URL, token and
     * prescription number or photo, posted as JSON as the screen posts it.
     */
    private static String landingPage(Intent intent) throws Exception {
        WalgreensWebsiteActivity web = Robolectric.buildActivity(WalgreensWebsiteActivity.class, intent).setup().get();
        // waitFor polls until the screen holds its token.
        assertTrue(waitFor(() -> field(web, "token") != null));
        // The callback scheme sent here is the one that answers later looks for in the page's
        // links.
        JSONObject post = new JSONObject().put("token", field(web, "token"))
                .put("appCallBackScheme", "mhlwalgreens://handleControlFromScanRefill").put("appCallBackAction", "callBackAction");
        // A photo, when present, takes the place of the number, so a transfer sends rxImg and a
        // refill sends rxNo.
        if (field(web, "base64Photo") != null) post.put("rxImg", field(web, "base64Photo"));
        else post.put("rxNo", field(web, "prescriptionNumber"));
        HttpURLConnection c = (HttpURLConnection) new URL((String) field(web, "landingUrl")).openConnection();
        // setDoOutput(true) turns the connection's default GET into a POST with a body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(post.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token and throws on an empty one.
            return s.useDelimiter("\\A").next();
        }
    }

    private static List<String> answers(String page) {
        List<String> links = new ArrayList<>();
        // Collects each href value that starts with the callback scheme, in page order; a quote
        // ends a value.
        Matcher m = Pattern.compile("href=\"(mhlwalgreens://[^\"]+)\"").matcher(page);
        while (m.find()) links.add(m.group(1));
        return links;
    }

    /** Follows one of the page's answers on a website screen; returns the screen. */
    private static WalgreensWebsiteActivity follow(Intent intent, String answer) {
        WalgreensWebsiteActivity web = Robolectric.buildActivity(WalgreensWebsiteActivity.class, intent).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webView);
        while (shadowOf(web).getNextStartedActivity() != null) ; // what earlier screens started
        // Returning true means the screen handles the link itself rather than loading it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, answer));
        return web;
    }

    /** Every answer but the restarting one ends the flow; that one opens the pharmacy screen again. */
    private static Intent followAll(Intent intent, List<String> answers, String restart) {
        // Stays null unless an answer ends with "=" plus restart.
        Intent again = null;
        for (String answer : answers) {
            WalgreensWebsiteActivity web = follow(intent, answer);
            // The answer is the assertion message, naming the link that failed.
            assertTrue(answer, web.isFinishing());
            Intent next = shadowOf(web).getNextStartedActivity();
            // The restarting answer's started intent is kept, and every other answer must start
            // nothing.
            if (answer.endsWith("=" + restart)) again = next;
            else assertEquals(answer, null, next);
        }
        return again;
    }

    @Test
    public void aScannedPrescriptionIsSentForRefill() throws Exception {
        WalgreensActivity pharmacy = open();
        pharmacy.findViewById(R.id.refill_to_walgreens).performClick();
        assertArrayEquals(new CharSequence[]{pharmacy.getString(R.string.scan_barcode),
                pharmacy.getString(R.string.enter_code_manually), pharmacy.getString(R.string.button_cancel)}, shadowOf(dialog()).getItems());
        pick(0);

        // The camera is asked for first; once granted the scanner opens in 1-D mode.
        assertEquals(Manifest.permission.CAMERA, shadowOf(pharmacy).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(pharmacy.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is fed in by hand with request code 56; the scanner starts only
        // after it.
        pharmacy.onRequestPermissionsResult(56, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(pharmacy).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("ONE_D_MODE", scan.getStringExtra("SCAN_MODE"));
        // The scanner returns the number under SCAN_RESULT, and the page must echo it in bold.
        shadowOf(pharmacy).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0312457"));

        Intent refill = shadowOf(pharmacy).getNextStartedActivity();
        // The action travels as the enum's ordinal.
        assertEquals(WalgreensWebsiteActivity.WalgreensWebsiteAction.Refill.ordinal(), refill.getIntExtra(WalgreensWebsiteActivity.EXTRA_WEBSITE_ACTION, -1));
        String page = landingPage(refill);
        assertTrue(page.contains("prescription number <b>0312457</b>"));

        // Close and cancel end the flow; "fill another" goes back to the scanner.
        Intent again = followAll(refill, answers(page), "fillAnother");
        // The restart intent asks the pharmacy screen to open the scanner, which it starts as soon
        // as it is set up.
        assertTrue(again.getBooleanExtra(WalgreensActivity.EXTRA_LAUNCH_BARCODE_SCANNER, false));
        WalgreensActivity rescan = Robolectric.buildActivity(WalgreensActivity.class, again).setup().get();
        assertEquals(CaptureActivity.class.getName(), shadowOf(rescan).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aTypedEmptyPrescriptionNumberIsRefusedByThePharmacy() throws Exception {
        WalgreensActivity pharmacy = open();
        pharmacy.findViewById(R.id.refill_to_walgreens).performClick();
        pick(1);
        // The empty number is still sent; the page refuses it and offers two answers, and the
        // restart "none" means every answer must end the flow unless a link ends in =none.
        type("");
        Intent refill = shadowOf(pharmacy).getNextStartedActivity();
        String page = landingPage(refill);
        assertTrue(page.contains("No prescription number was received."));
        List<String> answers = answers(page);
        assertEquals(2, answers.size());
        followAll(refill, answers, "none");
    }

    @Test
    public void aPhotographedPrescriptionIsSentForTransfer() throws Exception {
        WalgreensActivity pharmacy = open();
        pharmacy.findViewById(R.id.transfer_to_walgreens).performClick();
        assertEquals(pharmacy.getString(R.string.walgreens_start_transfer_title), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent camera = shadowOf(pharmacy).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A blank 64 by 48 bitmap is returned as the camera's data extra.
        Bitmap thumbnail = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shadowOf(pharmacy).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));

        Intent transfer = shadowOf(pharmacy).getNextStartedActivity();
        assertEquals(WalgreensWebsiteActivity.WalgreensWebsiteAction.Transfer.ordinal(), transfer.getIntExtra(WalgreensWebsiteActivity.EXTRA_WEBSITE_ACTION, -1));
        // The photo arrives Base64-encoded without line breaks; 0xFF 0xD8 open every JPEG file, so
        // the bitmap was sent compressed as JPEG.
        byte[] jpeg = Base64.decode(transfer.getStringExtra(WalgreensWebsiteActivity.EXTRA_BASE64_PHOTO), Base64.NO_WRAP);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        String page = landingPage(transfer);
        // The page reports the byte count it received, which must equal the decoded length.
        assertTrue(page.contains("prescription image (" + jpeg.length + " bytes)"));

        // Done, home and cancel end the flow; "transfer another" goes back to the camera.
        Intent again = followAll(transfer, answers(page), "txAnother");
        // The restart intent asks the pharmacy screen to open the camera again as soon as it is
        // set up.
        assertTrue(again.getBooleanExtra(WalgreensActivity.EXTRA_LAUNCH_CAMERA, false));
        WalgreensActivity retake = Robolectric.buildActivity(WalgreensActivity.class, again).setup().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(retake).getNextStartedActivityForResult().intent.getAction());
    }
}
