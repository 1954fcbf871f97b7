/*
 * Follows a PDF content from the brand screen's tap, which downloads the file, into the reader,
 * then drives the reader's menu actions. These are e-mailing through the server online and
 * offline, handing the file to another app through the file provider, and filling in a form that
 * the server returns as a filled PDF. A restricted brand's credentials are checked to travel in
 * the reader's intent even after the brand screen is recreated. When the reader or the form result
 * throws during setup, stoppedAtPdfRenderer decides whether it is the known renderer limit, and
 * the test then goes on with the partly built activity.
 */
package com.dalroto.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.dalroto.BrandCredentials;
import com.dalroto.DownloadFilesTask;
import com.dalroto.R;
import com.dalroto.activities.PDFReaderActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.pdf.PDFFormSubmitterJavaScriptInterface;
import com.dalroto.providers.FileProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A PDF content is downloaded and shown in PDFReaderActivity, e-mailed, filled in
 * and handed to another app.
 *
 * Where Robolectric stops: on SDK 35 it cannot construct android.graphics.pdf.PdfRenderer
 * (ParcelFileDescriptor.detachFd needs FileDescriptor.getOwnerId$, which the JVM lacks), so the
 * reader's pages are never rendered here. The reader is built up to that call; its menu actions
 * are then driven on that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfContentTest extends ContentScreens {

    /**
     * Walks the whole cause chain and every stack frame. Any frame in PdfRenderer counts as the
     * expected stop; anything else is rethrown, wrapped, so a real failure still fails the test.
     */
    private static void stoppedAtPdfRenderer(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (StackTraceElement s : t.getStackTrace()) {
                if (s.getClassName().equals("android.graphics.pdf.PdfRenderer")) return;
            }
        }
        throw new AssertionError("not Robolectric's PdfRenderer limit", e);
    }

    /**
     * setup runs create, start and resume. If it throws, the controller still holds the activity,
     * so the views and menu created before the renderer call stay usable.
     */
    private static PDFReaderActivity reader(Intent intent) {
        ActivityController<PDFReaderActivity> controller = Robolectric.buildActivity(PDFReaderActivity.class, intent);
        try {
            controller.setup();
        } catch (Throwable e) {
            stoppedAtPdfRenderer(e);
        }
        return controller.get();
    }

    private static Menu menu(PDFReaderActivity reader) {
        // A PopupMenu supplies a real Menu anchored on the toolbar. Passing it to
        // onCreateOptionsMenu shows which items the reader makes visible.
        Menu menu = new PopupMenu(reader, reader.findViewById(R.id.toolbar)).getMenu();
        reader.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String text(File f) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so binary PDF bytes survive as a string
        // for the startsWith and contains checks.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aPdfIsDownloadedForTheReaderWhichEmailsItAndHandsItToAnotherApp() throws Exception {
        // Brand 1's row 3 is the PDF. tap returns only once the reader has been started, so the
        // file is already downloaded.
        Intent open = tap(view(1), 3);
        assertEquals(PDFReaderActivity.class.getName(), open.getComponent().getClassName());
        File pdf = new File(open.getStringExtra(PDFReaderActivity.EXTRA_PDF_FILE_PATH));
        // The path in the extra is the file that DownloadFilesTask assigns to the PDF's URL.
        assertEquals(DownloadFilesTask.getFileFromURL(app(), site() + "files/zelorin-guide.pdf"), pdf);
        assertTrue(text(pdf).startsWith("%PDF") && text(pdf).contains("Zelorin patient guide"));

        PDFReaderActivity reader = reader(open);
        Menu menu = menu(reader);
        assertTrue(menu.findItem(R.id.menu_pdf_email).isVisible());
        // Form filling stays hidden for a plain PDF; the form test shows it for brand 12.
        assertFalse(menu.findItem(R.id.menu_pdf_fill_form).isVisible());

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pdf_email));
        // E-mail first warns that it is not secure, and only the positive button sends.
        assertEquals(app().getString(R.string.email_not_secure), shadowOf(shownDialog()).getMessage().toString());
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // The result dialog appears only after the server has answered, so the wait covers the
        // whole send.
        assertTrue(waitFor(() -> shownDialog() != null));
        assertEquals(app().getString(R.string.email_sent), shadowOf(shownDialog()).getTitle().toString());
        assertTrue(shadowOf(shownDialog()).getMessage().toString().startsWith("The PDF was sent to guides@example.org"));
        List<JSONObject> sent = recorded("email_pdf");
        // There is one entry from this device. Its byte count equals the local file's length, so
        // the whole downloaded file was sent.
        assertEquals(1, sent.size());
        assertEquals(104, sent.get(0).getLong("content_id"));
        assertEquals(pdf.length(), sent.get(0).getLong("pdf_bytes"));
        // Offline the request answers nothing, and the reader says the e-mail failed.
        network(null);
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pdf_email));
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> shownDialog() != null));
        assertEquals(app().getString(R.string.email_failure), shadowOf(shownDialog()).getTitle().toString());
        // WiFi is restored so the remaining steps run online.
        network(ConnectivityManager.TYPE_WIFI);

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pdf_open_with));
        // Open-with starts an outside viewer with read permission on a content URI rather than the
        // file path.
        Intent handed = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals("application/pdf", handed.getType());
        assertTrue((handed.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI is the provider authority followed by the bare file name.
        assertEquals(Uri.parse("content://" + FileProvider.AUTHORITY + "/" + pdf.getName()), handed.getData());
        // Reading through the content resolver returns exactly the file's bytes.
        try (InputStream in = app().getContentResolver().openInputStream(handed.getData())) {
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), in.readAllBytes());
        }
        // only files directly in the app's files directory are served
        for (String outside : new String[]{"sub/" + pdf.getName(), "..", "%2E%2E%2F" + pdf.getName()}) {
            // A subfolder, a parent reference and an encoded parent-plus-name are each expected to
            // throw FileNotFoundException. fail reports the path that was served.
            try {
                app().getContentResolver().openInputStream(Uri.parse("content://" + FileProvider.AUTHORITY + "/" + outside)).close();
                fail(outside);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }

    @Test
    public void aRestrictedBrandsPdfTakesItsLoginToTheReaderEvenAfterTheBrandScreenIsRecreated() throws Exception {
        // Brand 4 uses a single code, so username is null and the login fills only the token
        // field.
        ActivityController<ViewBrandActivity> velastor = login(4, null, "VEL-2024");
        velastor.recreate(); // e.g. turned; the login is kept in the saved state
        // recreate makes a new activity, so get is called again and the wait repeats until that
        // new screen shows its brand and rows.
        final ViewBrandActivity again = velastor.get();
        assertTrue(waitFor(() -> again.brand != null && again.findViewById(ROWS[2]).getVisibility() == View.VISIBLE));

        Intent open = tap(again, 2);
        // The credentials travel as a Serializable extra, and the token is the code typed at
        // login.
        BrandCredentials login = (BrandCredentials) open.getSerializableExtra(PDFReaderActivity.EXTRA_BRAND_CREDENTIALS);
        assertEquals("VEL-2024", login.getToken());
        // The downloaded file holds the restricted brand's text, so the download used the login.
        assertTrue(text(new File(open.getStringExtra(PDFReaderActivity.EXTRA_PDF_FILE_PATH))).contains("Velastor prescribing information"));
    }

    @Test
    public void aPdfFormIsFilledInThroughTheServerWhichReturnsTheFilledPdf() throws Exception {
        // Brand 12's row 1 is a fillable PDF; tap downloads it and reader builds the screen.
        PDFReaderActivity reader = reader(tap(view(12), 1));
        assertTrue(menu(reader).findItem(R.id.menu_pdf_fill_form).isVisible());

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pdf_fill_form));
        final WebView form = (WebView) reader.findViewById(R.id.pdf_reader_form);
        assertEquals(View.VISIBLE, form.getVisibility());
        // The page URL is the site, then i/fillForm/, the brand id, en and the content id; for
        // brand 12 and content 1202 that gives i/fillForm/12/en/1202.
        assertEquals(site() + "i/fillForm/12/en/1202", shadowOf(form).getLastLoadedUrl());
        // The page is fetched directly, since the test WebView does not run it, to check that its
        // submit calls the PDFFormSubmitter interface with JSON.
        try (InputStream page = new URL(shadowOf(form).getLastLoadedUrl()).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("PDFFormSubmitter.submitForm(JSON.stringify("));
        }

        // what the form page's submit does
        PDFFormSubmitterJavaScriptInterface submitter = (PDFFormSubmitterJavaScriptInterface) shadowOf(form).getJavascriptInterface("PDFFormSubmitter");
        // Calls the registered interface as the page's submit would: the fields as one JSON
        // string, then the brand and content ids as strings.
        submitter.submitForm("{\"name\":\"Sam Ortega\",\"date_of_birth\":\"04/02/1980\"}", "12", "1202");
        // The progress view shows as soon as the submission starts.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.pdf_reader_progress).getVisibility());
        // The wait ends when the form hides. If opening the returned PDF throws, the same renderer
        // check accepts it.
        try {
            waitFor(() -> form.getVisibility() != View.VISIBLE);
        } catch (Throwable e) {
            stoppedAtPdfRenderer(e); // the returned PDF is opened in the reader
        }
        assertEquals(View.GONE, form.getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.pdf_reader_pages).getVisibility());
        // The server's answer is saved as pdf_form.pdf in the files directory and lists each
        // submitted field as "name: value".
        String filled = text(new File(app().getFilesDir(), "pdf_form.pdf"));
        assertTrue(filled.startsWith("%PDF") && filled.contains("name: Sam Ortega") && filled.contains("date_of_birth: 04/02/1980"));
        // The server recorded the fill for content 1202.
        assertEquals(1202, recorded("fill_form").get(0).getLong("content_id"));
    }
}
