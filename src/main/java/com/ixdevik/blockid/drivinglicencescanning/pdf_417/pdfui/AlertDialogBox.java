/*
 * Shows a one-button AlertDialog for the licence scan; the button only closes it, and nothing is
 * reported back to the caller.
 */
package com.ixdevik.blockid.drivinglicencescanning.pdf_417.pdfui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

/**
 * Information alert of the licence scan: a title, a message and one button that closes it.
 */
public class AlertDialogBox {

    public static void showDialogBox(FragmentActivity activity, String title, String message, String positiveBtnText) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        // No cancel setting is given, so the back key or a tap outside the dialog also closes it.
        dialogBuilder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // show() creates and displays the dialog at once, so this must be called on the main
        // thread.
        dialogBuilder.show();
    }
}
