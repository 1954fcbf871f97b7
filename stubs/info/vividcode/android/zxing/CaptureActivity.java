/*
 * Stand-in for the vividcode zxing CaptureActivity (not served by any package registry), handed on
 * to the served journeyapps scanner (com.journeyapps:zxing-android-embedded). That scanner reads the
 * same intent extras the callers pass ("SCAN_MODE" = "QR_CODE_MODE" / "ONE_D_MODE"; it shows no
 * result screen, so "RESULT_DISPLAY_DURATION_MS" = 0 needs no mapping) and answers with the same
 * "SCAN_RESULT" extra and RESULT_OK.
 */
package info.vividcode.android.zxing;

public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
