/*
 * Recolors and reshapes the cloud pass by hooking every CloudRenderer's render call. The incoming
 * cloud color is replaced with a tint built from nearby biomes, time of day and weather, then
 * eased over time. Flags that the cloud shader needs are packed into the color's alpha byte and
 * into the tiny fractional part of the cell-size uniform. When storeModeCloud is on, the hooks
 * also raise the layer, stretch the cells and drive drift from game time by shifting the camera X.
 * A static secondary renderer then draws a second layer at the tail of the primary render, with
 * the static storyLayerIndex switching every hook to that layer's settings. All smoothing state is
 * static and timed with System.nanoTime, so the tail hook saves and restores it around that nested
 * call.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.CloudsSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.WeatherSettings;
import com.briletro.atmospherics.mixin.accessor.CloudRendererAccessor;
import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;
import com.briletro.atmospherics.util.BiomeBlendUtil;
import com.briletro.atmospherics.util.DayCycleWindowUtil;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(CloudRenderer.class)
public abstract class CloudRendererMixin {
    /**
     * Alpha written by forceVanillaColor. Neither encoding in encodeShaderMetadata produces 0xFF:
     * the plain branch tops out at 0xBF, and the store branch at 0xFE because opacity is clamped
     * to 62. This value therefore carries no metadata.
     */
    private static final int AMBIENTFOG_VANILLA_ALPHA = 0xFF000000;

    /**
     * Eased final cloud RGB, each channel in 0..1. While hasSmooth is false, the next
     * getSmoothedTarget call snaps to its target instead of easing from stale values.
     */
    private static boolean ambientfog$hasSmooth;
    private static float ambientfog$r;
    private static float ambientfog$g;
    private static float ambientfog$b;

    /**
     * nanoTime of the last color smoothing step, used to measure elapsed seconds between frames.
     */
    private static long ambientfog$lastNanos;

    /**
     * Same snap-or-ease scheme for the day/night fog tint that is mixed into the clouds in store
     * mode.
     */
    private static boolean ambientfog$hasFogTintSmooth;
    private static float ambientfog$fogTintR;
    private static float ambientfog$fogTintG;
    private static float ambientfog$fogTintB;
    private static long ambientfog$fogTintLastNanos;

    /**
     * Eased horizon haze value in 0..1000, used only while autoHorizonFogBlend is on.
     */
    private static boolean ambientfog$hasAutoHazeSmooth;
    private static float ambientfog$autoHazeBlend;
    private static long ambientfog$autoHazeLastNanos;

    /**
     * Partial tick captured at the head of the latest render call. It feeds getStoryCloudTime and
     * the camera X compensation.
     */
    @Unique
    private static float ambientfog$storyTickProgress = 0.0F;
    /**
     * Eased store-mode cell size in X; a negative value means no value yet, so the next call snaps
     * to the target.
     */
    @Unique
    private static float ambientfog$storySmoothCellX = -1.0F;
    @Unique
    private static float ambientfog$storySmoothCellZ = -1.0F;
    @Unique
    private static long ambientfog$storyCellLastNanos = 0L;
    /**
     * Last preset blend generation seen. Long.MIN_VALUE makes any other generation count as a
     * change, which restarts cell smoothing from 36.
     */
    @Unique
    private static long ambientfog$storyPresetBlendGeneration = Long.MIN_VALUE;
    /**
     * Holds 0 while the primary layer renders and 1 during the nested second-layer render.
     * getEnabledCloudSettings, the ticks hook and the tail hook all branch on it.
     */
    @Unique
    private static int ambientfog$storyLayerIndex = 0;

    /**
     * The second* fields hold the second layer's copy of each smoothing value, written back after
     * its nested render.
     */
    @Unique
    private static boolean ambientfog$secondHasSmooth;
    @Unique
    private static float ambientfog$secondR;
    @Unique
    private static float ambientfog$secondG;
    @Unique
    private static float ambientfog$secondB;
    @Unique
    private static long ambientfog$secondLastNanos;
    @Unique
    private static boolean ambientfog$secondHasFogTintSmooth;
    @Unique
    private static float ambientfog$secondFogTintR;
    @Unique
    private static float ambientfog$secondFogTintG;
    @Unique
    private static float ambientfog$secondFogTintB;
    @Unique
    private static long ambientfog$secondFogTintLastNanos;
    @Unique
    private static boolean ambientfog$secondHasAutoHazeSmooth;
    @Unique
    private static float ambientfog$secondAutoHazeBlend;
    @Unique
    private static long ambientfog$secondAutoHazeLastNanos;
    @Unique
    private static float ambientfog$secondStorySmoothCellX = -1.0F;
    @Unique
    private static float ambientfog$secondStorySmoothCellZ = -1.0F;
    @Unique
    private static long ambientfog$secondStoryCellLastNanos = 0L;
    @Unique
    private static long ambientfog$secondStoryPresetBlendGeneration = Long.MIN_VALUE;
    /**
     * Camera position passed to the latest render call; the tail hook reuses it as the second
     * layer's camera.
     */
    @Unique
    private static Vec3 ambientfog$storyCameraPos = null;
    /**
     * A single renderer used for the second layer across all instances. The mixin applies to it as
     * well, so its own render runs every hook in this class again.
     */
    @Unique
    private static final CloudRenderer ambientfog$secondaryRenderer = new CloudRenderer();
    /**
     * Set while the secondary is being closed, because its own close reaches the same TAIL hook.
     */
    @Unique
    private static boolean ambientfog$closingSecondaryRenderer = false;

    /**
     * Replaces render's first int argument, the cloud color. The blended biome colors pass through
     * resolveTarget, are eased by getSmoothedTarget, are packed back into ARGB, and finally have
     * their alpha byte replaced by shader metadata.
     */
    @ModifyVariable(
            method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private int ambientfog$modifyCloudColor(int originalColor) {
        // With vulkanmod loaded, the RGB is kept and only the alpha is forced opaque, so no packed
        // settings reach the shader.
        if (FabricLoader.getInstance().isModLoaded("vulkanmod")) return ambientfog$forceVanillaColor(originalColor);

        FogConfig cfg = AtmosphericsClient.getConfig();
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        // Each fallback clears both smoothing flags, so the next valid frame snaps to its own
        // target rather than easing from a color computed in another context.
        if (cfg == null || clouds == null || cfg.biomes == null) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        BlockPos playerPos = BlockPos.containing(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        String biomeId = BiomeBlendUtil.getBiomeId(mc.level, playerPos);
        // Samples are weighted biome entries gathered around the player. An empty list means no
        // configured biome applies, and the color stays vanilla.
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, mc.level, new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ()));
        if (samples.isEmpty()) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        // The vanilla RGB is the base that the cloud tint multiplies. The alpha is split off here
        // and later overwritten by encodeShaderMetadata.
        int origRgb = originalColor & 0x00FFFFFF;
        int alpha = originalColor & 0xFF000000;

        float weatherDark = ambientfog$getWeatherDarken(mc.level);
        // A partial tick of 1.0 reads the fully advanced weather level, and the clamp keeps the
        // value usable as a lerp factor.
        float rain = Mth.clamp(mc.level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(mc.level.getThunderLevel(1.0F), 0.0F, 1.0F);
        int rainCloudColor = ambientfog$getRainCloudColor();
        int thunderCloudColor = ambientfog$getThunderCloudColor();
        float weatherNightDarkening = ambientfog$getWeatherCloudNightDarkening();

        int blendedCloudColor = BiomeBlendUtil.blendRgb(samples, s -> s.cloudColor, 0x00FFFFFF);
        // With globalNightColors on, one config color replaces the per-biome night cloud blend for
        // every biome.
        int blendedNightCloudColor = cfg.globalNightColors
                ? (cfg.nightCloudColor & 0x00FFFFFF)
                : BiomeBlendUtil.blendRgb(samples, s -> s.nightCloudColor, 0x00080819);
        int blendedFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x0096C8FA);
        int blendedNightFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightFogColor, 0x003A4D66);

        // Store mode eases the fog tint over time. Otherwise the tint follows the clock directly,
        // and getImmediateFogTint also clears the fog tint smoothing flag.
        float[] smoothedFogTint = clouds.storeModeCloud
                ? ambientfog$getSmoothedFogTint(cfg, biomeId, blendedFogColor, blendedNightFogColor, mc.level.getOverworldClockTime())
                : ambientfog$getImmediateFogTint(blendedFogColor, blendedNightFogColor, mc.level.getOverworldClockTime());

        float[] target = ambientfog$resolveTarget(
                clouds,
                blendedCloudColor,
                smoothedFogTint,
                mc.level.getOverworldClockTime(),
                origRgb,
                weatherDark,
                rain,
                thunder,
                rainCloudColor,
                thunderCloudColor,
                weatherNightDarkening,
                ambientfog$getTwilightCloudTimeFactor(cfg, mc.level.getOverworldClockTime()),
                cfg.twilightCloudColor,
                blendedNightCloudColor
        );

        // Smoothing runs after every weather and night term, so a sudden change such as rain
        // starting also eases in rather than jumping.
        float[] smooth = ambientfog$getSmoothedTarget(cfg, biomeId, target);

        // Example: a smoothed channel of 0.5 gives round(127.5) = 128, which is 0x80. The clamp
        // covers any value outside 0..1.
        int r = Mth.clamp(Math.round(smooth[0] * 255.0F), 0, 255);
        int g = Mth.clamp(Math.round(smooth[1] * 255.0F), 0, 255);
        int b = Mth.clamp(Math.round(smooth[2] * 255.0F), 0, 255);
        int packed = alpha | (r << 16) | (g << 8) | b;
        return ambientfog$encodeShaderMetadata(packed, clouds);
    }

    /**
     * Stores tickProgress and cameraPos for the other hooks and for the tail hook's nested render.
     * The secondary renderer's own call overwrites them with the values it is passed.
     */
    @Inject(
            method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD")
    )
    private void ambientfog$captureStoryTickProgress(
            int color,
            CloudStatus cloudRenderMode,
            float cloudHeight,
            int cloudDistance,
            Vec3 cameraPos,
            long ticks,
            float tickProgress,
            CallbackInfo ci
    ) {
        ambientfog$storyTickProgress = tickProgress;
        ambientfog$storyCameraPos = cameraPos;
    }

    /**
     * Modifies the first float argument, cloudHeight, and only in store mode. Example: a
     * configured layer height of 4 raises the layer by 4. For the second layer the amount includes
     * the extra 0.75 added in buildSecondStoryCloudLayer.
     */
    @ModifyVariable(
            method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private float ambientfog$modifyStoryCloudHeight(float original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (clouds == null) return original;
        return original + clouds.storeModeCloudLayerHeight;
    }

    /**
     * Shifts the camera X so that store-mode clouds drift with game time scaled by
     * storeModeCloudSpeed. Example: gameTime 1000, tickProgress 0.5 and speed 2 give distance
     * 1000.5 * 0.03 * 2 = 60.03; subtracting 0.015 moves X by 60.015.
     */
    @ModifyVariable(
            method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Vec3 ambientfog$modifyStoryCloudCameraPos(Vec3 original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (original == null || clouds == null) {
            // Leaving store mode clears cell smoothing, so turning it back on snaps to the
            // configured size instead of easing from an old one.
            ambientfog$resetStoryCloudCellSmoothing();
            return original;
        }

        double time = ambientfog$getStoryCloudTime();
        double distance = time * 0.03D * clouds.storeModeCloudSpeed;
        double vanillaXCompensation = ambientfog$storyTickProgress * 0.03D;
        return new Vec3(original.x + (distance - vanillaXCompensation), original.y, original.z);
    }

    @ModifyVariable(
            method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private long ambientfog$modifyStoryCloudTicks(long original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (clouds == null) return original;
        // In store mode the primary layer's ticks argument becomes 0, while the second layer keeps
        // the value it is passed.
        return ambientfog$storyLayerIndex == 1 ? original : 0L;
    }

    /**
     * The second putVec3 written into the uniform buffer, which this hook treats as cell size.
     * Store mode replaces X and Z with the eased 12 * width and 12 * length. In both modes Y gains
     * the flags from encodeCloudCellY.
     */
    @ModifyArgs(
            method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;",
                    ordinal = 1
            )
    )
    private void ambientfog$modifyStoryCloudCellSize(Args args) {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds == null) return;
        if (clouds.storeModeCloud) {
            float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
            args.set(0, smoothedCell[0]);
            args.set(2, smoothedCell[1]);
        }
        // Runs even outside store mode, so the plain shader path still receives visibility,
        // shading and haze flags.
        args.set(1, ambientfog$encodeCloudCellY((Float) args.get(1), clouds));
    }

    /**
     * The first putVec3 is scaled in X and Z by the eased cell size divided by the base of 12.
     * Example: a width of 2 gives cell 24 and scale 2, doubling the X component.
     */
    @ModifyArgs(
            method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;",
                    ordinal = 0
            )
    )
    private void ambientfog$modifyStoryCloudOffset(Args args) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (clouds == null) return;

        float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
        float scaleX = smoothedCell[0] / 12.0F;
        float scaleZ = smoothedCell[1] / 12.0F;
        args.set(0, ((Float) args.get(0)) * scaleX);
        args.set(2, ((Float) args.get(2)) * scaleZ);
    }

    // Packs cloud settings into the alpha byte so the cloud shader can read them.
    private static int ambientfog$encodeShaderMetadata(int color, CloudsSettings clouds) {
        // sanitize is called on the settings before any field is read.
        if (clouds == null) return color;
        clouds.sanitize();
        int alphaByte = color >>> 24 & 0xFF;
        int red = color >>> 16 & 0xFF;
        int green = color >>> 8 & 0xFF;
        int blue = color & 0xFF;

        // Maps renderDistanceScale 0..1 onto a 3-bit index, so 1.0 gives 7 and 0.5 gives
        // round(3.5) = 4.
        int distanceIndex = Mth.clamp(Math.round(clouds.renderDistanceScale * 7.0F), 0, 7);
        // In the plain branch the top bits are 10, followed by a 3-bit distance index and a 3-bit
        // haze index. Example: distance 7 and haze 420 give round(2.94) = 3, so the alpha byte is
        // 0x80 | 0x38 | 0x03 = 0xBB.
        if (!clouds.storeModeCloud) {
            int hazeIndex = Mth.clamp(Math.round((clouds.horizonFogBlend / 1000.0F) * 7.0F), 0, 7);
            alphaByte = 0x80 | (distanceIndex << 3) | hazeIndex;
            return (alphaByte << 24) | (red << 16) | (green << 8) | blue;
        }

        int hazeIndex = Mth.clamp(Math.round((clouds.horizonFogBlend / 1000.0F) * 15.0F), 0, 15);
        // In the store branch the top bits are 11 and the low six bits hold the opacity. Example:
        // opacity 1.0 gives 62, so the alpha byte is 0xFE. Store flags other than opacity travel
        // in encodeCloudCellY instead.
        int opacityIndex = Mth.clamp(Math.round(clouds.storeModeCloudOpacity * 62.0F), 0, 62);
        alphaByte = 0xC0 | opacityIndex;
        red &= 0xFF;
        green &= 0xFF;
        blue &= 0xFF;
        return (alphaByte << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int ambientfog$forceVanillaColor(int color) {
        return AMBIENTFOG_VANILLA_ALPHA | (color & 0x00FFFFFF);
    }

    /**
     * Builds the unsmoothed RGB target in a fixed order. Each later lerp step pulls toward its own
     * color by its own factor, so at full night the night cloud color replaces everything before
     * it, and only the two darkening steps still apply after that.
     */
    private static float[] ambientfog$resolveTarget(CloudsSettings clouds,
                                                    int cloudColor,
                                                    float[] fogTint,
                                                    long worldTime,
                                                    int originalRgb,
                                                    float weatherDark,
                                                    float rainBlend,
                                                    float thunderBlend,
                                                    int rainCloudColor,
                                                    int thunderCloudColor,
                                                    float weatherNightDarkening,
                                                    float eveningViolet,
                                                    int twilightCloudColor,
                                                    int nightCloudColor) {
        float strength = Mth.clamp(clouds.tintStrength, 0.0F, 1.0F);
        float fogMix = Mth.clamp(clouds.fogColorMixStrength, 0.0F, 1.0F);

        float or = ((originalRgb >> 16) & 0xFF) / 255.0F;
        float og = ((originalRgb >> 8) & 0xFF) / 255.0F;
        float ob = (originalRgb & 0xFF) / 255.0F;

        float tr = ((cloudColor >> 16) & 0xFF) / 255.0F;
        float tg = ((cloudColor >> 8) & 0xFF) / 255.0F;
        float tb = (cloudColor & 0xFF) / 255.0F;

        float fr = fogTint[0];
        float fg = fogTint[1];
        float fb = fogTint[2];
        float nightBlend = ambientfog$getNightBlend(worldTime);

        float tintedR = or * tr;
        float tintedG = og * tg;
        float tintedB = ob * tb;

        // tintStrength blends from the vanilla color toward vanilla multiplied by the biome color.
        // Example: vanilla 1.0, cloud 0.6 and strength 0.5 give 0.8.
        float r = Mth.lerp(strength, or, tintedR);
        float g = Mth.lerp(strength, og, tintedG);
        float b = Mth.lerp(strength, ob, tintedB);

        // fogColorMixStrength then pulls toward the fog tint. Continuing the example, fog 0.4 at
        // mix 0.25 gives 0.7.
        r = Mth.lerp(fogMix, r, fr);
        g = Mth.lerp(fogMix, g, fg);
        b = Mth.lerp(fogMix, b, fb);

        // nightDarkening is scaled by the night blend. At dark 0.5 and full night, 0.7 becomes
        // 0.35 before the night color lerp below.
        float nightDark = Mth.clamp(clouds.nightDarkening, 0.0F, 1.0F) * nightBlend;
        float nightKeep = 1.0F - nightDark;
        r *= nightKeep;
        g *= nightKeep;
        b *= nightKeep;

        // The twilight factor comes from getTwilightCloudTimeFactor, so this blend is active only
        // inside the configured sunset or sunrise windows.
        if (eveningViolet > 0.0F) {
            float twilightR = ((twilightCloudColor >> 16) & 0xFF) / 255.0F;
            float twilightG = ((twilightCloudColor >> 8) & 0xFF) / 255.0F;
            float twilightB = (twilightCloudColor & 0xFF) / 255.0F;
            r = Mth.lerp(eveningViolet, r, twilightR);
            g = Mth.lerp(eveningViolet, g, twilightG);
            b = Mth.lerp(eveningViolet, b, twilightB);
        }

        if (rainBlend > 0.0F) {
            float weatherR = ((rainCloudColor >> 16) & 0xFF) / 255.0F;
            float weatherG = ((rainCloudColor >> 8) & 0xFF) / 255.0F;
            float weatherB = (rainCloudColor & 0xFF) / 255.0F;
            r = Mth.lerp(rainBlend, r, weatherR);
            g = Mth.lerp(rainBlend, g, weatherG);
            b = Mth.lerp(rainBlend, b, weatherB);
        }

        if (thunderBlend > 0.0F) {
            float weatherR = ((thunderCloudColor >> 16) & 0xFF) / 255.0F;
            float weatherG = ((thunderCloudColor >> 8) & 0xFF) / 255.0F;
            float weatherB = (thunderCloudColor & 0xFF) / 255.0F;
            r = Mth.lerp(thunderBlend, r, weatherR);
            g = Mth.lerp(thunderBlend, g, weatherG);
            b = Mth.lerp(thunderBlend, b, weatherB);
        }

        // With nightBlend at 1 this lerp returns exactly nightCloudColor, discarding every earlier
        // term.
        if (nightBlend > 0.0F) {
            float nightR = ((nightCloudColor >> 16) & 0xFF) / 255.0F;
            float nightG = ((nightCloudColor >> 8) & 0xFF) / 255.0F;
            float nightB = (nightCloudColor & 0xFF) / 255.0F;
            r = Mth.lerp(nightBlend, r, nightR);
            g = Mth.lerp(nightBlend, g, nightG);
            b = Mth.lerp(nightBlend, b, nightB);
        }

        // This extra darkening applies only while it rains or thunders, and it grows with the
        // night blend.
        if (rainBlend > 0.0F || thunderBlend > 0.0F) {
            float weatherNightDark = nightBlend * weatherNightDarkening;
            if (weatherNightDark > 0.0F) {
                float keep = 1.0F - weatherNightDark;
                r *= keep;
                g *= keep;
                b *= keep;
            }
        }

        if (weatherDark > 0.0F) {
            float weatherKeep = 1.0F - weatherDark;
            r *= weatherKeep;
            g *= weatherKeep;
            b *= weatherKeep;
        }

        // The final clamp keeps each channel inside 0..1 for the later byte conversion.
        return new float[]{Mth.clamp(r, 0.0F, 1.0F), Mth.clamp(g, 0.0F, 1.0F), Mth.clamp(b, 0.0F, 1.0F)};
    }

    /**
     * Eases the fog tint toward a day/night mix of the blended fog colors. The first call, or an
     * instant-apply request for the biome, for clouds or for weather, snaps to the target instead.
     */
    private static float[] ambientfog$getSmoothedFogTint(FogConfig cfg, String biomeId, int fogColor, int nightFogColor, long worldTime) {
        float fr = ((fogColor >> 16) & 0xFF) / 255.0F;
        float fg = ((fogColor >> 8) & 0xFF) / 255.0F;
        float fb = (fogColor & 0xFF) / 255.0F;
        float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0F;
        float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0F;
        float nfb = (nightFogColor & 0xFF) / 255.0F;

        float nightBlend = ambientfog$getNightBlend(worldTime);
        float targetR = Mth.lerp(nightBlend, fr, nfr);
        float targetG = Mth.lerp(nightBlend, fg, nfg);
        float targetB = Mth.lerp(nightBlend, fb, nfb);

        long now = System.nanoTime();
        if (!ambientfog$hasFogTintSmooth) {
            ambientfog$fogTintR = targetR;
            ambientfog$fogTintG = targetG;
            ambientfog$fogTintB = targetB;
            ambientfog$fogTintLastNanos = now;
            ambientfog$hasFogTintSmooth = true;
            return new float[]{targetR, targetG, targetB};
        }

        if (AtmosphericsClient.shouldInstantApplyFor(biomeId)
                || AtmosphericsClient.shouldInstantApplyFor("clouds")
                || AtmosphericsClient.shouldInstantApplyFor("weather")) {
            ambientfog$fogTintR = targetR;
            ambientfog$fogTintG = targetG;
            ambientfog$fogTintB = targetB;
            ambientfog$fogTintLastNanos = now;
            return new float[]{ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB};
        }

        // dt is capped at 0.5 s, so a long pause or a first frame after loading cannot jump the
        // tint all the way at once.
        float dt = Math.max(0.0F, Math.min(0.5F, (now - ambientfog$fogTintLastNanos) / 1_000_000_000.0F));
        ambientfog$fogTintLastNanos = now;

        float baseTau = cfg == null ? 2.0F : Mth.clamp(cfg.transitionColorTau, 0.05F, 2.0F);
        // The fog tint eases four times slower than the base tau. Example: a base of 2 gives 8; a
        // base of 0.05 gives 0.2, which is raised to 0.35. At 60 fps and tau 8, each frame moves
        // about 0.2% of the way.
        float fogTintTau = Mth.clamp(baseTau * 4.0F, 0.35F, 8.0F);
        float alpha = ambientfog$expAlpha(dt, fogTintTau);
        ambientfog$fogTintR = Mth.lerp(alpha, ambientfog$fogTintR, targetR);
        ambientfog$fogTintG = Mth.lerp(alpha, ambientfog$fogTintG, targetG);
        ambientfog$fogTintB = Mth.lerp(alpha, ambientfog$fogTintB, targetB);

        return new float[]{ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB};
    }

    /**
     * Computes the same day/night mix as getSmoothedFogTint without easing. It resets the flag so
     * that store mode, if enabled later, starts from a snapped value.
     */
    private static float[] ambientfog$getImmediateFogTint(int fogColor, int nightFogColor, long worldTime) {
        ambientfog$hasFogTintSmooth = false;
        float fr = ((fogColor >> 16) & 0xFF) / 255.0F;
        float fg = ((fogColor >> 8) & 0xFF) / 255.0F;
        float fb = (fogColor & 0xFF) / 255.0F;
        float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0F;
        float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0F;
        float nfb = (nightFogColor & 0xFF) / 255.0F;
        float nightBlend = ambientfog$getNightBlend(worldTime);
        return new float[]{
                Mth.lerp(nightBlend, fr, nfr),
                Mth.lerp(nightBlend, fg, nfg),
                Mth.lerp(nightBlend, fb, nfb)
        };
    }

    private static float ambientfog$getWeatherDarken(ClientLevel world) {
        return 0.0F;
    }

    /**
     * Resolves weather settings at the player's position. It falls back to white when there is no
     * level or player; the alpha is stripped so only RGB is lerped.
     */
    private static int ambientfog$getRainCloudColor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) return 0x00FFFFFF;
        WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                mc.level,
                new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );
        return settings.rainCloudColor & 0x00FFFFFF;
    }

    private static int ambientfog$getThunderCloudColor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) return 0x00FFFFFF;
        WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                mc.level,
                new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );
        return settings.thunderCloudColor & 0x00FFFFFF;
    }

    /**
     * Gives 0 with no level or player, which disables the weather night darkening in
     * resolveTarget.
     */
    private static float ambientfog$getWeatherCloudNightDarkening() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) return 0.0F;
        WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                mc.level,
                new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );
        return settings.cloudNightColorDarkening;
    }

    /**
     * Same snap-or-ease scheme as the fog tint. On the first call it returns the target array
     * itself, and on later calls a new array.
     */
    private static float[] ambientfog$getSmoothedTarget(FogConfig cfg, String biomeId, float[] target) {
        long now = System.nanoTime();
        if (!ambientfog$hasSmooth) {
            ambientfog$r = target[0];
            ambientfog$g = target[1];
            ambientfog$b = target[2];
            ambientfog$lastNanos = now;
            ambientfog$hasSmooth = true;
            return target;
        }

        if (AtmosphericsClient.shouldInstantApplyFor(biomeId)
                || AtmosphericsClient.shouldInstantApplyFor("clouds")
                || AtmosphericsClient.shouldInstantApplyFor("weather")) {
            ambientfog$r = target[0];
            ambientfog$g = target[1];
            ambientfog$b = target[2];
            ambientfog$lastNanos = now;
            return new float[]{ambientfog$r, ambientfog$g, ambientfog$b};
        }

        float dt = Math.max(0.0F, Math.min(0.5F, (now - ambientfog$lastNanos) / 1_000_000_000.0F));
        ambientfog$lastNanos = now;

        float baseTau = cfg == null ? 2.0F : Mth.clamp(cfg.transitionColorTau, 0.05F, 2.0F);
        // Example: a base tau of 2 gives a color tau of 5, and at 60 fps alpha is about 1 -
        // e^(-0.0167/5), roughly 0.0033 per frame. A base of 0.05 gives 0.125, which is raised to
        // 0.2.
        float colorTau = Mth.clamp(baseTau * 2.5F, 0.2F, 6.0F);
        float alpha = ambientfog$expAlpha(dt, colorTau);
        ambientfog$r = Mth.lerp(alpha, ambientfog$r, target[0]);
        ambientfog$g = Mth.lerp(alpha, ambientfog$g, target[1]);
        ambientfog$b = Mth.lerp(alpha, ambientfog$b, target[2]);

        return new float[]{ambientfog$r, ambientfog$g, ambientfog$b};
    }

    /**
     * Frame-rate independent easing factor. Example: dt 0.5 with tau 0.5 gives 1 - e^-1, about
     * 0.632. A non-positive tau snaps immediately.
     */
    private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0F) return 1.0F;
        return (float) (1.0D - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Night weight from the clock modulo 24000, with negative values wrapped. It is 0 before
     * 12000, rises smoothly to 1 by 14000, holds until 22000, then falls back to 0 by 24000.
     * Example: 13000 gives t = 0.5, which returns 0.5.
     */
    private static float ambientfog$getNightBlend(long worldTime) {
        long dayTime = worldTime % 24000L;
        if (dayTime < 0L) dayTime += 24000L;
        if (dayTime < 12000L) return 0.0F;
        if (dayTime < 14000L) return ambientfog$smoothstep(12000.0F, 14000.0F, dayTime);
        if (dayTime <= 22000L) return 1.0F;
        if (dayTime <= 24000L) return 1.0F - ambientfog$smoothstep(22000.0F, 24000.0F, dayTime);
        return 0.0F;
    }

    /**
     * Takes the larger of the sunset and sunrise window factors, so either window alone can drive
     * the twilight cloud blend.
     */
    private static float ambientfog$getTwilightCloudTimeFactor(FogConfig cfg, long worldTime) {
        if (cfg == null) return 0.0F;
        float sunset = DayCycleWindowUtil.factor(worldTime, cfg.twilightCloudSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(worldTime, cfg.twilightCloudSunriseTime);
        return Math.max(sunset, sunrise);
    }

    private static float ambientfog$getEveningVioletBlend(long worldTime) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 0.0F;
        float sunset = DayCycleWindowUtil.factor(worldTime, cfg.violetSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(worldTime, cfg.violetSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * Full night is 14100..21900 inclusive, 100 ticks inside the plateau where getNightBlend is 1.
     */
    @Unique
    private static boolean ambientfog$isFullNight(long worldTime) {
        long dayTime = worldTime % 24000L;
        if (dayTime < 0L) dayTime += 24000L;
        return dayTime >= 14100L && dayTime <= 21900L;
    }

    /**
     * The inverse of getNightBlend: 1 by day, 0 through full night, with smoothstep ramps over
     * 12000..14000 and 22000..24000.
     */
    @Unique
    private static float ambientfog$getNightCloudVisibility(long worldTime) {
        long dayTime = worldTime % 24000L;
        if (dayTime < 0L) dayTime += 24000L;
        if (dayTime < 12000L) return 1.0F;
        if (dayTime < 14000L) return 1.0F - ambientfog$smoothstep(12000.0F, 14000.0F, dayTime);
        if (dayTime <= 22000L) return 0.0F;
        if (dayTime <= 24000L) return ambientfog$smoothstep(22000.0F, 24000.0F, dayTime);
        return 1.0F;
    }

    /**
     * A 4-bit visibility for the plain shader path. It stays at 15 when night clouds are rendered
     * or no level exists; otherwise, for example, half visibility gives round(7.5) = 8.
     */
    @Unique
    private static int ambientfog$getCloudVisibilityIndex(CloudsSettings clouds) {
        if (clouds == null || clouds.renderNightClouds) return 15;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return 15;
        return Mth.clamp(Math.round(ambientfog$getNightCloudVisibility(mc.level.getOverworldClockTime()) * 15.0F), 0, 15);
    }

    /**
     * The same visibility reduced to 3 bits (0..7) to fit the store-mode bit layout in
     * encodeCloudCellY.
     */
    @Unique
    private static int ambientfog$getStoreCloudVisibilityIndex(CloudsSettings clouds) {
        if (clouds == null || clouds.renderNightClouds) return 7;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return 7;
        return Mth.clamp(Math.round(ambientfog$getNightCloudVisibility(mc.level.getOverworldClockTime()) * 7.0F), 0, 7);
    }

    /**
     * Hermite smoothstep. When the edges are equal or reversed, it becomes a hard step at edge0.
     */
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) return x < edge0 ? 0.0F : 1.0F;
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Returns settings only when clouds are enabled and store mode is on. Every store-only hook
     * uses this, so those hooks fall back to the vanilla argument otherwise.
     */
    @Unique
    private static CloudsSettings ambientfog$getActiveStoryCloudSettings() {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        return clouds != null && clouds.storeModeCloud ? clouds : null;
    }

    /**
     * While storyLayerIndex is 1, this builds a fresh second-layer settings object on each call.
     * If that layer is not configured, every hook sees null during the nested render.
     */
    @Unique
    private static CloudsSettings ambientfog$getEnabledCloudSettings() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.clouds == null) return null;
        CloudsSettings clouds = ambientfog$storyLayerIndex == 1
                ? ambientfog$buildSecondStoryCloudLayer(cfg.clouds)
                : cfg.clouds;
        if (clouds == null) return null;
        clouds.sanitize();
        if (!clouds.enabled) return null;
        return clouds;
    }

    @Unique
    private static CloudsSettings ambientfog$buildSecondStoryCloudLayer(CloudsSettings source) {
        // Returns null unless the source is enabled and has both storeModeCloud and
        // secondStoreModeCloud set. The copy takes its shape and motion from the second* fields
        // and shares tint, haze and distance with the primary.
        if (source == null || !source.enabled || !source.storeModeCloud || !source.secondStoreModeCloud) return null;

        CloudsSettings layer = new CloudsSettings();
        layer.enabled = source.enabled;
        layer.renderNightClouds = source.renderNightClouds;
        layer.vanillaShading = source.vanillaShading;
        layer.storeModeCloud = true;
        layer.storeModeCloudHeight = source.secondStoreModeCloudHeight;
        // The added 0.75 keeps the second layer above the configured offset, even when both layers
        // use the same value.
        layer.storeModeCloudLayerHeight = source.secondStoreModeCloudLayerHeight + 0.75F;
        layer.storeModeCloudOpacity = source.secondStoreModeCloudOpacity;
        layer.storeModeCloudSpeed = source.secondStoreModeCloudSpeed;
        layer.storeModeCloudWidth = source.secondStoreModeCloudWidth;
        layer.storeModeCloudLength = source.secondStoreModeCloudLength;
        layer.storeModeCloudFade = source.secondStoreModeCloudFade;
        layer.storeModeCloudTopFade = source.secondStoreModeCloudTopFade;
        layer.renderDistanceScale = source.renderDistanceScale;
        layer.tintStrength = source.tintStrength;
        layer.fogColorMixStrength = source.fogColorMixStrength;
        layer.nightDarkening = source.nightDarkening;
        layer.horizonFogBlend = source.horizonFogBlend;
        layer.autoHorizonFogBlend = source.autoHorizonFogBlend;
        layer.sanitize();
        return layer;
    }

    /**
     * Continuous game time in ticks, with the captured partial tick added so drift moves smoothly
     * between ticks. It is 0 without a level.
     */
    @Unique
    private static double ambientfog$getStoryCloudTime() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.level != null) {
            return (double) mc.level.getGameTime() + (double) ambientfog$storyTickProgress;
        }
        return 0.0D;
    }

    @Unique
    private static void ambientfog$resetStoryCloudCellSmoothing() {
        ambientfog$storySmoothCellX = -1.0F;
        ambientfog$storySmoothCellZ = -1.0F;
        ambientfog$storyCellLastNanos = 0L;
    }

    /**
     * Eases cell size toward 12 times the configured width and length, with tau 0.18 s and dt
     * capped at 0.25 s. Example: width 2 gives target 24, and at 60 fps each frame covers about
     * 8.8% of the remaining gap.
     */
    @Unique
    private static float[] ambientfog$getSmoothedStoryCellSize(CloudsSettings clouds) {
        float targetX = 12.0F * clouds.storeModeCloudWidth;
        float targetZ = 12.0F * clouds.storeModeCloudLength;
        long now = System.nanoTime();
        long presetGen = AtmosphericsClient.getPresetBlendGeneration();
        // A new preset blend generation restarts easing from 36 with a fresh timestamp, so the
        // size visibly settles from that value rather than snapping.
        if (presetGen != ambientfog$storyPresetBlendGeneration) {
            ambientfog$storySmoothCellX = 36.0F;
            ambientfog$storySmoothCellZ = 36.0F;
            ambientfog$storyCellLastNanos = now;
            ambientfog$storyPresetBlendGeneration = presetGen;
        }

        // A negative size or zero timestamp comes from resetStoryCloudCellSmoothing, and in that
        // case the size snaps straight to the target.
        if (ambientfog$storySmoothCellX < 0.0F
                || ambientfog$storySmoothCellZ < 0.0F
                || ambientfog$storyCellLastNanos == 0L) {
            ambientfog$storySmoothCellX = targetX;
            ambientfog$storySmoothCellZ = targetZ;
            ambientfog$storyCellLastNanos = now;
            return new float[]{ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ};
        }

        float dt = Math.max(0.0F, Math.min(0.25F, (now - ambientfog$storyCellLastNanos) / 1_000_000_000.0F));
        ambientfog$storyCellLastNanos = now;
        float alpha = ambientfog$expAlpha(dt, 0.18F);
        ambientfog$storySmoothCellX = Mth.lerp(alpha, ambientfog$storySmoothCellX, targetX);
        ambientfog$storySmoothCellZ = Mth.lerp(alpha, ambientfog$storySmoothCellZ, targetZ);
        return new float[]{ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ};
    }

    // Packs shader flags into the tiny fractional part of the cell height.
    @Unique
    private static float ambientfog$encodeCloudCellY(float baseY, CloudsSettings clouds) {
        // Both layouts divide by 2^20, so the packed bits sit far below one unit of cell size.
        // Plain layout example: visibility 15, shading bit 0x10 and haze 420 give 26 << 5; 15 + 16
        // + 832 = 863, which adds about 0.00082.
        int visibilityIndex = ambientfog$getCloudVisibilityIndex(clouds);
        if (!clouds.storeModeCloud) {
            int hazeIndex = Mth.clamp(Math.round((ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0F) * 63.0F), 0, 63);
            int packed = visibilityIndex | (clouds.vanillaShading ? 0x10 : 0) | (hazeIndex << 5);
            return baseY + (packed / 1048576.0F);
        }

        // Store layout: distance in bits 0-2, haze 3-6, height 7-10, visibility 11-13, fade 14-16
        // and top fade 17-19. The height index maps 0.5 to 0 in steps of 0.5, so 1.0 gives 1;
        // fades are scaled from 0..0.95 onto 0..7.
        int distanceIndex = Mth.clamp(Math.round(clouds.renderDistanceScale * 7.0F), 0, 7);
        int hazeIndex = Mth.clamp(Math.round((ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0F) * 15.0F), 0, 15);
        int heightIndex = Mth.clamp(Math.round((clouds.storeModeCloudHeight - 0.5F) / 0.5F), 0, 15);
        int storeVisibilityIndex = ambientfog$getStoreCloudVisibilityIndex(clouds);
        int fadeIndex = Mth.clamp(Math.round((Mth.clamp(clouds.storeModeCloudFade, 0.0F, 0.95F) / 0.95F) * 7.0F), 0, 7);
        int topFadeIndex = Mth.clamp(Math.round((Mth.clamp(clouds.storeModeCloudTopFade, 0.0F, 0.95F) / 0.95F) * 7.0F), 0, 7);
        int packed = distanceIndex
                | (hazeIndex << 3)
                | (heightIndex << 7)
                | (storeVisibilityIndex << 11)
                | (fadeIndex << 14)
                | (topFadeIndex << 17);
        return baseY + (packed / 1048576.0F);
    }

    /**
     * Without autoHorizonFogBlend, this returns the configured value, or 420 when there are no
     * settings, and clears the auto smoothing flag. With it, the haze follows 1000 minus the
     * current biome's endDistance, falling back to plains settings.
     */
    @Unique
    private static float ambientfog$getResolvedHorizonFogBlend(CloudsSettings clouds) {
        if (clouds == null || !clouds.autoHorizonFogBlend) {
            ambientfog$hasAutoHazeSmooth = false;
            return clouds == null ? 420.0F : clouds.horizonFogBlend;
        }

        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft mc = Minecraft.getInstance();
        if (cfg == null || cfg.biomes == null || mc == null || mc.level == null || mc.player == null) {
            return clouds.horizonFogBlend;
        }

        BlockPos playerPos = BlockPos.containing(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        String biomeId = BiomeBlendUtil.getBiomeId(mc.level, playerPos);
        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (settings == null) {
            settings = cfg.biomes.get("minecraft:plains");
        }
        if (settings == null) {
            return clouds.horizonFogBlend;
        }
        settings.sanitize();

        // Example: an endDistance of 600 gives a haze of 400, and any endDistance of 1000 or more
        // gives 0.
        float target = Mth.clamp(1000.0F - settings.endDistance, 0.0F, 1000.0F);
        long now = System.nanoTime();
        if (!ambientfog$hasAutoHazeSmooth) {
            ambientfog$autoHazeBlend = target;
            ambientfog$autoHazeLastNanos = now;
            ambientfog$hasAutoHazeSmooth = true;
            return ambientfog$autoHazeBlend;
        }

        if (AtmosphericsClient.shouldInstantApplyFor(biomeId)
                || AtmosphericsClient.shouldInstantApplyFor("clouds")) {
            ambientfog$autoHazeBlend = target;
            ambientfog$autoHazeLastNanos = now;
            return ambientfog$autoHazeBlend;
        }

        float dt = Math.max(0.0F, Math.min(0.5F, (now - ambientfog$autoHazeLastNanos) / 1_000_000_000.0F));
        ambientfog$autoHazeLastNanos = now;
        // A tau of 0.9 s means about 1.8% of the gap is covered per frame at 60 fps.
        float alpha = ambientfog$expAlpha(dt, 0.9F);
        ambientfog$autoHazeBlend = Mth.lerp(alpha, ambientfog$autoHazeBlend, target);
        return ambientfog$autoHazeBlend;
    }

    /**
     * Cancels the whole render during full night when night clouds are off. It clears the color
     * smoothing flag so clouds reappear at their target color instead of easing from the pre-night
     * color.
     */
    @Inject(
            method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ambientfog$cancelNightCloudRender(
            int color,
            CloudStatus cloudRenderMode,
            float cloudHeight,
            int cloudDistance,
            Vec3 cameraPos,
            long ticks,
            float tickProgress,
            CallbackInfo ci
    ) {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds == null || clouds.renderNightClouds) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;

        if (ambientfog$isFullNight(mc.level.getOverworldClockTime())) {
            ambientfog$hasSmooth = false;
            ci.cancel();
        }
    }

    /**
     * Runs after the primary render to draw the second store layer. The storyLayerIndex check
     * stops the nested render's own TAIL hook from recursing.
     */
    @Inject(
            method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderSecondStoryLayer(
            int color,
            CloudStatus cloudRenderMode,
            float cloudHeight,
            int cloudDistance,
            Vec3 cameraPos,
            long ticks,
            float tickProgress,
            CallbackInfo ci
    ) {
        if (ambientfog$storyLayerIndex != 0) return;
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds == null || !clouds.storeModeCloud || !clouds.secondStoreModeCloud) return;

        CloudRendererAccessor primaryAccessor = (CloudRendererAccessor) this;
        CloudRendererAccessor secondaryAccessor = (CloudRendererAccessor) (Object) ambientfog$secondaryRenderer;
        CloudRenderer.TextureData primaryTexture = primaryAccessor.ambientfog$getTexture();
        if (primaryTexture == null) return;

        // The secondary draws from the primary's texture, and it is marked for rebuild whenever
        // the primary needs one, so both layers use the same cloud shape.
        secondaryAccessor.ambientfog$setTexture(primaryTexture);
        if (primaryAccessor.ambientfog$getNeedsRebuild()) {
            ambientfog$secondaryRenderer.markForRebuild();
        }

        // Save the primary layer's smoothing state so the second layer's render cannot disturb it.
        boolean primaryHasSmooth = ambientfog$hasSmooth;
        float primaryR = ambientfog$r;
        float primaryG = ambientfog$g;
        float primaryB = ambientfog$b;
        long primaryLastNanos = ambientfog$lastNanos;
        boolean primaryHasFogTintSmooth = ambientfog$hasFogTintSmooth;
        float primaryFogTintR = ambientfog$fogTintR;
        float primaryFogTintG = ambientfog$fogTintG;
        float primaryFogTintB = ambientfog$fogTintB;
        long primaryFogTintLastNanos = ambientfog$fogTintLastNanos;
        boolean primaryHasAutoHazeSmooth = ambientfog$hasAutoHazeSmooth;
        float primaryAutoHazeBlend = ambientfog$autoHazeBlend;
        long primaryAutoHazeLastNanos = ambientfog$autoHazeLastNanos;
        float primaryStorySmoothCellX = ambientfog$storySmoothCellX;
        float primaryStorySmoothCellZ = ambientfog$storySmoothCellZ;
        long primaryStoryCellLastNanos = ambientfog$storyCellLastNanos;
        long primaryStoryPresetBlendGeneration = ambientfog$storyPresetBlendGeneration;

        ambientfog$hasSmooth = primaryHasSmooth;
        ambientfog$r = primaryR;
        ambientfog$g = primaryG;
        ambientfog$b = primaryB;
        ambientfog$lastNanos = primaryLastNanos;
        ambientfog$hasFogTintSmooth = primaryHasFogTintSmooth;
        ambientfog$fogTintR = primaryFogTintR;
        ambientfog$fogTintG = primaryFogTintG;
        ambientfog$fogTintB = primaryFogTintB;
        ambientfog$fogTintLastNanos = primaryFogTintLastNanos;
        ambientfog$hasAutoHazeSmooth = primaryHasAutoHazeSmooth;
        ambientfog$autoHazeBlend = primaryAutoHazeBlend;
        ambientfog$autoHazeLastNanos = primaryAutoHazeLastNanos;
        // Cell-size smoothing is swapped to the second layer's own saved values, because its width
        // and length differ from the primary's.
        ambientfog$storySmoothCellX = ambientfog$secondStorySmoothCellX;
        ambientfog$storySmoothCellZ = ambientfog$secondStorySmoothCellZ;
        ambientfog$storyCellLastNanos = ambientfog$secondStoryCellLastNanos;
        ambientfog$storyPresetBlendGeneration = ambientfog$secondStoryPresetBlendGeneration;
        // From here on, getEnabledCloudSettings returns the second-layer copy, and the ticks hook
        // keeps its incoming value.
        ambientfog$storyLayerIndex = 1;

        try {
            // Prefers the camera position captured at the head of the latest render call, and
            // falls back to the tail's cameraPos argument when none was captured.
            Vec3 secondaryCameraPos = ambientfog$storyCameraPos == null ? cameraPos : ambientfog$storyCameraPos;
            ambientfog$secondaryRenderer.render(color, cloudRenderMode, cloudHeight, cloudDistance, secondaryCameraPos, ticks, tickProgress);
        } finally {
            // The finally block runs even when the nested render throws. It saves the second
            // layer's state, sets the index back to 0 and restores every primary value.
            ambientfog$secondHasSmooth = ambientfog$hasSmooth;
            ambientfog$secondR = ambientfog$r;
            ambientfog$secondG = ambientfog$g;
            ambientfog$secondB = ambientfog$b;
            ambientfog$secondLastNanos = ambientfog$lastNanos;
            ambientfog$secondHasFogTintSmooth = ambientfog$hasFogTintSmooth;
            ambientfog$secondFogTintR = ambientfog$fogTintR;
            ambientfog$secondFogTintG = ambientfog$fogTintG;
            ambientfog$secondFogTintB = ambientfog$fogTintB;
            ambientfog$secondFogTintLastNanos = ambientfog$fogTintLastNanos;
            ambientfog$secondHasAutoHazeSmooth = ambientfog$hasAutoHazeSmooth;
            ambientfog$secondAutoHazeBlend = ambientfog$autoHazeBlend;
            ambientfog$secondAutoHazeLastNanos = ambientfog$autoHazeLastNanos;
            ambientfog$secondStorySmoothCellX = ambientfog$storySmoothCellX;
            ambientfog$secondStorySmoothCellZ = ambientfog$storySmoothCellZ;
            ambientfog$secondStoryCellLastNanos = ambientfog$storyCellLastNanos;
            ambientfog$secondStoryPresetBlendGeneration = ambientfog$storyPresetBlendGeneration;

            ambientfog$storyLayerIndex = 0;
            ambientfog$hasSmooth = primaryHasSmooth;
            ambientfog$r = primaryR;
            ambientfog$g = primaryG;
            ambientfog$b = primaryB;
            ambientfog$lastNanos = primaryLastNanos;
            ambientfog$hasFogTintSmooth = primaryHasFogTintSmooth;
            ambientfog$fogTintR = primaryFogTintR;
            ambientfog$fogTintG = primaryFogTintG;
            ambientfog$fogTintB = primaryFogTintB;
            ambientfog$fogTintLastNanos = primaryFogTintLastNanos;
            ambientfog$hasAutoHazeSmooth = primaryHasAutoHazeSmooth;
            ambientfog$autoHazeBlend = primaryAutoHazeBlend;
            ambientfog$autoHazeLastNanos = primaryAutoHazeLastNanos;
            ambientfog$storySmoothCellX = primaryStorySmoothCellX;
            ambientfog$storySmoothCellZ = primaryStorySmoothCellZ;
            ambientfog$storyCellLastNanos = primaryStoryCellLastNanos;
            ambientfog$storyPresetBlendGeneration = primaryStoryPresetBlendGeneration;
        }
    }

    /**
     * Closing any other renderer also closes the shared secondary. The self check and the flag
     * stop the secondary's own close from re-entering this hook.
     */
    @Inject(method = "close", at = @At("TAIL"))
    private void ambientfog$closeSecondaryRenderer(CallbackInfo ci) {
        if ((Object) this == ambientfog$secondaryRenderer || ambientfog$closingSecondaryRenderer) return;
        ambientfog$closingSecondaryRenderer = true;
        try {
            ambientfog$secondaryRenderer.close();
        } finally {
            ambientfog$closingSecondaryRenderer = false;
        }
    }
}
