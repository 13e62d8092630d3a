package com.caldarel.flow;

import static com.caldarel.flow.EndpointsTest.edits;
import static com.caldarel.flow.EndpointsTest.tap;
import static com.caldarel.flow.MainActivityTest.launch;
import static com.caldarel.flow.MainActivityTest.projects;
import static com.caldarel.flow.MainActivityTest.text;
import static com.caldarel.flow.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.caldarel.flow.stubs.AacEncoderStub;
import com.caldarel.flow.stubs.H264EncoderStub;
import com.caldarel.flow.stubs.MediaStoreStub;
import com.caldarel.flow.stubs.TextToSpeechStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Assembly through FlowService, as the host hands it MainActivity's intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToSpeechStub.class)
public class AssembleTest {

    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("flow", Context.MODE_PRIVATE); }

    @Before public void device() {
        H264EncoderStub.register(FlowService.W, FlowService.H);
        AacEncoderStub.register();
        MediaStoreStub.register();
    }

    /** Opens a project of solid red, green and blue images and selects cells in the given order. */
    static MainActivity select(int... cells) throws Exception {
        File p = new File(projects(), "p-20260101-101010"); p.mkdirs();
        int[] colours = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        for (int i = 0; i < 3; i++) {
            Bitmap b = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888); b.eraseColor(colours[i]);
            try (FileOutputStream o = new FileOutputStream(new File(p, "scene-" + i + ".jpg"))) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        }
        MainActivity a = launch();
        text(a, "📁 p-20260101-101010").performClick();
        for (int c : cells) tap(a, c);
        return a;
    }

    static ServiceController<FlowService> assemble(MainActivity a) {
        text(a, "🎞️ جمع المقاطع").performClick();
        return Robolectric.buildService(FlowService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test public void assemblesTheSelectedImagesAndTheSpokenScriptIntoOnePublishedMp4() throws Exception {
        MainActivity a = select(2, 0);
        String[] said = {"السطر الأول", "السطر الثاني ديال الحكاية", "والتالت كيسالي الحكاية ديالنا"};
        edits(a).get(1).setText(String.join("\n", said));
        assemble(a);
        waitFor(() -> prefs().getString("status", "").startsWith("✅"));
        Uri uri = Uri.parse(prefs().getString("lastUri", ""));
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Movies/KarimFlow", c.getString(c.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH)));
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.Video.Media.IS_PENDING)));
        }
        byte[] mp4;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) { mp4 = in.readAllBytes(); }
        int perClip = FlowPlan.CLIP_SECONDS * FlowService.FPS, clips = FlowPlan.segmentsFor(300);
        int clipSamples = FlowPlan.CLIP_SECONDS * TextToSpeechStub.RATE, samples = 0;
        // The muxer's file holds both tracks' samples: 4-byte frames ('F') and 5-byte sound ('A').
        List<Integer> frames = new ArrayList<>();
        int[] voiced = new int[clips];
        for (int at = 0; at < mp4.length; ) {
            if (mp4[at] == 'F') { frames.add(at); at += 4; continue; }
            assertEquals('A', mp4[at]);
            int n = ((mp4[at + 1] & 0xFF) << 8) | (mp4[at + 2] & 0xFF);
            voiced[samples / clipSamples] += ((mp4[at + 3] & 0xFF) << 8) | (mp4[at + 4] & 0xFF);
            samples += n; at += 5;
        }
        assertEquals(clips * perClip, frames.size());
        assertEquals(clips * clipSamples, samples);
        for (int k = 0; k < clips; k++) {
            assertEquals("clip " + k, said[FlowPlan.lineIndexForSegment(k, 3)].length() * TextToSpeechStub.SAMPLES_PER_CHAR, voiced[k]);
            int at = frames.get(k * perClip + perClip / 2);
            // Selected in tap order: blue, then red. Blue has the high U (Cb), red the high V (Cr).
            boolean blue = FlowPlan.imageIndexForSegment(k, 2) == 0;
            int u = mp4[at + 2] & 0xFF, v = mp4[at + 3] & 0xFF;
            assertTrue("clip " + k, blue ? u > 200 && v < 140 : v > 200 && u < 110);
        }
    }

    @Test public void assemblingWithNoSelectionStartsNothing() throws Exception {
        MainActivity a = select();
        text(a, "🎞️ جمع المقاطع").performClick();
        assertNotNull(text(a, "اختار الصور أولاً بالترتيب 🖼️"));
        assertNull(shadowOf(a).getNextStartedService());
    }

    @Test public void stopEndsTheRunWithoutPublishing() throws Exception {
        prefs().edit().putString("lastUri", "content://media/old").commit();
        MainActivity a = select(1);
        ServiceController<FlowService> service = assemble(a);
        waitFor(() -> prefs().getString("status", "").startsWith("كنجمع المقطع 2"));
        text(a, "⏹ وقف التجميع").performClick();
        service.withIntent(shadowOf(a).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> a.getCacheDir().list((d, n) -> n.endsWith(".mp4")).length == 0);
        assertEquals("content://media/old", prefs().getString("lastUri", ""));
        assertEquals("⏹ توقف التجميع.", prefs().getString("status", ""));
    }

    @Test public void openLastVideoViewsTheStoredUri() {
        MainActivity a = launch();
        shadowOf(a).clearNextStartedActivities();
        text(a, "▶️ افتح آخر فيديو").performClick();
        assertNotNull(text(a, "ما كاين حتى فيديو بعد"));
        assertNull(shadowOf(a).getNextStartedActivity());

        prefs().edit().putString("lastUri", "content://media/external_primary/video/media/1").commit();
        text(a, "▶️ افتح آخر فيديو").performClick();
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals("video/mp4", v.getType());
        assertEquals("content://media/external_primary/video/media/1", v.getDataString());
    }
}
