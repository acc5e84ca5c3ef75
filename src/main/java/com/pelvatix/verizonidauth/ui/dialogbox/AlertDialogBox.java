/*
 * Shows an alert dialog with the caller's title, message and button labels plus the system alert
 * icon; its positive button passes the activity to RuntimePermissionUtils.openSettings, and its
 * negative button only dismisses the dialog.
 */
package com.pelvatix.verizonidauth.ui.dialogbox;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.pelvatix.verizonidauth.utils.RuntimePermissionUtils;

public class AlertDialogBox {

    /**
     * activity is final so the positive-button listener can capture it; show() both creates and
     * displays the dialog, so nothing is returned.
     */
    public static void showDialogBox(final Activity activity, String title, String message, String positiveBtnText, String negativeBtnText) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        dialogBuilder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RuntimePermissionUtils.openSettings(activity);
            }
        });
        dialogBuilder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }
}
