package com.cyderix.shou;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the launcher's page (the splash), then the page that it opens. Prints the
 * texts that the page shows and saves a screenshot to target/screenshot.png. Run by the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Activity splash = launch();
        System.out.println("launcher: " + splash.getClass().getSimpleName());
        Activity page = follow(splash);
        waitUntil("the car sources", () -> texts(page.getWindow().getDecorView()).size() > 24);
        System.out.println("page: " + page.getClass().getSimpleName());
        for (String text : texts(page.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        View root = page.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target/screenshot.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
