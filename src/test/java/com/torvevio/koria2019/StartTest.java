/*
 * Launches an activity through Host, waits for its playlist to lay out, then checks the rows,
 * toolbar and player controls on a 360x640 dp screen. The main looper is advanced in 100 ms steps
 * until the RecyclerView has one child per title string. Each row's visible texts are flattened
 * for matching, and the decor view is finally drawn into a bitmap and saved as a PNG.
 */
package com.torvevio.koria2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the launcher activity, prints the playlist and saves target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void startShowsPlaylistAndControls() throws Exception {
        Host host = new Host();
        Activity activity = host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio526247_track_titles);
        // Polls at most 50 times (5 s of looper time) and fails on the 50th pass; it counts
        // laid-out children only, so every title must fit on screen.
        for (int n = 0; list.getChildCount() < titles.length; n++) {
            assertTrue("the playlist does not show", n < 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.settle();
        }

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row whose shown TextViews read "A" and "B" becomes "A | B".
            rows.add(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
            System.out.println("row " + i + ": " + rows.get(i));
        }
        // Matching uses contains, so a title passes when it is part of any row's joined text.
        for (String title : titles)
            assertTrue(title + " not in " + rows, rows.stream().anyMatch(row -> row.contains(title)));

        // Takes the first Toolbar in depth-first order; if none exists, find returns null and the
        // next line throws.
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        assertEquals(activity.getTitle().toString(), String.valueOf(toolbar.getTitle()));
        // Confirms the title is actually drawn in a visible TextView, not just set on the Toolbar.
        assertTrue(texts(toolbar, new ArrayList<>()).contains(activity.getTitle().toString()));
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total, R.id.seekbar,
                R.id.play, R.id.prev, R.id.next})
            assertTrue(activity.getResources().getResourceName(id), activity.findViewById(id).isShown());

        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // The relative path resolves against the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Pre-order walk that keeps only shown, non-empty TextViews, in layout order.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Depth-first, pre-order; returns v itself when it matches, otherwise the first match among
     * its descendants, or null.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }
}
