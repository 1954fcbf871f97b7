/*
 * Shows a web page or inline HTML in a custom web view for a brand and an optional content record,
 * both passed as intent extras, and lets the user save, share or print what is shown. onCreate
 * reads the extras and installs a page client. That client tracks loading progress, shows a
 * one-time alert for listed URLs, and reveals a card ID on the eligibility page. It then posts
 * credentials, shows a form, loads a URL or loads HTML. didTakeActionOnCard is set by saving,
 * printing, the text and email shares and the web view's lock box listener; once set, none of the
 * four exit prompts appear. copayimageShown is set at start and by page callbacks, and decides
 * whether the lock box item and two of those prompts appear.
 */
package com.dalroto.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.MHLWebView;
import com.dalroto.Network;
import com.dalroto.R;
import com.dalroto.audit.WebsiteAudit;
import com.dalroto.interfaces.MHLWebViewListener;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;
import com.dalroto.model.HealthImage;
import com.dalroto.model.HealthWebsite;
import com.dalroto.model.WhiteListEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

/**
 * The website view controller is responsible for presenting a HTML5-enabled website.
 */
public class ViewWebsiteActivity extends AppCompatActivity {
    // Constants
    private static String DID_TAKE_ACTION_ON_CARD_KEY = "DID_TAKE_ACTION_ON_CARD_KEY";
    /**
     * onActivityResult compares each incoming request code with this value and re-runs showForm
     * with the stored URL and brand when they match.
     */
    public static final int authRequestCode = 123452;
    /**
     * Matched with contains, so any URL holding this page name counts: page start hides the web
     * view, page finish asks the page for a card ID, and onCreate starts with the card image flag
     * off.
     */
    private final String registrationEligibilityUrl = "registrationValidateEligibility.html";
    /**
     * Compared with contains in onCreate, but with exact equals in onPageFinished and
     * saveToLockBox, so a URL that only starts with this address passes the first test and fails
     * the other two.
     */
    private final String rkbSuboxoneUrl = "http://www.drtms.net/RKBSuboxone/MHL/";


    // Instance Variables
    boolean copayimageShown;
    /**
     * Read from EXTRA_FORM in onCreate; when true, URL loads go through showForm, the home icon
     * never steps back in history, and the web view's state is written into the saved instance
     * bundle.
     */
    boolean isform;
    boolean pageLoaded = false;
    public boolean saveTemp;

    // Views
    ProgressBar progressBar;
    Toolbar toolbar;
    MHLWebView webView;
    /**
     * Assigned only in onCreateOptionsMenu; the page-finish callbacks call setVisible on it to
     * reveal the lock box item, so they need the menu to have been created first.
     */
    MenuItem lockBoxMenuItem;
    /**
     * Key of the URL to load; onCreate reads it twice, first to decide copayimageShown and again
     * to choose what to load.
     */
    public static String EXTRA_URL = "EXTRA_URL";
    /**
     * Key of an HTML string, loaded only when no URL extra is present.
     */
    public static String EXTRA_HTML = "EXTRA_HTML";
    /**
     * Key of a boolean that turns on the web view's built-in zoom controls; off when absent.
     */
    public static String EXTRA_ZOOM_CONTROLS = "EXTRA_ZOOM_CONTROLS";
    /**
     * Key of the boolean stored in isform.
     */
    public static String EXTRA_FORM = "EXTRA_FORM";
    /**
     * Key of the content record ID; 0 or absence leaves content null.
     */
    public static String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    public static String EXTRA_SHOW_WEB_ALERT = "EXTRA_SHOW_WEB_ALERT";
    public static String WEB_ALERT_FIRST_KEY = "EXTRA_WEB_ALERT_FIRST_KEY";
    ImageView copay_iv;
    TextView copay_tv;
    RelativeLayout copay_rl;
    /**
     * Latest zoom factor reported by onScaleChanged.
     */
    float scale;



    // Models
    long brandId;
    /**
     * Stays null unless a positive content ID was passed; most prompts, menu items and actions
     * test it for null before reading its flags.
     */
    Content content;
    /**
     * Written by onSaveInstanceState and restored in onCreate, so a rotation does not bring back
     * the exit prompts after the user has acted.
     */
    boolean didTakeActionOnCard;
    // URL arriving to load via Intent
    private String mURL;
    /**
     * Looked up from the brand ID extra; when null, both whitelist checks load or skip without
     * alerts, and showForm uses its client without SSL prompts.
     */
    private Brand mBrand;

