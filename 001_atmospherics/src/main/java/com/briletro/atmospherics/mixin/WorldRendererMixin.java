/*
 * Tints the sky, draws a horizon haze ring and draws procedural comets by injecting at three
 * points of the level renderer's sky pass. At the head of the pass the sky colour is blended
 * toward a biome-smoothed night colour. After the sun, moon and stars are drawn, a two-band
 * vertex-coloured haze ring is built. At the tail, comets are drawn in two passes: a main one with
 * tails and cores, then a glow one. All smoothing and timing state lives in static fields that
 * persist between frames and are reset when the level changes or a feature turns off.
 * Configuration is read from AtmosphericsClient.getConfig() each frame, and each settings object
 * is sanitized before use.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.CometSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.HazeSettings;
import com.briletro.atmospherics.config.WeatherSettings;
import com.briletro.atmospherics.mixin.accessor.SkyRenderStateAccessor;
import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;
import com.briletro.atmospherics.util.BiomeBlendUtil;
import com.briletro.atmospherics.util.DayCycleWindowUtil;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class WorldRendererMixin {
    /**
     * Horizontal resolution of the haze ring: appendRingBand emits this many quads around the full
     * circle.
     */
    private static final int AMBIENTFOG_HAZE_SEGMENTS = 64;
    /**
     * Number of slices appendRingGradient splits a band into when its two ends differ in height
     * and alpha.
     */
    private static final int AMBIENTFOG_HAZE_VERTICAL_STEPS = 8;
    /**
     * Upper bound for comet slots; comets.maxConcurrent is clamped to 1..24 before the slot loops
     * run.
     */
    private static final int AMBIENTFOG_MAX_COMET_SLOTS = 24;
    /**
     * Distance from the origin at which each comet's starting point is placed on the sky sphere.
     */
    private static final float AMBIENTFOG_COMET_RADIUS = 96.0f;
    /**
     * Haze smoothing state: the level the values belong to, a seeded flag, and the current eased
     * colour (0..1), strength, heights and radius. ambientfog$resetHaze clears the flag so the
     * next valid frame snaps to its target instead of easing from stale values.
     */
    private static ClientLevel ambientfog$hazeWorld;
    private static boolean ambientfog$hasHazeSmooth;
    private static float ambientfog$hazeR;
    private static float ambientfog$hazeG;
    private static float ambientfog$hazeB;
    private static float ambientfog$hazeStrength;
    private static float ambientfog$hazeBottomY;
    private static float ambientfog$hazeMiddleY;
    private static float ambientfog$hazeTopY;
    private static float ambientfog$hazeRadius;
    /**
     * System.nanoTime of the last haze update, used to compute the per-frame dt for exponential
     * easing.
     */
    private static long ambientfog$hazeLastNanos;

    /**
     * Night-sky smoothing state, parallel to the haze state, except that the channels are kept as
     * floats in the 0..255 range.
     */
    private static ClientLevel ambientfog$nightSkyWorld;
    private static String ambientfog$nightSkyBiomeId;
    private static boolean ambientfog$hasNightSkySmooth;
    private static float ambientfog$nightSkyR;
    private static float ambientfog$nightSkyG;
    private static float ambientfog$nightSkyB;
    private static long ambientfog$nightSkyLastNanos;
    /**
     * Comet weather gate: set while rain or thunder is seen, and a nanoTime deadline before which
     * comets stay hidden.
     */
    private static boolean ambientfog$cometWeatherWasActive;
    private static long ambientfog$cometWeatherSuppressUntilNanos;
    /**
     * Sub-tick clock for comets. Long.MIN_VALUE marks it unseeded, and the tick estimate starts at
     * 50,000,000 ns, one tick at 20 ticks per second.
     */
    private static long ambientfog$lastCometWorldTick = Long.MIN_VALUE;
    private static long ambientfog$lastCometTickNano;
    private static double ambientfog$estimatedCometTickNanos = 1_000_000_000.0D / 20.0D;

    /**
     * Runs before the sky pass draws, so the rewritten sky colour in the render state is what the
     * rest of the pass uses.
     */
    @Inject(
            method = "lambda$addSkyPass$0(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;Lnet/minecraft/client/renderer/SkyRenderer;)V",
            at = @At("HEAD")
    )
    private static void ambientfog$applyNightSkyColor(GpuBufferSlice gpuBufferSlice, SkyRenderState skyRenderState, SkyRenderer skyRenderer, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft client = Minecraft.getInstance();
        // Any missing client, level, config or render state leaves the vanilla sky colour
        // untouched.
        if (cfg == null || cfg.sky == null || client == null || client.level == null || skyRenderState == null) {
            return;
        }

        // sanitize runs before enabled and renderNightSky are read, so out-of-range config values
        // are normalized first.
        cfg.sky.sanitize();
        if (!cfg.sky.enabled || !cfg.sky.renderNightSky) {
            return;
        }

        // Wraps the clock into 0..23999; Java's % keeps the sign, so -1000 becomes -1000 and the
        // correction turns it into 23000.
        long time = client.level.getOverworldClockTime() % 24000;
        if (time < 0) {
            time += 24000;
        }

        // The blend weight is zero until tick 14000, so daytime frames return before any colour
        // work or smoothing happens.
        float mix = ambientfog$getNightFactor(time);

        if (mix <= 0.0f) {
            return;
        }

        SkyRenderStateAccessor acc = (SkyRenderStateAccessor) skyRenderState;
        // The packed sky colour is split so only the RGB channels are blended and the alpha byte
        // is carried through unchanged.
        int baseColor = acc.ambientfog$getSkyColor();
        int baseRgb = baseColor & 0xFFFFFF;
        if (client.player == null) {
            return;
        }

        // The target colour comes from biome samples at the player position and is eased over time
        // by ambientfog$getSmoothedNightSkyColor.
        int nightRgb = ambientfog$getSmoothedNightSkyColor(cfg, client.level, new Vec3(client.player.getX(), client.player.getY(), client.player.getZ()));
        // Per-channel blend from the vanilla colour toward the night colour; with mix 0.5, base
        // red 100 and night red 20, red becomes 60.
        int r = Mth.clamp(Math.round(Mth.lerp(mix, (baseRgb >> 16) & 0xFF, (nightRgb >> 16) & 0xFF)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerp(mix, (baseRgb >> 8) & 0xFF, (nightRgb >> 8) & 0xFF)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerp(mix, baseRgb & 0xFF, nightRgb & 0xFF)), 0, 255);
        int blended = (baseRgb & 0xFF000000) | (r << 16) | (g << 8) | b;
        // The final packed colour takes its alpha byte from the original baseColor and its RGB
        // from the blended channels.
        int finalColor = (baseColor & 0xFF000000) | (blended & 0x00FFFFFF);
        acc.ambientfog$setSkyColor(finalColor);
    }

    /**
     * Runs right after sun, moon and stars are drawn, so the haze ring is layered over them within
     * the same sky pass.
     */
    @Inject(
            method = "lambda$addSkyPass$0(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;Lnet/minecraft/client/renderer/SkyRenderer;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SkyRenderer;renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V", shift = At.Shift.AFTER)
    )
    private static void ambientfog$renderHorizonHazeLayer(GpuBufferSlice gpuBufferSlice, SkyRenderState skyRenderState, SkyRenderer skyRenderer, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft client = Minecraft.getInstance();
        // Each early exit below calls ambientfog$resetHaze, so when haze comes back it starts from
        // its target instead of easing from an old colour.
        if (cfg == null || cfg.sky == null || client == null || client.level == null || client.player == null) {
            ambientfog$resetHaze();
            return;
        }

        cfg.sky.sanitize();
        // fogBlendHorizon at zero or below turns the haze off; above zero it also scales the
        // strength further down.
        if (cfg.sky.fogBlendHorizon <= 0.0f) {
            ambientfog$resetHaze();
            return;
        }

        // A missing haze section is replaced with defaults so sanitize and the enabled check
        // always have an object.
        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();
        if (!cfg.haze.enabled) {
            ambientfog$resetHaze();
            return;
        }

        // A different ClientLevel instance means a new world or dimension, so smoothing restarts
        // rather than carrying values across.
        if (ambientfog$hazeWorld != client.level) {
            ambientfog$resetHaze();
            ambientfog$hazeWorld = client.level;
        }

        // Rain and thunder levels are clamped to 0..1 and later drive both the colour blend and
        // the suppression of twilight effects.
        float rain = Mth.clamp(client.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0f), 0.0f, 1.0f);
        Vec3 playerPosVec = client.player.position();
        // Weather settings resolved for the player's position supply the rain and thunder haze
        // colours and the night darkening amount.
        WeatherSettings weatherSettings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(client.level, playerPosVec);
        weatherSettings.sanitize();

        long time = client.level.getOverworldClockTime() % 24000;
        if (time < 0) {
            time += 24000;
        }
        BlockPos playerPos = BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ());
        String biomeId = BiomeBlendUtil.getBiomeId(client.level, playerPos);
        // Null when biomes are unset or the biome id is empty; that case, or a biome with no haze
        // block, resets and skips the ring.
        BiomeFogSettings current = ambientfog$getCurrentBiomeSettings(cfg, biomeId);

        BiomeFogSettings sampleSource = current;
        if (sampleSource == null || sampleSource.haze == null) {
            ambientfog$resetHaze();
            return;
        }
        sampleSource.sanitize();
        HazeSettings sampleHaze = sampleSource.haze;
        if (!sampleHaze.enabled) {
            ambientfog$resetHaze();
            return;
        }

        int targetDayColor = sampleHaze.color;
        int targetNightColor = sampleHaze.nightColor;
        // days and nights are window factors in 0..1 for the configured day-haze and night-haze
        // time windows.
        float days = DayCycleWindowUtil.factor(time, cfg.hazeTime);
        float nights = DayCycleWindowUtil.factor(time, cfg.nightHazeTime);
        // Twilight takes weight away from night; with nights 1.0 and twilight 0.4 the night weight
        // drops to 0.6.
        float twilightTime = ambientfog$getTwilightTimeFactor(cfg, time);
        nights *= (1.0f - twilightTime);
        // The day strength is also scaled by the day window; with days 0.5, strength 0.8, nights 0
        // and nightStrength 0.3 the result is 0.4.
        float targetStrength = Mth.lerp(nights, sampleHaze.strength * days, sampleHaze.nightStrength);
        float targetBottomY = Mth.lerp(nights, sampleHaze.bottomY, sampleHaze.nightBottomY);
        float targetMiddleY = Mth.lerp(nights, sampleHaze.middleY, sampleHaze.nightMiddleY);
        float targetTopY = Mth.lerp(nights, sampleHaze.topY, sampleHaze.nightTopY);
        float targetRadius = Mth.lerp(nights, sampleHaze.radius, sampleHaze.nightRadius);

        // A horizon fade of 2.0 gives distFade 0.5, so a target strength of 0.4 becomes 0.2 before
        // it is clamped to 0..1.
        float distFade = cfg.sky.fogBlendHorizon / 4.0f;
        // The horizon fade setting scales the haze strength.
        targetStrength = Mth.clamp(targetStrength * distFade, 0.0f, 1.0f);

        // Colours are unpacked to 0..1 floats so all later blends, overlays and smoothing work in
        // normalized space.
        float dayR = ((targetDayColor >> 16) & 0xFF) / 255.0f;
        float dayG = ((targetDayColor >> 8) & 0xFF) / 255.0f;
        float dayB = (targetDayColor & 0xFF) / 255.0f;
        float nightR = ((targetNightColor >> 16) & 0xFF) / 255.0f;
        float nightG = ((targetNightColor >> 8) & 0xFF) / 255.0f;
        float nightB = (targetNightColor & 0xFF) / 255.0f;

        float targetR = Mth.lerp(nights, dayR, nightR);
        float targetG = Mth.lerp(nights, dayG, nightG);
        float targetB = Mth.lerp(nights, dayB, nightB);

        // Rain is blended in first and thunder second, so at equal levels the thunder colour has
        // the final say.
        if (rain > 0.0f) {
            int hazeRainRgb = weatherSettings.rainHazeColor & 0xFFFFFF;
            float hazeRainR = ((hazeRainRgb >> 16) & 0xFF) / 255.0f;
            float hazeRainG = ((hazeRainRgb >> 8) & 0xFF) / 255.0f;
            float hazeRainB = (hazeRainRgb & 0xFF) / 255.0f;
            targetR = Mth.lerp(rain, targetR, hazeRainR);
            targetG = Mth.lerp(rain, targetG, hazeRainG);
            targetB = Mth.lerp(rain, targetB, hazeRainB);
        }
        if (thunder > 0.0f) {
            int hazeThunderRgb = weatherSettings.thunderHazeColor & 0xFFFFFF;
            float hazeThunderR = ((hazeThunderRgb >> 16) & 0xFF) / 255.0f;
            float hazeThunderG = ((hazeThunderRgb >> 8) & 0xFF) / 255.0f;
            float hazeThunderB = (hazeThunderRgb & 0xFF) / 255.0f;
            targetR = Mth.lerp(thunder, targetR, hazeThunderR);
            targetG = Mth.lerp(thunder, targetG, hazeThunderG);
            targetB = Mth.lerp(thunder, targetB, hazeThunderB);
        }

        // Night darkening applies only while some weather is present; with nights 0.8 and
        // darkening 0.5 each channel keeps 60%.
        if (rain > 0.0f || thunder > 0.0f) {
            float nightDark = nights * weatherSettings.hazeNightColorDarkening;
            if (nightDark > 0.0f) {
                float keep = 1.0f - nightDark;
                targetR *= keep;
                targetG *= keep;
                targetB *= keep;
            }
        }

        // The stronger of rain and thunder is used to fade out the violet and twilight tints in
        // bad weather.
        float weatherFactor = Math.max(rain, thunder);
        weatherFactor = Mth.clamp(weatherFactor, 0.0f, 1.0f);

        // The violet weight is boosted by 1.35 and capped at 1, so a window factor of 0.6 in clear
        // weather pulls the colour 81% toward violet.
        float violetFactor = ambientfog$getVioletHazeTimeFactor(cfg, time);
        violetFactor *= (1.0f - weatherFactor);
        if (violetFactor > 0.0f) {
            violetFactor = Mth.clamp(violetFactor * 1.35f, 0.0f, 1.0f);
            int violetRgb = ambientfog$getVioletHazeColor();
            float violetR = ((violetRgb >> 16) & 0xFF) / 255.0f;
            float violetG = ((violetRgb >> 8) & 0xFF) / 255.0f;
            float violetB = (violetRgb & 0xFF) / 255.0f;
            targetR = Mth.lerp(violetFactor, targetR, violetR);
            targetG = Mth.lerp(violetFactor, targetG, violetG);
            targetB = Mth.lerp(violetFactor, targetB, violetB);
        }

        // The twilight tint depends on both time and where the player looks, so it is strongest
        // when facing the sun near the horizon.
        float twilightTint = ambientfog$getTwilightLookTint(client, cfg, time);
        twilightTint *= (1.0f - weatherFactor);
        if (twilightTint > 0.0f) {
            float boosted = Mth.clamp(twilightTint * 1.85f, 0.0f, 1.0f);
            int twilightRgb = ambientfog$getTwilightHazeColor();
            float twR = ((twilightRgb >> 16) & 0xFF) / 255.0f;
            float twG = ((twilightRgb >> 8) & 0xFF) / 255.0f;
            float twB = (twilightRgb & 0xFF) / 255.0f;
            // The twilight colour is first added on top, which brightens, and then pulled toward
            // directly, so the result leans to the pure tint instead of washing toward white.
            targetR = ambientfog$overlayAdd(targetR, twR, boosted);
            targetG = ambientfog$overlayAdd(targetG, twG, boosted);
            targetB = ambientfog$overlayAdd(targetB, twB, boosted);

            // The pull is capped at 0.85, so at least 15% of the brightened colour always
            // survives.
            float tintPull = Mth.clamp(boosted * 0.85f, 0.0f, 0.85f);
            targetR = Mth.lerp(tintPull, targetR, twR);
            targetG = Mth.lerp(tintPull, targetG, twG);
            targetB = Mth.lerp(tintPull, targetB, twB);
        }

        // Only the bottom height is converted to be relative to the player's Y; middle and top get
        // just the configured offset.
        float yOffset = cfg.hazeYOffset;
        float targetRelBottomY = targetBottomY + yOffset - (float) client.player.getY();
        targetMiddleY += yOffset;
        targetTopY += yOffset;

        // A twilight tint above 0.01 requests a shorter colour time constant, so the colour
        // follows the view direction quickly while heights still ease slowly.
        float[] smoothHaze = ambientfog$getSmoothedHaze(
            cfg,
            biomeId,
            targetR,
            targetG,
            targetB,
            targetStrength,
            targetRelBottomY,
            targetMiddleY,
            targetTopY,
            targetRadius,
            twilightTint > 0.01f
        );

        // The smoothed colour is converted back to 0..255 bytes shared by every vertex of the
        // ring.
        int hazeR = Mth.clamp(Math.round(smoothHaze[0] * 255f), 0, 255);
        int hazeG = Mth.clamp(Math.round(smoothHaze[1] * 255f), 0, 255);
        int hazeB = Mth.clamp(Math.round(smoothHaze[2] * 255f), 0, 255);

        // Alpha scales with smoothed strength; at strength 0.6 the first edge gets alpha 81 and
        // the shared edge gets alpha 153.
        int alphaTop = Mth.clamp((int) (135f * smoothHaze[3]), 0, 180);
        int alphaMiddle = Mth.clamp((int) (255f * smoothHaze[3]), 0, 255);
        // The edge at smoothed element 6 always has zero alpha, so the second band fades out
        // completely.
        int alphaBottom = 0;

        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // The ring is two stacked gradient bands: element 4 to element 5 rises to the strongest
        // alpha, then element 5 to element 6 fades to zero, all at the smoothed radius.
        ambientfog$appendRingGradient(buffer, smoothHaze[4], alphaTop, smoothHaze[5], alphaMiddle, smoothHaze[7], hazeR, hazeG, hazeB);
        ambientfog$appendRingGradient(buffer, smoothHaze[5], alphaMiddle, smoothHaze[6], alphaBottom, smoothHaze[7], hazeR, hazeG, hazeB);

        // The finally block closes the built mesh even if drawing throws, so its buffer memory is
        // released every frame.
        MeshData builtBuffer = null;
        try {
            builtBuffer = buffer.build();
            if (builtBuffer != null) {
                RenderTypes.debugQuads().draw(builtBuffer);
            }
        } finally {
            if (builtBuffer != null) {
                builtBuffer.close();
            }
        }
    }

    /**
     * Runs at the end of the sky pass so the comets are drawn over the sky, the celestial bodies
     * and the haze ring.
     */
    @Inject(
            method = "lambda$addSkyPass$0(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;Lnet/minecraft/client/renderer/SkyRenderer;)V",
            at = @At("TAIL")
    )
    private static void ambientfog$renderCometLayer(GpuBufferSlice gpuBufferSlice, SkyRenderState skyRenderState, SkyRenderer skyRenderer, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) {
            return;
        }

        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return;
        }
        // A missing comets section is replaced with defaults before it is sanitized and checked.
        if (cfg.comets == null) {
            cfg.comets = new CometSettings();
        }
        cfg.comets.sanitize();
        CometSettings comets = cfg.comets;
        if (!comets.enabled) {
            return;
        }

        long time = client.level.getOverworldClockTime() % 24000;
        if (time < 0) {
            time += 24000;
        }
        // Comets only appear once the night factor passes 0.001, after tick 14000, and stop after
        // tick 22000.
        float night = ambientfog$getNightFactor(time);
        if (night <= 0.001f) {
            return;
        }

        float rain = Mth.clamp(client.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0f), 0.0f, 1.0f);

        // While any weather is active, the hide deadline is pushed to now plus 3 s every frame. On
        // the first clear frame it is pushed once more, so comets stay hidden for 3 s after the
        // weather ends.
        long nowNano = System.nanoTime();
        boolean weatherActive = client.level.isRaining() || client.level.isThundering() || rain > 0.0f || thunder > 0.0f;
        if (weatherActive) {
            ambientfog$cometWeatherWasActive = true;
            ambientfog$cometWeatherSuppressUntilNanos = Math.max(ambientfog$cometWeatherSuppressUntilNanos, nowNano + 3_000_000_000L);
            return;
        }
        if (ambientfog$cometWeatherWasActive) {
            ambientfog$cometWeatherWasActive = false;
            ambientfog$cometWeatherSuppressUntilNanos = Math.max(ambientfog$cometWeatherSuppressUntilNanos, nowNano + 3_000_000_000L);
        }
        if (nowNano < ambientfog$cometWeatherSuppressUntilNanos) {
            return;
        }
        float baseAlpha = Mth.clamp(night, 0.0f, 1.0f);

        if (baseAlpha <= 0.01f) {
            return;
        }

        // Fractional game time keeps comet motion smooth between 20 Hz ticks; every call to
        // appendComet this frame shares this t.
        long gameTime = client.level.getGameTime();
        double cometTickProgress = ambientfog$subTickProgress(gameTime);
        double t = gameTime + cometTickProgress;

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // maxConcurrent 0 still yields one slot, and values above 24 are capped.
        int slots = Mth.clamp(comets.maxConcurrent, 1, AMBIENTFOG_MAX_COMET_SLOTS);
        int emitted = 0;
        for (int slot = 0; slot < slots; slot++) {
            // The first pass writes tails and cores into the main buffer only and counts how many
            // slots produced a visible comet.
            emitted += ambientfog$appendComet(buffer, null, t, slot, baseAlpha, comets);
        }

        MeshData builtBuffer = null;
        MeshData glowBuffer = null;
        try {
            builtBuffer = buffer.build();
            if (builtBuffer != null) {
                RenderTypes.debugQuads().draw(builtBuffer);
            }
            // The glow pass runs only if some comet was visible. Because appendComet is
            // deterministic for the same t and slot, it places the glow on exactly the same heads,
            // and it is drawn after the cores.
            if (emitted > 0) {
                BufferBuilder glowOnly = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                for (int slot = 0; slot < slots; slot++) {
                    ambientfog$appendComet(null, glowOnly, t, slot, baseAlpha, comets);
                }
                glowBuffer = glowOnly.build();
                if (glowBuffer != null) {
                    RenderTypes.debugQuads().draw(glowBuffer);
                }
            }
        } finally {
            if (builtBuffer != null) {
                builtBuffer.close();
            }
            if (glowBuffer != null) {
                glowBuffer.close();
            }
        }
    }

    /**
     * Returns null for a missing biome map or an empty or null id; otherwise the settings come
     * from BiomeBlendUtil.resolveSettings.
     */
    private static BiomeFogSettings ambientfog$getCurrentBiomeSettings(FogConfig cfg, String biomeId) {
        if (cfg == null || cfg.biomes == null || biomeId == null || biomeId.isEmpty()) {
            return null;
        }
        return BiomeBlendUtil.resolveSettings(cfg, biomeId);
    }

    /**
     * Eases the haze values toward their targets with frame-rate-independent exponential smoothing
     * and returns a snapshot: 0..2 colour, 3 strength, 4 bottom, 5 middle, 6 top, 7 radius.
     */
    private static float[] ambientfog$getSmoothedHaze(FogConfig cfg, String biomeId, float targetR, float targetG, float targetB, float targetStrength, float targetRelBottomY, float targetMiddleY, float targetTopY, float targetRadius, boolean fastTwilightColor) {
        long now = System.nanoTime();
        // The first call after a reset copies the targets directly, so no fade runs from zeroed
        // fields.
        if (!ambientfog$hasHazeSmooth) {
            ambientfog$hazeR = targetR;
            ambientfog$hazeG = targetG;
            ambientfog$hazeB = targetB;
            ambientfog$hazeStrength = targetStrength;
            ambientfog$hazeBottomY = targetRelBottomY;
            ambientfog$hazeMiddleY = targetMiddleY;
            ambientfog$hazeTopY = targetTopY;
            ambientfog$hazeRadius = targetRadius;
            ambientfog$hazeLastNanos = now;
            ambientfog$hasHazeSmooth = true;
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            ambientfog$hazeR = targetR;
            ambientfog$hazeG = targetG;
            ambientfog$hazeB = targetB;
            ambientfog$hazeStrength = targetStrength;
            ambientfog$hazeBottomY = targetRelBottomY;
            ambientfog$hazeMiddleY = targetMiddleY;
            ambientfog$hazeTopY = targetTopY;
            ambientfog$hazeRadius = targetRadius;
            ambientfog$hazeLastNanos = now;
        } else {
            // dt is clamped to 0..0.5 s, so a long stall or pause can move the values at most one
            // 0.5 s step closer.
            float dt = Math.max(0.0f, Math.min(0.5f, (now - ambientfog$hazeLastNanos) / 1_000_000_000f));
            ambientfog$hazeLastNanos = now;

            float mult = AtmosphericsClient.getPresetBlendTauMultiplier();
            // Time constants are clamped to 0.05..2 s, scaled by the preset multiplier, then
            // clamped again to 0.05..12 s; for example 1.5 s times 4 becomes 6 s.
            float tauColor = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
            float tauDistance = cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f);
            tauColor *= mult;
            tauDistance *= mult;
            tauColor = Mth.clamp(tauColor, 0.05f, 12.0f);
            tauDistance = Mth.clamp(tauDistance, 0.05f, 12.0f);

            // With dt 0.016 s and tau 2 s, alpha is about 0.008, so each frame covers under 1% of
            // the remaining gap.
            float aColor = ambientfog$expAlpha(dt, tauColor);
            // Fast twilight mode uses 28% of tau with a floor of 0.12 s (2 s gives 0.56 s) and
            // keeps whichever alpha is larger.
            if (fastTwilightColor) {
                float twilightColorTau = Math.max(0.12f, tauColor * 0.28f);
                aColor = Math.max(aColor, ambientfog$expAlpha(dt, twilightColorTau));
            }
            float aDistance = ambientfog$expAlpha(dt, tauDistance);

            ambientfog$hazeR = Mth.lerp(aColor, ambientfog$hazeR, targetR);
            ambientfog$hazeG = Mth.lerp(aColor, ambientfog$hazeG, targetG);
            ambientfog$hazeB = Mth.lerp(aColor, ambientfog$hazeB, targetB);
            ambientfog$hazeStrength = Mth.lerp(aDistance, ambientfog$hazeStrength, targetStrength);
            ambientfog$hazeBottomY = Mth.lerp(aDistance, ambientfog$hazeBottomY, targetRelBottomY);
            ambientfog$hazeMiddleY = Mth.lerp(aDistance, ambientfog$hazeMiddleY, targetMiddleY);
            ambientfog$hazeTopY = Mth.lerp(aDistance, ambientfog$hazeTopY, targetTopY);
            ambientfog$hazeRadius = Mth.lerp(aDistance, ambientfog$hazeRadius, targetRadius);
        }
        return new float[]{
            ambientfog$hazeR,
            ambientfog$hazeG,
            ambientfog$hazeB,
            ambientfog$hazeStrength,
            ambientfog$hazeBottomY,
            ambientfog$hazeMiddleY,
            ambientfog$hazeTopY,
            ambientfog$hazeRadius
        };
    }

    /**
     * Returns 0..1: the twilight window factor, times how closely the view faces the sun, times
     * how level the view is, times 0.85.
     */
    private static float ambientfog$getTwilightLookTint(Minecraft client, FogConfig cfg, long time) {
        if (client == null || client.level == null || client.player == null) {
            return 0.0f;
        }

        float timeFactor = ambientfog$getTwilightTimeFactor(cfg, time);
        if (timeFactor <= 0.0f) {
            return 0.0f;
        }

        Vec3 look = client.player.getLookAngle().normalize();
        // The sun direction rotates in the XY plane: tick 0 gives (1,0,0), tick 6000 gives
        // straight up (0,1,0), and tick 12000 gives (-1,0,0).
        float phase = (time / 24000.0f) * (float) (Math.PI * 2.0) - (float) (Math.PI / 2.0);
        Vec3 sunDir = new Vec3(-Mth.sin(phase), Mth.cos(phase), 0.0).normalize();

        // Looking away from the sun gives 0. A level view keeps full weight while looking straight
        // up or down gives 0; for example look.y 0.5 halves the factor.
        float towardSun = (float) Math.max(0.0, look.dot(sunDir));
        float horizonBias = Mth.clamp(1.0f - Math.abs((float) look.y), 0.0f, 1.0f);
        float directional = towardSun * horizonBias;

        return Mth.clamp(timeFactor * directional * 0.85f, 0.0f, 1.0f);
    }

    /**
     * Combines the sunset and sunrise windows by taking the larger factor, so either twilight
     * triggers the effect.
     */
    private static float ambientfog$getTwilightTimeFactor(FogConfig cfg, long time) {
        if (cfg == null) {
            return 0.0f;
        }
        float sunset = DayCycleWindowUtil.factor(time, cfg.twilightSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(time, cfg.twilightSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * Same combination as the twilight factor, using the violet haze windows instead.
     */
    private static float ambientfog$getVioletHazeTimeFactor(FogConfig cfg, long time) {
        if (cfg == null) {
            return 0.0f;
        }
        float sunset = DayCycleWindowUtil.factor(time, cfg.violetHazeSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(time, cfg.violetHazeSunriseTime);
        return Math.max(sunset, sunrise);
    }

    private static boolean ambientfog$isNight(long time) {
        return time >= 13000 && time < 23000;
    }

    /**
     * Eases 0 to 1 from tick 14000 to 16000, stays at 1 through 22000, and returns 0 after that;
     * tick 15000 gives 0.5.
     */
    private static float ambientfog$getNightFactor(long time) {
        if (time < 14000) {
            return 0.0f;
        }
        if (time < 16000) {
            return ambientfog$smoothstep(14000, 16000, time);
        }
        if (time <= 22000) {
            return 1.0f;
        }
        return 0.0f;
    }

    /**
     * Hermite smoothstep with the input clamped to the edge range; for example x halfway between
     * the edges gives 0.5, and x a quarter of the way gives 0.15625.
     */
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Builds one comet for a slot at time t and returns 1 if it is visible in this cycle, else 0.
     * Everything about it comes from a seed fixed per cycle and slot, so repeated calls with the
     * same t reproduce it exactly. A null buffer skips the tail and core, and a null glowBuffer
     * skips the glow.
     */
    private static int ambientfog$appendComet(BufferBuilder buffer, BufferBuilder glowBuffer, double t, int slot, float baseAlpha, CometSettings comets) {
        float spawnRate = Mth.clamp(comets.spawnRate, 0.30f, 3.0f);
        float speedMul = Mth.clamp(comets.speed, 0.25f, 3.0f);
        float sizeMul = Mth.clamp(comets.size, 0.35f, 2.2f);
        float tailMul = Mth.clamp(comets.tailLength, 0.50f, 3.0f);
        float brightnessMul = Mth.clamp(comets.brightness, 0.20f, 1.0f);

        // Each slot is shifted by 47 ticks so slots do not all start their cycles together.
        double cycleT = t + slot * 47.0;
        int periodBase = 300;
        // spawnRate 1.0 gives a 300-tick period, 3.0 gives 100, and 0.3 gives 1000; the floor of
        // 72 only matters above the clamp's range.
        int period = Math.max(72, Math.round(periodBase / spawnRate));
        long cycle = (long) Math.floor(cycleT / period);
        // The cycle index and slot are mixed into one seed, so every random choice below stays
        // fixed for the whole cycle.
        long cycleSeed = ambientfog$mix64(cycle * 0x9E3779B97F4A7C15L + slot * 0xD1B54A32D192ED03L);

        // Active duration is 54..80 ticks; the floor of 24 never binds with these ranges.
        int activeTicks = Math.max(24, Math.round(54.0f + ambientfog$rand01(cycleSeed ^ 0x1F123BB5CAFE77L) * 26.0f));
        int fadeOutTicks = 10;
        // The last 12% of each period, at least 8 ticks, is kept empty; a 300-tick period allows
        // at most 264 visible ticks.
        int maxVisibleTicks = period - Math.max(8, Math.round(period * 0.12f));
        int visibleTicks = Mth.clamp(activeTicks + fadeOutTicks, 28, maxVisibleTicks);
        // tc is the position inside the current cycle; the wrap keeps it within 0..period if
        // floating-point rounding lands it outside.
        double tc = cycleT - (double) cycle * period;
        if (tc < 0.0 || tc >= period) {
            // Wrap defensively in case of large time jumps/frame stalls.
            tc = ((tc % period) + period) % period;
        }
        // Past the visible window the slot stays dark until the next cycle begins.
        if (tc >= visibleTicks) {
            return 0;
        }
        // Not every cycle spawns a comet; spawnRate 1.0 gives a 55% chance, and 3.0 reaches the
        // 0.95 cap.
        float spawnChance = Mth.clamp(0.35f + spawnRate * 0.20f, 0.35f, 0.95f);
        if (ambientfog$rand01(cycleSeed ^ 0x6A09E667F3BCC909L) > spawnChance) {
            return 0;
        }

        // life runs 0..1 across the visible window; for visibleTicks 65 and tc 32, life is 0.5.
        float life = (float) (tc / Math.max(1.0, visibleTicks - 1.0));
        life = Mth.clamp(life, 0.0f, 1.0f);
        float motionT = life;
        // Life offset used to sample the local flight direction.
        float approxTicksForTravel = Math.max(20.0f, visibleTicks * 1.6f);
        float dt = 1.0f / approxTicksForTravel;
        // Start azimuth is -170..170 degrees and start elevation is 24..78 degrees above the
        // horizon, so every comet begins high in the sky.
        float azStartDeg = ambientfog$randRange(cycleSeed ^ 0xBADC0FFEE0DDF00DL, -170.0f, 170.0f);
        float elStartDeg = ambientfog$randRange(cycleSeed ^ 0xC001D00D55AA77L, 24.0f, 78.0f);
        float travelDistance = ambientfog$randRange(cycleSeed ^ 0xF00DFACE44332211L, 120.0f, 180.0f);
        // The flight direction lies in the XY plane: angle 0 moves along +X, and 90 moves straight
        // down.
        float flightAngleDeg = Mth.clamp(comets.flightAngle, -180.0f, 180.0f);
        Vec3 start = ambientfog$dirFromSpherical(azStartDeg, elStartDeg);
        Vec3 startPos = start.scale(AMBIENTFOG_COMET_RADIUS);
        Vec3 flightDir = ambientfog$cometFlightMotion(flightAngleDeg);
        // The fallback distance is extended toward the horizon for falling or level flight and
        // then multiplied by speed, so higher speed covers more sky within the same lifetime.
        travelDistance = ambientfog$cometTravelDistanceToHorizon(startPos, flightDir, travelDistance) * speedMul;
        Vec3 headPos = startPos.add(flightDir.scale(travelDistance * motionT));
        Vec3 headDir = headPos.normalize();

        // The local motion direction comes from positions just before and after the head; if they
        // coincide it falls back to the flight direction.
        float t0 = Math.max(0.0f, motionT - dt);
        float t1 = Math.min(1.0f, motionT + dt);
        Vec3 p0 = startPos.add(flightDir.scale(travelDistance * t0));
        Vec3 p1 = startPos.add(flightDir.scale(travelDistance * t1));
        Vec3 motion = p1.subtract(p0).normalize();
        if (motion.lengthSqr() < 1.0e-5) {
            motion = flightDir;
        }

        // side is perpendicular to both the motion and the view ray to the head, so tail quads
        // face the camera; when they are parallel a horizontal fallback is used.
        Vec3 side = motion.cross(headDir).normalize();
        if (side.lengthSqr() < 1.0e-5) {
            side = new Vec3(headDir.z, 0.0, -headDir.x).normalize();
            if (side.lengthSqr() < 1.0e-5) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
        }

        // Colour preset 3 is resolved to one of the fixed presets per cycle; the core uses the
        // head end (t=0) of the preset's gradient.
        int colorPreset = comets.colorPreset;
        int resolvedPreset = ambientfog$resolveCometColorMode(colorPreset, cycleSeed);
        int[] coreColor = ambientfog$getCometColorAt(resolvedPreset, 0.0f);
        int cr = coreColor[0];
        int cg = coreColor[1];
        int cb = coreColor[2];

        // The comet fades in over the first 16% of life and out over the last 6%; the alpha gains
        // 20% and is capped at 1.
        float fadeIn = ambientfog$smoothstep(0.00f, 0.16f, life);
        float fadeOut = 1.0f - ambientfog$smoothstep(0.94f, 1.0f, life);
        float lifeFade = Mth.clamp(fadeIn * fadeOut, 0.0f, 1.0f);
        float alpha = Mth.clamp(baseAlpha * lifeFade * 1.20f * brightnessMul, 0.0f, 1.0f);
        // Over the last 12% of life the head shrinks to 35% of its size.
        float headShrink = ambientfog$smoothstep(0.88f, 1.00f, life);
        float sizePulse = Mth.lerp(headShrink, 1.0f, 0.35f);

        // Tail length is 8..16 units times tailMul; it grows over 2%..30% of life and collapses
        // over the last 12%.
        float tailLength = ambientfog$randRange(cycleSeed ^ 0x9988776655443322L, 8.0f, 16.0f) * tailMul;
        float headWidth = ambientfog$randRange(cycleSeed ^ 0x1234432112344321L, 0.18f, 0.34f) * sizeMul * sizePulse;
        float outerHeadWidth = headWidth * 2.10f;
        float tailGrow = ambientfog$smoothstep(0.02f, 0.30f, life);
        float tailEndFade = 1.0f - ambientfog$smoothstep(0.88f, 1.0f, life);
        // tipFade rises with life, so later in flight more of the tail's far end is faded out.
        float tailTipFade = ambientfog$smoothstep(0.0f, 1.0f, life);
        float tailLengthNow = tailLength * tailGrow * tailEndFade;

        // Very short tails are skipped. The inner tail fades from full alpha to at most 40, and
        // the outer tail is 2.1 times wider, dimmer, and fades to zero.
        if (buffer != null && tailLengthNow > 0.06f) {
            ambientfog$appendCometTail(buffer, headPos, motion, side, tailLengthNow, headWidth, headWidth * 0.18f, resolvedPreset, Mth.clamp((int) (alpha * 255f), 0, 255), Mth.clamp((int) (alpha * 22f), 0, 40), tailTipFade);
            ambientfog$appendCometTail(buffer, headPos, motion, side, tailLengthNow, outerHeadWidth, outerHeadWidth * 0.24f, resolvedPreset, Mth.clamp((int) (alpha * 136f), 0, 170), 0, tailTipFade);
        }

        // up completes a frame with side around the view ray; the fixed world-up fallback covers
        // degenerate cross products.
        Vec3 up = headDir.cross(side).normalize();
        if (up.lengthSqr() < 1.0e-5) {
            up = new Vec3(0.0, 1.0, 0.0);
        }
        // Each comet gets its own flicker phase from time, slot and seed, so glows do not pulse in
        // sync.
        float burnPhase = (float) (t * 0.62 + slot * 1.91 + ambientfog$rand01(cycleSeed ^ 0x51F15EEDBEEFL) * (float) (Math.PI * 2.0));
        // motion is passed as the glow's side axis and side as its up axis, so the flattened glow
        // ellipse stretches along the direction of travel.
        if (glowBuffer != null) {
            ambientfog$appendCoreGlow(glowBuffer, headPos, motion, side, headWidth, cr, cg, cb, alpha, burnPhase);
        }
        if (buffer != null) {
            ambientfog$appendCometCore(buffer, headPos, side, up, headWidth, cr, cg, cb, alpha);
        }
        return 1;
    }

    /**
     * Splits the tail into 7 quads from head to tip, interpolating width, alpha and preset colour
     * along s in 0..1; segments whose two ends both round to zero alpha are skipped.
     */
    private static void ambientfog$appendCometTail(BufferBuilder buffer, Vec3 headPos, Vec3 motion, Vec3 side, float tailLength, float headWidth, float tailWidth, int preset, int alphaHead, int alphaTail, float tipFade) {
        int segments = 7;
        for (int i = 0; i < segments; i++) {
            float s0 = i / (float) segments;
            float s1 = (i + 1) / (float) segments;
            Vec3 p0 = headPos.subtract(motion.scale(tailLength * s0));
            Vec3 p1 = headPos.subtract(motion.scale(tailLength * s1));
            float w0 = Mth.lerp(s0, headWidth, tailWidth);
            float w1 = Mth.lerp(s1, headWidth, tailWidth);
            float a0B = Mth.lerp(s0, alphaHead, alphaTail);
            float a1B = Mth.lerp(s1, alphaHead, alphaTail);
            float fade0 = ambientfog$getCometTipFade(s0, tipFade);
            float fade1 = ambientfog$getCometTipFade(s1, tipFade);
            int a0 = Mth.clamp((int) (a0B * fade0), 0, 255);
            int a1 = Mth.clamp((int) (a1B * fade1), 0, 255);
            if (a0 <= 0 && a1 <= 0) {
                continue;
            }
            int[] c0 = ambientfog$getCometColorAt(preset, s0);
            int[] c1 = ambientfog$getCometColorAt(preset, s1);
            int r0 = c0[0];
            int g0 = c0[1];
            int b0 = c0[2];
            int r1 = c1[0];
            int g1 = c1[1];
            int b1 = c1[2];
            ambientfog$appendTrailQuadGradient(buffer, p0, p1, side, w0, w1, r0, g0, b0, r1, g1, b1, a0, a1);
        }
    }

    private static float ambientfog$burnAlphaPulse(float burnPhase, int segment, float tailT) {
        // Keep the bright core mostly uniform, and let only the far tail gently "breathe".
        float farTailMask = tailT * tailT;
        float burning = 0.5f + 0.5f * Mth.sin(burnPhase * 1.35f + segment * 2.17f);
        return Mth.lerp(farTailMask * 0.28f, 1.0f, 0.78f + burning * 0.35f);
    }

    /**
     * Maps tail position s to an alpha multiplier. With tipFade 0.5 the fade starts at s 0.5 and
     * reaches zero at s 0.75, so the last segments vanish while those near the head stay at full.
     */
    private static float ambientfog$getCometTipFade(float s, float tipFade) {
        float fade = Mth.clamp(tipFade, 0.0f, 1.0f);
        if (fade <= 0.0f) {
            return 1.0f;
        }
        // Fade only the far intermediate segments, keep head segments stable.
        float start = 1.0f - fade;
        float window = 0.25f;
        return 1.0f - ambientfog$smoothstep(start, Math.min(1.0f, start + window), s);
    }

    private static void ambientfog$appendTrailQuad(BufferBuilder buffer, Vec3 headPos, Vec3 tailPos, Vec3 side, float headWidth, float tailWidth, int r, int g, int b, int aHead, int aTail) {
        Vec3 h0 = headPos.add(side.scale(headWidth));
        Vec3 h1 = headPos.subtract(side.scale(headWidth));
        Vec3 t0 = tailPos.subtract(side.scale(tailWidth));
        Vec3 t1 = tailPos.add(side.scale(tailWidth));
        buffer.addVertex((float) h0.x, (float) h0.y, (float) h0.z).setColor(r, g, b, aHead);
        buffer.addVertex((float) h1.x, (float) h1.y, (float) h1.z).setColor(r, g, b, aHead);
        buffer.addVertex((float) t0.x, (float) t0.y, (float) t0.z).setColor(r, g, b, aTail);
        buffer.addVertex((float) t1.x, (float) t1.y, (float) t1.z).setColor(r, g, b, aTail);
    }

    /**
     * Vertices go +side and -side at the head, then -side and +side at the tail, so the four
     * corners go around the quad in order; head colour and alpha apply to the first two corners,
     * tail values to the last two.
     */
    private static void ambientfog$appendTrailQuadGradient(BufferBuilder buffer, Vec3 headPos, Vec3 tailPos, Vec3 side, float headWidth, float tailWidth, int r0, int g0, int b0, int r1, int g1, int b1, int aHead, int aTail) {
        Vec3 h0 = headPos.add(side.scale(headWidth));
        Vec3 h1 = headPos.subtract(side.scale(headWidth));
        Vec3 t0 = tailPos.subtract(side.scale(tailWidth));
        Vec3 t1 = tailPos.add(side.scale(tailWidth));
        buffer.addVertex((float) h0.x, (float) h0.y, (float) h0.z).setColor(r0, g0, b0, aHead);
        buffer.addVertex((float) h1.x, (float) h1.y, (float) h1.z).setColor(r0, g0, b0, aHead);
        buffer.addVertex((float) t0.x, (float) t0.y, (float) t0.z).setColor(r1, g1, b1, aTail);
        buffer.addVertex((float) t1.x, (float) t1.y, (float) t1.z).setColor(r1, g1, b1, aTail);
    }

    private static void ambientfog$appendCoreSquare(BufferBuilder buffer, Vec3 center, Vec3 axisA, Vec3 axisB, float half, int r, int g, int b, int a) {
        Vec3 da = axisA.scale(half);
        Vec3 db = axisB.scale(half);
        Vec3 v0 = center.add(da).add(db);
        Vec3 v1 = center.subtract(da).add(db);
        Vec3 v2 = center.subtract(da).subtract(db);
        Vec3 v3 = center.add(da).subtract(db);
        buffer.addVertex((float) v0.x, (float) v0.y, (float) v0.z).setColor(r, g, b, a);
        buffer.addVertex((float) v1.x, (float) v1.y, (float) v1.z).setColor(r, g, b, a);
        buffer.addVertex((float) v2.x, (float) v2.y, (float) v2.z).setColor(r, g, b, a);
        buffer.addVertex((float) v3.x, (float) v3.y, (float) v3.z).setColor(r, g, b, a);
    }

    /**
     * Stacks three diamonds: a wide one in the comet colour, a smaller core pushed 72% toward
     * white with red forced to 255, and a small white highlight offset up and toward -side.
     */
    private static void ambientfog$appendCometCore(BufferBuilder buffer, Vec3 center, Vec3 side, Vec3 up, float headWidth, int colorR, int colorG, int colorB, float alpha) {
        int hotR = 255;
        int hotG = Mth.clamp((int) Mth.lerp(0.72f, colorG, 255.0f), 0, 255);
        int hotB = Mth.clamp((int) Mth.lerp(0.72f, colorB, 255.0f), 0, 255);

        int coreA = Mth.clamp((int) (alpha * 255f), 0, 255);
        int glowEdgeA = Mth.clamp((int) (alpha * 185f), 0, 230);
        int midA = Mth.clamp((int) (alpha * 235f), 0, 255);

        ambientfog$appendCoreDiamond(buffer, center, side, up, headWidth * 1.25f, headWidth * 1.55f, colorR, colorG, colorB, glowEdgeA);
        ambientfog$appendCoreDiamond(buffer, center.add(up.scale(headWidth * 0.05f)), side, up, headWidth * 0.72f, headWidth * 0.95f, hotR, hotG, hotB, coreA);
        ambientfog$appendCoreDiamond(buffer, center.add(up.scale(headWidth * 0.22f)).subtract(side.scale(headWidth * 0.10f)), side, up, headWidth * 0.22f, headWidth * 0.34f, 255, 255, 255, midA);
    }

    /**
     * Emits one quad with corners at top, right, bottom and left around the center, all in a
     * single flat colour.
     */
    private static void ambientfog$appendCoreDiamond(BufferBuilder buffer, Vec3 center, Vec3 side, Vec3 up, float sideHalf, float upHalf, int r, int g, int b, int a) {
        Vec3 top = center.add(up.scale(upHalf));
        Vec3 right = center.add(side.scale(sideHalf));
        Vec3 bottom = center.subtract(up.scale(upHalf));
        Vec3 left = center.subtract(side.scale(sideHalf));

        buffer.addVertex((float) top.x, (float) top.y, (float) top.z).setColor(r, g, b, a);
        buffer.addVertex((float) right.x, (float) right.y, (float) right.z).setColor(r, g, b, a);
        buffer.addVertex((float) bottom.x, (float) bottom.y, (float) bottom.z).setColor(r, g, b, a);
        buffer.addVertex((float) left.x, (float) left.y, (float) left.z).setColor(r, g, b, a);
    }

    /**
     * Builds five concentric elliptical rings out to 14.5 times headWidth, with alpha stepping
     * down to zero at the edge. Two sine waves from burnPhase drive brightness (0.74..1.08) and
     * size (0.92..1.11), so the glow flickers and breathes.
     */
    private static void ambientfog$appendCoreGlow(BufferBuilder buffer, Vec3 center, Vec3 side, Vec3 up, float headWidth, int colorR, int colorG, int colorB, float baseAlpha, float burnPhase) {
        float flickerWave = 0.5f + 0.5f * Mth.sin(burnPhase);
        float microFlick = 0.5f + 0.5f * Mth.sin(burnPhase * 2.73f + 1.4f);
        float flicker = Mth.clamp(0.82f + flickerWave * 0.20f + microFlick * 0.08f, 0.74f, 1.08f);
        float growth = Mth.clamp(0.96f + flickerWave * 0.11f + microFlick * 0.04f, 0.92f, 1.11f);

        Vec3 sideAxis = side.scale(2.65f * growth);
        Vec3 upAxis = up.scale(0.68f * growth);

        int hotR = 255;
        int hotG = Mth.clamp((int) Mth.lerp(0.58f, colorG, 255.0f), 0, 255);
        int hotB = Mth.clamp((int) Mth.lerp(0.58f, colorB, 255.0f), 0, 255);
        int plumeR = Mth.clamp((int) Mth.lerp(0.22f, colorR, 255.0f), 0, 255);
        int plumeG = Mth.clamp((int) Mth.lerp(0.22f, colorG, 255.0f), 0, 255);
        int plumeB = Mth.clamp((int) Mth.lerp(0.22f, colorB, 255.0f), 0, 255);

        // Each ring's inner alpha equals the previous ring's outer alpha, so the bands join
        // without visible steps.
        int aCore = Mth.clamp((int) (baseAlpha * 220f * flicker), 0, 235);
        int aInner = Mth.clamp((int) (baseAlpha * 145f * flicker), 0, 190);
        int aMid = Mth.clamp((int) (baseAlpha * 92f * flicker), 0, 132);
        int aOuter = Mth.clamp((int) (baseAlpha * 52f * flicker), 0, 82);
        int aCloud = Mth.clamp((int) (baseAlpha * 24f * flicker), 0, 42);

        ambientfog$appendCoreGlowRing(buffer, center, sideAxis, upAxis, 0.0f, headWidth * 1.60f, hotR, hotG, hotB, aCore, aInner);
        ambientfog$appendCoreGlowRing(buffer, center, sideAxis, upAxis, headWidth * 1.60f, headWidth * 3.40f, plumeR, plumeG, plumeB, aInner, aMid);
        ambientfog$appendCoreGlowRing(buffer, center, sideAxis, upAxis, headWidth * 3.40f, headWidth * 6.20f, plumeR, plumeG, plumeB, aMid, aOuter);
        ambientfog$appendCoreGlowRing(buffer, center, sideAxis, upAxis, headWidth * 6.20f, headWidth * 9.80f, plumeR, plumeG, plumeB, aOuter, aCloud);
        ambientfog$appendCoreGlowRing(buffer, center, sideAxis, upAxis, headWidth * 9.80f, headWidth * 14.50f, plumeR, plumeG, plumeB, aCloud, 0);
    }

    /**
     * Emits a 56-quad annulus in the ellipse spanned by the two scaled axes; with an inner radius
     * of 0 the inner corners collapse to the center, giving a filled disc.
     */
    private static void ambientfog$appendCoreGlowRing(BufferBuilder buffer, Vec3 center, Vec3 sideAxis, Vec3 upAxis, float innerRadius, float outerRadius, int r, int g, int b, int alphaInner, int alphaOuter) {
        int segments = 56;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2.0 * Math.PI * i / segments);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / segments);

            Vec3 in0 = center.add(sideAxis.scale(Mth.cos(a0) * innerRadius)).add(upAxis.scale(Mth.sin(a0) * innerRadius));
            Vec3 in1 = center.add(sideAxis.scale(Mth.cos(a1) * innerRadius)).add(upAxis.scale(Mth.sin(a1) * innerRadius));
            Vec3 out1 = center.add(sideAxis.scale(Mth.cos(a1) * outerRadius)).add(upAxis.scale(Mth.sin(a1) * outerRadius));
            Vec3 out0 = center.add(sideAxis.scale(Mth.cos(a0) * outerRadius)).add(upAxis.scale(Mth.sin(a0) * outerRadius));

            buffer.addVertex((float) in0.x, (float) in0.y, (float) in0.z).setColor(r, g, b, alphaInner);
            buffer.addVertex((float) in1.x, (float) in1.y, (float) in1.z).setColor(r, g, b, alphaInner);
            buffer.addVertex((float) out1.x, (float) out1.y, (float) out1.z).setColor(r, g, b, alphaOuter);
            buffer.addVertex((float) out0.x, (float) out0.y, (float) out0.z).setColor(r, g, b, alphaOuter);
        }
    }

    /**
     * Returns an RGB triple for position t along the comet; preset 1 and the default are
     * two-colour gradients, and preset 2 is constant white.
     */
    private static int[] ambientfog$getCometColorAt(int preset, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        return switch (preset) {
            case 1 -> ambientfog$lerpColor(120, 190, 255, 80, 240, 255, t);
            case 2 -> new int[]{255, 255, 255};
            default -> ambientfog$lerpColor(255, 190, 95, 255, 70, 40, t);
        };
    }

    /**
     * Presets 0, 1, 2 and any other value except 3 pass through unchanged; 3 splits the random
     * value into thirds to choose 0, 1 or 2.
     */
    private static int ambientfog$resolveCometColorMode(int preset, long cycleSeed) {
        // Mode 3 picks one of the three fixed color modes per comet.
        if (preset != 3) {
            return preset;
        }

        float pick = ambientfog$rand01(cycleSeed ^ 0xC6BC279692B5CC83L);
        if (pick < 1.0f / 3.0f) {
            return 0;
        }
        if (pick < 2.0f / 3.0f) {
            return 1;
        }
        return 2;
    }

    /**
     * Rounds each channel of a linear blend and clamps it to 0..255.
     */
    private static int[] ambientfog$lerpColor(int r0, int g0, int b0, int r1, int g1, int b1, float t) {
        int r = Mth.clamp(Math.round(Mth.lerp(t, r0, r1)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerp(t, g0, g1)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerp(t, b0, b1)), 0, 255);
        return new int[]{r, g, b};
    }

    /**
     * Azimuth is measured from +Z toward +X and elevation upward from the horizon; az 0, el 0
     * gives (0,0,1), and az 90 gives (1,0,0).
     */
    private static Vec3 ambientfog$dirFromSpherical(float azDeg, float elDeg) {
        float az = azDeg * Mth.DEG_TO_RAD;
        float el = elDeg * Mth.DEG_TO_RAD;
        float cosEl = Mth.cos(el);
        double x = Mth.sin(az) * cosEl;
        double y = Mth.sin(el);
        double z = Mth.cos(az) * cosEl;
        return new Vec3(x, y, z).normalize();
    }

    /**
     * A zero-length result cannot occur with cos and sin, but the guard still returns +X if it
     * ever did.
     */
    private static Vec3 ambientfog$cometFlightMotion(float flightAngleDeg) {
        float angle = flightAngleDeg * Mth.DEG_TO_RAD;
        Vec3 motion = new Vec3(Mth.cos(angle), -Mth.sin(angle), 0.0).normalize();
        return motion.lengthSqr() < 1.0e-5 ? new Vec3(1.0, 0.0, 0.0) : motion;
    }

    /**
     * A descending comet travels until it reaches 50 units below the origin, clamped to between
     * the fallback and 520. A start height of 68 and motion.y -1 give 118, so a fallback of 150
     * wins. Near-level flight uses at least 420, and rising flight uses the fallback.
     */
    private static float ambientfog$cometTravelDistanceToHorizon(Vec3 startPos, Vec3 motion, float fallbackDistance) {
        if (motion.y < -0.08) {
            float distanceToHiddenHorizon = (float) ((startPos.y + 50.0) / -motion.y);
            return Mth.clamp(Math.max(fallbackDistance, distanceToHiddenHorizon), fallbackDistance, 520.0f);
        }
        if (Math.abs(motion.y) < 0.08) {
            return Math.max(fallbackDistance, 420.0f);
        }
        return fallbackDistance;
    }

    /**
     * Estimates how far the current frame is into the game tick by timing real ticks, returning
     * 0..0.999.
     */
    private static double ambientfog$subTickProgress(long gameTime) {
        long nowNano = System.nanoTime();
        if (ambientfog$lastCometWorldTick == Long.MIN_VALUE) {
            ambientfog$lastCometWorldTick = gameTime;
            ambientfog$lastCometTickNano = nowNano;
            ambientfog$estimatedCometTickNanos = 1_000_000_000.0D / 20.0D;
            return 0.0;
        }

        // A backwards step or a jump of more than 40 ticks, such as a world change or a long
        // stall, reseeds the clock instead of producing a huge estimate.
        long tickDelta = gameTime - ambientfog$lastCometWorldTick;
        if (tickDelta < 0L || tickDelta > 40L) {
            ambientfog$lastCometWorldTick = gameTime;
            ambientfog$lastCometTickNano = nowNano;
            ambientfog$estimatedCometTickNanos = 1_000_000_000.0D / 20.0D;
            return 0.0;
        }

        // On a tick advance the measured nanoseconds per tick are clamped to 5 ms..1 s and blended
        // 35% into the estimate; 60 ms observed against 50 ms gives 53.5 ms.
        if (tickDelta > 0L) {
            long elapsed = Math.max(1L, nowNano - ambientfog$lastCometTickNano);
            double observedPerTick = (double) elapsed / (double) tickDelta;
            observedPerTick = Mth.clamp(observedPerTick, 5_000_000.0D, 1_000_000_000.0D);
            ambientfog$estimatedCometTickNanos = Mth.lerp(0.35D, ambientfog$estimatedCometTickNanos, observedPerTick);
            ambientfog$lastCometWorldTick = gameTime;
            ambientfog$lastCometTickNano = nowNano;
            return 0.0;
        }

        // Between ticks the fraction is the time since the last tick over the estimate; 25 ms into
        // a 50 ms tick gives 0.5, capped just below 1.
        double elapsedSinceTick = nowNano - ambientfog$lastCometTickNano;
        if (ambientfog$estimatedCometTickNanos <= 1.0D) {
            return 0.0;
        }
        return Mth.clamp(elapsedSinceTick / ambientfog$estimatedCometTickNanos, 0.0D, 0.999D);
    }

    /**
     * Scrambles a 64-bit value with xor-shifts and multiplies, so nearby seeds give unrelated
     * outputs.
     */
    private static long ambientfog$mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Takes 24 high bits of the mixed value and divides by 2^24; the result lies in [0,1) and is
     * exact as a float.
     */
    private static float ambientfog$rand01(long seed) {
        long mixed = ambientfog$mix64(seed);
        int bits = (int) ((mixed >>> 40) & 0xFFFFFF);
        return bits / 16777216.0f;
    }

    private static float ambientfog$randRange(long seed, float min, float max) {
        return Mth.lerp(ambientfog$rand01(seed), min, max);
    }

    /**
     * Fraction of the remaining gap to close over dt for time constant tau; a non-positive tau
     * snaps fully to the target.
     */
    private static float ambientfog$expAlpha(float dt, float tau) {
        if (tau <= 0.0f) {
            return 1.0f;
        }
        return (float) (1.0 - Math.exp(-dt / tau));
    }

    /**
     * Returns the eased night-sky RGB for a position; when the level, biome or samples are missing
     * it resets the smoothing and returns the raw config colour, or 0 without a config.
     */
    private static int ambientfog$getSmoothedNightSkyColor(FogConfig cfg, ClientLevel level, Vec3 pos) {
        if (cfg == null || level == null || pos == null) {
            ambientfog$resetNightSky();
            return cfg == null ? 0 : cfg.nightSkyColor & 0xFFFFFF;
        }

        String biomeId = BiomeBlendUtil.getBiomeId(level, pos);
        if (biomeId == null) {
            ambientfog$resetNightSky();
            return cfg.nightSkyColor & 0xFFFFFF;
        }
        // Weighted biome samples around the position feed the colour blend; an empty list falls
        // back to the global colour.
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, level, pos);
        if (samples.isEmpty()) {
            ambientfog$resetNightSky();
            return cfg.nightSkyColor & 0xFFFFFF;
        }
        // With globalNightColors set every biome shares cfg.nightSkyColor; otherwise each sample's
        // own colour is blended by weight, with the global colour passed as the default.
        int target = cfg.globalNightColors
            ? (cfg.nightSkyColor & 0xFFFFFF)
            : BiomeBlendUtil.blendRgb(samples, sample -> sample.nightSkyColor, cfg.nightSkyColor);

        long now = System.nanoTime();
        // A new level instance restarts smoothing, so the first frame in it snaps to its target.
        if (ambientfog$nightSkyWorld != level) {
            ambientfog$resetNightSky();
            ambientfog$nightSkyWorld = level;
        }

        if (!ambientfog$hasNightSkySmooth) {
            ambientfog$nightSkyR = (target >> 16) & 0xFF;
            ambientfog$nightSkyG = (target >> 8) & 0xFF;
            ambientfog$nightSkyB = target & 0xFF;
            ambientfog$nightSkyLastNanos = now;
            ambientfog$hasNightSkySmooth = true;
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            ambientfog$nightSkyR = (target >> 16) & 0xFF;
            ambientfog$nightSkyG = (target >> 8) & 0xFF;
            ambientfog$nightSkyB = target & 0xFF;
            ambientfog$nightSkyLastNanos = now;
        } else {
            // Same easing as the haze colour, with channels in 0..255; dt is capped at 0.5 s and
            // tau uses only the colour time constant.
            float dt = Mth.clamp((now - ambientfog$nightSkyLastNanos) / 1_000_000_000f, 0.0f, 0.5f);
            ambientfog$nightSkyLastNanos = now;

            float mult = AtmosphericsClient.getPresetBlendTauMultiplier();
            float tau = Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
            tau *= mult;
            tau = Mth.clamp(tau, 0.05f, 12.0f);
            float a = ambientfog$expAlpha(dt, tau);

            ambientfog$nightSkyR = Mth.lerp(a, ambientfog$nightSkyR, (target >> 16) & 0xFF);
            ambientfog$nightSkyG = Mth.lerp(a, ambientfog$nightSkyG, (target >> 8) & 0xFF);
            ambientfog$nightSkyB = Mth.lerp(a, ambientfog$nightSkyB, target & 0xFF);
        }

        ambientfog$nightSkyBiomeId = biomeId;

        // The float channels are rounded and repacked into 0xRRGGBB without alpha.
        int rOut = Mth.clamp(Math.round(ambientfog$nightSkyR), 0, 255);
        int gOut = Mth.clamp(Math.round(ambientfog$nightSkyG), 0, 255);
        int bOut = Mth.clamp(Math.round(ambientfog$nightSkyB), 0, 255);
        return (rOut << 16) | (gOut << 8) | bOut;
    }

    /**
     * Additive blend clamped to 0..1; base 0.7 plus overlay 0.8 at opacity 0.5 saturates at 1.0.
     */
    private static float ambientfog$overlayAdd(float base, float overlay, float opacity) {
        return Mth.clamp(base + overlay * opacity, 0.0f, 1.0f);
    }

    /**
     * When the config is missing a built-in fallback is returned; otherwise the alpha byte of the
     * configured colour is stripped.
     */
    private static int ambientfog$getTwilightHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0xFF9B00;
        }
        return cfg.twilightHazeColor & 0xFFFFFF;
    }

    private static int ambientfog$getVioletHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0x692C8F;
        }
        return cfg.violetHazeColor & 0xFFFFFF;
    }

    /**
     * Clearing the seeded flag forces the next haze frame to snap to its target, and clearing the
     * level makes the next frame record the current one.
     */
    private static void ambientfog$resetHaze() {
        ambientfog$hasHazeSmooth = false;
        ambientfog$hazeWorld = null;
    }

    private static void ambientfog$resetNightSky() {
        ambientfog$hasNightSkySmooth = false;
        ambientfog$nightSkyWorld = null;
        ambientfog$nightSkyBiomeId = null;
    }

    /**
     * Emits a vertical band of quads around the Y axis at the given radius from y0 to y1, with
     * alpha0 on the lower ring of corners and alpha1 on the upper.
     */
    private static void ambientfog$appendRingBand(BufferBuilder buffer, float y0, int alpha0, float y1, int alpha1, float radius, int r, int g, int b) {
        for (int i = 0; i < AMBIENTFOG_HAZE_SEGMENTS; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / AMBIENTFOG_HAZE_SEGMENTS);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / AMBIENTFOG_HAZE_SEGMENTS);

            float x0 = Mth.cos(a0) * radius;
            float z0 = Mth.sin(a0) * radius;
            float x1 = Mth.cos(a1) * radius;
            float z1 = Mth.sin(a1) * radius;

            buffer.addVertex(x0, y0, z0).setColor(r, g, b, alpha0);
            buffer.addVertex(x1, y0, z1).setColor(r, g, b, alpha0);
            buffer.addVertex(x1, y1, z1).setColor(r, g, b, alpha1);
            buffer.addVertex(x0, y1, z0).setColor(r, g, b, alpha1);
        }
    }

    /**
     * A flat band, or one with equal end alphas, is a single band; otherwise it is cut into 8
     * slices with evenly spaced heights and eased alphas, so the fade has no sharp linear kinks.
     */
    private static void ambientfog$appendRingGradient(BufferBuilder buffer, float y0, int alpha0, float y1, int alpha1, float radius, int r, int g, int b) {
        if (Math.abs(y1 - y0) < 0.0001f || alpha0 == alpha1) {
            ambientfog$appendRingBand(buffer, y0, alpha0, y1, alpha1, radius, r, g, b);
            return;
        }

        int steps = AMBIENTFOG_HAZE_VERTICAL_STEPS;
        for (int j = 0; j < steps; j++) {
            float t0 = j / (float) steps;
            float t1 = (j + 1) / (float) steps;

            // Smooth easing avoids obvious banding/stepping between vertical slices.
            float s0 = (float) Mth.smoothstep(t0);
            float s1 = (float) Mth.smoothstep(t1);

            float sliceY0 = Mth.lerp(t0, y0, y1);
            float sliceY1 = Mth.lerp(t1, y0, y1);

            int sliceA0 = Mth.clamp(Math.round(Mth.lerp(s0, alpha0, alpha1)), 0, 255);
            int sliceA1 = Mth.clamp(Math.round(Mth.lerp(s1, alpha0, alpha1)), 0, 255);

            ambientfog$appendRingBand(buffer, sliceY0, sliceA0, sliceY1, sliceA1, radius, r, g, b);
        }
    }

}
