/*
 * Robolectric tests that start MainActivity and check what its screen shows by walking the decor
 * view's tree. The helpers collect views of a given class depth-first and pick the first TextView
 * whose text starts with a prefix. idle() advances the main looper by 100 ms so that work posted
 * to it runs. The last test seeds project folders under files/projects before launch, then checks
 * the list and what reopening an item shows.
 */
package com.caldarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(50); }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        // Visits a parent before its children and keeps child order, so results follow the tree
        // order; the get(0) in the last test relies on this order for the first EditText.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    static List<TextView> texts(MainActivity a) { return views(a.getWindow().getDecorView(), TextView.class, new ArrayList<>()); }

    static TextView text(MainActivity a, String prefix) {
        // Gives null when no text matches, which the assertNull checks use to prove that a text is
        // absent.
        for (TextView t : texts(a)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    static List<ImageView> grid(MainActivity a) { return views(a.getWindow().getDecorView(), ImageView.class, new ArrayList<>()); }

    static File projects() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "projects"); }

    @Test public void launchShowsTheScreen() {
        MainActivity a = launch();
        assertNotNull(text(a, "🎬 كريم Flow"));
        for (String label : new String[]{"5 د", "15 د", "30 د", "1 س", "1.5 س"}) assertNotNull(label, text(a, label));
        assertNotNull(text(a, "ما عندك حتى مشروع بعد"));
        assertEquals("المدة المختارة: 5 دقائق", text(a, "المدة المختارة").getText().toString());
    }

    @Test public void destroyStopsTheStatusPoll() {
        // Builds the activity and drives it through its whole lifecycle to destroyed before the
        // status preference changes.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        a.getSharedPreferences("flow", 0).edit().putString("status", "polled").commit();
        // Runs three seconds of main-looper time so that any callbacks still posted after destroy
        // get to run; the test passes only if none of them puts the new status text on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(text(a, "polled"));
    }

    @Test public void projectsWithImagesAreListedAndReopen() throws Exception {
        // This folder holds one scene JPEG and an idea.txt, while the folder made below stays
        // empty.
        File old = new File(projects(), "p-20260101-101010"); old.mkdirs();
        Bitmap b = Bitmap.createBitmap(54, 96, Bitmap.Config.ARGB_8888); b.eraseColor(0xFF336699);
        try (FileOutputStream o = new FileOutputStream(new File(old, "scene-1-0.jpg"))) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        Files.write(new File(old, "idea.txt").toPath(), "كريم والمصباح".getBytes(StandardCharsets.UTF_8));
        new File(projects(), "p-20260101-090000").mkdirs();

        MainActivity a = launch();
        // The test made two p- folders but expects three, so launching must add one.
        assertEquals(3, projects().list((d, n) -> n.startsWith("p-")).length);
        // No item may show its folder name; the seeded folder is listed under the text from its
        // idea.txt instead.
        assertNull(text(a, "📁 p-"));
        TextView item = text(a, "📁 كريم والمصباح");
        // The count in brackets is 1, matching the single scene file written above.
        assertEquals("📁 كريم والمصباح  (1 صورة)", item.getText().toString());
        assertNull(text(a, "ما عندك حتى مشروع بعد"));

        // The image grid stays empty until a project is opened; after the click there is one
        // ImageView for the one JPEG.
        assertTrue(grid(a).isEmpty());
        item.performClick(); idle();
        assertEquals(1, grid(a).size());
        assertEquals("كريم والمصباح", views(a.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).getText().toString());
    }
}
