/*
 * Starts the launcher activity through AppHost and prints what the screen shows: the toolbar
 * title, the text of each visible track row and the player's track title. It then draws the decor
 * view into a bitmap with native graphics and writes it as a PNG. The fixed 360 by 640 dp
 * qualifiers set the screen size, and with it how many track rows are laid out.
 */
package com.briberix.playmugoiki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: the launcher activity through the application, run to the resumed state with
 * its services by AppHost. Prints the screen's texts and writes target/screenshot.png.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Audio607989 activity = AppHost.start().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows that the RecyclerView has laid out are its children, so tracks scrolled off
        // screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Player: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

        View decor = activity.getWindow().getDecorView();
        // The decor view has been measured by the time AppHost.start returns, so its width and
        // height are not zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value, so 100 only fills the argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Collects the non-empty texts of nested views depth first, joined with " | "; a TextView,
     * buttons included, returns its own text and its children are not visited.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (text.length() > 0) {
                    result.append(result.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return result.toString();
    }
}
