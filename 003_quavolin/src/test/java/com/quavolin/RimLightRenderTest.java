package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.opengl.GlRenderPass;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.quavolin.client.rimlight.render.RimLightMaskRenderer;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// J9: each frame clears the terrain mask (START_MAIN), then packs the settings and runs rim light -> swap -> blit.
class RimLightRenderTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() {
        ShineHost.start(gameDir);
        ShineHost.join();
    }

    @Test
    void everyFrameClearsTheMaskAndRunsTheRimPassThenTheBlit() {
        ShineHost.frame();
        GpuTexture mask = RimLightMaskRenderer.getMaskTarget().getColorTexture();
        assertEquals(-1, mask.clearColor);
        mask.clearColor = null;
        int before = RenderSystem.getDevice().renderPasses.size();
        ShineHost.frame();
        assertEquals(-1, mask.clearColor);

        List<GlRenderPass> rim = RenderSystem.getDevice().renderPasses.subList(before, RenderSystem.getDevice().renderPasses.size())
                .stream().filter(pass -> pass.label.contains("runtime_rimlight")).toList();
        assertEquals(List.of("shine:post/rimlight", "minecraft:post/blit"),
                rim.stream().map(pass -> pass.pipeline.info().getFragmentShader().toString()).toList());
        assertEquals(List.of("Main", "MainDepth", "RimMask"), List.copyOf(rim.get(0).textures.keySet()));
        assertSame(mask, rim.get(0).textures.get("RimMask").texture());
        assertSame(ShineHost.CLIENT.getMainRenderTarget().getColorTextureView(), rim.get(1).colorTexture);
    }

    @Test
    void theSettingsArePackedIntoThirteenPixels() {
        ShineHost.CLIENT.level.setDayTime(6000L);
        ShineHost.frame();
        DynamicTexture settings = (DynamicTexture) ShineHost.CLIENT.getTextureManager()
                .getTexture(Identifier.fromNamespaceAndPath("shine", "textures/effect/rim_settings.png"));
        NativeImage image = settings.getPixels();
        int[] grey = new int[13];
        for (int x = 0; x < 13; x++) {
            grey[x] = image.getPixel(x, 0) & 0xFF;
        }
        // Mode 1 of 2, colour influence 1 of 2, thickness 2 (1..12), strength 0.3 (0.1..1), threshold 0.1, distance 64 (16..128).
        assertEquals(List.of(128, 128, 23, 57, 0, 109), List.of(grey[0], grey[1], grey[2], grey[3], grey[4], grey[5]));
        // Near 0.05 (0.01..0.5), far 192 (32..512), noon: day factor 1, no rain, then the noon sun colour.
        assertEquals(List.of(21, 85, 255, 0, 255, 242, 184), List.of(grey[6], grey[7], grey[8], grey[9], grey[10], grey[11], grey[12]));
    }
}
