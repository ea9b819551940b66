/*
 * Launches the app through Host and lets it run before reading the Home screen. It then walks the
 * window's view tree, printing every visible, non-empty text, and draws the decor view into a PNG
 * under target/. Robolectric's native graphics mode is needed so that drawing onto the Canvas
 * gives real pixels. print goes depth-first, so the texts come out in the order their views are
 * nested.
 */
package com.velvitor.frsh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; README: Start): the host's part only. Launches the app against the
 * backend stand-in, prints the texts the Home screen shows and saves its picture under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.start();
        Host.run(3000);
        View screen = main.getWindow().getDecorView();
        System.out.println("== The Home screen shows:");
        print(screen);
        // The bitmap takes the decor view's laid-out size; if the view had not been laid out, its
        // width or height would be 0 and createBitmap would throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream creates no folders,
        // so target/ must already exist.
        File file = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Its picture: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // Skipping a hidden or gone view also skips its whole subtree, so texts inside an
        // invisible container are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels print; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
