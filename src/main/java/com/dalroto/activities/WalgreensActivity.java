/*
 * Runs two pharmacy flows: a refill by prescription code, taken from a one-dimensional barcode
 * scan or typed by hand, and a transfer by taking a photo. Both flows end by starting the website
 * activity with either the prescription number or a base64 JPEG, plus the ordinal of the website
 * action. Scanning needs the camera permission; if it is missing, the permission is requested and
 * the permission callback starts the scanner. Boolean intent extras can jump straight to the
 * scanner or the camera when the screen resumes.
 */
package com.dalroto.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.utils.ToolbarUtil;

import info.vividcode.android.zxing.CaptureActivity;

import java.io.ByteArrayOutputStream;

public class WalgreensActivity extends AppCompatActivity {
    /**
     * Request codes that onActivityResult uses to tell a scan result from a photo result.
     */
    public static final int SCAN_REQUEST_CODE = 3081;
    /**
     * Boolean extras read in onResume; if both are set, the scanner takes precedence and the
     * camera is not opened.
     */
    public static final String EXTRA_LAUNCH_BARCODE_SCANNER = "EXTRA_LAUNCH_BARCODE_SCANNER";

    public static final int PHOTO_REQUEST_CODE = 3082;
    public static final String EXTRA_LAUNCH_CAMERA = "EXTRA_LAUNCH_CAMERA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.walgreens);

        ToolbarUtil.setupToolbar(this);

        Button refillButton = (Button) this.findViewById(R.id.refill_to_walgreens);
        refillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefillToWalgreensButtonPressed();
            }
        });

        Button transferButton = (Button) findViewById(R.id.transfer_to_walgreens);
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTransferToWalgreensButtonPressed();
            }
        });
    }

    /**
     * Reads the launch extras on resume rather than on create, and starts at most one of the
     * scanner or the camera.
     */
    protected void onResume() {
        super.onResume();

        Intent i = this.getIntent();

        boolean shouldLaunchScanActivity = (i.getBooleanExtra(EXTRA_LAUNCH_BARCODE_SCANNER, false));
        if (shouldLaunchScanActivity) {
            i.removeExtra(EXTRA_LAUNCH_BARCODE_SCANNER);
            i.removeExtra(EXTRA_LAUNCH_CAMERA);
            this.launchBarcodeScanner();
        } else {
            // If we did not launch the scanner check if we need to go to the camera.
            boolean shouldLaunchCamera = (i.getBooleanExtra(EXTRA_LAUNCH_CAMERA, false));
            if (shouldLaunchCamera) {
                i.removeExtra(EXTRA_LAUNCH_CAMERA);
                this.launchCameraForPrescriptionTransfer();
            }
        }
    }

    /**
     * Dialog items are handled by index: 0 scans, 1 opens manual entry and 2 cancels.
     */
    protected void onRefillToWalgreensButtonPressed() {
        CharSequence[] chars = new CharSequence[]{
                this.getString(R.string.scan_barcode),
                this.getString(R.string.enter_code_manually),
                this.getString(R.string.button_cancel)
        };

        new AlertDialog.Builder(this).setTitle(R.string.refill_to_walgreens).setItems(chars, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        WalgreensActivity.this.launchBarcodeScanner();
                        break;
                    case 1:
                        WalgreensActivity.this.onEnterCodeManuallyButtonPressed();
                        break;
                    case 2:
                        dialog.cancel();
                        break;
                }
            }
        }).show();
    }

    /**
     * Without the camera permission it only requests it, using request code 56, and the scan
     * starts from onRequestPermissionsResult once granted. The scanner is asked for
     * one-dimensional barcodes with no delay before returning the result.
     */
    protected void launchBarcodeScanner() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 56);
        }
        else {
            Intent scanIntent = new Intent(this, CaptureActivity.class);
            scanIntent.putExtra("SCAN_MODE", "ONE_D_MODE");
            scanIntent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
            startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A denial or an empty result array does nothing; a grant starts the same scan intent that
        // launchBarcodeScanner builds.
        if (requestCode == 56) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent scanIntent = new Intent(this, CaptureActivity.class);
                scanIntent.putExtra("SCAN_MODE", "ONE_D_MODE");
                scanIntent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
                startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
            }
        }
    }

    /**
     * Sends the typed text as the prescription number exactly as entered, including an empty
     * string.
     */
    protected void onEnterCodeManuallyButtonPressed() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this).setTitle(this.getString(R.string.manual_entry)).setMessage(this.getString(R.string.enter_walgreens_prescription_code)).setView(input).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(WalgreensActivity.this, WalgreensWebsiteActivity.class);
                intent.putExtra(WalgreensWebsiteActivity.EXTRA_PRESCRIPTION_NUMBER, input.getText().toString());
                // The action travels as an enum ordinal, so the receiving activity decodes it by
                // position, and reordering the enum would change which action is sent.
                intent.putExtra(WalgreensWebsiteActivity.EXTRA_WEBSITE_ACTION, WalgreensWebsiteActivity.WalgreensWebsiteAction.Refill.ordinal());
                startActivity(intent);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id){
            }
        }).show();
    }

    /**
     * The cancel button has no listener, so it only closes the dialog.
     */
    protected void onTransferToWalgreensButtonPressed() {
        new AlertDialog.Builder(this)
                .setTitle(this.getString(R.string.walgreens_start_transfer_title))
                .setMessage(this.getString(R.string.walgreens_start_transfer_message))
                .setPositiveButton(this.getString(R.string.take_a_picture), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        launchCameraForPrescriptionTransfer();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Without an output location, the image capture result carries a small Bitmap thumbnail in the
     * "data" extra, which handlePhoto reads.
     */
    protected void launchCameraForPrescriptionTransfer() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, WalgreensActivity.PHOTO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SCAN_REQUEST_CODE:
                // A scan is used only on RESULT_OK; the decoded text becomes the prescription
                // number for a refill.
                if (resultCode == Activity.RESULT_OK) {
                    String code = intent.getStringExtra("SCAN_RESULT");
                    Intent webIntent = new Intent(this, WalgreensWebsiteActivity.class);
                    webIntent.putExtra(WalgreensWebsiteActivity.EXTRA_PRESCRIPTION_NUMBER, code);
                    webIntent.putExtra(WalgreensWebsiteActivity.EXTRA_WEBSITE_ACTION, WalgreensWebsiteActivity.WalgreensWebsiteAction.Refill.ordinal());
                    startActivity(webIntent);
                }
                break;
            case PHOTO_REQUEST_CODE:
                // Passed on whatever the result code is; handlePhoto returns early when the
                // intent, its extras or the bitmap is missing.
                this.handlePhoto(intent);
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; every item, including home, returns false.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return false;
    }

    /**
     * Turns the camera thumbnail into a JPEG at quality 100, encodes it as base64 with NO_WRAP so
     * the string has no line breaks, and starts the website activity with the transfer action.
     */
    protected void handlePhoto(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return;
        }

        Bitmap bitmap = (Bitmap) bundle.get("data");

        if (bitmap == null) {
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bytes = stream.toByteArray();
        String base64Photo = Base64.encodeToString(bytes, Base64.NO_WRAP);

        Intent webIntent = new Intent(this, WalgreensWebsiteActivity.class);
        webIntent.putExtra(WalgreensWebsiteActivity.EXTRA_BASE64_PHOTO, base64Photo);
        webIntent.putExtra(WalgreensWebsiteActivity.EXTRA_WEBSITE_ACTION, WalgreensWebsiteActivity.WalgreensWebsiteAction.Transfer.ordinal());
        startActivity(webIntent);
    }
}
