/*
 * Decides whether fingerprint unlock can run, and drives an authentication through the platform
 * fingerprint service. checkAvailability() runs its checks in a fixed order and returns at the
 * first one that fails, so a device below API 23 reports 7 without touching the service.
 * isEnabled() adds the stored "fingerprint" switch on top of that. authenticate() keeps its
 * CancellationSignal in a field so that cancel() can end the listening later.
 */
package nm.security.namooprotector.controller;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Fingerprint unlock. checkAvailability() gives 5 when it can be used, else the reason: 7 Android
 * below 6.0, 8 no sensor, 9 no secure lock screen, 10 no enrolled fingerprint, 11 no app password.
 */
public class FingerprintManager {

    Context context;
    ActivationManager store;
    CancellationSignal cancellationSignal;

    public FingerprintManager(Context context) {
        this.context = context;
        store = new ActivationManager(context);
    }

    @TargetApi(23)
    private android.hardware.fingerprint.FingerprintManager system() {
        // The service is fetched anew on each call. It is only reached after the API level check
        // in checkAvailability(), or through isEnabled().
        return (android.hardware.fingerprint.FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public int checkAvailability() {
        if (Build.VERSION.SDK_INT < 23) return 7;
        // A null service is treated the same as missing hardware.
        if (system() == null || !system().isHardwareDetected()) return 8;
        if (!((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure()) return 9;
        if (!system().hasEnrolledFingerprints()) return 10;
        // Slot 1's secret is checked last. An empty string there means no app password was set.
        if (new LockModeManager(context).getPassword(1).equals("")) return 11;
        return 5;
    }

    public boolean isEnabled() {
        // The switch defaults to on, so fingerprint unlock is used whenever it is available unless
        // the user turned it off.
        return checkAvailability() == 5 && store.getBoolean(true, "Security", "fingerprint");
    }

    /**
     * Listens until cancel(); a recognised finger runs onRecognised on the main thread.
     */
    @TargetApi(23)
    public void authenticate(final Runnable onRecognised) {
        cancellationSignal = new CancellationSignal();
        // No crypto object and no flags are passed. Only success is overridden, so failed or error
        // callbacks do nothing here.
        system().authenticate(null, cancellationSignal, 0, new android.hardware.fingerprint.FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(android.hardware.fingerprint.FingerprintManager.AuthenticationResult result) {
                onRecognised.run();
            }
        }, null);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the field makes a second cancel() do nothing.
            cancellationSignal = null;
        }
    }
}
