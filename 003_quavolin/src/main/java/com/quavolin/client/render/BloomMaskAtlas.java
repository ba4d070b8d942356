package com.quavolin.client.render;

import com.quavolin.client.config.BloomMaskConfig;
import com.quavolin.client.resource.ShineResourceDefaults;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/**
 * The bloom source strength of every block, one pixel per block in registry order (strength 0..1 in each colour
 * channel), for the terrain shader's {@code u_ShineMaskTex}. The user's overrides win over the resource packs'
 * defaults; blocks named by neither don't glow.
 */
public final class BloomMaskAtlas {
    private static DynamicTexture texture;
    private static int textureId;
    private static boolean dirty = true;
    private static long builtDefaultsVersion = -1L;

    private BloomMaskAtlas() {
    }

    public static void markDirty() {
        dirty = true;
    }

    // The GL name of the mask texture, or 0 when no block glows.
    public static int getMaskTextureId() {
        long defaultsVersion = ShineResourceDefaults.version();
        if (dirty || builtDefaultsVersion != defaultsVersion) {
            dirty = false;
            builtDefaultsVersion = defaultsVersion;
            rebuild();
        }
        return textureId;
    }

    private static void rebuild() {
        close();
        Map<String, Double> overrides = BloomMaskConfig.copy().sourceStrengthOverrides;
        List<Double> strengths = new ArrayList<>();
        boolean anyGlow = false;
        for (Block block : BuiltInRegistries.BLOCK) {
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            Double strength = overrides.get(id);
            if (strength == null) {
                strength = ShineResourceDefaults.bloomSourceStrength(id);
            }
            double value = strength == null ? 0.0D : strength;
            anyGlow |= value > 0.0D;
            strengths.add(value);
        }
        if (!anyGlow) {
            return;
        }

        NativeImage image = new NativeImage(strengths.size(), 1, false);
        for (int x = 0; x < strengths.size(); x++) {
            int level = (int) Math.round(strengths.get(x) * 255.0D);
            image.setPixel(x, 0, 0xFF000000 | (level << 16) | (level << 8) | level);
        }
        texture = new DynamicTexture(() -> "Shine bloom masks", image);
        texture.upload();
        textureId = texture.getTexture() instanceof GlTexture glTexture ? glTexture.glId() : 0;
    }

    private static void close() {
        if (texture != null) {
            texture.close();
            texture = null;
        }
        textureId = 0;
    }
}
