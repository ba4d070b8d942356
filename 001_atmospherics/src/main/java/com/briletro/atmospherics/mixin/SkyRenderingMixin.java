/*
 * Reshapes SkyRenderer's star, sun, moon and sky-disc drawing from the config returned by
 * AtmosphericsClient.getConfig. Stars take the longest path: HEAD hooks on renderStars rebuild the
 * vanilla mesh when the size changes, scale brightness with twinkle, or cancel the vanilla draw
 * and draw a procedural colored mesh, while the drawIndexed hook trims how many vanilla stars are
 * drawn. When the configured amount exceeds 100, renderStars is re-entered through drawLayer to
 * draw extra rotated layers. A day pass at the end of renderSunMoonAndStars re-enters it again.
 * The static flags and layer fields carry state from the outer call into these nested calls and
 * are reset when each pass finishes.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.StarsSettings;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(SkyRenderer.class)
public abstract class SkyRenderingMixin {

    /**
     * Sky bodies are hidden only when the camera is more than this far below the level's minimum
     * Y, e.g. a minimum of -64 hides them below -65.5.
     */
    private static final double AMBIENTFOG_VOID_HIDE_OFFSET = 1.5;
    /**
     * Multiplied by the clamped dayBrightness to give the brightness argument of the day-star
     * pass.
     */
    private static final float AMBIENTFOG_DAY_STAR_BRIGHTNESS = 1.0f;

    // Colors the colored star renderer picks from at random.
    private static final int[] AMBIENTFOG_STAR_PALETTE = {
            0xFFFFFF,
            0xF8F8FF,
            0xF2F5FF,
            0xEAF2FF,
            0xDCEBFF,
            0xC7DDFF,
            0xB8D4FF,
            0xAFC9FF,
            0xFFF8E8,
            0xFFF2C9,
            0xFFE3A8,
            0xFFD08A,
            0xFFC2A3,
            0xFFB6A0,
            0xD9E2FF
    };

    @Shadow @Final private TextureAtlas celestialsAtlas;
    @Shadow @Final private RenderSystem.AutoStorageIndexBuffer quadIndices;
    /**
     * Mutable lets applyRealtimeStarSize assign a freshly built buffer to this final field.
     */
    @Shadow @Final @Mutable private GpuBuffer starBuffer;
    @Shadow private int starIndexCount;

    /**
     * Re-entrancy guard: drawLayer calls renderStars, which reaches the TAIL hook and the colored
     * handler again, and this flag stops those nested calls from spawning further layers.
     */
    private static boolean ambientfog$renderingExtraStars;
    // Star size the current star buffer was built with.
    @Unique private float ambientfog$appliedStarSize = -1.0f;
    /**
     * True only while renderDayStars runs its nested renderStars; it switches every getter below
     * to the day settings and lifts the nightfall cutoff.
     */
    private static boolean ambientfog$renderingDayStars;
    /**
     * 0 for the base pass and 1 or more for extra layers set by drawLayer; it picks the count
     * factor, the colored-star seed and the per-layer twinkle phase.
     */
    private static int ambientfog$starLayer;
    /**
     * Fraction of a full star set drawn by the current extra layer; it is read only when starLayer
     * is not 0.
     */
    private static float ambientfog$layerCountFactor = 1.0f;

    /**
     * Calling this shadow runs the real method, so every hook on renderStars in this class fires
     * again for the nested call.
     */
    @Shadow private void renderStars(float color, PoseStack poseStack) { }

    /**
     * The real method builds the vanilla star mesh; its 0.15 and 0.1 size constants are scaled by
     * the ModifyConstant hooks further down.
     */
    @Shadow
    private GpuBuffer buildStars() {
        return null;
    }

    // Rebuild the vanilla star mesh live when size changes so the vertex size is real.
    @Inject(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"))
    private void ambientfog$applyRealtimeStarSize(float color, PoseStack poseStack, CallbackInfo ci) {
        // Colored mode draws its own mesh every frame, so the vanilla buffer is left alone then.
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg != null && cfg.stars != null && cfg.stars.colored) {
            return;
        }

        final float configured = ambientfog$getConfiguredStarSize();
        // The initial value of -1 can never match a size clamped to at least 0.5, so the first
        // call always rebuilds; later calls rebuild only when the size moves by 0.0001 or more,
        // including each switch between night and day passes whose sizes differ.
        if (Math.abs(configured - ambientfog$appliedStarSize) < 0.0001f) {
            return;
        }

        // The new buffer is built before the old one is closed, and if buildStars throws,
        // starBuffer keeps the old buffer.
        try {
            GpuBuffer oldBuffer = this.starBuffer;
            GpuBuffer newBuffer = this.buildStars();
            this.starBuffer = newBuffer;
            if (oldBuffer != null) {
                oldBuffer.close();
            }
            // Recording the size on both paths means a failed build is not retried on every frame
            // at the same size.
            ambientfog$appliedStarSize = configured;
        } catch (Throwable ignored) {
            // Avoid hard-failing rendering if memory/GPU allocation fails in a single attempt.
            ambientfog$appliedStarSize = configured;
        }
    }

    /**
     * Builds a fresh position-color quad mesh on each call, draws it and frees it; the seeds
     * depend only on the layer, so star positions repeat across frames and only the alpha changes
     * with game time.
     */
    @Unique
    private void ambientfog$renderColoredStars(float brightness, PoseStack matrices, float countFactor) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) {
            return;
        }

        cfg.stars.sanitize();
        // The incoming brightness is multiplied by the active setting clamped to 0..2, e.g. 0.8 ×
        // 1.5 = 1.2.
        float totalBrightness = brightness * getActiveBrightness(cfg.stars);

        if (totalBrightness <= 0.0f || countFactor <= 0.0f) {
            return;
        }

        // Get world time for twinkling
        long worldTime = 0L;
        // With no level loaded, worldTime stays 0 and the twinkle is frozen.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            worldTime = mc.level.getGameTime();
        }

        final float starSize = ambientfog$getConfiguredStarSize();
        final float activeTwinkle = getActiveTwinkle(cfg.stars);

        // Each layer gets its own star field, e.g. layer 0 uses 10842 and layer 2 uses 10842 + 2 ×
        // 7919 = 26680.
        long seed = 10842L + (long) ambientfog$starLayer * 7919L;
        RandomSource random = RandomSource.create(seed);
        float radius = 100.0f;
        int drawnStars = 0;

        // Fixed base count of 1500 stars, scaled by the count factor
        int targetStars = Math.round(1500.0f * countFactor);

        // Initial capacity is estimated at six vertices per target star.
        ByteBufferBuilder byteBuffer = new ByteBufferBuilder(targetStars * 6 * DefaultVertexFormat.POSITION_COLOR.getVertexSize());
        BufferBuilder buffer = new BufferBuilder(byteBuffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // A few cluster centers that stars gather around
        long clusterSeed = seed ^ 0xABCD1234L;
        // A separate generator keeps the cluster layout from consuming draws of the main star
        // sequence.
        RandomSource clusterRandom = RandomSource.create(clusterSeed);

        int clusterCount = 10;
        Vector3f[] clusters = new Vector3f[clusterCount];
        for (int c = 0; c < clusterCount; c++) {
            float cx, cy, cz, clenSq;
            // Rejection sampling keeps points strictly inside the unit ball but away from its
            // centre; normalizing them then gives evenly spread directions on the sphere.
            do {
                cx = clusterRandom.nextFloat() * 2.0f - 1.0f;
                cy = clusterRandom.nextFloat() * 2.0f - 1.0f;
                cz = clusterRandom.nextFloat() * 2.0f - 1.0f;
                clenSq = cx * cx + cy * cy + cz * cz;
            } while (clenSq <= 0.01f || clenSq >= 1.0f);

            float invLen = 1.0f / (float) Math.sqrt(clenSq);
            clusters[c] = new Vector3f(cx * invLen, cy * invLen, cz * invLen);
        }

        // Attempts are capped because candidates can fail the shell, density or alpha tests, so
        // fewer than targetStars may end up drawn.
        int maxCandidates = Math.max(3000, targetStars * 6);

        for (int i = 0; i < maxCandidates && drawnStars < targetStars; i++) {
            float rx = random.nextFloat() * 2.0f - 1.0f;
            float ry = random.nextFloat() * 2.0f - 1.0f;
            float rz = random.nextFloat() * 2.0f - 1.0f;

            float lenSq = rx * rx + ry * ry + rz * rz;
            if (lenSq <= 0.01f || lenSq >= 1.0f) {
                continue;
            }

            // Simple distance-based density
            float minDistSq = Float.MAX_VALUE;
            // The candidate is not normalized yet, so this is the squared distance from a point
            // inside the ball to the nearest unit cluster direction.
            for (int c = 0; c < clusterCount; c++) {
                float dx = rx - clusters[c].x();
                float dy = ry - clusters[c].y();
                float dz = rz - clusters[c].z();
                float dSq = dx * dx + dy * dy + dz * dz;
                if (dSq < minDistSq) minDistSq = dSq;
            }

            // Smooth density falloff around the nearest cluster
            float density = (float) Math.exp(-minDistSq * 8.0f);
            // The lerp keeps a floor of 0.1: with minDistSq 0.25, exp(-2) ≈ 0.135 becomes 0.135 +
            // 0.1 × 0.865 ≈ 0.222.
            density = Mth.lerp(0.1f, density, 1.0f);

            // Keeps the candidate with probability equal to density.
            if (random.nextFloat() > density) {
                continue;
            }

            // Counted before the alpha test, so a star skipped for low alpha still uses up one of
            // the target slots, and the new count is the index that sets its twinkle speed and
            // phase.
            drawnStars++;

            // Star sizes
            float baseStarSize = 0.15f + random.nextFloat() * 0.1f * ambientfog$getConfiguredStarSizeSpread();
            float perStarSize = baseStarSize * starSize;

            // Pick a star color from the palette
            int colorIndex = random.nextInt(AMBIENTFOG_STAR_PALETTE.length);
            int starColor = AMBIENTFOG_STAR_PALETTE[colorIndex];
            // Unpacks the 8-bit red, green and blue channels from a packed 0xRRGGBB palette entry.
            int rByte = starColor >> 16 & 0xFF;
            int gByte = starColor >> 8 & 0xFF;
            int bByte = starColor & 0xFF;

            // Twinkling
            float t = worldTime * (0.22f + 0.05f * ((drawnStars % 5)));
            // Stars fall into five speed groups of 0.22 to 0.42 radians per tick by drawnStars mod
            // 5, and the phase spreads neighbours apart.
            float phase = drawnStars * 1.73f;
            float wave = (float)(
                    Math.sin(t + phase) * 0.24 +
                            Math.sin(t * 1.91f + phase * 0.6f) * 0.12f
            );
            // The wave stays within ±0.36, and the clamp lets twinkle only dim; with twinkle 2 the
            // lowest flicker is 1 − 0.72 = 0.28.
            float flicker = 1.0f + wave * activeTwinkle;
            flicker = Mth.clamp(flicker, 0.0f, 1.0f);

            // Brightness above 1 is clipped here, e.g. 1.2 × 255 = 306 is clamped to 255.
            int alpha = Mth.clamp((int)(totalBrightness * flicker * 255f), 0, 255);
            // Stars with alpha at or below 2 are not emitted.
            if (alpha <= 2) continue;

            // 3D rotation calculation
            Vector3f dir = new Vector3f(rx, ry, rz);
            dir.normalize();

            Vector3f pos = new Vector3f(dir).mul(radius);
            float rotation = random.nextFloat() * (float)Math.PI * 2.0f;

            Vector3f negDir = new Vector3f(dir).negate();
            // Aligns the quad's local +Z with the direction back toward the origin and then spins
            // it by a random angle, so each flat XY quad faces the centre of the sphere.
            Matrix3f orient = new Matrix3f()
                    .rotateTowards(negDir, new Vector3f(0.0f, 1.0f, 0.0f))
                    .rotateZ(-rotation);

            // Block shapes (rare)
            if (random.nextFloat() < 0.05f) {
                // About one star in twenty becomes a plus shape of five squares with sides of 1.2
                // × perStarSize, each arm offset by one full side so the squares meet edge to
                // edge.
                float blockSize = perStarSize * 1.2f;
                float halfB = blockSize * 0.5f;
                float armOff = blockSize;

                // Index 0 is the centre square, and 1 to 4 are the up, down, left and right arms.
                for (int bi = 0; bi < 5; bi++) {
                    float dx, dy;
                    if (bi == 0) { dx = 0; dy = 0; }
                    else if (bi == 1) { dx = 0; dy = armOff; }
                    else if (bi == 2) { dx = 0; dy = -armOff; }
                    else if (bi == 3) { dx = -armOff; dy = 0; }
                    else { dx = armOff; dy = 0; }

                    Vector3f v0 = new Vector3f(-halfB + dx, -halfB + dy, 0).mul(orient).add(pos);
                    Vector3f v1 = new Vector3f(halfB + dx, -halfB + dy, 0).mul(orient).add(pos);
                    Vector3f v2 = new Vector3f(halfB + dx, halfB + dy, 0).mul(orient).add(pos);
                    Vector3f v3 = new Vector3f(-halfB + dx, halfB + dy, 0).mul(orient).add(pos);

                    // Vertices pass through the current pose, so the rotation pushed by drawLayer
                    // applies to colored layers too.
                    buffer.addVertex(matrices.last(), v0.x(), v0.y(), v0.z()).setColor(rByte, gByte, bByte, alpha);
                    buffer.addVertex(matrices.last(), v1.x(), v1.y(), v1.z()).setColor(rByte, gByte, bByte, alpha);
                    buffer.addVertex(matrices.last(), v2.x(), v2.y(), v2.z()).setColor(rByte, gByte, bByte, alpha);
                    buffer.addVertex(matrices.last(), v3.x(), v3.y(), v3.z()).setColor(rByte, gByte, bByte, alpha);
                }
            } else {
                // Single quad
                Vector3f v0 = new Vector3f(perStarSize, -perStarSize, 0).mul(orient).add(pos);
                // The single quad spans ±perStarSize, so its side is twice perStarSize, and its
                // corners follow the same winding as the squares of the plus shape.
                Vector3f v1 = new Vector3f(perStarSize, perStarSize, 0).mul(orient).add(pos);
                Vector3f v2 = new Vector3f(-perStarSize, perStarSize, 0).mul(orient).add(pos);
                Vector3f v3 = new Vector3f(-perStarSize, -perStarSize, 0).mul(orient).add(pos);

                buffer.addVertex(matrices.last(), v0.x(), v0.y(), v0.z()).setColor(rByte, gByte, bByte, alpha);
                buffer.addVertex(matrices.last(), v1.x(), v1.y(), v1.z()).setColor(rByte, gByte, bByte, alpha);
                buffer.addVertex(matrices.last(), v2.x(), v2.y(), v2.z()).setColor(rByte, gByte, bByte, alpha);
                buffer.addVertex(matrices.last(), v3.x(), v3.y(), v3.z()).setColor(rByte, gByte, bByte, alpha);
            }
        }

        // The build result is checked for null before drawing.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            RenderTypes.debugQuads().draw(mesh);
            mesh.close();
        }
        // The byte buffer is released only after the mesh built from it has been drawn and closed.
        byteBuffer.close();
    }

    /**
     * In colored mode this replaces the vanilla draw. Cancelling also skips the TAIL hook, so
     * extra layers for colored stars are drawn here, and nested calls from drawLayer get their
     * count from layerCountFactor.
     */
    @Inject(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"), cancellable = true)
    private void ambientfog$handleColoredStars(float color, PoseStack poseStack, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || !cfg.stars.colored) {
            return;
        }

        cfg.stars.sanitize();

        if (!cfg.stars.enabled) {
            return;
        }

        // A negative clock is wrapped into 0..23999, e.g. -1000 becomes 23000.
        long dayTime = 0L;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            dayTime = mc.level.getOverworldClockTime() % 24000L;
            if (dayTime < 0L) {
                dayTime += 24000L;
            }
        }

        // Before 13500 the method returns without cancelling, so the vanilla body continues unless
        // this is the day pass.
        if (dayTime < 13500L && !ambientfog$renderingDayStars) {
            return;
        }

        // The base layer is capped at a full set, e.g. an amount of 250 gives 2.5, clamped to 1.
        final float amount = getActiveAmount(cfg.stars);
        final float factor = ambientfog$starLayer == 0
                ? Mth.clamp(amount / 100.0f, 0.0f, 1.0f)
                : Mth.clamp(ambientfog$layerCountFactor, 0.0f, 1.0f);

        if (factor <= 0.0f) {
            return;
        }

        // Cancelled before drawing so the vanilla buffer is never drawn in this mode.
        ci.cancel();
        ambientfog$renderColoredStars(color, poseStack, factor);

        // A nested layer call stops here so it does not start layers of its own.
        if (ambientfog$renderingExtraStars) {
            return;
        }

        // An amount of 250 gives over = 1.5, which is one full layer plus a layer at half count;
        // the 1500 cap allows at most 14 layers.
        final float over = Math.max(0.0f, amount - 100.0f) / 100.0f;
        int fullLayers = (int) Math.floor(over);
        float partialLayer = over - fullLayers;
        ambientfog$renderingExtraStars = true;

        int layer = 1;
        for (int i = 0; i < fullLayers; i++) {
            ambientfog$drawLayer(poseStack, color, layer++, 1.0f, i + 1);
        }
        // Partial layers of 0.01 or less are skipped.
        if (partialLayer > 0.01f) {
            ambientfog$drawLayer(poseStack, color, layer++, partialLayer, fullLayers + 1);
        }

        // Reset so the next frame starts on the base layer with a full count.
        ambientfog$renderingExtraStars = false;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0f;
    }

    /**
     * Passes the brightness argument of the nested renderStars call through unchanged.
     */
    @ModifyArg(
            method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SkyRenderer;renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V"
            ),
            index = 0
    )
    private float ambientfog$forceDayStars(float starBrightness) {
        return starBrightness;
    }

    // Scale star brightness and twinkle via config; hide stars before nightfall unless day stars are rendering.
    @ModifyVariable(
            method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private float ambientfog$modifyStarBrightness(float starBrightness) {
        // Replaces renderStars' first float argument before the vanilla body reads it; colored
        // mode returns it untouched because renderColoredStars applies its own brightness.
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) {
            return starBrightness;
        }

        StarsSettings stars = cfg.stars;
        stars.sanitize();

        if (!stars.enabled) {
            return starBrightness;
        }

        if (stars.colored) {
            return starBrightness;
        }

        long worldTime = 0L;
        long dayTime = 0L;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            worldTime = mc.level.getGameTime();
            dayTime = mc.level.getOverworldClockTime() % 24000L;
            if (dayTime < 0L) {
                dayTime += 24000L;
            }
        }

        // Returning 0 hides vanilla stars until tick 13500 of the day, except during the day pass.
        if (dayTime < 13500L && !ambientfog$renderingDayStars) {
            return 0.0f;
        }

        float result = starBrightness;
        result *= getActiveBrightness(stars);

        // The whole layer flickers as one, using the per-star formula from the colored renderer
        // keyed by layer number.
        float t = worldTime * (0.22f + 0.05f * ((ambientfog$starLayer % 5)));
        float phase = ambientfog$starLayer * 1.73f;
        // Twinkle strength varies by layer: layer 0 gets 0.65, layer 1 gets 0.65 + 0.35 × 0.37 ≈
        // 0.78, and layer 3 gets 0.65 + 0.35 × 0.11 ≈ 0.69.
        float layerTwinkle = getActiveTwinkle(stars) * (0.65f + 0.35f * (((ambientfog$starLayer * 37) % 100) / 100.0f));

        float flicker = 1.0f + (float)(
                Math.sin(t + phase) * 0.24 +
                        Math.sin(t * 1.91f + phase * 0.6f) * 0.12f
        ) * layerTwinkle;

        // The clamp caps the result at 1, so 0.8 × 1.5 = 1.2 is drawn as 1.
        return Mth.clamp(result * flicker, 0.0f, 1.0f);
    }

    /**
     * Scales drawIndexed's third argument, used here as the index count, so only part of the
     * vanilla mesh is drawn.
     */
    @ModifyArg(
            method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIII)V"
            ),
            index = 2
    )
    private int ambientfog$modifyStarCount(int originalIndexCount) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) {
            return originalIndexCount;
        }

        StarsSettings stars = cfg.stars;
        stars.sanitize();

        if (!stars.enabled) {
            return originalIndexCount;
        }

        final float amount = getActiveAmount(stars);
        final float factor = ambientfog$starLayer == 0
                ? Mth.clamp(amount / 100.0f, 0.0f, 1.0f)
                : Mth.clamp(ambientfog$layerCountFactor, 0.0f, 1.0f);

        // Applies the same base and layer factor rule as the colored handler.
        int count = Math.max(0, (int) (originalIndexCount * factor));
        // Rounds down to a multiple of 6 so only whole quads are drawn, e.g. 1000 × 0.5 = 500
        // becomes 498.
        return count - (count % 6);
    }

    // Render extra star layers.
    @Inject(
            method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderExtraStars(float color, PoseStack matrices, CallbackInfo ci) {
        // Nested calls made by drawLayer also reach this TAIL hook and must not add layers.
        if (ambientfog$renderingExtraStars) {
            return;
        }

        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) {
            // Early exits also reset the layer fields so stale values never carry into the next
            // frame.
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0f;
            return;
        }

        StarsSettings stars = cfg.stars;
        stars.sanitize();

        if (!stars.enabled) {
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0f;
            return;
        }

        final float amount = getActiveAmount(stars);
        final float over = Math.max(0.0f, amount - 100.0f) / 100.0f;
        int fullLayers = (int) Math.floor(over);
        float partialLayer = over - fullLayers;

        // The extra layers use the same split as the colored handler, e.g. an amount of 250 draws
        // one full layer and one half layer.
        ambientfog$renderingExtraStars = true;

        int layer = 1;
        for (int i = 0; i < fullLayers; i++) {
            ambientfog$drawLayer(matrices, color, layer++, 1.0f, i + 1);
        }
        if (partialLayer > 0.01f) {
            ambientfog$drawLayer(matrices, color, layer++, partialLayer, fullLayers + 1);
        }

        ambientfog$renderingExtraStars = false;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0f;
    }

    // Render day stars via config while the vanilla stars are faded out.
    @Inject(
            method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderDayStars(PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) {
            return;
        }

        StarsSettings stars = cfg.stars;
        stars.sanitize();

        if (!stars.enabled || !stars.dayStars) {
            return;
        }

        // Runs only once the vanilla star brightness has faded to 0.05 or less.
        if (starBrightness > 0.05f) {
            return;
        }

        // The flag switches the getters to day settings and lifts the nightfall cutoff for the
        // whole nested pass, extra layers included.
        ambientfog$renderingDayStars = true;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0f;

        float dayBrightness = Mth.clamp(stars.dayBrightness, 0.0f, 2.0f);
        // Outside colored mode the brightness hook multiplies in dayBrightness again, so a setting
        // of 0.5 gives 0.25 before twinkle.
        renderStars(AMBIENTFOG_DAY_STAR_BRIGHTNESS * dayBrightness, matrices);

        ambientfog$renderingDayStars = false;
    }

    private static float getActiveAmount(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayAmount : stars.amount;
        // Amounts are percent of one full star set, and the 1500 cap allows up to 14 extra layers.
        return Mth.clamp(value, 0.0f, 1500.0f);
    }

    private static float getActiveBrightness(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayBrightness : stars.brightness;
        return Mth.clamp(value, 0.0f, 2.0f);
    }

    private static float getActiveTwinkle(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayTwinkle : stars.twinkle;
        return Mth.clamp(value, 0.0f, 2.0f);
    }

    /**
     * Each layer gets a distinct orientation, e.g. index 2 turns 62° about Y and 34° about X; push
     * and pop keep it off the caller's pose.
     */
    private void ambientfog$drawLayer(PoseStack matrices, float color, int layer, float countFactor, int index) {
        matrices.pushPose();
        matrices.mulPose(Axis.YP.rotationDegrees(index * 31.0f));
        matrices.mulPose(Axis.XP.rotationDegrees(index * 17.0f));
        // Set before the nested call so every hook inside it sees this layer's number and count.
        ambientfog$starLayer = layer;
        ambientfog$layerCountFactor = countFactor;
        renderStars(color, matrices);
        matrices.popPose();
    }

    // Hooks into buildStars to scale star sizes based on config.
    // ModifyArg doesn't work here because the sizes are constants in the method.
    @ModifyConstant(method = "buildStars()Lcom/mojang/blaze3d/buffers/GpuBuffer;", constant = @Constant(floatValue = 0.15f))
    private float ambientfog$modifyStarBaseSize(float original) {
        // Only reaches the GPU when buildStars runs again; with size 2 the 0.15 base becomes 0.3.
        return original * ambientfog$getConfiguredStarSize();
    }

    @ModifyConstant(method = "buildStars()Lcom/mojang/blaze3d/buffers/GpuBuffer;", constant = @Constant(floatValue = 0.1f))
    private float ambientfog$modifyStarRandomSize(float original) {
        // Same scaling for the random part of the vanilla star size, e.g. 0.1 becomes 0.2 at size
        // 2.
        return original * ambientfog$getConfiguredStarSize();
    }

    @ModifyArgs(
            method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"
            )
    )
    private void ambientfog$modifySunScaleArgs(Args args) {
        // Overwrites the X and Z scale with 30 × scale and leaves Y as passed; the scale runs
        // 0.25..3, so 7.5 to 90.
        float scale = ambientfog$getConfiguredSunScale();
        args.set(0, 30.0f * scale);
        args.set(2, 30.0f * scale);
    }

    @Inject(
            method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("HEAD")
    )
    private void ambientfog$rotateSunTexture(float alpha, PoseStack matrices, CallbackInfo ci) {
        // The rotation is in degrees about Y and is skipped at 0.
        float rotation = ambientfog$getConfiguredSunRotation();
        if (rotation != 0.0f) {
            matrices.mulPose(Axis.YP.rotationDegrees(rotation));
        }
    }

    @ModifyArgs(
            method = "renderMoon(Lnet/minecraft/world/level/MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"
            )
    )
    private void ambientfog$modifyMoonScaleArgs(Args args) {
        // Same as the sun but with a base of 20, so 5 to 60.
        float scale = ambientfog$getConfiguredMoonScale();
        args.set(0, 20.0f * scale);
        args.set(2, 20.0f * scale);
    }

    @Inject(
            method = "renderMoon(Lnet/minecraft/world/level/MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("HEAD")
    )
    private void ambientfog$rotateMoonTexture(MoonPhase moonPhase, float alpha, PoseStack matrices, CallbackInfo ci) {
        // Normalized degrees about Y, skipped at 0.
        float rotation = ambientfog$getConfiguredMoonRotation();
        if (rotation != 0.0f) {
            matrices.mulPose(Axis.YP.rotationDegrees(rotation));
        }
    }

    @Unique
    private static float ambientfog$getConfiguredStarSize() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg != null && cfg.stars != null) {
            cfg.stars.sanitize();
            float value = ambientfog$renderingDayStars ? cfg.stars.daySize : cfg.stars.size;
            return Mth.clamp(value, 0.5f, 3.0f);
        }
        return 1.0f;
    }

    @Unique
    private static float ambientfog$getConfiguredStarSizeSpread() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg != null && cfg.stars != null) {
            cfg.stars.sanitize();
            float value = ambientfog$renderingDayStars ? cfg.stars.daySizeSpread : cfg.stars.sizeSpread;
            return Mth.clamp(value, 0.0f, 2.0f);
        }
        return 0.5f;
    }

    @Unique
    private static float ambientfog$getConfiguredSunScale() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 1.0f;
        }
        // Non-positive values fall back to 1 before the clamp.
        return Mth.clamp(cfg.sunTextureScale <= 0.0f ? 1.0f : cfg.sunTextureScale, 0.25f, 3.0f);
    }

    @Unique
    private static float ambientfog$getConfiguredMoonScale() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 1.0f;
        }
        return Mth.clamp(cfg.moonTextureScale <= 0.0f ? 1.0f : cfg.moonTextureScale, 0.25f, 3.0f);
    }

    @Unique
    private static float ambientfog$getConfiguredSunRotation() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        return cfg == null ? 0.0f : ambientfog$normalizeDegrees(cfg.sunTextureRotation);
    }

    @Unique
    private static float ambientfog$getConfiguredMoonRotation() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        return cfg == null ? 0.0f : ambientfog$normalizeDegrees(cfg.moonTextureRotation);
    }

    @Unique
    private static float ambientfog$normalizeDegrees(float value) {
        // NaN and infinities become 0.
        if (!Float.isFinite(value)) {
            return 0.0f;
        }

        // Wraps into 0..360, e.g. -90 becomes 270, 450 becomes 90 and 360 becomes 0.
        value %= 360.0f;
        return value < 0.0f ? value + 360.0f : value;
    }

    /**
     * Cancelling here also skips the TAIL day-star hook on the same method.
     */
    @Inject(
            method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ambientfog$removeSkyBodiesInVoid(PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && ambientfog$shouldHideSkyInVoid(mc.level, mc.gameRenderer.getMainCamera())) {
            ci.cancel();
        }
    }

    @ModifyArg(
            method = "renderSkyDisc(I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/DynamicUniforms;writeTransform(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"
            ),
            index = 1
    )
    private Vector4fc ambientfog$injectHorizonRadius(Vector4fc original) {
        // Keeps the original xyz and puts the clamped horizon radius in w, with 1 as the default.
        float radius = 1.0f;

        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg != null && cfg.sky != null) {
            cfg.sky.sanitize();
            radius = Mth.clamp(cfg.sky.fogBlendHorizonRadius, 0.25f, 4.0f);
        }

        return new Vector4f(original.x(), original.y(), original.z(), radius);
    }

    @ModifyArg(
            method = "renderSkyDisc(I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/DynamicUniforms;writeTransform(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"
            ),
            index = 2
    )
    private Vector3fc ambientfog$injectHorizonTuning(Vector3fc original) {
        // Puts strength in x and shift in y while keeping the original z; without config they
        // default to 1 and 0.
        float strength = 1.0f;
        float shift = 0.0f;

        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg != null && cfg.sky != null) {
            cfg.sky.sanitize();
            strength = Mth.clamp(cfg.sky.fogBlendHorizonGradient, 0.0f, 2.0f);
            shift = Mth.clamp(cfg.sky.fogBlendHorizonShift, -50.0f, 50.0f);
        }

        return new Vector3f(strength, shift, original.z());
    }

    @Inject(method = "renderSunriseAndSunset", at = @At("HEAD"), cancellable = true)
    private void ambientfog$disableTwilightRing(PoseStack matrices, float angleRadians, int color, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft mc = Minecraft.getInstance();
        boolean hideInVoid = mc.level != null && ambientfog$shouldHideSkyInVoid(mc.level, mc.gameRenderer.getMainCamera());
        // The twilight ring is skipped when the config disables it or when the sky is hidden in
        // the void.
        if ((cfg != null && cfg.disableTwilightRing) || hideInVoid) {
            ci.cancel();
        }
    }

    private static boolean ambientfog$shouldHideSkyInVoid(ClientLevel world, Camera camera) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || !cfg.removeSkyInVoid || world == null || camera == null) {
            return false;
        }
        Vec3 cameraPos = camera.position();
        if (cameraPos == null) {
            return false;
        }
        // Strict comparison: a camera exactly 1.5 below the minimum Y still sees the sky.
        return cameraPos.y < (world.getMinY() - AMBIENTFOG_VOID_HIDE_OFFSET);
    }
}
