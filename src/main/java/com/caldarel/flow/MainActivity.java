/*
 * Builds a single-screen editor whose views are made entirely in code, and keeps a project folder
 * of JPEG images under app storage. Images come from a remote image endpoint, are drawn locally as
 * a fallback, or are reloaded from an older project folder, and all of them go into the images
 * list. Taps on the grid copy images in tap order into the selected list, and that order becomes
 * the clip order. A background thread writes the script, falling back to generated narration.
 * Assembly passes image paths, script lines and duration to a foreground service. A status text
 * shared through preferences is polled every two seconds.
 */
package com.caldarel.flow;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** الشاشة الرئيسية: الفكرة، توليد الصور، اختيارها بالترتيب، وتجميعها لفيديو واحد. */
public class MainActivity extends Activity {

    /**
     * Colour constants in ARGB form, with alpha FF, for the dark theme: background, card fill, two
     * accents, main text and muted text.
     */
    private static final int BG = 0xFF0A0A0A, CARD = 0xFF17131F, CYAN = 0xFF06B6D4,
            PURPLE = 0xFF7C3AED, TXT = 0xFFF5F3FF, MUT = 0xFFB8B2CC;

    private EditText promptBox, scriptBox;
    private TextView statusView, selView, durView;
    private LinearLayout gridBox, projectsBox;
    private Button assembleBtn, stopBtn;
    private File projectDir;
    /**
     * The images list holds every image shown in the grid, in display order. The selected list
     * holds a subset of those files in the order the user tapped them, and that order is the order
     * of the video clips.
     */
    private final List<File> images = new ArrayList<>(), selected = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread before a generation or script job starts and cleared by a posted
     * main-thread runnable when the job ends. While it is set, new jobs are refused and poll
     * leaves the status text alone.
     */
    private volatile boolean busy = false;
    /**
     * The chosen length in minutes. It is multiplied by 60 wherever a duration is shown or sent to
     * the service.
     */
    private int durationMin = 5;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // On API 33 and later, notification permission must be requested at runtime so the
        // foreground service can notify the user when assembly ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(22), dp(18), dp(30)); scroll.addView(root);

        root.addView(tv("🎬 كريم Flow", 30, TXT, true));
        root.addView(tv("بحال Google Flow: كتب الفكرة، ولّد صور الشخصيات والمشاهد، اختار الصور بالترتيب، وحوّلهم لفيديو واحد بصوت دارجة.", 15, MUT, false));
        root.addView(tv("⚠️ بصراحة: المقاطع صور كتتحرك بالكاميرا (زوم وحركة) مع صوت، ماشي توليد فيديو مباشر بحركة حقيقية.", 13, 0xFFFFC46B, false));

        root.addView(label("1️⃣ الفكرة / البرومبت بالدارجة"));
        promptBox = input("مثال: كريم كيلقى مصباح قديم في سوق جامع الفنا وكيبدا السر…", 3);
        root.addView(promptBox);

        LinearLayout r1 = row();
        r1.addView(btn("👤 ولّد الشخصيات", PURPLE, v -> generate(true)));
        r1.addView(btn("🖼️ ولّد المشاهد", CYAN, v -> generate(false)));
        // The offline button is added to root before row r1, so it shows above the two generate
        // buttons.
        root.addView(btn("📴 مشاهد محلية بلا إنترنت", 0xFF2A2140, v -> localScenes()));
        root.addView(r1);

        root.addView(label("2️⃣ السكريبت / الحوار (اختياري — ولا خليه يتكتب بوحدو)"));
        scriptBox = input("اكتب الحوار هنا، كل سطر لمقطع… ولا ورك على «كتب السكريبت»", 4);
        root.addView(scriptBox);
        root.addView(btn("✍️ كتب السكريبت بالذكاء الاصطناعي", 0xFF2A2140, v -> writeScript()));

        root.addView(label("3️⃣ اختار الصور بالترتيب (ورك على الصورة)"));
        selView = tv("ما اخترتي حتى صورة بعد", 14, MUT, false); root.addView(selView);
        gridBox = new LinearLayout(this); gridBox.setOrientation(LinearLayout.VERTICAL); root.addView(gridBox);

