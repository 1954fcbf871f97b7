/*
 * Opens a prescription refill or transfer web flow inside a WebView by POSTing a JSON payload to a
 * landing URL. onCreate builds the WebView, reads API settings from the manifest meta-data and
 * reads the action, prescription number, photo, landing URL and token from the launch intent. On
 * the first resume, requestLandingUrl uses the URL and token from the intent when both are
 * present, or fetches them with a background POST to the API URL. It then hands them to the refill
 * or transfer loader chosen by the action. Pages talk back through links on a custom scheme, which
 * the WebViewClient turns into closing this screen or reopening WalgreensActivity; API failures
 * show a toast and finish.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.interfaces.WalgreensListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WalgreensWebsiteActivity extends Activity {

    /**
     * Extra keys read in onCreate; EXTRA_WEBSITE_ACTION carries the int ordinal of
     * WalgreensWebsiteAction, not its name.
     */
    public static final String EXTRA_WEBSITE_ACTION = "EXTRA_WEBSITE_ACTION";
    public static final String EXTRA_PRESCRIPTION_NUMBER = "EXTRA_PRESCRIPTION_NUMBER";
    public static final String EXTRA_BASE64_PHOTO = "EXTRA_BASE64_PHOTO";
    public static final String EXTRA_LANDING_URL = "EXTRA_LANDING_URL";
    public static final String EXTRA_TOKEN = "EXTRA_TOKEN";

    /**
     * Callers pass the ordinal, so the declaration order is part of the contract: Refill is 0 and
     * Transfer is 1, and reordering would swap the flows.
     */
    public enum WalgreensWebsiteAction {
        Refill,
        Transfer
    }
    private WebView webView;
    private ProgressBar progressBar;
    private WalgreensWebsiteAction currentAction;
    private String prescriptionNumber;
    private String base64Photo;
    private String landingUrl;
    private String token;
    /**
     * Set on the first onResume so the landing request and payload POST happen once per activity
     * instance.
     */
    private boolean landingRequested;

    /**
     * Filled by populateAPIVariables; they stay null if the package lookup fails.
     */
    private String affiliateId;
    private String appVersion;
    private String apiKey;
    private String apiUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.walgreens_website);

        // The page callbacks use progressBar, but nothing loads until onResume, so assigning it
        // after this call is enough.
        setupWebView();

        progressBar = findViewById(R.id.progressBar);

        // May call finish() when the meta-data bundle is missing; onCreate still goes on reading
        // the extras.
        populateAPIVariables();

        Intent intent = getIntent();
        // A missing extra defaults to 0, which selects Refill; a value outside 0..1 throws
        // ArrayIndexOutOfBoundsException at the values() lookup.
        int rawValue = intent.getIntExtra(EXTRA_WEBSITE_ACTION, 0);
        currentAction = WalgreensWebsiteAction.values()[rawValue];
        prescriptionNumber = intent.getStringExtra(EXTRA_PRESCRIPTION_NUMBER);
        landingUrl = intent.getStringExtra(EXTRA_LANDING_URL);
        token = intent.getStringExtra(EXTRA_TOKEN);
        base64Photo = intent.getStringExtra(EXTRA_BASE64_PHOTO);
    }

    private void populateAPIVariables() {
        try {
            // metaData is null when the manifest declares no meta-data, so the getString calls
            // below throw NullPointerException, which the second catch turns into a toast and
            // finish(). A missing single key only yields null.
            Bundle bundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;

            apiKey = bundle.getString("WALGREENS_API_KEY");
            affiliateId = bundle.getString("WALGREENS_AFFILIATE_ID");
            apiUrl = bundle.getString("WALGREENS_API_URL");

            // versionName is sent as "appver" in every payload built below.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.walgreens_api_null_value_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupWebView() {
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = "mhlwalgreens://";
                if (url.startsWith(scheme)) {
                    String[] urlComponents = url.split("=");
                    if (urlComponents.length > 1) {
                        // These actions end the web flow and return to the previous screen.
                        if (urlComponents[1].equals("cancel") || urlComponents[1].equals("back") || urlComponents[1].equals("close") ||
                                urlComponents[1].equals("refillTryAgain") || urlComponents[1].equals("txCancel") || urlComponents[1].equals("txHome") ||
                                urlComponents[1].equals("txDone")) {
                            finish();
                        } else if (urlComponents[1].equals("fillAnother")) {
                            Intent intent = new Intent(WalgreensWebsiteActivity.this, WalgreensActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP reuses a WalgreensActivity already on the
                            // stack and clears the activities above it; the extra asks it to open
                            // the barcode scanner.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra(WalgreensActivity.EXTRA_LAUNCH_BARCODE_SCANNER, true);
                            startActivity(intent);
                            finish();
                        } else if (urlComponents[1].equals("txAnother")) {
                            Intent intent = new Intent(WalgreensWebsiteActivity.this, WalgreensActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Same route as fillAnother, but with the camera extra instead of the
                            // scanner extra.
                            intent.putExtra(WalgreensActivity.EXTRA_LAUNCH_CAMERA, true);
                            startActivity(intent);
                            finish();
                        }
                        // Every scheme URL that contains '=' is consumed, including unknown
                        // actions, so the WebView never tries to load it. Scheme URLs without '='
                        // fall through to false.
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only shows the description; the page stays open.
                Toast.makeText(WalgreensWebsiteActivity.this, description, Toast.LENGTH_SHORT).show();
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        // Overview mode with a wide viewport makes the page lay out at the width its viewport meta
        // tag asks for and zoom out to fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch, key or trackball event restarts the LockScreenTask timer while this screen
        // is in front.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    /**
     * Runs on the first resume only, so the payload is posted once and the web flow keeps its
     * state when the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (landingRequested) {
            return;
        }
        // Set before the request starts, so a resume while the background fetch is still running
        // does not start a second one.
        landingRequested = true;

        requestLandingUrl(new WalgreensListener() {
            @Override
            public void onGetLandingUrlComplete(String landingUrl, String token) {
                if (currentAction == WalgreensWebsiteAction.Refill ) {
                    loadRefillUrl(landingUrl, token);
                } else if (currentAction == WalgreensWebsiteAction.Transfer) {
                    loadTransferUrl(landingUrl, token);
                }
            }
        });
    }

    /**
     * Posts a chkExpRx request built from the prescription number; the page is expected to call
     * back on the mhlwalgreens scheme with a callBackAction parameter.
     */
    private void loadRefillUrl(String landingUrl, String token) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("rxNo", prescriptionNumber);
            obj.put("affId", affiliateId);
            obj.put("token", token);
            obj.put("act", "chkExpRx");
            obj.put("appId", "refillByScan");
            obj.put("appCallBackScheme", "mhlwalgreens://handleControlFromScanRefill");
            obj.put("appCallBackAction", "callBackAction");
            // Gives, for example, "Android,13" from the OS release string.
            obj.put("devinf", String.format("Android,%s", Build.VERSION.RELEASE));
            obj.put("appver", appVersion);
        } catch (Exception e) {
            onWalgreensAPIError(e);
        }

        String jsonString = obj.toString();
        try {
            // postUrl sends the bytes as the POST body of the navigation; UTF-8 is a charset every
            // Java platform must support, so the catch is not expected to run.
            webView.postUrl(landingUrl, jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as loadRefillUrl, but it sends the Base64 photo as rxImg with the transferRxHome
     * action and the transferByScan app id.
     */
    private void loadTransferUrl(String landingUrl, String token) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("rxImg", base64Photo);
            obj.put("affId", affiliateId);
            obj.put("token", token);
            obj.put("act", "transferRxHome");
            obj.put("appId", "transferByScan");
            obj.put("appCallBackScheme", "mhlwalgreens://handleControlFromScanRefill");
            obj.put("appCallBackAction", "callBackAction");
            obj.put("devinf", String.format("Android,%s", Build.VERSION.RELEASE));
            obj.put("appver", appVersion);
        } catch (Exception e) {
            onWalgreensAPIError(e);
        }

        String jsonString = obj.toString();
        try {
            webView.postUrl(landingUrl, jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the intent supplied both the URL and the token, the listener runs at once on the
     * calling thread and no network call is made. Otherwise it gets both values from the API
     * reply.
     */
    private void requestLandingUrl(WalgreensListener listener) {
        if (landingUrl != null && token != null) {
            listener.onGetLandingUrlComplete(landingUrl, token);
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("transaction", "refillByScan");
            obj.put("apiKey", apiKey);
            obj.put("devinf", String.format("Android,%s", Build.VERSION.RELEASE));
            obj.put("act", "mweb5Url");
            obj.put("view", "mweb5UrlJSON");
            obj.put("affId", affiliateId);
            obj.put("appver", appVersion);
        } catch (Exception e) {
            onWalgreensAPIError(e);
        }

        try {
            // The task is given a weak reference to this activity, and OnResult runs on the main
            // thread through onPostExecute.
            new PerformPostCalltask(new WeakReference<>(this), apiUrl, obj, new OnPerformCallListener() {
                @Override
                public void OnResult(String result) {
                    // performPostCall returns "" on a non-200 status or a thrown exception. new
                    // JSONObject("") then throws, which also ends in onWalgreensAPIError.
                    if (result != null) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            // getString throws if either key is missing, so a reply without both
                            // landingUrl and token is treated as an API error.
                            landingUrl = obj.getString("landingUrl");
                            token = obj.getString("token");

                            if (listener != null) {
                                listener.onGetLandingUrlComplete(landingUrl, token);
                            }
                        } catch (Exception e) {
                            onWalgreensAPIError(e);
                        }
                    } else {
                        onWalgreensAPIError(null);
                    }
                }
            }).execute();
        } catch (Exception e) {
            onWalgreensAPIError(e);
        }

    }

    /**
     * e is null when the task delivered no result; the toast and finish() happen in every case.
     */
    private void onWalgreensAPIError(Exception e) {
        if (e != null) {
            Log.d("Error", e.getLocalizedMessage());
        }
        Toast.makeText(this, getString(R.string.error_accessing_walgreens_api), Toast.LENGTH_SHORT).show();
        finish();
    }

    public interface OnPerformCallListener {
        void OnResult(String result);
    }

    /**
     * Static, so it has no implicit reference to the activity; it holds the activity only through
     * the WeakReference.
     */
    private static class PerformPostCalltask extends AsyncTask<Void, Void, String> {

        WeakReference<Context> context;
        String apiURL;
        JSONObject object;
        OnPerformCallListener listener;

        public PerformPostCalltask(WeakReference<Context> context, String apiURL, JSONObject object, OnPerformCallListener listener) {
            this.context = context;
            this.apiURL = apiURL;
            this.object = object;
            this.listener = listener;
        }

        protected String doInBackground(Void... urls) {
            return performPostCall(apiURL, object);
        }

        protected void onPostExecute(String result) {
            // If the activity has been garbage-collected, the result is dropped and no callback
            // runs.
            if (listener != null && context.get() != null) {
                listener.OnResult(result);
            }
        }

        /**
         * Runs on the AsyncTask worker thread. It POSTs the JSON as the body, with 15-second
         * connect and read timeouts, and returns the response text, or "" on any failure.
         */
        public String performPostCall(String requestURL, JSONObject postDataParams) {
            String response = "";
            HttpURLConnection conn = null;

            try {
                URL url = new URL(requestURL);

                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-type", "application/json");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                try {
                    wr.writeBytes(postDataParams.toString());
                    wr.flush();
                } finally {
                    wr.close();
                }

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    try {
                        while ((line = br.readLine()) != null) {
                            // readLine strips line breaks, so a multi-line reply is joined into
                            // one string; JSON parsing is unaffected.
                            response += line;
                        }
                    } finally {
                        br.close();
                    }
                } else {
                    response = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return response;
        }
    }
}
