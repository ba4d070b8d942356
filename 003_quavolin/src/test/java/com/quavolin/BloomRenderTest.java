/*
 * Checks the bloom post effect as a chain of render passes. Each test renders one frame through
 * ShineHost and reads the fragment shader paths of the new passes labelled runtime_bloom. The host
 * is started and a world joined once for the whole class, so both tests share the device's pass
 * list and the bloom config.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.opengl.GlRenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quavolin.client.config.BloomConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The bloom post effect runs each frame from Shine's frame listener: threshold, the blur passes, composite, blit.
class BloomRenderTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() {
        ShineHost.start(gameDir);
        ShineHost.join();
    }

    private static List<String> bloomPassesOfOneFrame() {
        // The device keeps every pass recorded so far, so the count taken before the frame marks
        // where this frame's passes begin.
        int before = RenderSystem.getDevice().renderPasses.size();
        ShineHost.frame();
        List<GlRenderPass> passes = RenderSystem.getDevice().renderPasses;
        return passes.subList(before, passes.size()).stream().filter(pass -> pass.label.contains("runtime_bloom"))
                .map(pass -> pass.pipeline.info().getFragmentShader().getPath()).toList();
    }

    @Test
    void aFrameRunsThresholdBlurCompositeAndBlit() {
        List<String> expected = new ArrayList<>(List.of("post/bloom_threshold"));
        // Each configured blur pass shows up as two bloom_blur passes. With a blurPassCount of 3,
        // the list is threshold, six blurs, composite, blit.
        expected.addAll(Collections.nCopies(2 * BloomConfig.get().blurPassCount, "post/bloom_blur"));
        expected.addAll(List.of("post/bloom_composite", "post/blit"));
        assertEquals(expected, bloomPassesOfOneFrame());
    }

    @Test
    void bloomSwitchedOffRunsNoPass() {
        // The switch goes in by set on a copy. The second set turns bloom back on, so the class
        // ends with bloom running again.
        BloomConfig.Data config = BloomConfig.copy();
        config.enabled = false;
        BloomConfig.set(config);
        assertTrue(bloomPassesOfOneFrame().isEmpty());
        config.enabled = true;
        BloomConfig.set(config);
        // Only the first pass is checked: switched back on, the chain starts again at the
        // threshold.
        assertEquals("post/bloom_threshold", bloomPassesOfOneFrame().getFirst());
    }
}
