package com.dalroto;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * Runs one fingerprint authentication and reports its outcome to a listener. The listener may be
 * set to null (e.g. while the screen is paused); results are then dropped.
 */
public class FingerPrintHelper extends FingerprintManagerCompat.AuthenticationCallback {

    private FingerPrintHelperListener listener;
    private CancellationSignal cancellationSignal;
    private boolean selfCancelled;

    public FingerPrintHelper(FingerPrintHelperListener listener) {
        this.listener = listener;
    }

    public void setListener(FingerPrintHelperListener listener) {
        this.listener = listener;
    }

    public void startAuth(FingerprintManagerCompat manager, FingerprintManagerCompat.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        manager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
    }

    /**
     * Stops a running authentication; the cancel error that follows is not reported.
     */
    public void cancel() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!selfCancelled && listener != null) {
            listener.authenticationFailed(String.valueOf(errString));
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (listener != null) {
            listener.authenticationFailed("Fingerprint not recognized. Try again.");
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        if (listener != null) {
            listener.authenticationSucceeded(result);
        }
    }

    public interface FingerPrintHelperListener {
        void authenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result);

        void authenticationFailed(String error);
    }
}
