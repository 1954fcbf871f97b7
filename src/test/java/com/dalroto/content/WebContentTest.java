/*
 * Exercises the website screen and its web view under Robolectric. A brand's content row is tapped
 * to get an intent, `open` builds the screen from it, and `page` pulls out the web view so that
 * its shadow can be checked for the last load, the client and the dialogs. The tests cover loading
 * by address versus inline HTML, refusing to open offline, posting the brand login, the whitelist
 * alert and redirect, the SSL prompt and confirming before leaving a card page.
 * `PostRecordingWebView` is active only in the one test that names it through `@Config`.
 */
package com.dalroto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalroto.MHLWebView;
import com.dalroto.R;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.model.WhiteListEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** Web content in ViewWebsiteActivity and MHLWebView. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest extends ContentScreens {

    /**
     * Robolectric's WebView drops postUrl (its provider is an empty proxy); this only records the
     * call, so that the test sees what the app posts.
     */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both fields stay null until `postUrl` runs; the test reads them directly through
         * `Shadow.extract`.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces `WebView.postUrl` for every web view built while this shadow is configured, and
         * forwards nothing, so no page is loaded and `getLastLoadedUrl` stays null.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * The cast requires the view under `view_website_webview` to be an `MHLWebView`, or a
     * `ClassCastException` follows.
     */
    private static MHLWebView page(ViewWebsiteActivity screen) {
        return (MHLWebView) screen.findViewById(R.id.view_website_webview);
    }

    /**
     * `setup()` runs create, start and resume, so the screen has already made its load call, or
     * finished, when it is returned.
     */
    private static ViewWebsiteActivity open(Intent intent) {
        return Robolectric.buildActivity(ViewWebsiteActivity.class, intent).setup().get();
    }

    @Test
    public void webContentLoadsItsAddressOrItsHtmlAndNeedsTheNetwork() throws Exception {
        ViewBrandActivity showcase = view(1);
        // The same intent is opened again later with no network, so the only difference between
        // the two runs is connectivity.
        Intent web = tap(showcase, 1);
        MHLWebView page = page(open(web));
        assertEquals(site() + "pages/zelorin.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).wasClearCacheCalled());

        page = page(open(tap(showcase, 2)));
        // The second row carries inline HTML, so content arrives through `loadData` as `text/html`
        // and no URL is loaded.
        assertNull(shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadData().data.contains("<h2>Safety information</h2>"));
        assertEquals("text/html", shadowOf(page).getLastLoadData().mimeType);

        network(null);
        ViewWebsiteActivity offline = open(web);
        // Offline, the screen finishes during setup and shows the connect-to-the-internet toast
        // instead of loading.
        assertTrue(offline.isFinishing());
        assertEquals(app().getString(R.string.connect_to_the_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void contentThatPassesCredentialsPostsTheBrandLogin() throws Exception {
        // The password given at login is the value expected as the last form field of the post
        // body.
        ViewBrandActivity velastor = login(4, null, "VEL-2024").get();
        ViewWebsiteActivity portal = open(tap(velastor, 1));
        PostRecordingWebView page = Shadow.extract(page(portal));
        assertEquals(site() + "pages/velastor-portal.html", page.postedUrl);
        // Only the tail of the UTF-8 body is checked: the password must come last in the
        // form-encoded data.
        assertTrue(new String(page.postedData, StandardCharsets.UTF_8).endsWith("&password=VEL-2024"));
        assertNull(page.getLastLoadedUrl());
    }

    @Test
    public void aWhitelistedPageAlertsOnTheFirstVisitAndLeadsToItsBaseAddressAfter() throws Exception {
        ViewBrandActivity pedorin = view(8);
        // Waits until whitelist entries are stored; if the page opened before that, the
        // first-visit alert could not be matched against them.
        assertTrue(waitFor(() -> !WhiteListEntry.findAll(WhiteListEntry.class).isEmpty())); // fetched as the brand opens
        MHLWebView page = page(open(tap(pedorin, 2)));
        String partner = site() + "pages/pedorin-partner.html";
        assertEquals(partner, shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Robolectric fires no navigation callbacks, so the client's hooks are called directly to
        // simulate the page starting.
        client.onPageStarted(page, partner, null);
        AlertDialog alert = shownDialog();
        assertEquals(app().getString(R.string.website_first_alert_title), shadowOf(alert).getTitle().toString());
        assertEquals("You are about to visit a partner site.\n\nIts content is not reviewed by the Pedorin team.",
                shadowOf(alert).getMessage().toString());
        click(alert, DialogInterface.BUTTON_NEUTRAL);

        // Starting the same page again shows no dialog, so the alert appears once per page.
        client.onPageStarted(page, partner, null);
        assertNull(shownDialog());
        // A partner address with a query is sent to the brand's base page, while an unrelated page
        // is loaded as asked.
        client.shouldOverrideUrlLoading(page, partner + "?popup=yes");
        assertEquals(site() + "pages/pedorin.html", shadowOf(page).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(page, site() + "pages/zelorin.html");
        assertEquals(site() + "pages/zelorin.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void anSslErrorAsksWhetherToContinue() throws Exception {
        Intent web = tap(view(1), 1);
        // A one-element array lets the anonymous handler record which callback ran, since captured
        // locals must be effectively final.
        String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // The error carries the screen's own `EXTRA_URL`, so it refers to the page being shown.
        SslError expired = new SslError(SslError.SSL_EXPIRED, new SslCertificate("CN=zelorin", "CN=issuer", "", ""), web.getStringExtra(ViewWebsiteActivity.EXTRA_URL));

        ViewWebsiteActivity screen = open(web);
        shadowOf(page(screen)).getWebViewClient().onReceivedSslError(page(screen), handler, expired);
        AlertDialog ask = shownDialog();
        assertEquals(app().getString(R.string.ssl_error_title), shadowOf(ask).getTitle().toString());
        // The message is the expired-certificate reason followed directly by the continue
        // question.
        assertEquals(app().getString(R.string.ssl_expired) + app().getString(R.string.ssl_continue), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("proceed", answer[0]);
        assertFalse(screen.isFinishing());

        // A fresh screen is needed for the cancel branch, because the first one continued.
        screen = open(web);
        shadowOf(page(screen)).getWebViewClient().onReceivedSslError(page(screen), handler, expired);
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel", answer[0]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingACopayOrDiscountCardPageAsksFirst() throws Exception {
        ViewBrandActivity avantrix = view(3);
        ViewWebsiteActivity copay = open(tap(avantrix, 5));
        // On a copay page, pressing back shows a confirmation instead of finishing.
        copay.onBackPressed();
        assertFalse(copay.isFinishing());
        AlertDialog ask = shownDialog();
        assertEquals(app().getString(R.string.copay_card), shadowOf(ask).getTitle().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(copay.isFinishing());

        ViewWebsiteActivity discount = open(tap(avantrix, 6));
        discount.onBackPressed();
        assertEquals(app().getString(R.string.save_discount_card), shadowOf(shownDialog()).getTitle().toString());
        // The negative button keeps the discount page open.
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(discount.isFinishing());

        ViewWebsiteActivity plain = open(tap(view(1), 1));
        // A page that is not a card page finishes on back without asking.
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }
}
