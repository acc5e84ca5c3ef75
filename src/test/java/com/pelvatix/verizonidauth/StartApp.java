package com.pelvatix.verizonidauth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelvatix.verizonidauth.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * Starts the app (the README's start command): the stand-in server comes up, Robolectric creates
 * VerizonApp from the manifest and launches SplashActivity on a device with a screen lock, runs
 * until the screen settles, prints the activity shown and its texts and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // true sets up a screen lock; without one Splash goes to TouchIDActivity.
            AppDriver.device(true);

            Activity shown = AppDriver.launch(SplashActivity.class, null, 3000);

            System.out.println("Showing: " + shown.getClass().getName());
            for (String text : AppDriver.texts(shown)) {
                System.out.println("  " + text);
            }
            View root = shown.getWindow().getDecorView();
            // The decor view has the size from the w411dp-h891dp qualifiers; a zero width or
            // height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; if target does not exist,
            // FileOutputStream throws FileNotFoundException.
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            // In finally, so the server stops even when the launch or the screenshot fails.
            server.stop();
        }
    }
}