    /**
     * JavaScript is enabled on purpose, because the form and card pages rely on page scripts to
     * return card IDs and receive patient data.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The card image counts as shown for every URL except the eligibility page and the fixed
        // address; for those it starts hidden until the page reports a card ID or finishes at that
        // address.
        String intentUrl = getIntent().getStringExtra(EXTRA_URL);
        if (intentUrl != null && (intentUrl.contains(registrationEligibilityUrl) || intentUrl.contains(rkbSuboxoneUrl))) {
            this.copayimageShown = false;
        } else {
            this.copayimageShown = true;
        }


        // The API rule is that this must be called before any web view is created, so it has to
        // precede setContentView, which inflates the web view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        // Every findViewById below depends on this layout having been inflated.
        setContentView(R.layout.view_website);

        // Add Toolbar
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The brand icon stands in for the title, so the toolbar's own title text is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageView imageView = (ImageView) findViewById(R.id.home_icon);

        // The click listener below reads this field when clicked, not when installed.
        isform = getIntent().getBooleanExtra(EXTRA_FORM, false);

        // The home icon steps back through the page history, or leaves once there is nothing to go back to.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four prompts are tried in order and the first one shown consumes the click;
                // navigation happens only when none applies.
                if (_showHCPCopayAlert()) {
                    // do nothing
                } else if (_showCopayAlert()) {
                    // do nothing
                } else if (_showFormAlert()) {
                    // do nothing
                } else if (_showDiscountAlert()) {
                    // do nothing
                } else {
                    if (webView == null) {
                        finish();
                    } else {
                        WebBackForwardList history = webView.copyBackForwardList();

                        // Stays empty when no earlier history entry exists, so the no-back test
                        // below passes on its own.
                        String previousUrl = "";

                        if (history.getItemAtIndex(history.getCurrentIndex() - 1) != null) {
                            previousUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                        }

                        // A page whose previous entry has "no-back" in its URL, or any form, is
                        // not stepped back from; onBackPressed then runs the same prompt chain and
                        // finishes the activity.
                        if (webView.canGoBack() && !previousUrl.contains("no-back") && !isform) {
                            webView.goBack();
                        } else {
                            onBackPressed();
                        }
                    }
                }
            }
        });


        // Restore the saved status of didTakeAction
        if (savedInstanceState != null) {
            // Only this flag is restored here; the web view's page state is restored by nothing in
            // this activity.
            didTakeActionOnCard = savedInstanceState.getBoolean(DID_TAKE_ACTION_ON_CARD_KEY);
        }

        // Make sure the user's connected to the internet before doing anything else.
        if (Network.isAvailable(this) == false) {
            // finish() only schedules the close, so the rest of onCreate still runs after the
            // toast.
            Toast.makeText(this, getString(R.string.connect_to_the_internet), Toast.LENGTH_SHORT).show();
            finish();
        }

        // Capture the brand ID originally passed into this activity and load the brand
        this.brandId = getIntent().getLongExtra(UserStatusActivity.EXTRA_BRAND_ID, 0);
        // A missing brand ID extra defaults to 0 before the lookup.
        this.mBrand = Brand.findByBrandId(this.brandId);
        // Load the content passed in, if any
        long contentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, 0);
        // Zero means no content was passed, so content stays null.
        if (contentId > 0) {
            this.content = Content.findById(Content.class, contentId);
        }

        progressBar = (ProgressBar) findViewById(R.id.view_website_progress_bar);
        webView = (MHLWebView) findViewById(R.id.view_website_webview);
        copay_iv = (ImageView) findViewById(R.id.copayimage_iv);
        copay_tv = (TextView) findViewById(R.id.copayid_tv);
        copay_rl = (RelativeLayout) findViewById(R.id.copay_rl);
        // The drawing cache must be on before the layout is drawn, or __saveLayoutImage finds no
        // bitmap to save.
        copay_rl.setDrawingCacheEnabled(true);
        webView.clearCache(true);

        // The web view receives the content record before any page loads, so its lock box actions
        // can use it.
        webView.setContent(this.content);
        webView.setListener(new MHLWebViewListener() {
            @Override
            public void onDidAddItemToLockBox() {
                // Adding an item to the lock box from inside the page counts as acting on the
                // card, so the exit prompts stop.
                didTakeActionOnCard = true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at every page start; hidden again on finish, on a console message, or
                // after an SSL dialog choice.
                progressBar.setVisibility(View.VISIBLE);

                if (url.contains(registrationEligibilityUrl)) {
                    // The eligibility page stays hidden until its card ID lookup returns empty; a
                    // found card ID shows the card image instead and the page stays hidden.
                    webView.setVisibility(View.INVISIBLE);
                }

                // Runs on every page start, including redirects, so a listed URL alerts even when
                // reached without a link tap.
                checkWhiteListfirstload(url);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
                // 1. Create the title specific to each error
                String title = ViewWebsiteActivity.this.getString(R.string.ssl_expired);

                // Errors not named in the switch keep the expired-certificate title set above.
                switch (e.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        title = ViewWebsiteActivity.this.getString(R.string.ssl_not_valid);
                        break;
                    case SslError.SSL_EXPIRED:
                        title = ViewWebsiteActivity.this.getString(R.string.ssl_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        title = ViewWebsiteActivity.this.getString(R.string.ssl_mismatch);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        title = ViewWebsiteActivity.this.getString(R.string.ssl_not_trusted);
                        break;
                }

                // 2. Create the message to present to the user
                String message = title + ViewWebsiteActivity.this.getString(R.string.ssl_continue);

                // 3. Ask the user whether to continue despite the error
                new AlertDialog.Builder(ViewWebsiteActivity.this)
                        .setMessage(message)
                        .setTitle(R.string.ssl_error_title)
                        .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Let the request proceed
                                handler.proceed();
                                // Called after proceed() so the bar is cleared even if the page
                                // gives no further progress.
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel the web request and dismiss
                                handler.cancel();
                                progressBar.setVisibility(View.INVISIBLE);
                                // Cancelling the certificate also leaves the screen.
                                ViewWebsiteActivity.this.finish();
                            }
                        })
                        .show();
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                // Stored before the super call; nothing else in the client depends on the order.
                scale = newScale;
                super.onScaleChanged(view, oldScale, newScale);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Set after the first finished page and never cleared.
                pageLoaded = true;
                progressBar.setVisibility(View.GONE);

                if (url.contains(registrationEligibilityUrl)) {
                    // The card ID request is sent before the listener is set; the listener is
                    // replaced on every finish of this page.
                    webView.populateCardId();
                    webView.setCardIdListener(new MHLWebView.CardIdListener() {
                        @Override
                        public void onGet(final String cardId) {
                            // The result may arrive off the main thread, so all view changes are
                            // posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty card ID means none was found: the page itself is
                                    // shown again. Otherwise the card image and ID text appear,
                                    // the lock box item is revealed and copayimageShown becomes
                                    // true.
                                    if (cardId.equals("")) {
                                        webView.setVisibility(View.VISIBLE);
                                    } else {
                                        copay_iv.setVisibility(View.VISIBLE);
                                        copay_tv.setVisibility(View.VISIBLE);
                                        copay_tv.setText(cardId);
                                        lockBoxMenuItem.setVisible(true);
                                        copayimageShown = true;
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Copay content reaching exactly the fixed address turns the card image flag
                    // on and shows the lock box item, which onCreateOptionsMenu had hidden.
                    if (content != null && content.isCopay && url.equals(rkbSuboxoneUrl)) {
                        copayimageShown = true;
                        lockBoxMenuItem.setVisible(true);
                    }

                    // Every other page is asked for its group and card numbers, which the web-page
                    // lock box entry reads later.
                    webView.populateGroupAndCardNumbers();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This marker closes the screen through the back chain instead of loading the
                // link.
                if (url.contains("sunshineConfirm?go_back=true")) {
                    onBackPressed();
                    // causes page to not be loaded
                    return true;
                }

                if (url.contains("?popup=yes")) {
                    // Removes only the exact text "?popup=yes", so "page?popup=yes&a=1" becomes
                    // "page&a=1".
                    url = url.replace("?popup=yes", "");
                }

                // Returning true stops the web view from loading by itself; checkWhiteListoverride
                // decides whether and what to load.
                checkWhiteListoverride(view, url);
                return true;
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same handling as the string overload, reached on newer platforms where the
                // request object is passed.
                String url = request.getUrl().toString();
                if (url.contains("sunshineConfirm?go_back=true")) {
                    onBackPressed();
                    // causes page to not be loaded
                    return true;
                }

                if (url.contains("?popup=yes")) {
                    url = url.replace("?popup=yes", "");
                }

                checkWhiteListoverride(view, url);

                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // A console message from the page is taken as a sign loading stalled, so the bar
                // is hidden.
                progressBar.setVisibility(View.INVISIBLE);
                return super.onConsoleMessage(message);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an HTTPS page load HTTP subresources in the platform's compatibility mode.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        settings.setBuiltInZoomControls(getIntent().getBooleanExtra(EXTRA_ZOOM_CONTROLS, false));
        // With the wide viewport, pages start zoomed out to fit the screen width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Lets page scripts open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Load HTML data or a url?
        if (content != null && (content.isCopay || content.isDiscount) && HealthImage.hasAlreadyAddedToLockbox(content)) {
            // Copay or discount content already saved shows a message instead of loading, and
            // nothing is loaded.
            HealthImage.showAlreadyAddedToLockboxMessage(this, content);
        } else {
            String url = getIntent().getStringExtra(EXTRA_URL);
            String html = getIntent().getStringExtra(EXTRA_HTML);

            // A URL extra wins over an HTML extra; with neither, the web view stays empty.
            if (url != null) {
                if (content != null && content.passCredentials == true) {
                    // Each value is passed through Uri.encode; the brand's username fills both the
                    // username and email fields, and its token is sent as the password.
                    String postData = String.format("username=%s&email=%s&password=%s", Uri.encode(content.brand.username), Uri.encode(content.brand.username), Uri.encode(content.brand.token));
                    webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
                } else if (isform) {
                    // Kept in mURL so onActivityResult can show the form again after the lock
                    // screen returns.
                    mURL = url;
                    showForm(mURL, mBrand);
                } else {
                    webView.loadUrl(url);
                }
            } else if (html != null) {
                // loadData takes the HTML string, MIME type and encoding name; the page has no
                // base URL.
                webView.loadData(html, "text/html", Xml.Encoding.UTF_8.toString());
            }
        }

        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false)) {
            // A launch from a notification shows the lock screen when the recents and bookmarks
            // lock type asks for it.
            if (LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS")) {
                LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the new extras; the page
        // already shown is not reloaded.
        setIntent(intent);

        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false)) {
            // Uses a different lock screen check than onCreate for the same notification case.
            if (LockScreen.isRecentsAndBookmarksEnabled(this)) {
                LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key press restarts the inactivity timer behind the lock screen.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    /**
     * Alert state lives in preferences named after the brand's alphaParent ID, keyed by the full
     * URL. Each entry whose URL is a substring of the target is handled. The first visit shows its
     * alert and marks the URL without loading anything. Later visits load the entry's base URL
     * instead of the target. Example: an entry with "abc", first tap on "x/abc/1" shows the alert;
     * the next tap loads the entry's base URL.
     */
    private void checkWhiteListoverride(WebView view, String url) {
        List<WhiteListEntry> whiteList = WhiteListEntry.findAll(WhiteListEntry.class);

        boolean foundMatch = false;

        if (whiteList.size() > 0 && mBrand != null) {
            SharedPreferences prefs = this.getSharedPreferences(String.valueOf(mBrand.alphaParent().brandId), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            for (WhiteListEntry entry : whiteList) {
                if (url.contains(entry.getUrl()) && !prefs.getBoolean(url, false)) {
                    // Turns the two-character sequences backslash-n in the stored body into real
                    // line breaks.
                    webAlertDialog(edit, url, entry.getAlertBody().replace("\\n\\n", "\n\n")).show();
                    foundMatch = true;
                } else if (url.contains(entry.getUrl())) {
                    view.loadUrl(entry.getBaseurl());
                    foundMatch = true;
                }
            }

            // Only a URL matching no entry is loaded unchanged.
            if (foundMatch == false) {
                view.loadUrl(url);
            }
        } else {
            // With no entries or no brand, the URL is loaded as given.
            view.loadUrl(url);
        }
    }

    /**
     * Same alert check as checkWhiteListoverride but never loads anything. Since webAlertDialog
     * marks the URL, a URL alerted here is treated as seen when the next link to it is tapped.
     */
    private void checkWhiteListfirstload(String url) {
        List<WhiteListEntry> whiteList = WhiteListEntry.findAll(WhiteListEntry.class);

        if (whiteList.size() > 0 && mBrand != null) {
            SharedPreferences prefs = this.getSharedPreferences(String.valueOf(mBrand.alphaParent().brandId), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            for (WhiteListEntry entry : whiteList) {
                if (url.contains(entry.getUrl()) && !prefs.getBoolean(url, false)) {
                    webAlertDialog(edit, url, entry.getAlertBody().replace("\\n\\n", "\n\n")).show();
                }
            }
        }
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String jsEscape(String value) {
        // The caller wraps the result in quotes, so a null ID reaches the page as the string
        // 'null'.
        if (value == null) {
            return "null";
        }
        // The backslash is doubled first, so backslashes added by the later replacements are not
        // doubled again; O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Loads the form URL, then replaces the client installed in onCreate. From then on the
     * whitelist alerts, eligibility handling and progress bar at page start no longer run. Both
     * branches pass the patient and site IDs to the page after every load. Only the branch with a
     * brand handles certificate errors itself; without a brand, the default WebViewClient handling
     * applies.
     */
    private void showForm(String url, Brand brand) {
        if (brand != null) {
            webView.loadUrl(url);

            final MyJavaScriptInterface mjsi = new MyJavaScriptInterface(this);
            webView.addJavascriptInterface(mjsi, "");

            // Read once from the current intent and captured, so a later onNewIntent does not
            // change the IDs sent.
            final String pid = getIntent().getStringExtra("EXTRA_PATIENT_ID");
            final String sid = getIntent().getStringExtra("EXTRA_SITE_ID");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
                    // 1. Create the title specific to each error
                    String title = "SSL Certificate error.";
                    // Here the fallback title is a literal English string rather than a resource.
                    switch (e.getPrimaryError()) {
                        case SslError.SSL_NOTYETVALID:
                            title = ViewWebsiteActivity.this.getString(R.string.ssl_not_valid);
                            break;
                        case SslError.SSL_EXPIRED:
                            title = ViewWebsiteActivity.this.getString(R.string.ssl_expired);
                            break;
                        case SslError.SSL_IDMISMATCH:
                            title = ViewWebsiteActivity.this.getString(R.string.ssl_mismatch);
                            break;
                        case SslError.SSL_UNTRUSTED:
                            title = ViewWebsiteActivity.this.getString(R.string.ssl_not_trusted);
                            break;
                    }

                    // 2. Create the message to present to the user
                    String message = title + ViewWebsiteActivity.this.getString(R.string.ssl_continue);

                    // 3. Ask the user whether to continue despite the error
                    new AlertDialog.Builder(ViewWebsiteActivity.this)
                            .setMessage(message)
                            .setTitle(R.string.ssl_error_title)
                            .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Let the request proceed
                                    handler.proceed();
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel the web request and dismiss
                                    handler.cancel();
                                    progressBar.setVisibility(View.INVISIBLE);
                                    ViewWebsiteActivity.this.finish();
                                }
                            })
                            .show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Runs after every finished page, including pages reached by links inside the
                    // form, calling the page's MHL script object with both escaped IDs and the
                    // platform tag 'android-phone'.
                    webView.loadUrl("javascript:MHL.passInPatientIDAndSiteID('" + jsEscape(pid) + "', '" + jsEscape(sid) + "', 'android-phone');");

                    progressBar.setVisibility(View.GONE);

                }
            });
        } else {
            webView.loadUrl(url);


            final MyJavaScriptInterface mjsi = new MyJavaScriptInterface(this);
            webView.addJavascriptInterface(mjsi, "");

            final String pid = getIntent().getStringExtra("EXTRA_PATIENT_ID");
            final String sid = getIntent().getStringExtra("EXTRA_SITE_ID");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    webView.loadUrl("javascript:MHL.passInPatientIDAndSiteID('" + jsEscape(pid) + "', '" + jsEscape(sid) + "', 'android-phone');");

                    progressBar.setVisibility(View.GONE);

                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before the super call so the flag is in the bundle that onCreate reads back.
        outState.putBoolean(DID_TAKE_ACTION_ON_CARD_KEY, didTakeActionOnCard);

        if (isform) {
            // Only form screens save web view state.
            webView.saveState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The same priority chain as the home icon; the system back action runs only when no
        // prompt is shown.
        if (_showHCPCopayAlert()) {
            // do nothing
        } else if (_showCopayAlert()) {
            // do nothing
        } else if (_showFormAlert()) {
            // do nothing
        } else if (_showDiscountAlert()) {
            // do nothing
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The URL is marked as seen and applied before the dialog is even shown, so a dialog that
     * never appears still counts. The builder is returned so callers can call show.
     */
    private AlertDialog.Builder webAlertDialog(SharedPreferences.Editor edit, String url, String body) {
        edit.putBoolean(url, true);
        edit.apply();
        return new AlertDialog.Builder(this)
                .setTitle(R.string.website_first_alert_title)
                .setMessage(body)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * An Audit is not dispatched for this action.
     *
     * @return Returns true when the alert was presented.
     */
    private boolean _showHCPCopayAlert() {
        // Needs content with a brand type containing "hcp", copay content, a shown card image and
        // no action yet; content.brand must be non-null here. Because it runs first, HCP copay
        // cards get this message rather than the generic one.
        if (content != null && content.brand.type != null && content.brand.type.contains("hcp") && content.isCopay && this.copayimageShown && !didTakeActionOnCard) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.copay_card)
                    .setMessage(R.string.save_copay_card_hcp_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes means leave without saving.
                            ViewWebsiteActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No keeps the screen open and opens the overflow menu, where the save
                            // actions are.
                            toolbar.showOverflowMenu();
                        }
                    })
                    .show();

            return true;
        }

        return false;
    }

    /**
     * An Audit is not dispatched for this action.
     *
     * @return Returns true when the alert was presented.
     */
    private boolean _showCopayAlert() {
        // Unlike the HCP and discount prompts, this ignores copayimageShown, so copay content with
        // a hidden card image still prompts.
        if (content != null && content.isCopay && !didTakeActionOnCard) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.save_copay_card)
                    .setMessage(R.string.save_copay_card_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ViewWebsiteActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toolbar.showOverflowMenu();
                        }
                    })
                    .show();

            return true;
        }

        return false;
    }


    /**
     * An Audit is not dispatched for this action.
     *
     * @return Returns true when the alert was presented.
     */
    private boolean _showFormAlert() {
        // Applies to form content until any saving, sharing or printing action sets the flag.
        if (content != null && content.isForm && !didTakeActionOnCard) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.save_form))
                    .setMessage(getString(R.string.save_form_message))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ViewWebsiteActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toolbar.showOverflowMenu();
                        }
                    })
                    .show();

            return true;
        }

        return false;
    }


    /**
     * An Audit is not dispatched for this action.
     *
     * @return Returns true when the alert was presented.
     */
    private boolean _showDiscountAlert() {
        // Discount content prompts only while the card image counts as shown.
        if (content != null && content.isDiscount && this.copayimageShown && !didTakeActionOnCard) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.save_discount_card)
                    .setMessage(R.string.save_discount_card_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ViewWebsiteActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toolbar.showOverflowMenu();
                        }
                    })
                    .show();

            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_website, menu);
        MenuItem saveToLockBoxItem = menu.findItem(R.id.menu_save_to_lock_box);
        // The lock box item follows isLockBoxEnabled, but copay content with the card image not
        // shown hides it; for example, copay content on the eligibility page starts hidden until a
        // card ID arrives.
        boolean visible = (content != null) && content.isLockBoxEnabled;
        saveToLockBoxItem.setVisible((content != null && content.isCopay && !this.copayimageShown) ? false : visible);

        // Stored so the page callbacks can reveal this item later.
        lockBoxMenuItem = saveToLockBoxItem;

        MenuItem saveToImages = menu.findItem(R.id.menu_save_to_images);
        // Hidden whenever content is null, so saveToImages is reached only with content present.
        saveToImages.setVisible((content != null) && content.canSaveToImages);

        MenuItem share = menu.findItem(R.id.menu_share);
        // Shown only when the content allows at least one share channel.
        share.setVisible((content != null) && (content.canShareTwitter || content.canShareBlindEmail || content.canShareEmail || content.canShareText));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Same prompt chain as back, but it finishes directly instead of stepping back
                // through history.
                if (_showHCPCopayAlert()) {
                    // do nothing
                } else if (_showCopayAlert()) {
                    // do nothing
                } else if (_showFormAlert()) {
                    // do nothing
                } else if (_showDiscountAlert()) {
                    // do nothing
                } else {
                    finish();
                }

                break;
            case R.id.menu_print:
                print();
                break;
            case R.id.menu_save_to_images:
                saveToImages();
                break;
            case R.id.menu_save_to_lock_box:
                saveToLockBox();
                break;
            case R.id.menu_share:
                if (content == null) {
                    // Without content, the current URL is shared as plain text through the system
                    // chooser.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_website));
                    startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share)));
                } else {
                    // With content, a channel dialog built from the content's share flags is shown
                    // instead.
                    share();
                }

                break;
            default:
                break;
        }

        return consumed;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Actions
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * The result of this will be an action dispatched into the user's audit trail.
     */
    public void saveToImages() {
        // The flag and audit entry are recorded before capture, so they stand even if saving the
        // image fails.
        didTakeActionOnCard = true;
        WebsiteAudit.logPhotoLibraryForContent(this, content, null);

        Bitmap bitmap = webView.getBitmap();
        // The snapshot is added to the shared photo library with the content's label as title and
        // its description.
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, content.label, content.description);
    }

    /**
     * The result of this will be an action dispatched into the user's audit trail.
     */
    public void saveToLockBox() {
        // Like saveToImages, the flag and audit are set first, so an early return below still
        // counts as an action.
        didTakeActionOnCard = true;
        WebsiteAudit.logLockBoxForContent(this, content, null);

        String url = webView.getOriginalUrl();

        // A URL ending in an image extension is saved directly, as both arguments.
        if (_isImageUrl(url)) {
            // Save the image URL directly
            this.webView.saveToLockBox(url, url);
        } else if (copayimageShown && content.isLockBoxEnabled && !webView.getUrl().equals(rkbSuboxoneUrl)
                && !webView.getUrl().equals("https://www.praluent.com/copay-card")) {
            // Snapshots the copay layout, card image plus ID text, rather than the page, when the
            // card image is shown, the lock box is enabled and the page is not one of the two
            // excluded addresses.
            File file = __saveLayoutImage();

            if (file == null) {
                // No bitmap means nothing is added and the user gets no message.
                return;
            }

            // Carries the copay and discount flags and the card ID read from the page, with the
            // title formatted as "brand > label".
            HealthImage image = new HealthImage(content.content,
                    file.getAbsolutePath(),
                    String.format("%s > %s", content.brand.name, content.label),
                    content,
                    content.isCopay,
                    content.isDiscount,
                    "50776972",
                    webView.getCardId()
            );

            // AddLockBoxItemActivity receives the model and content ID and does the actual saving.
            Intent intent = new Intent(this, AddLockBoxItemActivity.class);
            intent.putExtra(AddLockBoxItemActivity.EXTRA_MODEL, image);
            intent.putExtra(AddLockBoxItemActivity.EXTRA_CONTENT_ID, content.id);
            startActivity(intent);

        } else if (!content.content.contains("savepagestate=yes") && !content.isLockBoxEnabled) {
            // Pages without savepagestate=yes and without lock box support are saved as a link
            // with their title, URL and group and card numbers.
            HealthWebsite webpage = new HealthWebsite(webView.getTitle(), webView.getUrl(), webView.getGroupNumber(), webView.getCardNumber());

            Intent intent = new Intent(this, AddLockBoxItemActivity.class);
            intent.putExtra(AddLockBoxItemActivity.EXTRA_MODEL, webpage);
            intent.putExtra(AddLockBoxItemActivity.EXTRA_CONTENT_ID, content.id);

            startActivity(intent);
        } else {
            // Every remaining case saves a snapshot of the whole page with no card ID.
            File file = __saveWebPageImage();

            if (file == null) {
                return;
            }

            HealthImage image = new HealthImage(
                    content.content,
                    file.getAbsolutePath(),
                    String.format("%s > %s", content.brand.name, content.label),
                    content,
                    content.isCopay,
                    content.isDiscount,
                    null,
                    null);

            Intent intent = new Intent(this, AddLockBoxItemActivity.class);
            intent.putExtra(AddLockBoxItemActivity.EXTRA_MODEL, image);
            intent.putExtra(AddLockBoxItemActivity.EXTRA_CONTENT_ID, content.id);
            startActivity(intent);
        }
    }

    private boolean _isImageUrl(String url) {
        // The test is case-sensitive and checks the very end, so ".PNG" or a trailing query string
        // does not count.
        return ((url.endsWith(".png") || url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".jpeg")));
    }

    /**
     * Save drawing cache to local file.
     *
     * @return the saved file, or null when nothing was saved
     */
    private File __saveLayoutImage() {

        // Writes a JPEG at quality 90 to a new random file name in app storage, so earlier saves
        // are never overwritten.
        try {
            // Setup the file for saving to apps local file system
            File filesDirectory = this.getFilesDir();
            String filename = UUID.randomUUID().toString();
            File file = new File(filesDirectory, filename);
            OutputStream fOut = new FileOutputStream(file);
            boolean saved = false;

            try {
                // Grab the graphic file from the cache
                Bitmap image = copay_rl.getDrawingCache();

                if (image != null) {
                    image.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

                    fOut.flush();
                    saved = true;
                }
            } finally {
                fOut.close();
                if (!saved) {
                    // Nothing written means the empty file is removed before null is returned.
                    file.delete();
                }
            }

            if (saved) {
                return file;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Saves the whole page content, not just the visible part, as a JPEG at quality 90 under a
     * random name in app storage.
     */
    private File __saveWebPageImage() {

        try {
            // Setup the file for saving to apps local file system
            File filesDirectory = this.getFilesDir();
            String filename = UUID.randomUUID().toString();
            File file = new File(filesDirectory, filename);
            OutputStream fOut = new FileOutputStream(file);

            Bitmap image = _getBitmapFromWebView();

            if (image != null) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
                fOut.close();


                return file;
            }


            // Commit and close the file
            fOut.flush();
            fOut.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Presents the available sharing options.
     */
    protected void share() {


        // Only channels allowed by the content are listed, so the positions of the items vary.
        final Resources res = getResources();

        final List<String> itemsFinal = new ArrayList();
        if (content.canShareEmail || content.canShareBlindEmail) {
            itemsFinal.add(res.getString(R.string.share_email));
        }

        // Text sharing is never offered for copay or discount content, even when allowed.
        if (content.canShareText && !content.isCopay && !content.isDiscount) {
            itemsFinal.add(res.getString(R.string.share_text));
        }

        if (content.canShareTwitter) {
            itemsFinal.add(res.getString(R.string.share_twitter));
        }

        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.share_via);

        // An empty list still shows the dialog with only its title.
        CharSequence[] charSequenceItems = itemsFinal.toArray(new CharSequence[itemsFinal.size()]);
        b.setItems(charSequenceItems, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Items are matched by label text rather than position, since positions change
                // with the content flags.
                if (itemsFinal.get(i).equals(res.getString(R.string.share_email))) {
                    shareViaEmail();
                } else if (itemsFinal.get(i).equals(res.getString(R.string.share_text))) {
                    shareViaText();
                } else if (itemsFinal.get(i).equals(res.getString(R.string.share_twitter))) {
                    shareViaTwitter();
                }
            }
        });


        AlertDialog d = b.create();
        d.show();
    }

    /**
     * The result of this will be an action dispatched into the user's audit trail.
     */
    protected void shareViaText() {
        // Both the text and email shares set the flag and write their own audit entry.
        didTakeActionOnCard = true;
        WebsiteAudit.logTextForContent(this, content, null);

        Resources res = getResources();
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:"));
        // The message body is the share-website string, a blank line, then the current URL.
        smsIntent.putExtra("sms_body", String.format("%s\n\n%s", res.getString(R.string.share_website), webView.getUrl()));

        startActivity(Intent.createChooser(smsIntent, getResources().getString(R.string.share_via)));
    }

    protected void shareViaTwitter() {
        // Unlike the text and email shares, this does not set didTakeActionOnCard, so the exit
        // prompts still appear afterwards.
        WebsiteAudit.logTwitterForContent(this, content, null);

        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
        twitterIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s", getString(R.string.share_website), webView.getUrl()));
        twitterIntent.setType("text/plain");

        startActivity(Intent.createChooser(twitterIntent, getString(R.string.share_on_twitter)));
    }

    /**
     * The result of this will be an action dispatched into the user's audit trail.
     */
    protected void shareViaEmail() {
        didTakeActionOnCard = true;
        WebsiteAudit.logEmailForContent(this, content, null);

        // Copay, discount and savepagestate=yes content send an image of the page; everything else
        // sends its link.
        if (content.isCopay || content.isDiscount || content.content.contains("savepagestate=yes")) {

            saveTemp = true;
            // Request code 98 is the value onRequestPermissionsResult checks before resuming the
            // image share.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        98);
            } else {
                shareWebpageImageViaEmail();
            }
        } else {
            shareWebpageLinkViaEmail();
        }
    }

    /**
     * Shares the current page's link via email.
     */
    protected void shareWebpageLinkViaEmail() {
        // The URL goes in the body and the share-website string is the subject.
        final Resources res = getResources();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_website));
        startActivity(Intent.createChooser(emailIntent, res.getText(R.string.share)));
    }

    /**
     * Shares an image of the current page as an email attachment.
     */
    protected void shareWebpageImageViaEmail() {
        // Nothing is sent when no image could be written.
        File file = _saveWebpageTemporaryImage();

        if (file != null) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The file is shared through a FileProvider whose authority comes from a string
            // resource.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getString(R.string.file_provider), file));

            // Setup Subject and Body
            if (content.isCopay) {
                // Copay and discount content get their own subject and body; other content sends
                // the image without them.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_health_image_copay_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_health_image_copay_text));
            } else if (content.isDiscount) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_health_image_discount_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_health_image_discount_text));
            }

            // Matches the PNG format written by _saveWebpageTemporaryImage.
            emailIntent.setType("image/png");
            startActivity(emailIntent);
        }
    }

    /**
     * The result of this will be an action dispatched into the user's audit trail.
     */
    protected void print() {
        // Printing counts as acting on the card and is audited before the print screen opens.
        this.didTakeActionOnCard = true;
        WebsiteAudit.logPrintForContent(this, content, null);

        Intent intent = new Intent(this, PrintDialogActivity.class);
        // PrintDialogActivity receives the current URL as data with the type "url" and a fixed
        // title.
        intent.setDataAndType(Uri.parse(webView.getUrl()), "url");
        intent.putExtra("title", "print image");
        startActivity(intent);
    }

    /**
     * Writes the web page as a PNG image to the app's cache so it can be attached to an email.
     * Saving of images is done via __saveWebPageImage
     *
     * @return the written file, or null when nothing was written
     */
    private File _saveWebpageTemporaryImage() {
        // Uses one fixed file name in the cache, so each email share overwrites the previous
        // attachment.
        try {
            // Setup the file in the app's cache, shared through the FileProvider
            File file = new File(getCacheDir(), "image_attachment.png");
            OutputStream fOut = new FileOutputStream(file);

            // Grab the graphic from the web view
            Bitmap image = webView.getBitmap();

            if (image != null) {
                // Written as PNG to match the image type set on the email intent.
                image.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.flush();
                fOut.close();

                return file;
            }

            // Commit and close the file
            fOut.flush();
            fOut.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Captures the full page content at its intrinsic size; a page with zero width or height makes
     * createBitmap throw an IllegalArgumentException.
     */
    private Bitmap _getBitmapFromWebView() {
        Picture picture = webView.capturePicture();
        PictureDrawable pictureDrawable = new PictureDrawable(picture);
        Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code reloads the form, so returning from the lock screen shows the form again
        // whatever the result.
        if (requestCode == authRequestCode) {
            showForm(mURL, mBrand);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The image share resumes only when storage permission was granted; a denial leaves
        // nothing sent.
        if (requestCode == 98 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareWebpageImageViaEmail();
        }
    }

    /**
     * Object exposed to page scripts so they can show native toasts.
     */
    public class MyJavaScriptInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        MyJavaScriptInterface(Context c) {
            // The activity is passed in as the context for the toasts.
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            // The page decides the toast text.
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
    }
}
