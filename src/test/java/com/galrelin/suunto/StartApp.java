/*
 * Builds the launcher activity under Robolectric, which starts the Application first, and lets
 * queued work settle. It then lays the window out at a fixed 480 by 800 and renders it to a PNG
 * file. NATIVE graphics mode makes draw produce real pixels, and print then walks the same view
 * tree to list the visible texts.
 */
package com.galrelin.suunto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelin.suunto.activities.SuuntoComputersMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does (see README): the Application, then the launcher activity. Prints
 * the texts on screen and writes a picture of it to target/start.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    /**
     * This is the pixel size of the rendered window. measure, layout and the bitmap all use it, so
     * nothing is scaled.
     */
    private static final int WIDTH = 480, HEIGHT = 800;

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SuuntoComputersMainActivity.class).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        // With EXACTLY specs the decor view takes this size whatever its content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(root);
    }

    private static void print(View view) {
        // isShown also checks every ancestor, so text inside a hidden group is skipped even though
        // the group is still walked. The walk is depth first, in child order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
