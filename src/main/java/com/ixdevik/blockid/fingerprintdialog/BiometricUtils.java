package com.ixdevik.blockid.fingerprintdialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;

/**
 * Static capability checks; lint permission warnings are suppressed for the whole class.
 */
@SuppressLint("MissingPermission")
public class BiometricUtils {

    /**
     * Returns true if biometric prompt can be used (Android 9.0 and above)
     **/
    public static boolean isBiometricPromptEnabled() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    public static boolean isSdkVersionSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Check if hardware is available
     **/
    public static boolean isHardwareSupported(Context context) {
        // True also when hardware exists but is unavailable or has no enrollment; only the
        // no-hardware status returns false.
        return (BiometricManager.from(context).canAuthenticate() !=
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
    }

    /**
     * Checks the device to see if Fingerprint scan can be used. User permission is not checked.
     **/
    public static boolean isFingerprintAvailable(Context context) {
        // True only when hardware is ready and at least one biometric is enrolled.
        return (BiometricManager.from(context).canAuthenticate() ==
            BiometricManager.BIOMETRIC_SUCCESS);
    }

    /**
     * Check if permission is on
     **/
    public static boolean isPermissionGranted(Context context) {
        return (ActivityCompat.checkSelfPermission(context,
            Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED);
    }
}
