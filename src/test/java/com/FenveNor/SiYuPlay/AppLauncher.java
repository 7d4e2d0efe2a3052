package com.FenveNor.SiYuPlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the app on Robolectric as its host, signed in as the seeded demo user
 * (TestSiYuPlayApplication). Builds the launcher MainActivity, lets the backend stand-in answer, saves
 * target/screens/main.png and prints the texts on screen. Run with -Dtest=AppLauncher; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of looper time, so start-up replies and timers arrive before the screen is
        // drawn.
        Host.settle(3000);
        View root = activity.getWindow().getDecorView().getRootView();
        // Real pixels need the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/main.png");
        // Creates target/screens on first run; FileOutputStream fails if the directory is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hidden views and empty texts are left out of this list.
        System.out.println("On screen: " + Host.texts(root));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
