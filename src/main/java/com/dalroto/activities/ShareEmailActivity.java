/*
 * Composes and sends a share email through a server request. onCreate reads the launching intent's
 * flags, brand id, credentials and any PDF or PNG stream, then previews the content: inline HTML,
 * fetched brand HTML or a URL in the WebView, or the image in an ImageView. The To, Cc and Bcc
 * buttons call displayContacts, which gets contacts permission if needed and opens the contact
 * picker; onActivityResult then appends the chosen email to the field that forField last recorded.
 * Sending starts in send(), which checks the network and the To field, asks for a sender name and
 * shows a security warning; send(String) then builds the POST request and shows a success or
 * failure dialog based on the server's reply.
 */
package com.dalroto.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalroto.BSBitmapFactory;
import com.dalroto.BrandCredentials;
import com.dalroto.LockScreenTask;
import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.DalroToURLRequest;
import com.dalroto.Network;
import com.dalroto.R;
import com.dalroto.utils.ImageUtils;
import com.dalroto.utils.PDFUtils;
import com.dalroto.utils.ToolbarUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareEmailActivity extends AppCompatActivity {

    /**
     * Server paths. send(String) appends "/" plus the brand id to the copay, discount and PDF
     * paths, while the send-email path carries the id as a POST field instead; the view path plus
     * the id fetches the brand email preview.
     */
    public static String SEND_COPAY_CARD_PATH = "i/email_copay_card";
    public static String SEND_DISCOUNT_CARD_PATH = "i/email_discount_card";
    public static String SEND_EMAIL_PATH = "i/send_email";
    public static String VIEW_EMAIL_PATH = "i/e";
    public static String SEND_PDF_PATH = "i/email_blind_pdf";

    /**
     * Intent extra keys read in onCreate; a caller must put a nonzero EXTRA_BRAND_ID or the
     * activity closes at once.
     */
    public static String EXTRA_IS_COPAY = "EXTRA_IS_COPAY";
    public static String EXTRA_IS_DISCOUNT = "EXTRA_IS_DISCOUNT";
    public static String EXTRA_IS_BRAND_EMAIL = "EXTRA_IS_BRAND_EMAIL";
    public static String EXTRA_WEBPAGE_URL = "EXTRA_WEBPAGE_URL";
    public static String EXTRA_IS_BLIND_EMAIL = "EXTRA_IS_BLIND_EMAIL";
    public static String EXTRA_BODY = "EXTRA_BODY";
    public static String EXTRA_USERNAME = "EXTRA_USERNAME";
    public static String EXTRA_TOKEN = "EXTRA_TOKEN";
    public static String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";

    boolean isCopay;
    boolean isDiscount;
    boolean isBrandEmail;
    boolean isBlindEmail;
    Long brandId;
    /**
     * Set only on the brand email branch; the WebViewClient compares link hosts with it, so while
     * it is null every link navigation is cancelled.
     */
    String urlString;
    BrandCredentials brandCredentials;
    String webpageURL;
    String body;
    /**
     * Filled from EXTRA_STREAM only when the intent type is exactly application/pdf or image/png;
     * a non-null value adds a base64 attachment in send(String).
     */
    Uri pdfUri;
    Uri imageUri;
    String html;
    WebView webView;
    ImageView imageView;
    ProgressBar progressBar;
    EditText to;
    EditText cc;
    EditText bcc;
    ImageButton toButton;
    ImageButton ccButton;
    ImageButton bccButton;
    TextView subject;

    /**
     * PERMISSION_REQUEST_CONTACTS is matched in onRequestPermissionsResult and PICK_CONTACT in
     * onActivityResult, so the two callbacks can tell their own results apart.
     */
    public static final int PERMISSION_REQUEST_CONTACTS = 53;
    protected static final int PICK_CONTACT = 53925;
    /**
     * Set before either the permission request or the picker launch, so it still points at the
     * right field when the picker result arrives after a permission round trip.
     */
    EditText forField; // used to determine who called for contact to be displayed and dealt with

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_email);
        ToolbarUtil.setupToolbar(this);

        to = findViewById(R.id.share_email_to);
        cc = findViewById(R.id.share_email_cc);
        bcc = findViewById(R.id.share_email_bcc);
        toButton = findViewById(R.id.share_email_to_button);
        ccButton = findViewById(R.id.share_email_cc_button);
        bccButton = findViewById(R.id.share_email_bcc_button);

        subject = findViewById(R.id.share_email_subject);

        webView = findViewById(R.id.share_email_webview);
        progressBar = findViewById(R.id.share_email_progress_bar);
        imageView = findViewById(R.id.imageView);

        // Stays hidden unless the PNG branch below shows it in place of the WebView.
        imageView.setVisibility(View.INVISIBLE);

        // Each button passes its own field, so a picked address lands in To, Cc or Bcc to match
        // the button pressed.
        toButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                displayContacts(to);
            }
        });

        ccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayContacts(cc);
            }
        });

        bccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayContacts(bcc);
            }
        });

        Intent incomingIntent = getIntent();
        isCopay = incomingIntent.getBooleanExtra(EXTRA_IS_COPAY, false);
        isDiscount = incomingIntent.getBooleanExtra(EXTRA_IS_DISCOUNT, false);
        isBrandEmail = incomingIntent.getBooleanExtra(EXTRA_IS_BRAND_EMAIL, false);
        webpageURL = incomingIntent.getStringExtra(EXTRA_WEBPAGE_URL);
        isBlindEmail = incomingIntent.getBooleanExtra(EXTRA_IS_BLIND_EMAIL, false);
        body = incomingIntent.getStringExtra(EXTRA_BODY);

        //If the user has a PDF or image file to share
        if (incomingIntent.getType() != null) {
            //IF the user has a PDF to share
            if (incomingIntent.getType().equals("application/pdf")) {
                pdfUri = incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            //IF the user has a image to share
            else if (incomingIntent.getType().equals("image/png")) {
                imageUri = incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }

        // getLongExtra returns 0 when the extra is absent, so 0 means no brand; the return stops
        // the rest of onCreate from doing network or WebView work on a finishing activity.
        brandId = incomingIntent.getLongExtra(EXTRA_BRAND_ID, 0);

        if (brandId == 0L) {
            finish();
            return;
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation. Only links whose host equals urlString
                // load, so host-less links such as mailto: and links to any other host do nothing.
                if (Uri.parse(url).getHost() == null || !Uri.parse(url).getHost().equals(urlString)) {
                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The progress bar is shown from page start until onPageFinished hides it.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return true;
            }
        });

        String username = incomingIntent.getStringExtra(ShareEmailActivity.EXTRA_USERNAME);
        String token = incomingIntent.getStringExtra(ShareEmailActivity.EXTRA_TOKEN);

        // Kept for send(String), which adds the username and token to the send request.
        brandCredentials = new BrandCredentials(username, token);

        // Only the first matching branch runs. A blind email with a URL extra loads that extra as
        // raw HTML; the same extra without the blind and brand flags is loaded as a page address.
        if (webpageURL != null && isBlindEmail) {
            webView.loadData(webpageURL, "text/html; charset=UTF-8", null);
        } else if (isBrandEmail) {
            // With brandId 42 this gives VIEW_EMAIL_PATH followed by "/42"; the result is also the
            // host the WebViewClient allows.
            urlString = String.format("%s/%d", ShareEmailActivity.VIEW_EMAIL_PATH, brandId);

            DalroToURLRequest request = new DalroToURLRequest(this);

            request.setPath(urlString);

            // The username is posted only when present, while the token is added unconditionally.
            if (brandCredentials.getUsername() != null) {
                request.addPostData("username", brandCredentials.getUsername());
            }

            request.addPostData("token", brandCredentials.getToken());
            // The task receives the activity only through a WeakReference; its callback stores the
            // returned HTML and renders it in the WebView.
            MHLHTTPRequestTask requestTask = new MHLHTTPRequestTask(new WeakReference<Context>(this), new MHLHTTPRequestTask.MHLHTTPRequestTaskCallback() {
                @Override
                public void onCallback(String data) {
                    html = data;
                    webView.loadData(html, "text/html; charset=UTF-8", null);
                    Log.e("data", data);
                }
            });
            requestTask.execute(request);
        } else if (webpageURL != null) {
            webView.loadUrl(webpageURL);
        } else if (imageUri != null) {
            // The image replaces the WebView preview; the file itself is only encoded and attached
            // at send time.
            webView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);


            // Decodes the file at the URI's path, capped by
            // BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE.
            Bitmap bm = BSBitmapFactory.decodeFile(this, imageUri.getPath(), BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE);

            if (bm == null) {
                finish();
            }

            imageView.setImageBitmap(bm);
        } else if (pdfUri != null) {
            // Sets a fixed subject and preview body; the PDF itself is base64-encoded and attached
            // only in send(String).
            subject.setText("Sharing PDF From MHL");

            webView.loadData("I thought you might be interested in this PDF from Mobile Health Library.<br /><br />attachment.pdf", "text/html; charset=UTF-8", null);
        }
    }


    /**
     * Records the target field, then either requests READ_CONTACTS or, if it is already granted,
     * opens the contact picker; both routes lead to onActivityResult with PICK_CONTACT.
     */
    protected void displayContacts(EditText field) {
        forField = field;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACTS);
            // returns the callback to onRequestPermissionsResult
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If permission is denied, nothing happens, and the user must tap a picker button again to
        // retry.
        switch (requestCode) {
            case PERMISSION_REQUEST_CONTACTS:
                //if the request was cancelled the result is empty, otherwise must contain one result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, PICK_CONTACT);
                }
                break;
        }
        return;
    }

    /**
     * Every touch or key in this screen restarts the lock-screen timer.
     */
    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled picker, is ignored.
        if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
            Uri contactUri = data.getData();
            //the id of the result that was clicked on
            String id = contactUri.getLastPathSegment();
            ContentResolver cr = getContentResolver();
            //query for all emails associated with that contact
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);
            int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
            int numEmails = cursor.getCount();
            //if multiple emails, the user should choose which one
            if (numEmails > 1) {
                final List<String> emails = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    emails.add(cursor.getString(index));
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.pick_email);

                // The position indexes emails in the same order the dialog lists them.
                builder.setItems(emails.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int position) {
                        //update the field
                        addAddressToField(emails.get(position));
                    }
                });
                builder.show();
            }
            //if only one email
            else if (numEmails == 1) {
                // A fresh cursor sits before its first row, so it must be moved before reading.
                cursor.moveToFirst();
                addAddressToField(cursor.getString(index));
            } else {
                //no emails, display an alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_email_address).setMessage(R.string.no_email_address_message).setCancelable(false).setNegativeButton(R.string.dismiss, null).show();
            }
            // Closed on all three branches, once the rows it holds are no longer needed.
            cursor.close();
        }
    }

    protected void addAddressToField(String address) {
        //if it's the first address, no comma
        if (forField.getText().toString().equals("")) {
            forField.setText(address);
        } else {

            forField.setText(String.format("%s, %s", forField.getText().toString(), address));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_email, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send item starts the send() prompt chain, and the toolbar home button closes the
        // screen.
        switch (item.getItemId()) {
            case R.id.menu_send_email:
                send();

                break;

            case android.R.id.home:
                finish();
                break;
        }

        return false;
    }



    /**
     * Prompt chain: no network shows an alert, an empty To field shows an alert, and otherwise the
     * user is asked for a sender name. Yes leads through emailWarnDialog, while Dismiss sends
     * right away.
     */
    public void send()
    {
        if (!Network.isAvailable(this))
        {
            AlertDialog.Builder noInternet = new AlertDialog.Builder(ShareEmailActivity.this)
                    .setTitle(R.string.no_internet)
                    .setMessage(R.string.share_email_no_internet)
                    .setCancelable(false)
                    .setNegativeButton(R.string.dismiss, null);
            noInternet.show();
            return;
        }

        if (to.getText().length() == 0)
        {
            AlertDialog.Builder toEmpty = new AlertDialog.Builder(this)
                    .setMessage(R.string.to_email_field_empty)
                    .setCancelable(false)
                    .setNegativeButton(R.string.dismiss, null);
            toEmpty.show();
            return;
        }

        // Used as the body of the sender-name dialog and read when Yes is tapped.
        final EditText input = new EditText(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(input)
                .setTitle(getString(R.string.shared_from))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String from = input.getText().toString();
                         emailWarnDialog(from).show();
                    }
                })
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            // Dismiss sends at once with from null, so no "from" field is posted
                            // and the security warning is skipped.
                            send(null);
                    }
                });

        builder.show();
    }

    /**
     * Yes sends with the given name, even an empty string, because only null is left out of the
     * request. Dismiss drops the send entirely and leaves the screen open.
     */
    private Dialog emailWarnDialog(final String from){
        AlertDialog emailaWarn;
        emailaWarn =
                new AlertDialog.Builder(this)
                        .setMessage(R.string.email_not_secure)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                send(from);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

        // Runs after create() but before the caller's show(), while the dialog has no content yet,
        // which requestWindowFeature needs.
        emailaWarn.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return emailaWarn;
    }



    /**
     * Dismiss also finishes the activity. Because the dialog is cancelable with no cancel
     * listener, back or an outside tap closes only the dialog.
     */
    private Dialog emailConfirm()
    {
        AlertDialog done;
        done = new AlertDialog.Builder(ShareEmailActivity.this)
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setMessage(R.string.email_success)
                .setTitle(R.string.email_sent)
                .setCancelable(true)
                .create();
        return done;
    }

    /**
     * Built like emailConfirm: Dismiss closes the dialog and finishes the activity, while
     * cancelling leaves the screen open for another try.
     */
    private Dialog emailFail() { AlertDialog fail;
        fail = new AlertDialog.Builder(ShareEmailActivity.this)
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setMessage(R.string.email_failure)
                .setTitle(R.string.email_failure)
                .setCancelable(true)
                .create();
        return fail;
    }


    /**
     * Builds and posts the send request, then reports the reply through emailConfirm or emailFail.
     */
    public void send(final String from) {

        MHLURLRequest request = new MHLURLRequest(ShareEmailActivity.this);
        // The path comes from the first matching case: copay, discount, PDF, then brand email.
        // With isCopay and brandId 42, the path is SEND_COPAY_CARD_PATH followed by "/42".
        if (isCopay) {
            request.setPath(String.format("%s/%s", ShareEmailActivity.SEND_COPAY_CARD_PATH, brandId.toString()));
        } else if (isDiscount) {
            request.setPath(String.format("%s/%s", ShareEmailActivity.SEND_DISCOUNT_CARD_PATH, brandId.toString()));
        } else if (pdfUri != null) {
            request.setPath(String.format("%s/%s", ShareEmailActivity.SEND_PDF_PATH, brandId.toString()));
        } else if (isBrandEmail) {
            request.setPath(ShareEmailActivity.SEND_EMAIL_PATH);
            request.addPostData("brand_id", brandId.toString());
        }

        // Attachments are base64-encoded from the URI's path. Only one of imageUri and pdfUri is
        // set, because onCreate picks by intent type.
        if (imageUri != null) {
            String base64Encoded = ImageUtils.base64Encode(this, imageUri.getPath());

            request.addPostData("image", base64Encoded);
        }

        if (pdfUri != null) {
            String base64Encoded = PDFUtils.base64Encode(pdfUri.getPath());
            request.addPostData("pdf", base64Encoded);
        }

        if (from != null){
            request.addPostData("from", from);
        }
        // To is always posted, while Cc and Bcc are added only when non-empty.
        request.addPostData("to", to.getText().toString());

        if (cc.getText().toString().length() > 0) {
            request.addPostData("cc", cc.getText().toString());
        }

        if (bcc.getText().toString().length() > 0) {
            request.addPostData("bcc", bcc.getText().toString());
        }

        request.addPostData("subject", subject.getText().toString());

        // The username is posted only when present and the token always, matching the preview
        // request in onCreate.
        if (brandCredentials != null) {
            if (brandCredentials.getUsername() != null) {
                request.addPostData("username", brandCredentials.getUsername());
            }

            request.addPostData("token", brandCredentials.getToken());
        }

        MHLHTTPRequestTask requestTask = new MHLHTTPRequestTask(new WeakReference<Context>(this),
                new MHLHTTPRequestTask.MHLHTTPRequestTaskCallback() {
            @Override
            public void onCallback(String data) {
                // Only the exact reply "done" counts as success; any other text shows the failure
                // dialog.
                if (data.equals("done")){
                    emailConfirm().show();
                }
                else{
                    emailFail().show();
                }
            }
        });
        requestTask.execute(request);
    }

}
