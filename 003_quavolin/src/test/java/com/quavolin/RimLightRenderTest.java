/*
 * Drives the rim light path through ShineHost frames and checks the passes and textures it
 * produces. The mask's clear colour is reset between frames to show that each frame clears it. The
 * runtime_rimlight passes are matched by shader and by bound textures. The 13-pixel settings
 * texture is read as grey bytes. ChunkSectionsToRenderMixin's replay handler is invoked by
 * reflection with rim light off and then on. All tests share one started host and world, and the
 * last test leaves rim light on in the saved config.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlRenderPass;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.render.RimLightMaskRenderer;
import com.quavolin.mixin.client.ChunkSectionsToRenderMixin;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Each frame clears the terrain mask (START_MAIN), then packs the settings and runs rim light -> swap -> blit;
// the vanilla terrain drawn after it is replayed into the mask.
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
        // The same texture object is held across the next frame, so its clearColor shows whether
        // that frame cleared it.
        GpuTexture mask = RimLightMaskRenderer.getMaskTarget().getColorTexture();
        assertEquals(-1, mask.clearColor);
        // Reset to null, so the check after the next frame passes only if that frame cleared the
        // mask again.
        mask.clearColor = null;
        int before = RenderSystem.getDevice().renderPasses.size();
        ShineHost.frame();
        assertEquals(-1, mask.clearColor);

        // Keeps only this frame's passes, then only those labelled for rim light.
        List<GlRenderPass> rim = RenderSystem.getDevice().renderPasses.subList(before, RenderSystem.getDevice().renderPasses.size())
                .stream().filter(pass -> pass.label.contains("runtime_rimlight")).toList();
        assertEquals(List.of("shine:post/rimlight", "minecraft:post/blit"),
                rim.stream().map(pass -> pass.pipeline.info().getFragmentShader().toString()).toList());
        // The rim pass binds the main colour, the main depth and the mask, in that order.
        assertEquals(List.of("Main", "MainDepth", "RimMask"), List.copyOf(rim.get(0).textures.keySet()));
        assertSame(mask, rim.get(0).textures.get("RimMask").texture());
        // The blit targets the main render target's colour view.
        assertSame(ShineHost.CLIENT.getMainRenderTarget().getColorTextureView(), rim.get(1).colorTexture);
    }

    @Test
    void theSettingsArePackedIntoThirteenPixels() {
        // Noon, so the day factor and sun colour pixels take fixed values.
        ShineHost.CLIENT.level.setDayTime(6000L);
        ShineHost.frame();
        DynamicTexture settings = (DynamicTexture) ShineHost.CLIENT.getTextureManager()
                .getTexture(Identifier.fromNamespaceAndPath("shine", "textures/effect/rim_settings.png"));
        NativeImage image = settings.getPixels();
        // Each setting is mapped linearly from its range to 0..255 and rounded, read here as the
        // low byte. For example, thickness 2 over 1..12 gives 1/11*255 = 23.2, so 23, and distance
        // 64 over 16..128 gives 48/112*255 = 109.3, so 109.
        int[] grey = new int[13];
        for (int x = 0; x < 13; x++) {
            grey[x] = image.getPixel(x, 0) & 0xFF;
        }
        // Mode 1 of 2, colour influence 1 of 2, thickness 2 (1..12), strength 0.3 (0.1..1), threshold 0.1, distance 64 (16..128).
        assertEquals(List.of(128, 128, 23, 57, 0, 109), List.of(grey[0], grey[1], grey[2], grey[3], grey[4], grey[5]));
        // Near 0.05 (0.01..0.5), far 192 (32..512), noon: day factor 1, no rain, then the noon sun colour.
        assertEquals(List.of(21, 85, 255, 0, 255, 242, 184), List.of(grey[6], grey[7], grey[8], grey[9], grey[10], grey[11], grey[12]));
    }

    @Test
    void vanillaTerrainIsReplayedIntoTheMaskOnlyWhileRimLightIsOn() throws ReflectiveOperationException {
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> draws = new EnumMap<>(ChunkSectionLayer.class);
        draws.put(ChunkSectionLayer.SOLID, new Int2ObjectOpenHashMap<>(Map.of(0, List.of(new RenderPass.Draw<>(0, null, 0, 6)))));
        draws.put(ChunkSectionLayer.CUTOUT, new Int2ObjectOpenHashMap<>(Map.of(0, List.of(new RenderPass.Draw<>(0, null, 0, 6)))));
        // One draw each in the solid and cutout layers, both under key 0, with a texture view the
        // replay is expected to bind.
        ChunkSectionsToRender chunks = new ChunkSectionsToRender(new GpuTextureView(null), draws, 6, new GpuBufferSlice[0]);
        // The mixin's shadowed fields are the record's own once applied.
        ChunkSectionsToRenderMixin mixin = new ChunkSectionsToRenderMixin() {
        };
        // Copies each record field into the mixin's field of the same name; getDeclaredField
        // throws if the mixin lacks one.
        for (Field field : ChunkSectionsToRender.class.getDeclaredFields()) {
            Field shadow = ChunkSectionsToRenderMixin.class.getDeclaredField(field.getName());
            field.setAccessible(true);
            shadow.setAccessible(true);
            shadow.set(mixin, field.get(chunks));
        }
        Method handler = ChunkSectionsToRenderMixin.class.getDeclaredMethod("shine$replayRimLightMask", ChunkSectionLayerGroup.class, GpuSampler.class, CallbackInfo.class);
        handler.setAccessible(true);
        List<GlRenderPass> passes = RenderSystem.getDevice().renderPasses;
        // Rim light is switched off first and on second, with a frame rendered after each change
        // before the handler runs.
        for (int enabled = 0; enabled <= 1; enabled++) {
            RimLightConfig rim = RimLightConfigManager.get();
            rim.ENABLE_RIM_LIGHT = enabled;
            RimLightConfigManager.setAndSave(rim);
            ShineHost.frame();
            int before = passes.size();
            // Invoked for the OPAQUE group with a nearest-filter sampler and a non-cancellable
            // callback.
            handler.invoke(mixin, ChunkSectionLayerGroup.OPAQUE, new GpuSampler(FilterMode.NEAREST), new CallbackInfo("renderGroup", false));
            List<GlRenderPass> mask = passes.subList(before, passes.size()).stream().filter(pass -> pass.label.startsWith("shine_rimlight_mask")).toList();
            // No mask pass while rim light is off, exactly one while it is on.
            assertEquals(enabled, mask.size());
            if (enabled == 1) {
                // A single pass draws both layers, the solid pipeline first and then the cutout
                // pipeline.
                assertEquals(List.of("shine:pipeline/rimlight_mask_solid", "shine:pipeline/rimlight_mask_cutout"),
                        mask.get(0).pipelines.stream().map(Object::toString).toList());
                // The mask pass samples the texture view handed to the record.
                assertSame(chunks.textureView(), mask.get(0).textures.get("Sampler0"));
            }
        }
    }
}
