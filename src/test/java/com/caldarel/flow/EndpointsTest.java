package com.caldarel.flow;

import static com.caldarel.flow.MainActivityTest.grid;
import static com.caldarel.flow.MainActivityTest.launch;
import static com.caldarel.flow.MainActivityTest.projects;
import static com.caldarel.flow.MainActivityTest.text;
import static com.caldarel.flow.MainActivityTest.views;
import static com.caldarel.flow.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image, selection, duration and script jobs, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class EndpointsTest {

    static Process server;
    static int port;

    @BeforeClass public static void startServer() throws Exception {
        port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EndpointStub.java", "" + port).inheritIO().start();
        for (int i = 0; i < 300; i++) { try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception e) { Thread.sleep(100); } }
        throw new AssertionError("stub server did not start");
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    static void pointAt(String imageApi, String chatApi) {
        RuntimeEnvironment.getApplication().getSharedPreferences("flow", Context.MODE_PRIVATE).edit()
                .putString("imageApi", imageApi).putString("chatApi", chatApi).commit();
    }

    static MainActivity withIdea(String idea) {
        MainActivity a = launch();
        edits(a).get(0).setText(idea);
        return a;
    }

    static List<EditText> edits(MainActivity a) { return views(a.getWindow().getDecorView(), EditText.class, new ArrayList<>()); }

    static File project() { return projects().listFiles()[0]; }

    static int jpegs(String prefix) { return project().list((d, n) -> n.startsWith(prefix) && n.endsWith(".jpg")).length; }

    static String badge(MainActivity a, int cell) {
        List<TextView> t = views((View) grid(a).get(cell).getParent(), TextView.class, new ArrayList<>());
        return t.isEmpty() ? null : t.get(0).getText().toString().trim();
    }

    static void tap(MainActivity a, int cell) { ((View) grid(a).get(cell).getParent()).performClick(); }

    @Test public void generatesCharactersAndScenesFromTheServer() throws Exception {
        pointAt("http://127.0.0.1:" + port + "/prompt/", "http://127.0.0.1:" + port + "/chat");
        MainActivity a = withIdea("كريم والمصباح");
        text(a, "👤 ولّد الشخصيات").performClick();
        waitFor(() -> text(a, "✅ وجدو 4 صورة") != null);
        assertEquals(4, jpegs("char-"));
        assertEquals(4, grid(a).size());
        assertEquals("كريم والمصباح", new String(Files.readAllBytes(new File(project(), "idea.txt").toPath()), StandardCharsets.UTF_8));
        Bitmap one = BitmapFactory.decodeFile(project().listFiles((d, n) -> n.startsWith("char-"))[0].getPath());
        assertEquals(540, one.getWidth());
        assertEquals(960, one.getHeight());

        text(a, "🖼️ ولّد المشاهد").performClick();
        waitFor(() -> text(a, "✅ وجدو 6 صورة") != null);
        assertEquals(6, jpegs("scene-"));
        assertEquals(10, grid(a).size());
    }

    @Test public void anEmptyIdeaFetchesNothing() {
        pointAt("http://127.0.0.1:" + port + "/prompt/", "http://127.0.0.1:" + port + "/chat");
        MainActivity a = withIdea("  ");
        text(a, "👤 ولّد الشخصيات").performClick();
        MainActivityTest.idle();
        assertNotNull(text(a, "كتب الفكرة أولاً ✍️"));
        assertEquals(0, project().list().length);
    }

    @Test public void generatingWithTheServerDownFallsBackToLocalScenes() throws Exception {
        pointAt("http://127.0.0.1:" + freePort() + "/prompt/", "");
        MainActivity a = withIdea("كريم والمصباح");
        text(a, "🖼️ ولّد المشاهد").performClick();
        waitFor(() -> text(a, "✅ وجدو 8 مشهد محلي") != null);
        assertEquals(0, jpegs("scene-"));
        assertEquals(8, jpegs("local-"));
    }

    @Test public void localScenesAreDrawnJpegs() throws Exception {
        MainActivity a = launch();
        text(a, "📴 مشاهد محلية بلا إنترنت").performClick();
        waitFor(() -> text(a, "✅ وجدو 8 مشهد محلي") != null);
        assertEquals(8, jpegs("local-"));
        assertEquals(8, grid(a).size());
        Bitmap b = BitmapFactory.decodeFile(project().listFiles((d, n) -> n.startsWith("local-"))[0].getPath());
        assertEquals(540, b.getWidth());
        assertNotEquals(b.getPixel(270, 5), b.getPixel(270, 950));
        int sky = b.getPixel(270, 5);
        assertTrue("sky is black", Color.red(sky) + Color.green(sky) + Color.blue(sky) > 40);
    }

    @Test public void tapsSelectInOrderAndRenumber() throws Exception {
        MainActivity a = launch();
        text(a, "📴 مشاهد محلية بلا إنترنت").performClick();
        waitFor(() -> grid(a).size() == 8);
        tap(a, 4); tap(a, 0); tap(a, 6);
        assertEquals("1", badge(a, 4)); assertEquals("2", badge(a, 0)); assertEquals("3", badge(a, 6));
        assertNull(badge(a, 1));
        assertTrue(text(a, "مختار 3 صورة").getText().toString().contains("5 دقائق"));
        tap(a, 4);
        assertNull(badge(a, 4)); assertEquals("1", badge(a, 0)); assertEquals("2", badge(a, 6));
        assertNotNull(text(a, "مختار 2 صورة"));
    }

    @Test public void theChosenDurationIsShownAndSentInSeconds() throws Exception {
        MainActivity a = launch();
        text(a, "📴 مشاهد محلية بلا إنترنت").performClick();
        waitFor(() -> grid(a).size() == 8);
        tap(a, 2);
        text(a, "15 د").performClick();
        assertEquals("المدة المختارة: 15 دقائق", text(a, "المدة المختارة").getText().toString());
        assertTrue(text(a, "مختار 1 صورة").getText().toString().contains("15 دقائق"));
        text(a, "🎞️ جمع المقاطع").performClick();
        Intent it = shadowOf(a).getNextStartedService();
        assertEquals(900, it.getIntExtra("duration", 0));
    }

    static String script(MainActivity a) throws Exception {
        text(a, "✍️ كتب السكريبت").performClick();
        waitFor(() -> text(a, "✅ وجد السكريبت") != null);
        return edits(a).get(1).getText().toString();
    }

    @Test public void theScriptComesFromTheServerOrFallsBackToLocalNarration() throws Exception {
        pointAt("", "http://127.0.0.1:" + port + "/chat");
        String lines = script(withIdea("كريم والمصباح"));
        assertEquals(8, lines.split("\n").length);
        assertTrue(lines.startsWith("كريم والمصباح — اللقطة رقم 1\nكريم والمصباح — اللقطة رقم 2"));

        String local = String.join("\n", FlowPlan.localNarration("كريم والمصباح", 8));
        pointAt("", "http://127.0.0.1:" + freePort() + "/chat");
        assertEquals(local, script(withIdea("كريم والمصباح")));

        HttpServer shortReply = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 1);
        shortReply.createContext("/", x -> { byte[] b = "{\"response\":\"1. سطر قصير\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
        shortReply.start();
        try {
            pointAt("", "http://127.0.0.1:" + shortReply.getAddress().getPort() + "/");
            assertEquals(local, script(withIdea("كريم والمصباح")));
        } finally { shortReply.stop(0); }
    }
}
