/*
 * Runs with native graphics, so drawing fills real pixels. The decor view is measured and laid out
 * at exactly 1080 by 1920 before anything is read, so the list's rows and the control texts exist.
 * The test then prints the toolbar title, each laid-out row of the recycler with its title,
 * description and status, and the player controls. Last it draws the window into a bitmap and
 * writes it as target/screen.png. It asserts nothing; it fails only if launch, layout or the file
 * write throws.
 */
package com.dj.gededawa.laguremixoffline;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: launches the launcher activity through the host and prints
 * what the screen shows, with a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Audio591874 activity = new Host().launch(null).get();
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView attached during layout are children, so rows below the
        // 1920-pixel height are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description) + " | " + text(row, R.id.row_status)
                    + (row.isActivated() ? " [current]" : ""));
        }
        System.out.println("Controls: " + text(window, R.id.track_title) + "  " + text(window, R.id.time_current) + " / " + text(window, R.id.time_total)
                + "  showing " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Missing or hidden views print as empty, matching the adapter, which hides an empty
        // description or status.
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
