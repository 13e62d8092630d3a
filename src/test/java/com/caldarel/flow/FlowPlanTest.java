package com.caldarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class FlowPlanTest {

    @Test public void segmentsCoverTheDurationInTwelveSecondClips() {
        assertEquals(25, FlowPlan.segmentsFor(300));
        assertEquals(3, FlowPlan.segmentsFor(30));
        assertEquals(1, FlowPlan.segmentsFor(0));
    }

    @Test public void imagesAndLinesRotateOverTheSegments() {
        assertEquals(1, FlowPlan.imageIndexForSegment(4, 3));
        assertEquals(0, FlowPlan.imageIndexForSegment(4, 0));
        assertEquals(2, FlowPlan.lineIndexForSegment(10, 8));
        assertEquals(0, FlowPlan.lineIndexForSegment(3, 0));
    }

    @Test public void zoomStaysInRangeAndAlternatesDirection() {
        assertEquals(1.06f, FlowPlan.zoomFor(0, 0f), 1e-5);
        assertEquals(1.20f, FlowPlan.zoomFor(0, 1f), 1e-5);
        assertEquals(1.20f, FlowPlan.zoomFor(1, 0f), 1e-5);
        assertEquals(1.06f, FlowPlan.zoomFor(1, 1f), 1e-5);
        assertEquals(1.20f, FlowPlan.zoomFor(2, 5f), 1e-5);
        assertEquals(1.20f, FlowPlan.zoomFor(3, -1f), 1e-5);
    }

    @Test public void splitScriptSplitsStripsNumberingDropsFragmentsAndPads() {
        List<String> l = FlowPlan.splitScript("1) كريم دخل للسوق\n٢- لقى مصباح قديم!! ok.\nثالثاً البطل كيهرب؟", 3);
        assertEquals(List.of("كريم دخل للسوق", "لقى مصباح قديم", "ثالثاً البطل كيهرب"), l);
        List<String> padded = FlowPlan.splitScript("سطر واحد طويل", 4);
        assertEquals(4, padded.size());
        assertEquals("سطر واحد طويل", padded.get(0));
        assertEquals(FlowPlan.localNarration("سطر واحد طويل", 4).subList(0, 3), padded.subList(1, 4));
        assertEquals(2, FlowPlan.splitScript("a\nb\nc\nline one here\nline two here\nline three here", 2).size());
        assertTrue(FlowPlan.splitScript(null, 1).get(0).startsWith("هادي هي الحكاية"));
    }

    @Test public void durationsFormatInMinutesOrHours() {
        assertEquals("5 دقائق", FlowPlan.fmtDuration(300));
        assertEquals("1 دقائق", FlowPlan.fmtDuration(90));
        assertEquals("1:02 ساعة", FlowPlan.fmtDuration(3725));
    }
}