        root.addView(label("4️⃣ مدة الفيديو"));
        LinearLayout rd = row();
        // Builds one button per entry of FlowPlan.DURATIONS_MIN, and each lambda captures its own
        // final m.
        for (final int m : FlowPlan.DURATIONS_MIN) {
            // Labels use whole hours with integer division, adding ".5" when 30 minutes remain.
            // For example, 90 gives "1.5 س", 120 gives "2 س" and 150 gives "2.5 س", while anything
            // under 60, such as 30, gives "30 د".
            rd.addView(btn(m >= 60 ? (m / 60) + (m % 60 == 30 ? ".5" : "") + " س" : m + " د", 0xFF2A2140,
                    v -> { durationMin = m; durView.setText("المدة المختارة: " + FlowPlan.fmtDuration(m * 60)); renderGrid(); }));
        }
        root.addView(rd);
        durView = tv("المدة المختارة: 5 دقائق", 14, CYAN, false); root.addView(durView);

        assembleBtn = btn("🎞️ جمع المقاطع في فيديو واحد", PURPLE, v -> assemble());
        root.addView(assembleBtn);
        // Stopping is sent as a STOP action to the same service through startService, not by
        // stopping the service from here.
        stopBtn = btn("⏹ وقف التجميع", 0xFF7F1D2D, v -> { Intent s = new Intent(this, FlowService.class); s.setAction("STOP"); startService(s); setStatus("كنوقف التجميع…"); });
        root.addView(stopBtn);
        root.addView(btn("▶️ افتح آخر فيديو", 0xFF2A2140, v -> openLast()));
        statusView = tv("", 14, CYAN, false); root.addView(statusView);

        root.addView(label("📁 مشاريعي"));
        projectsBox = new LinearLayout(this); projectsBox.setOrientation(LinearLayout.VERTICAL); root.addView(projectsBox);

