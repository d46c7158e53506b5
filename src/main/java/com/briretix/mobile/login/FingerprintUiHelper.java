/*
 * Runs a fingerprint scan and passes its outcome to a Callback. startListening checks that the
 * manager exists, hardware is present and fingerprints are enrolled. It then starts authentication
 * with a fresh CancellationSignal and this object as the system callback, and stopListening
 * cancels it. Success, failure and error reports are each posted to the icon's view and reach the
 * matching Callback method one second later. fingerprintSelfCancelled lets the error and failure
 * paths ignore reports that follow a cancel made here.
 */
package com.briretix.mobile.login;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;

import com.briretix.mobile.R;

/**
 * Small helper class to manage the icon and callbacks around fingerprint authentication UI.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Milliseconds between a recognised fingerprint and the call to onAuthenticated.
     */
    private static final long SUCCESS_DELAY_MILLIS = 1000;
    /**
     * Milliseconds between a failed scan or an error and the matching Callback call.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1000;

    private final FingerprintManager fingerprintManager;
    private final Callback fingerprintCallback;
    private final ImageView fingerprintIcon;

    /**
     * Set by startListening and cleared by stopListening, so a non-null value means a scan started
     * here may still be running.
     */
    private CancellationSignal fingerprintCancellationSignal;
    /**
     * Raised just before this class cancels the scan, so the error that the cancellation produces
     * never reaches the Callback; reset on each startListening.
     */
    private boolean fingerprintSelfCancelled;

    FingerprintUiHelper(FingerprintManager fingerprintManager,
                        ImageView icon,
                        Callback fingerprintCallback) {
        this.fingerprintManager = fingerprintManager;
        this.fingerprintIcon = icon;
        this.fingerprintCallback = fingerprintCallback;
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // Errors after our own cancel, or with code FINGERPRINT_ERROR_CANCELED, are dropped; any
        // other error code ends in onError after the timeout.
        if (!fingerprintSelfCancelled && errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            fingerprintIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fingerprintCallback != null)
                        fingerprintCallback.onError();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationFailed() {
        if (!fingerprintSelfCancelled) {
            fingerprintIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fingerprintCallback != null)
                        fingerprintCallback.onAuthenticationFailed();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (fingerprintIcon == null) {
            return;
        }

        fingerprintIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fingerprintCallback != null)
                    fingerprintCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    /*
    Check if fingerprint handling is available on the device.
     */
    private boolean isFingerprintAuthAvailable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        fingerprintCancellationSignal = new CancellationSignal();
        fingerprintSelfCancelled = false;
        if (fingerprintManager != null) {
            // With a null handler the system delivers this object's callbacks on the main looper;
            // flags must be 0.
            fingerprintManager.authenticate(cryptoObject, fingerprintCancellationSignal, 0 /* flags */, this, null);
        }

        if (fingerprintIcon != null) {
            fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
        }

    }

    void stopListening() {
        if (fingerprintCancellationSignal != null) {
            // The flag is raised before cancel() so that the cancellation error delivered
            // afterwards is filtered out in onAuthenticationError.
            fingerprintSelfCancelled = true;
            fingerprintCancellationSignal.cancel();
            fingerprintCancellationSignal = null;
        }
    }

    public interface Callback {

        void onAuthenticated();

        void onAuthenticationFailed();
        void onError();
    }
}
