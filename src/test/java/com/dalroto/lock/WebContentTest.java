/*
 * Drives the web content screen under Robolectric against the local test server. It opens a
 * brand's content page the way the brand screen does, saves a card image and the card page to the
 * lock box, saves the page to the gallery, downloads an image, prints, and shares by e-mail, text
 * and Twitter. Robolectric's WebView neither handles a long press nor draws, so longPressImage
 * sets the hit test result and builds the context menu itself, and share picks rows from the share
 * dialog's list. Each action is expected to post an audit record, which audits reads back from the
 * server, keeping only this device's rows.
 */
package com.dalroto.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalroto.LockScreen;
import com.dalroto.MHLWebView;
import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.activities.AddLockBoxItemActivity;
import com.dalroto.activities.PrintDialogActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;
import com.dalroto.model.HealthImage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Saving a web page's content to the lock box, saving, printing and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest extends LockSteps {

    /**
     * The URL that the faked hit test reports; the save-image download must request this same URI.
     */
    static final String CARD_IMAGE = "http://127.0.0.1:8765/files/zelorin-5mg.png";

    /** Opens a brand's content page as its row in the brand screen does (Content.getIntent). */
    ViewWebsiteActivity openPage(String brandId, String label) throws Exception {
        // Fetches the brand synchronously and opens the first content whose label matches, using
        // that content's own intent. If no label matches, the test fails with an AssertionError.
        Brand brand = Brand.getFromWebServiceSynchronously(app, brandId, 0, "en", RequestType.Other);
        for (Content content : brand.contents) {
            if (content.label.equals(label)) {
                ViewWebsiteActivity page = Robolectric.buildActivity(ViewWebsiteActivity.class, content.getIntent(app)).setup().get();
                // Runs the work posted during setup, so that dialogs shown on opening, such as the
                // already-added message, can be read straight away.
                ShadowLooper.idleMainLooper();
                return page;
            }
        }
        throw new AssertionError("no content " + label);
    }

    /**
     * A long press on an image of the page, then the context menu item with this title. Robolectric's
     * WebView ignores the press itself, so the menu is built as the window builds it for a long press.
     */
    static void longPressImage(ViewWebsiteActivity page, int item) {
        MHLWebView web = (MHLWebView) page.findViewById(R.id.view_website_webview);
        ((ShadowWebView) Shadow.extract(web)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, CARD_IMAGE));
        // The view fills the menu through createContextMenu, and the item whose title equals the
        // resource text is run with flags 0; an unknown title fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        web.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(page.getString(item))) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + page.getString(item));
    }

    List<String> audits() throws Exception {
        // Turns each of this device's website_audit rows into "type content_id", so a lock box
        // save of content 306 reads "lockbox 306"; the list keeps the server's order.
        List<String> types = new ArrayList<>();
        for (JSONObject audit : recorded("website_audit")) types.add(audit.getString("type") + " " + audit.getString("content_id"));
        return types;
    }

    @Test
    public void aCopayCardIsSavedToTheLockBoxFromItsPageOnceAndAudited() throws Exception {
        setUpLock(LockScreen.LOCK_TYPE_LOCKBOX);
        ViewWebsiteActivity page = openPage("3", "Savings card");

        // A long press on the image starts an add screen holding a HealthImage that is titled with
        // the image URL's file name. That screen is never saved.
        longPressImage(page, R.string.save_to_lock_box);
        // The add screen starts asynchronously, so the test waits until it is queued before taking
        // it.
        assertTrue(waitFor(() -> shadowOf(page).peekNextStartedActivity() != null));
        AddLockBoxItemActivity image = next(page, AddLockBoxItemActivity.class);
        assertEquals("zelorin-5mg.png", ((HealthImage) image.getIntent().getSerializableExtra(AddLockBoxItemActivity.EXTRA_MODEL)).title);

        // The menu action saves the whole card: tapping save asks for the lock password in a
        // dialog, then the screen finishes.
        shadowOf(page).clickMenuItem(R.id.menu_save_to_lock_box);
        AddLockBoxItemActivity card = next(page, AddLockBoxItemActivity.class);
        card.findViewById(R.id.add_lock_box_item_save).performClick();
        answer(ShadowAlertDialog.getLatestAlertDialog(), PASSWORD);
        assertTrue(waitFor(card::isFinishing));
        // The only saved image is marked as a copay card and has a non-empty local file.
        HealthImage saved = HealthImage.findAll(HealthImage.class).get(0);
        assertTrue(saved.isCopay);
        assertTrue(new File(saved.localPath).length() > 0);
        assertTrue(waitFor(() -> audits().contains("lockbox 306")));

        // Opening the same card again shows the already-added message. Its negative button closes
        // the page, and the count stays at one.
        ViewWebsiteActivity again = openPage("3", "Savings card");
        assertEquals(app.getString(R.string.already_added_copay_message), shownMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(again.isFinishing());
        assertEquals(1, HealthImage.findAll(HealthImage.class).size());
    }

    /** Taps the share menu, then the option with this title. */
    static Intent share(ViewWebsiteActivity page, int option) {
        // Opens the share dialog and clicks the list row whose text equals the option's string. It
        // returns the activity intent that this started, and callers read the real intent from its
        // EXTRA_INTENT. The result may be null, as for the e-mail of the card's picture, which
        // starts nothing.
        shadowOf(page).clickMenuItem(R.id.menu_share);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < options.getListView().getCount(); i++) {
            if (options.getListView().getItemAtPosition(i).toString().equals(page.getString(option))) {
                shadowOf(options).clickOnItem(i);
                return shadowOf(page).getNextStartedActivity();
            }
        }
        throw new AssertionError("no share option " + page.getString(option));
    }

    @Test
    public void aPageIsSavedPrintedAndSharedAndEachActionIsAudited() throws Exception {
        // Grants external storage writes before the gallery save and the image download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewWebsiteActivity card = openPage("3", "Savings card");

        // Robolectric's WebView has no size and draws nothing, so the page's picture (MHLWebView
        // .getBitmap) is null: the gallery gets its entry without a picture, and the e-mail of the
        // card's picture starts no mail app.
        shadowOf(card).clickMenuItem(R.id.menu_save_to_images);
        // The gallery save shows up as the first insert into the external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        share(card, R.string.share_email);
        longPressImage(card, R.string.save_image);
        ShadowDownloadManager downloads = Shadow.extract(app.getSystemService(DownloadManager.class));
        // Save image must queue exactly one download request, for CARD_IMAGE.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(CARD_IMAGE), ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(0))).getUri());

        // Print opens the print screen, whose WebView loads the card page's URL.
        shadowOf(card).clickMenuItem(R.id.menu_print);
        PrintDialogActivity print = next(card, PrintDialogActivity.class);
        assertEquals("http://127.0.0.1:8765/pages/avantrix-copay.html",
                ((ShadowWebView) Shadow.extract(print.findViewById(R.id.print_dialog_web_view))).getLastLoadedUrl());

        // The patient website shares its URL in three ways: as the e-mail text, at the end of an
        // sms: body, and at the end of the tweet text.
        ViewWebsiteActivity site = openPage("1", "Patient website");
        String siteUrl = "http://127.0.0.1:8765/pages/zelorin.html";
        assertEquals(siteUrl, share(site, R.string.share_email).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        Intent sms = share(site, R.string.share_text).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("sms:"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").endsWith(siteUrl));
        Intent tweet = share(site, R.string.share_twitter).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).endsWith(siteUrl));

        // Six audits are expected: gallery, e-mail and print on the card's content, and e-mail,
        // text and Twitter on the website's. The card's e-mail is audited even though no mail app
        // starts.
        assertTrue(waitFor(() -> audits().size() == 6));
        assertTrue(audits().containsAll(Arrays.asList("photolibrary 306", "email 306", "print 306", "email 102", "text 102", "twitter 102")));
    }
}
