/*
 * Saves a bitmap of a given view as a JPEG in a folder on external storage and registers that file
 * with the media store, and separately copies text to the system clipboard. The two static methods
 * share no state and each catches its own exceptions, so the capture never reports failure and the
 * clipboard copy reports it only through a false result.
 */
package com.pelvatix.verizonidauth.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.pelvatix.verizonidauth.utils.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple class to capture text view image and to copy to clip board
 *
 */
public class Screenshot {


    /**
     * used to capture screen shot
     *
     * @param activity - invoking activity instance
     * @param v        - view to capture
     * @param fileName - name of the corresponding screen
     */
    public static void takeScreenShot(Activity activity, final View v, String fileName) {
        try {
            // The hh field is the 12-hour clock, so a capture at 14:05:09 writes 020509 as the
            // time part of the prefix.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
            Date date = new Date();
            fileName = sdf.format(date) + "_" + fileName;

            // With fileName "login" the file becomes <storage root>/ScreenShot/<stamp>_login.jpg.
            String mPath = Environment.getExternalStorageDirectory().toString() + "/ScreenShot/" + fileName + ".jpg";
            String mDirectory = Environment.getExternalStorageDirectory().toString() + "/ScreenShot/";

            File folder = new File(mDirectory);
            // Creates any missing parent folders; the mkdirs result is not checked, so a failure
            // shows up as the FileNotFoundException caught below.
            if (!folder.isDirectory())
                folder.mkdirs();

            //create bitmap screen capture
            v.setDrawingCacheEnabled(true);
            // The cached bitmap is copied before caching is turned off on the next line, because
            // turning it off releases the cache the copy is taken from.
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            File imageFile = new File(mPath);

            FileOutputStream outputStream = null;
            // Write errors are logged and swallowed here, and the media store insert below still
            // runs for the same path.
            try {
                outputStream = new FileOutputStream(imageFile);
                int quality = 90;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException e) {
                AppLogger.LogE("MAYDAY", "hata11 " + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                AppLogger.LogE("MAYDAY", "hata22 " + e.toString());
                e.printStackTrace();
            }

            // One timestamped name fills the title, description and both bucket columns, while
            // DATA holds the absolute path of the written file.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName + ".jpg");
            values.put(MediaStore.Images.Media.DESCRIPTION, fileName + ".jpg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, fileName + ".jpg");
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, fileName + ".jpg");
            values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());

            activity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {
        	// Any other failure, such as getDrawingCache returning null, is only logged and the
        	// method returns normally.
        	AppLogger.LogE("MAYDAY", "hata33 " + e.toString());
        }

    }

    /**
     * Returns true once the text is on the clipboard and false on any exception; below Honeycomb
     * it uses the android.text clipboard, otherwise a plain-text ClipData labelled "msg".
     */
    @SuppressLint("NewApi")
    public static boolean copyToClipboard(Context context, String text) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = ClipData
                        .newPlainText("msg", text);
                clipboard.setPrimaryClip(clip);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
