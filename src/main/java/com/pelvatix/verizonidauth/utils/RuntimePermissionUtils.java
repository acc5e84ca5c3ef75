package com.pelvatix.verizonidauth.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * Asks for the camera (request 500) or the microphone (request 200) and reports the answer to the
 * communicator; openSettings opens the app's page in the system settings.
 */
public class RuntimePermissionUtils {

    /** Request code the face, licence and passport rows use: camera. */
    public static final int CAMERA_REQUEST_CODE = 500;
    /** Request code the voice row uses: microphone. */
    public static final int AUDIO_REQUEST_CODE = 200;

    private Activity activity;
    private PermissionCommunicator permissionCommunicator;

    public RuntimePermissionUtils(Activity activity, PermissionCommunicator permissionCommunicator) {
        this.activity = activity;
        this.permissionCommunicator = permissionCommunicator;
    }

    /**
     * An already granted permission is reported at once; otherwise the system dialog is shown.
     * Other request codes ask for nothing.
     */
    public void requestUsersPermission(final int requestCode) {
        final String permission;
        if (requestCode == CAMERA_REQUEST_CODE) {
            permission = Manifest.permission.CAMERA;
        } else if (requestCode == AUDIO_REQUEST_CODE) {
            permission = Manifest.permission.RECORD_AUDIO;
        } else {
            return;
        }
        // Dexter reports through the listener, possibly after this method has returned.
        Dexter.withActivity(activity)
                .withPermission(permission)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        report(requestCode, true);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        report(requestCode, false);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        // Goes straight on to the system dialog, without a rationale of the app's
                        // own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Only 500 or 200 reach here, because other codes return before asking. Any code other than
     * the camera's is reported as audio.
     */
    private void report(int requestCode, boolean isGranted) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            permissionCommunicator.isCameraPermissionAllowed(isGranted);
        } else {
            permissionCommunicator.isAudioPermissionAllowed(isGranted);
        }
    }

    /**
     * Opens this app's details page in the system settings, where permissions are granted.
     */
    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI selects which app's details page opens.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public interface PermissionCommunicator {
        void isCameraPermissionAllowed(boolean isAllowed);

        void isAudioPermissionAllowed(boolean isAllowed);
    }
}
