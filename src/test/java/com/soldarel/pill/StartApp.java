/*
 * Launches the app with its services started, draws the whole window into a bitmap, saves it as a
 * PNG, and prints each text Host.texts finds in the window.
 */
package com.soldarel.pill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric: `mvn -B test -Dtest=StartApp`. Writes a screenshot of the window
 * to target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Host.startServices();
        MainActivity activity = Host.launch();

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size; at xxhdpi, three pixels per dp, a full 411 by
        // 731 dp window is 1233 by 2193 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        OutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("On screen:");
        for (String text : Host.texts(window))
            System.out.println("  " + text);
    }
}
