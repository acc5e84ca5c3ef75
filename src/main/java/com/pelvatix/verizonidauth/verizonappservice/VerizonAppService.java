/*
 * Runs as a foreground service. Each start command makes a low-importance notification channel
 * where Android 8 or later needs one, builds an ongoing notification on it and promotes the
 * service to the foreground; the service refuses binding.
 */
package com.pelvatix.verizonidauth.verizonappservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pelvatix.verizonidauth.R;

/**
 * The app's foreground service: once started it shows its ongoing notification (on its own
 * channel) as startForegroundService requires, until the app stops it.
 */
public class VerizonAppService extends Service {

    private static final String CHANNEL_ID = "verizon_app_service";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from API 26; creating one whose ID already exists does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Running")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build();
        // This must follow soon after startForegroundService, or the system stops the app.
        startForeground(NOTIFICATION_ID, notification);
        // The system does not recreate the service if it kills it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means no client can bind.
        return null;
    }
}
