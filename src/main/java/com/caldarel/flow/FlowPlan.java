/*
 * Plans a vertical video story in plain Java. The methods split a script into narration lines,
 * rotate images and lines over fixed 12-second segments, build English image prompts for
 * characters and scenes, and compute a per-frame zoom. Every method is static and keeps no state;
 * they share the constants and the private clean step that tidies the story text. splitScript pads
 * short scripts with lines from localNarration.
 */
package com.caldarel.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * Flow Studio — النواة التقنية (بدون Android framework لكي تكون قابلة
 * للاختبار بـ JUnit المحلي).
 */
public class FlowPlan {

    // ── شبكة السيناريو الرؤيوية ─────────────────────────────

    public static final int CHARACTER_COUNT = 4;

    public static final int[] DURATIONS_MIN = { 5, 15, 30, 60, 90 };
    public static final int CLIP_SECONDS = 12;
    public static final int SCENE_COUNT = 6;

    // ── الأدوات العامة ──────────────────────────────────────

    /** أي صورة تظهر في جزء معيّن (دوران على الصور المتوفرة) */
    public static int imageIndexForSegment(int segmentIndex, int imageCount) {
        // A count of zero or less returns index 0 instead of dividing by zero, so callers still
        // get an index when no image exists.
        if (imageCount <= 0) return 0;
        return segmentIndex % imageCount;
    }

    /** أي سطر من السكريبت يُقرأ في جزء معيّن (دوران على الأسطر المتوفرة) */
    public static int lineIndexForSegment(int segmentIndex, int lineCount) {
        if (lineCount <= 0) return 0;
        return segmentIndex % lineCount;
    }

    public static int segmentsFor(int totalSeconds) {
        // Ceiling division, e.g. 30 seconds gives 2.5 and so 3 segments; zero seconds still yields
        // 1 segment.
        return Math.max(1, (int) Math.ceil(totalSeconds / (double) CLIP_SECONDS));
    }

    /** برومبت صورة شخصية عمودية، الدور يتحدد بالترتيب (دوران على 4 أدوار) */
    public static String characterPrompt(String story, int index) {
        String[] roles = {
                "the hero, main character",
                "the second main character",
                "the mysterious character",
                "the funny side character" };
        // The index wraps over the four roles, so index 5 picks the second main character.
        return "Vertical cinematic character portrait, "
                + roles[index % 4]
                + ", Moroccan setting, story: " + clean(story)
                + ", expressive face, detailed costume, dramatic lighting, photorealistic, no text, no watermark";
    }

    /** برومبت لقطة مشهد عمودية، المرحلة الدرامية تتحدد بالترتيب (دوران على 6 مراحل) */
    public static String scenePrompt(String story, int index, int total) {
        String[] beats = {
                "opening scene, establishing the place",
                "the hero discovers something surprising",
                "tension rises, dramatic moment",
                "confrontation, emotional peak",
                "a twist nobody expected",
                "final scene, hopeful ending at sunset" };
        // The scene number is one-based (index 0 reads "scene 1 of total"), while the dramatic
        // beat repeats every six scenes.
        return "Vertical cinematic film still, "
                + beats[index % 6]
                + ", Moroccan location, story: " + clean(story)
                + ", scene " + (index + 1) + " of " + total
                + ", dramatic lighting, photorealistic, no text, no watermark";
    }

    // ── الأوصاف ─────────────────────────────────────────────

    private static String clean(String s) {
        if (s == null) return "a Moroccan story";
        // Whitespace runs collapse to single spaces before the 220-character cap; text that ends
        // up empty gets the same default phrase as null.
        String t = s.replaceAll("\\s+", " ").trim();
        if (t.length() > 220) t = t.substring(0, 220);
        return t.isEmpty() ? "a Moroccan story" : t;
    }

    // ── تقسيم السكريبت لأسطر ────────────────────────────────

    public static List<String> splitScript(String script, int needed) {
        List<String> lines = new ArrayList<>();
        if (script != null) {
            // A run of newlines or sentence marks, Latin or Arabic, counts as a single split
            // point.
            String[] parts = script.split("[\\n.!؟?؛;]+");
            for (String p : parts) {
                // Leading list numbering such as "1) " or "٣- " in Western or Arabic-Indic digits
                // is removed, and fragments shorter than 6 characters are dropped.
                String t = p.trim().replaceFirst("^[0-9٠-٩]+[\\).\\-:]\\s*", "").trim();
                if (t.length() >= 6) lines.add(t);
            }
        }
        // At least one line is kept so that later steps always have content.
        if (lines.isEmpty()) lines.add("هادي هي الحكاية ديالنا، بدات في واحد النهار ما يتنساش.");

        List<String> fallback = localNarration(script == null ? "" : script, needed);
        int d = 0;
        while (lines.size() < needed) lines.add(fallback.get(d++ % fallback.size()));
        // Surplus parsed lines are cut off, and the result is a fresh list rather than a view of
        // the working list.
        return new ArrayList<>(lines.subList(0, needed));
    }

    public static List<String> localNarration(String seed, int count) {
        String[] base = {
                "في قلب مراكش، بدات حكاية ما كانتش في الحسبان: " + clean(seed),
                "البطل ديالنا لقى راسو قدام سر كبير، وخاصو يختار الطريق الصحيح.",
                "كل خطوة كانت كتقربو من الحقيقة، وكل نظرة كانت فيها ألف سؤال.",
                "ولكن المفاجأة الكبيرة كانت مازال مخبية، وكتسناه في آخر الطريق.",
                "في ديك اللحظة، فهم أن الشجاعة هي اللي كتبدل كلشي.",
                "وهكذا سالات الحكاية، ولكن أثرها بقى في القلب ديال كل واحد شافها." };
        List<String> out = new ArrayList<>();
        // The six base lines repeat in turn; only the first one includes the cleaned seed.
        for (int i = 0; i < count; i++) out.add(base[i % base.length]);
        return out;
    }

    /** زوم مُقيّد بين 1.06 و 1.20، يتناوب بين الدخول والخروج حسب زوجية الإطار */
    public static float zoomFor(int frame, float progress) {
        float p = Math.max(0f, Math.min(1f, progress));
        // Progress is clamped to 0..1; even frames zoom in from 1.06 to 1.20 and odd frames zoom
        // out, so progress 0.5 gives 1.13 either way.
        return frame % 2 == 0 ? 1.06f + p * 0.14f : 1.20f - p * 0.14f;
    }

    // ── التوزيع الزمني ──────────────────────────────────────

    public static int totalSeconds(int clipCount) {
        // Zero or negative clip counts are treated as one clip, giving 12 seconds.
        return Math.max(1, clipCount) * CLIP_SECONDS;
    }

    public static String fmtDuration(int seconds) {
        if (seconds >= 3600) {
            int h = seconds / 3600;
            int m = (seconds % 3600) / 60;
            // 3725 seconds shows 1:02; below an hour, minutes are truncated, so 90 seconds shows
            // 1.
            return h + ":" + String.format("%02d", m) + " ساعة";
        }
        return (seconds / 60) + " دقائق";
    }
}
