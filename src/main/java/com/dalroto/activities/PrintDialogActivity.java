/*
 * Prints what the intent's data and type name through the system print service, then finishes
 * when the print dialog is done. "title" names the print job. Images (image/*) are drawn onto the
 * printed pages; a web address (type "url"), plain text (text/plain) and HTML (text/html) are laid
 * out by a WebView and printed through its print adapter.
 */
package com.dalroto.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.utils.ToolbarUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a print adapter by the intent's MIME type. Images go straight to
 * ImagePrintDocumentAdapter. Text, HTML and web pages are first loaded into the layout's WebView,
 * and the WebView's own adapter is handed to PrintManager once the page finishes loading. print
 * wraps whichever adapter it gets in FinishingPrintDocumentAdapter, so the activity closes when
 * the framework calls onFinish. The printStarted flag is shared by the recreation check, print and
 * the WebView client, so that a second job is not started.
 */
public class PrintDialogActivity extends AppCompatActivity {

    /**
     * Intent extra key for the print job name; when it is absent, the app name is used instead.
     */
    public static final String EXTRA_TITLE = "title";

    String title;
    WebView webView;
    /**
     * Set as soon as a job is handed to PrintManager, and on recreation. onPageFinished checks it,
     * because a WebView may report a finished load more than once, and only the first finished
     * load may start a job.
     */
    boolean printStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_dialog);
        ToolbarUtil.setupToolbar(this);

        webView = (WebView) findViewById(R.id.print_dialog_web_view);

        title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null) {
            title = getString(R.string.app_name);
        }

        // A recreated screen does not print a second time; the print job went with the old
        // screen, so this one closes.
        if (savedInstanceState != null) {
            printStarted = true;
            finish();
            return;
        }

        Uri data = getIntent().getData();
        String type = getIntent().getType();

        // Without a data URI or a MIME type there is nothing to choose an adapter for, so the
        // screen reports failure and closes.
        if (data == null || type == null) {
            Toast.makeText(this, R.string.print_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            // A prefix match, so image/png, image/jpeg and any other image subtype all take the
            // bitmap path.
            if (type.startsWith("image/")) {
                print(new ImagePrintDocumentAdapter(this, data));
            } else if (type.equals("text/plain")) {
                String text = readText(data);
                // The text is HTML-escaped so that markup characters print literally, for example
                // "a<b" becomes "a&lt;b". pre-wrap keeps the text's line breaks while still
                // wrapping long lines to the page width.
                printWebView(null, "<pre style=\"white-space: pre-wrap;\">" + Html.escapeHtml(text) + "</pre>");
            } else if (type.equals("text/html")) {
                // HTML is printed exactly as read. Any type other than these three, not only
                // "url", falls to the last branch, which loads the URI itself as a page address.
                printWebView(null, readText(data));
            } else {
                // "url": a web page
                printWebView(data.toString(), null);
            }
        } catch (IOException e) {
            // Only readText throws here. A bad image is not caught here; it fails later, in the
            // image adapter's onLayout.
            e.printStackTrace();
            Toast.makeText(this, R.string.print_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. A null stream from the resolver
     * is turned into an IOException so that the caller's failure path handles it.
     */
    private String readText(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Loads the page or the markup and prints it once loaded.
     */
    private void printWebView(String url, String html) {
        // The client is installed before loading starts so that the first finished load is not
        // missed.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                if (!printStarted) {
                    print(view.createPrintDocumentAdapter(title));
                }
            }
        });

        if (url != null) {
            webView.loadUrl(url);
        } else {
            // With a null base URL, relative links and images in the markup have no location to
            // resolve against.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    private void print(PrintDocumentAdapter adapter) {
        // Set before printing so that a later onPageFinished sees that the job has already
        // started.
        printStarted = true;
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // Default attributes; paper, orientation and the rest are chosen by the user in the system
        // print dialog.
        printManager.print(title, new FinishingPrintDocumentAdapter(adapter), new PrintAttributes.Builder().build());
    }

    /**
     * Passes everything to the wrapped adapter and closes this screen when the print dialog is
     * done, whether it printed or not.
     */
    private class FinishingPrintDocumentAdapter extends PrintDocumentAdapter {
        private final PrintDocumentAdapter adapter;

        FinishingPrintDocumentAdapter(PrintDocumentAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onStart() {
            adapter.onStart();
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            adapter.onWrite(pages, destination, cancellationSignal, callback);
        }

        @Override
        public void onFinish() {
            adapter.onFinish();
            // Called once the print dialog is done, whether it printed or was cancelled.
            finish();
        }
    }

    /**
     * Prints one picture on one page, scaled to fit the page and centred.
     */
    private static class ImagePrintDocumentAdapter extends PrintDocumentAdapter {
        private final Context context;
        private final Uri imageUri;
        /**
         * Kept from the latest layout because onWrite builds its PDF page, and so its size and
         * margins, from these attributes.
         */
        private PrintAttributes attributes;
        private Bitmap bitmap;

        ImagePrintDocumentAdapter(Context context, Uri imageUri) {
            this.context = context;
            this.imageUri = imageUri;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            attributes = newAttributes;
            // The image is decoded once; later layouts, such as a change of paper or orientation,
            // reuse the same bitmap.
            if (bitmap == null) {
                try {
                    InputStream in = context.getContentResolver().openInputStream(imageUri);
                    if (in != null) {
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A null stream or an undecodable image leaves the bitmap null, and the layout fails
            // with the print_failed message.
            if (bitmap == null) {
                callback.onLayoutFailed(context.getString(R.string.print_failed));
                return;
            }

            PrintDocumentInfo info = new PrintDocumentInfo.Builder("image.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                    .setPageCount(1)
                    .build();
            // Reports a changed layout whenever the attributes differ from the previous ones,
            // which makes the framework ask for a fresh write.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            PrintedPdfDocument document = new PrintedPdfDocument(context, attributes);
            try {
                PdfDocument.Page page = document.startPage(0);
                Canvas canvas = page.getCanvas();

                // Uses the smaller of the two ratios so the whole picture fits on the page. For a
                // 612x792 canvas and a 1224x918 bitmap, the ratios are 0.5 and about 0.863. Scale
                // 0.5 gives a 612x459 image, which is shifted down (792-459)/2 = 166.5 to centre
                // it vertically.
                float scale = Math.min((float) canvas.getWidth() / bitmap.getWidth(), (float) canvas.getHeight() / bitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate((canvas.getWidth() - bitmap.getWidth() * scale) / 2, (canvas.getHeight() - bitmap.getHeight() * scale) / 2);
                canvas.drawBitmap(bitmap, matrix, null);

                document.finishPage(page);

                // Checked after drawing but before writing, so a cancelled job leaves nothing in
                // the destination.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }

                FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                document.writeTo(out);
                out.close();
                // There is only one page, so every requested range is reported as fully written.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            } finally {
                // The document is closed on every path, including the cancelled return and a
                // failed write.
                document.close();
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Runs for each key, touch or trackball event this screen receives.
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
