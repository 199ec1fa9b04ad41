package net.evlaro.android;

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

/**
 * The app's start (not a test of a job): `mvn -q test -Dtest=StartApp [-Dapp.link=<deep link>]`.
 * It starts the API server stand-in, launches the manifest's launcher activity under Robolectric,
 * runs until NavigationPage shows (with a link: the screen the link opens), prints the screen's
 * visible texts one a line and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("app.link");
        NavigationPage page = TestEvlaroApplication.launch(link);

        System.out.println("== Evlaro (API server stand-in at " + TestEvlaroApplication.server().baseUrl() + ")"
                + (link == null || link.isEmpty() ? "" : " opened " + link));
        for (String text : TestEvlaroApplication.visibleTexts(page)) {
            System.out.println(text);
        }

        File png = new File("target/start-screen.png");
        try {
            View screen = page.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("== no picture (Robolectric can't draw here: " + e + ")");
        }
    }
}
