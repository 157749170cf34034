package com.caldetra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.caldetra.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this machine (mvn -Pstart test): HostCaldetra starts the backend stand-in and
 * the providers, then SplashActivity is launched, the location permission is answered (denied, so
 * the app needs no location service) and each screen the app starts is followed until it settles.
 * Prints the screen reached and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = Screens.launch(SplashActivity.class, new Intent());
        // Does nothing when the splash screen asked for no permission.
        Screens.answerPermission(screen, false);
        // Each screen gets 3 s to start the next; the loop stops at the first screen that starts
        // none in that time.
        for (Activity next = Screens.nextWithin(screen, 3000); next != null; next = Screens.nextWithin(screen, 3000)) {
            screen = next;
        }
        View root = screen.getWindow().getDecorView();
        // The decor view must already be laid out; createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app settled on " + screen.getClass().getSimpleName() + "; its picture: " + png.getAbsolutePath());
    }
}