        setContentView(scroll);
        // Each launch starts a fresh timestamped project folder, so new images never mix into an
        // older project unless one is reopened.
        newProject(false);
        refreshProjects();
        // Starts the self-rescheduling status poll loop.
        handler.post(this::poll);
    }

    // ================== المشاريع ==================
    private File projectsRoot() { File r = new File(getFilesDir(), "projects"); if (!r.exists()) r.mkdirs(); return r; }

    private void newProject(boolean announce) {
        // The yyyyMMdd-HHmmss stamp uses Locale.US so the digits stay ASCII and the folder names
        // stay fixed-width.
        String t = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        projectDir = new File(projectsRoot(), "p-" + t); projectDir.mkdirs();
        images.clear(); selected.clear(); renderGrid();
        if (announce) setStatus("مشروع جديد واجد 🎬");
    }

    private void refreshProjects() {
        projectsBox.removeAllViews();
        // listFiles returns null if the root cannot be read, so the null check below covers that
        // case as well as an empty folder.
        File[] dirs = projectsRoot().listFiles(File::isDirectory);
        if (dirs == null || dirs.length == 0) { projectsBox.addView(tv("ما عندك حتى مشروع بعد", 13, MUT, false)); return; }
        // Sorts newest first by modification time, which changes when files are added to a folder.
        Arrays.sort(dirs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        int shown = 0;
        for (final File d : dirs) {
            File[] jpgs = d.listFiles((dd, n) -> n.endsWith(".jpg"));
            // Folders with no .jpg files are skipped, so an empty project made at launch never
            // appears in the list.
            if (jpgs == null || jpgs.length == 0) continue;
            String name = readMeta(d);
            if (name.isEmpty()) name = d.getName();
            projectsBox.addView(btn("📁 " + name + "  (" + jpgs.length + " صورة)", 0xFF1E1830, v -> openProject(d)));
            // Shows at most 10 projects. Only folders that actually produced a button count toward
            // the limit.
            if (++shown >= 10) break;
        }
        // Handles the case where folders exist but all of them were skipped for having no images.
        if (shown == 0) projectsBox.addView(tv("ما عندك حتى مشروع بعد", 13, MUT, false));
    }

    private void openProject(File d) {
        projectDir = d; images.clear(); selected.clear();
        File[] jpgs = d.listFiles((dd, n) -> n.endsWith(".jpg"));
        // Sorts by file name, so images group by their "char-", "local-" or "scene-" prefix and
        // then by the millisecond timestamp inside the name.
        if (jpgs != null) { Arrays.sort(jpgs, Comparator.comparing(File::getName)); images.addAll(Arrays.asList(jpgs)); }
        String idea = readMeta(d); if (!idea.isEmpty()) promptBox.setText(idea);
        renderGrid(); setStatus("تفتح المشروع: " + images.size() + " صورة. اختار بالترتيب وجمّع.");
    }

    private String readMeta(File d) {
        // Sizes the buffer from the file length and reads in a loop, because a single read may
        // return fewer bytes. The loop stops early at end of stream. Any exception, or a missing
        // file, yields an empty string.
        try { File f = new File(d, "idea.txt"); if (!f.exists()) return ""; int n = (int) f.length(); byte[] buf = new byte[n];
            FileInputStream in = new FileInputStream(f); int off = 0;
            try { while (off < n) { int k = in.read(buf, off, n - off); if (k <= 0) break; off += k; } } finally { in.close(); }
            return new String(buf, StandardCharsets.UTF_8).trim();
        } catch (Exception e) { return ""; }
    }
    private void saveMeta() {
        // Overwrites idea.txt with the trimmed prompt text. Write failures are ignored, so the
        // project simply has no saved idea.
        try (FileOutputStream o = new FileOutputStream(new File(projectDir, "idea.txt"))) {
            o.write(promptBox.getText().toString().trim().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
    }

    // ================== شبكة الصور ==================
    private void renderGrid() {
        // Rebuilds the whole grid on every change. Each cell's bitmap is decoded again from disk
        // at full size.
        gridBox.removeAllViews(); LinearLayout row = null;
        for (int i = 0; i < images.size(); i++) {
            // Opens a new row for every third image, so 7 images make rows of 3, 3 and 1. The
            // first iteration always creates a row before it is used.
            if (i % 3 == 0) { row = row(); gridBox.addView(row); }
            final File f = images.get(i);
            FrameLayout cell = new FrameLayout(this);
            // Width 0 with weight 1 makes up to three cells share a row equally. In a short last
            // row, its cells split the full width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(170), 1f);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3)); cell.setLayoutParams(lp);
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bmp != null) iv.setImageBitmap(bmp); else iv.setBackgroundColor(CARD);
            cell.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // indexOf compares File paths, so a file's position in the selection gives its 1-based
            // badge number.
            int pos = selected.indexOf(f);
            if (pos >= 0) {
                TextView badge = tv(" " + (pos + 1) + " ", 16, 0xFFFFFFFF, true);
                // A 99dp corner radius on a small badge rounds it into a pill shape.
                badge.setBackground(round(PURPLE, 99)); badge.setPadding(dp(8), dp(2), dp(8), dp(2));
                FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
                blp.setMargins(dp(6), dp(6), 0, 0); cell.addView(badge, blp);
                cell.setBackground(round(0, 12)); cell.setPadding(dp(3), dp(3), dp(3), dp(3));
                GradientDrawable outline = round(0, 12); outline.setStroke(dp(3), CYAN); cell.setBackground(outline);
            }
            // Tapping toggles membership. Removing a file from the middle shifts every later file
            // up one place, and the rebuilt grid renumbers their badges.
            cell.setOnClickListener(v -> { if (selected.contains(f)) selected.remove(f); else selected.add(f); renderGrid(); });
            row.addView(cell);
        }
        selView.setText(selected.isEmpty() ? "ما اخترتي حتى صورة بعد"
                : "مختار " + selected.size() + " صورة بالترتيب = فيديو ديال " + FlowPlan.fmtDuration(durationMin * 60) + " (الصور كتعاود بحركات مختلفة)");
    }

    // ================== كنولّد الصور ==================
    private void generate(final boolean character) {
        if (busy) { setStatus("صبر، الخدمة خدامة…"); return; }
        final String idea = promptBox.getText().toString().trim();
        if (idea.isEmpty()) { setStatus("كتب الفكرة أولاً ✍️"); return; }
        busy = true; saveMeta();
        // Character runs request 4 images and scene runs request 6. The tag becomes the file name
        // prefix.
        final int n = character ? FlowPlan.CHARACTER_COUNT : FlowPlan.SCENE_COUNT; final String tag = character ? "char" : "scene";
        setStatus(character ? "كنولد صور الشخصيات…" : "كنولد صور المشاهد…");
        new Thread(() -> {
            // At most 3 downloads run at once. shutdown lets the queued tasks finish but accepts
            // no new ones.
            ExecutorService pool = Executors.newFixedThreadPool(3);
            List<Future<File>> fs = new ArrayList<>();
            for (int i = 0; i < n; i++) { final int k = i; fs.add(pool.submit(() -> fetchImage(tag, k, idea))); }
            pool.shutdown(); int ok = 0;
            // Waits up to 200 seconds per future in submission order. A timeout, exception or null
            // result is not counted. Each success is posted to the main thread, and the contains
            // check stops the same file being added twice.
            for (Future<File> f : fs) { try { File ff = f.get(200, TimeUnit.SECONDS); if (ff != null) { ok++; handler.post(() -> { if (!images.contains(ff)) images.add(ff); renderGrid(); }); } } catch (Exception ignored) { } }
            final int total = ok;
            handler.post(() -> {
                busy = false; refreshProjects();
                // When every download fails, the code falls back to eight locally drawn scenes so
                // the user still gets images.
                if (total == 0) { setStatus("ما كاينش اتصال، كنوجد مشاهد محلية بلا إنترنت…"); localScenes(); }
                else setStatus("✅ وجدو " + total + " صورة. ورك عليهم بالترتيب باش تختارهم.");
            });
        }).start();
    }

    private File fetchImage(String tag, int index, String idea) {
        try {
            // Scene prompts get the index and a total of 6, matching the count requested by
            // generate.
            String prompt = "char".equals(tag) ? FlowPlan.characterPrompt(idea, index) : FlowPlan.scenePrompt(idea, index, FlowPlan.SCENE_COUNT);
            String url = getSharedPreferences("flow", MODE_PRIVATE).getString("imageApi", "https://image.pollinations.ai/prompt/") + URLEncoder.encode(prompt, "UTF-8")
                    + "?width=540&height=960&nologo=true&seed=" + ((System.currentTimeMillis() % 100000) + index * 17);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000); c.setReadTimeout(120000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) KarimFlow/1.0");
            // Any status other than 200 counts as a failure and returns null, which generate
            // leaves uncounted.
            if (c.getResponseCode() != 200) return null;
            Bitmap b;
            try (InputStream in = c.getInputStream()) { b = BitmapFactory.decodeStream(in); }
            if (b == null) return null;
            File f = new File(projectDir, tag + "-" + System.currentTimeMillis() + "-" + index + ".jpg");
            try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 88, o); }
            // The bitmap is recycled only after compression finishes, because recycle frees its
            // pixel memory.
            b.recycle(); return f;
        } catch (Exception e) { return null; }
    }

    // ================== مشاهد محلية (مجانية بلا إنترنت) ==================
    private void localScenes() {
        saveMeta();
        new Thread(() -> {
            List<File> made = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Bitmap b = drawLocalScene(i);
                // The name holds the current millisecond and the index, so the eight files in one
                // run never collide even when the clock has not advanced.
                File f = new File(projectDir, "local-" + System.currentTimeMillis() + "-" + i + ".jpg");
                // If a write fails, the file is not added to the made list, but the bitmap is
                // still recycled below.
                try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 88, o); made.add(f); } catch (Exception ignored) { }
                b.recycle();
            }
            // Every image from this run is added in one post. The list is not checked for
            // duplicates because the names are new each time.
            handler.post(() -> { images.addAll(made); renderGrid(); refreshProjects();
                setStatus("✅ وجدو " + made.size() + " مشهد محلي بلا إنترنت. اختارهم بالترتيب وجمّع."); });
        }).start();
    }

    private Bitmap drawLocalScene(int i) {
        // The 540 by 960 portrait size matches the size requested from the remote endpoint.
        final int w = 540, h = 960;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Eight gradient colour pairs, picked by i modulo 8, so scenes 0 to 7 each get a different
        // sky. The values are opaque.
        int[][] palettes = {{0xFF2B1055, 0xFF7597DE}, {0xFF3B1470, 0xFFFF7E47}, {0xFF062A3A, 0xFF1E9E8A},
            {0xFF4A0E2E, 0xFFF2B134}, {0xFF10243E, 0xFFE4572E}, {0xFF1A0533, 0xFF06B6D4}, {0xFF331100, 0xFFFFD166}, {0xFF052E16, 0xFF84CC16}};
        int[] pal = palettes[i % palettes.length];
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shader sky = new LinearGradient(0, 0, 0, h, pal[0], pal[1], Shader.TileMode.CLAMP);
        p.setShader(sky); c.drawRect(0, 0, w, h, p); p.setShader(null);
        p.setColor(0xCCFFD166); // شمس
        // Moves the sun across five positions. For example, i = 3 gives x = 540 × 0.55 = 297.
        c.drawCircle(w * (0.25f + (i % 5) * 0.1f), h * 0.26f, 58, p);
        p.setColor(0x990A0A14);
        // Draws seven dark blocks whose x positions shift with i. For example, i = 1 and k = 6
        // give (498 + 37) % 540 = 535, so part of that block lies past the right edge and is
        // clipped by the canvas. Block tops step up by 40 pixels as k modulo 3 goes 0, 1, 2.
        for (int k = 0; k < 7; k++) { float bx = ((k * 83 + i * 37) % w); c.drawRect(bx, h * 0.62f - (k % 3) * 40, bx + 64, h, p); }
        p.setColor(0xDD0A0A14); // جبل وأرض
        // Closes a polygon from the bottom-left corner over a peak at 40% of the width, giving the
        // ground shape.
        Path g = new Path(); g.moveTo(0, h); g.lineTo(0, h * 0.78f); g.lineTo(w * 0.4f, h * 0.6f); g.lineTo(w, h * 0.72f); g.lineTo(w, h); g.close();
        c.drawPath(g, p);
        // شخصية صامتة
        c.drawCircle(w / 2f, h * 0.66f - 120, 42, p);
        // The figure's body is a trapezoid from just below the head down to the bottom edge, drawn
        // in the same paint as the ground.
        Path body = new Path(); body.moveTo(w / 2f - 55, h); body.lineTo(w / 2f - 38, h * 0.66f - 70); body.lineTo(w / 2f + 38, h * 0.66f - 70); body.lineTo(w / 2f + 55, h); body.close();
        c.drawPath(body, p);
        return b;
    }

    // ================== السكريبت بالذكاء الاصطناعي ==================
    private void writeScript() {
        if (busy) { setStatus("صبر، الخدمة خدامة…"); return; }
        final String idea = promptBox.getText().toString().trim();
        if (idea.isEmpty()) { setStatus("كتب الفكرة أولاً ✍️"); return; }
        busy = true; setStatus("كنكتب السكريبت بالدارجة…");
        new Thread(() -> {
            String s = aiScript(idea);
            handler.post(() -> { busy = false; scriptBox.setText(s); setStatus("✅ وجد السكريبت، تقدر تبدلو قبل التجميع."); });
        }).start();
    }

    private String aiScript(String idea) {
        try {
            // Builds a 64 by 64 solid-colour JPEG, because the request body includes an image
            // field along with the text prompt.
            Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888); new Canvas(b).drawColor(Color.parseColor("#3B1470"));
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.JPEG, 70, bo); b.recycle();
            String up = "Write ONLY 8 numbered dialogue/narration lines in Moroccan Darija (Arabic script), each max 16 words, for this short film idea: "
                + idea + "\nOne line per number, no titles.";
            JSONObject body = new JSONObject().put("userPrompt", up).put("image", "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP));
            HttpURLConnection c = (HttpURLConnection) new URL(getSharedPreferences("flow", MODE_PRIVATE).getString("chatApi", "https://freeapi.pro/api/imgchat")).openConnection();
            c.setRequestMethod("POST"); c.setConnectTimeout(15000); c.setReadTimeout(90000);
            c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) KarimFlow/1.0");
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            // Integer division accepts any 2xx status. Anything else throws and drops to the local
            // fallback below.
            if (c.getResponseCode() / 100 != 2) throw new Exception("script");
            StringBuilder sb = new StringBuilder(); String line;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) { while ((line = r.readLine()) != null) sb.append(line).append('\n'); }
            // optString returns an empty string when the response key is missing, and that result
            // fails the length check below.
            String reply = new JSONObject(sb.toString()).optString("response", "");
            List<String> lines = FlowPlan.splitScript(reply, 8);
            // A reply shorter than 30 characters after trimming is treated as unusable, and local
            // narration is used instead.
            if (reply.trim().length() >= 30) return String.join("\n", lines);
        } catch (Exception ignored) { }
        // This point is reached on any exception or a too-short reply, so the method always
        // returns eight lines of some text.
        return String.join("\n", FlowPlan.localNarration(idea, 8));
    }

    // ================== التجميع ==================
    private void assemble() {
        if (selected.isEmpty()) { setStatus("اختار الصور أولاً بالترتيب 🖼️"); return; }
        StringBuilder sb = new StringBuilder();
        // Joins the absolute paths with newlines in selection order. This is the single string
        // format passed to the service.
        for (File f : selected) { if (sb.length() > 0) sb.append('\n'); sb.append(f.getAbsolutePath()); }
        String script = scriptBox.getText().toString().trim();
        // With no script typed, narration is generated with one line per selected image.
        if (script.isEmpty()) script = String.join("\n", FlowPlan.localNarration(promptBox.getText().toString(), selected.size()));
        Intent it = new Intent(this, FlowService.class);
        // The duration is sent in seconds, for example 5 minutes becomes 300.
        it.putExtra("images", sb.toString()); it.putExtra("lines", script); it.putExtra("duration", durationMin * 60);
        startForegroundService(it);
        setStatus("بدا تجميع فيديو ديال " + FlowPlan.fmtDuration(durationMin * 60) + " في الخلفية… تقدر تخرج وغادي نعلمك ملي يكمل.");
    }

    private void openLast() {
        // The stored lastUri may be a content URI or a plain file path, and the branch below
        // handles both forms.
        String uriStr = getSharedPreferences("flow", MODE_PRIVATE).getString("lastUri", "");
        if (uriStr == null || uriStr.isEmpty()) { setStatus("ما كاين حتى فيديو بعد"); return; }
        try {
            Intent v = new Intent(Intent.ACTION_VIEW);
            // A content URI needs a temporary read grant for the viewer app. A plain path is
            // wrapped with Uri.fromFile.
            if (uriStr.startsWith("content:")) { v.setDataAndType(Uri.parse(uriStr), "video/mp4"); v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            else v.setDataAndType(Uri.fromFile(new File(uriStr)), "video/mp4");
            startActivity(v);
        } catch (Exception e) { setStatus("ما قدرتش نفتح الفيديو، قلب عليه في الأفلام/KarimFlow"); }
    }

    private void poll() {
        String s = getSharedPreferences("flow", MODE_PRIVATE).getString("status", "");
        // Status written to preferences under "status" is shown only while no local job is
        // running, so it does not overwrite that job's messages.
        if (s != null && !s.isEmpty() && !busy) statusView.setText(s);
        // Reposts itself every 2 seconds until onDestroy removes it.
        handler.postDelayed(this::poll, 2000);
    }

    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }

    // ================== أدوات واجهة ==================
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView tv(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        // Only setTypeface depends on bold. Padding is applied to every TextView.
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(0, dp(4), 0, dp(4)); return t;
    }
    private TextView label(String s) { TextView t = tv(s, 16, TXT, true); t.setPadding(0, dp(16), 0, dp(6)); return t; }
    private EditText input(String hint, int lines) {
        EditText e = new EditText(this); e.setHint(hint); e.setHintTextColor(MUT); e.setTextColor(TXT);
        e.setTextSize(15); e.setMinLines(lines); e.setGravity(Gravity.TOP | Gravity.START);
        e.setBackground(round(CARD, 14)); e.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, dp(4), 0, dp(8)); e.setLayoutParams(lp);
        return e;
    }
    private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); return r; }
    private Button btn(String text, int color, View.OnClickListener l) {
        Button b = new Button(this); b.setText(text); b.setTextColor(0xFFFFFFFF); b.setTextSize(15);
        b.setAllCaps(false); b.setBackground(round(color, 14)); b.setOnClickListener(l);
        // Width match_parent with weight 1 lets buttons fill a column alone or share a row evenly.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); lp.setMargins(dp(3), dp(5), dp(3), dp(5)); b.setLayoutParams(lp);
        b.setPadding(dp(10), dp(13), dp(10), dp(13)); return b;
    }
    /**
     * A colour of 0, which is transparent, as used in renderGrid, gives a drawable that shows only
     * its stroke.
     */
    private GradientDrawable round(int color, int rdp) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(rdp)); return g; }
    private void setStatus(String s) { statusView.setText(s); }
}
