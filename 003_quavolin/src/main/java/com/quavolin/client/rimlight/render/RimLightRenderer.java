/*
 * Draws a rim-light post effect over the main render target on frames where it is enabled.
 * renderIfEnabled checks the level, config and target size, packs the settings into a small
 * texture the rim shader samples, builds the two-pass post chain when needed, asks
 * RimLightMaskRenderer for its mask and runs the chain through a frame graph. All state is static
 * and shared: the cached chain, its projection buffer, the settings texture and the last uploaded
 * values. forceRecreate requests a chain rebuild, and resetUploadedState forces the next settings
 * upload. init registers the shutdown hook and the resource-reload listener that clear this state.
 */
package com.quavolin.client.rimlight.render;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.IrisCompat;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.UniformValue;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector4f;

public final class RimLightRenderer {
    private static final Identifier RIM_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/rimlight");
    private static final Identifier BLIT_SHADER_ID = Identifier.withDefaultNamespace("post/blit");
    private static final Identifier SCREEN_QUAD_SHADER_ID = Identifier.withDefaultNamespace("core/screenquad");
    private static final Identifier RUNTIME_CHAIN_ID = Identifier.fromNamespaceAndPath("shine", "runtime_rimlight");
    private static final Identifier RIM_SWAP_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "rim_swap");
    private static final Identifier SETTINGS_INPUT_ID = Identifier.fromNamespaceAndPath("shine", "rim_settings");
    /**
     * ensureSettingsTexture registers the dynamic texture under this expanded id
     * ("textures/effect/rim_settings.png" in the "shine" namespace), while the chain's RimSettings
     * input names SETTINGS_INPUT_ID.
     */
    private static final Identifier SETTINGS_TEXTURE_ID = SETTINGS_INPUT_ID.withPath(path -> "textures/effect/" + path + ".png");
    /**
     * The chain reads these two targets from outside. RimTargetBundle supplies handles for exactly
     * these ids, so adding another external target here also means handling it in that bundle.
     */
    private static final Set<Identifier> EXTERNAL_TARGETS = Set.of(LevelTargetBundle.MAIN_TARGET_ID, RimLightMaskRenderer.MASK_TARGET_ID);

    private static final float DEFAULT_NEAR_PLANE = 0.05F;
    private static final float DEFAULT_FAR_PLANE = 1024.0F;
    private static final float THICKNESS_MIN = 1.0F;
    private static final float THICKNESS_MAX = 12.0F;

    /**
     * One pixel per IDX_ slot, 0 through 12, so the width must grow if a slot is added.
     */
    private static final int SETTINGS_TEXTURE_WIDTH = 13;
    private static final int SETTINGS_TEXTURE_HEIGHT = 1;
    private static final int IDX_MODE = 0;
    private static final int IDX_COLOR_INFLUENCE = 1;
    private static final int IDX_THICKNESS = 2;
    private static final int IDX_STRENGTH = 3;
    private static final int IDX_DEPTH_THRESHOLD = 4;
    private static final int IDX_MAX_DISTANCE = 5;
    private static final int IDX_NEAR = 6;
    private static final int IDX_FAR = 7;
    private static final int IDX_DAY_FACTOR = 8;
    private static final int IDX_RAIN_FACTOR = 9;
    private static final int IDX_SUN_R = 10;
    private static final int IDX_SUN_G = 11;
    private static final int IDX_SUN_B = 12;

    /**
     * Built for runtimeChainWidth x runtimeChainHeight. It is replaced whenever forceRecreate is
     * set.
     */
    private static PostChain runtimeChain;
    private static ProjectionMatrixBuffer projectionBuffer;
    private static final Projection ORTHO_PROJECTION = new Projection();
    private static DynamicTexture settingsTexture;

    /**
     * The -1 sentinels never match a real size, so the first frame always sets forceRecreate.
     */
    private static int runtimeChainWidth = -1;
    private static int runtimeChainHeight = -1;
    private static int lastWorldIdentity;

    private static RimLightConfig lastConfig;
    private static float lastNear = -1.0F;
    private static float lastFar = -1.0F;
    private static float lastDay = -1.0F;
    private static float lastRain = -1.0F;
    /**
     * Starts true so the first call builds the chain. It stays true after a failed build, so the
     * build is retried on each frame.
     */
    private static boolean forceRecreate = true;
    /**
     * Limits the chain-failure warning to once, until a build succeeds or a reload or shutdown
     * clears it.
     */
    private static boolean warnedChainLoadFailure;
    private static boolean loggedProcessChainRun;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private RimLightRenderer() {
    }

    public static void init() {
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdown());
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public Identifier getFabricId() {
                return Identifier.fromNamespaceAndPath("shine", "rimlight_reload");
            }

            @Override
            public void onResourceManagerReload(ResourceManager resourceManager) {
                // Reloaded resources may change the shaders, so the chain and the mask are dropped
                // and the settings are re-uploaded. The settings texture itself is kept.
                forceRecreate = true;
                warnedChainLoadFailure = false;
                closeRuntimeChain();
                RimLightMaskRenderer.reset();
                resetUploadedState();
            }
        });
    }

    /**
     * Clears the recorded values so the next frame writes the saved config even if the fields
     * compare equal.
     */
    public static void onConfigSaved() {
        resetUploadedState();
    }

    public static void renderIfEnabled(LevelRenderContext context) {
        // When IrisCompat asks to disable bloom, the whole effect is skipped for this frame.
        if (!IrisCompat.shouldDisableBloom()) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }

        RimLightConfig config = RimLightConfigManager.fastConfig();
        // Zero or less means off. Positive values also become the mode pixel, where 1 packs to 0.5
        // and 2 packs to 1.0.
        if (config.ENABLE_RIM_LIGHT <= 0) {
            return;
        }

        RenderTarget mainTarget = client.getMainRenderTarget();
        if (mainTarget == null || mainTarget.width <= 0 || mainTarget.height <= 0) {
            return;
        }

        // Rebuild the chain whenever the screen size or the loaded world changes
        int worldIdentity = System.identityHashCode(client.level);
        // The chain's internal swap target is sized explicitly, so a resize must trigger a
        // rebuild.
        if (mainTarget.width != runtimeChainWidth || mainTarget.height != runtimeChainHeight || worldIdentity != lastWorldIdentity) {
            runtimeChainWidth = mainTarget.width;
            runtimeChainHeight = mainTarget.height;
            lastWorldIdentity = worldIdentity;
            forceRecreate = true;
        }

        // Creating the texture first gives uploadSettings an image to write into on the very first
        // frame.
        ensureSettingsTexture(client);
        float nearPlane = DEFAULT_NEAR_PLANE;
        // Without a context or camera state, the far plane falls back to 1024.
        float farPlane = context != null && context.levelState().cameraRenderState != null
            ? context.levelState().cameraRenderState.depthFar
            : DEFAULT_FAR_PLANE;
        // Written as a negated test so that NaN, as well as zero and negatives, falls back to the
        // default.
        if (!(farPlane > 0.0F)) {
            farPlane = DEFAULT_FAR_PLANE;
        }
        // Flooring at 32 matches the baseline of the far-plane packing, where 32 packs to 0 and
        // 512 packs to 1. For example, a depthFar of 256 gives (256-32)/480 ≈ 0.467, which is byte
        // 119.
        float viewDistance = Math.max(32.0F, farPlane);
        float dayFactor = computeDayFactor(client);
        float rainFactor = client.level.isRaining() ? 1.0F : 0.0F;
        // Settings are written before the chain runs, so the shader sees this frame's values. The
        // write is skipped when nothing has changed.
        uploadSettings(config, nearPlane, viewDistance, dayFactor, rainFactor);

        PostChain chain = ensureRuntimeChain(mainTarget.width, mainTarget.height);
        // A null chain means the shaders failed to compile. forceRecreate stays set, so the build
        // is tried again on the next frame.
        if (chain == null) {
            return;
        }
        // The mask is prepared here only when its renderer has not already done so this frame, so
        // it is never drawn twice.
        if (!RimLightMaskRenderer.hasPreparedMaskThisFrame()) {
            RimLightMaskRenderer.prepareIfEnabled();
        }

        RenderTarget maskTarget = RimLightMaskRenderer.getMaskTarget();
        if (maskTarget == null) {
            return;
        }

        processChain(chain, mainTarget, maskTarget);
        }
    }

    public static void renderIfEnabled() {
        renderIfEnabled(null);
    }

    private static PostChain ensureRuntimeChain(int width, int height) {
        // Returns the cached chain unless a rebuild was requested.
        if (!forceRecreate && runtimeChain != null) {
            return runtimeChain;
        }

        // The old chain is closed before the new one is loaded, so two chains are never held at
        // once.
        closeRuntimeChain();
        Minecraft client = Minecraft.getInstance();
        try {
            // The orthographic projection covers the full screen size for the screen-quad passes.
            ORTHO_PROJECTION.setupOrtho(width, height, DEFAULT_NEAR_PLANE, DEFAULT_FAR_PLANE, false);
            // The size is part of the chain id, for example "runtime_rimlight_1920x1080".
            runtimeChain = PostChain.load(
                buildRuntimeConfig(width, height),
                client.getTextureManager(),
                EXTERNAL_TARGETS,
                RUNTIME_CHAIN_ID.withSuffix("_" + width + "x" + height),
                ORTHO_PROJECTION,
                projectionBuffer()
            );
            forceRecreate = false;
            warnedChainLoadFailure = false;
            return runtimeChain;
        } catch (ShaderManager.CompilationException exception) {
            if (!warnedChainLoadFailure) {
                BloomMod.LOGGER.warn("Shine rim light post chain could not be built.", exception);
                warnedChainLoadFailure = true;
            }
            forceRecreate = true;
            return null;
        }
    }

    private static PostChainConfig buildRuntimeConfig(int width, int height) {
        Map<Identifier, PostChainConfig.InternalTarget> targets = new LinkedHashMap<>();
        // The swap target uses the current screen size, which is why a size change has to rebuild
        // the chain.
        targets.put(RIM_SWAP_TARGET_ID, new PostChainConfig.InternalTarget(Optional.of(width), Optional.of(height), true, 0));

        // Rim pass renders into the swap target, then a blit copies it back onto the main target
        List<PostChainConfig.Pass> passes = List.of(
            new PostChainConfig.Pass(
                SCREEN_QUAD_SHADER_ID,
                RIM_SHADER_ID,
                List.of(
                    new PostChainConfig.TargetInput("Main", LevelTargetBundle.MAIN_TARGET_ID, false, false),
                    new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false),
                    new PostChainConfig.TargetInput("RimMask", RimLightMaskRenderer.MASK_TARGET_ID, false, false),
                    new PostChainConfig.TextureInput("RimSettings", SETTINGS_INPUT_ID, SETTINGS_TEXTURE_WIDTH, SETTINGS_TEXTURE_HEIGHT, false)
                ),
                RIM_SWAP_TARGET_ID,
                Map.of()
            ),
            new PostChainConfig.Pass(
                SCREEN_QUAD_SHADER_ID,
                BLIT_SHADER_ID,
                List.of(
                    new PostChainConfig.TargetInput("In", RIM_SWAP_TARGET_ID, false, false)
                ),
                LevelTargetBundle.MAIN_TARGET_ID,
                Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F))))
            )
        );
        // Passes run in list order, so the blit always reads the finished rim result.
        return new PostChainConfig(targets, passes);
    }

    private static void processChain(PostChain chain, RenderTarget mainTarget, RenderTarget maskTarget) {
        // A new frame graph is built on each call. The main and mask targets are imported into it
        // as external resources under these names.
        FrameGraphBuilder frameGraphBuilder = new FrameGraphBuilder();
        RimTargetBundle targetBundle = new RimTargetBundle(
            frameGraphBuilder.importExternal("main", mainTarget),
            frameGraphBuilder.importExternal("rim_mask", maskTarget)
        );
        chain.addToFrame(frameGraphBuilder, mainTarget.width, mainTarget.height, targetBundle);
        // The internal swap target is allocated through the unpooled allocator for this execution.
        frameGraphBuilder.execute(GraphicsResourceAllocator.UNPOOLED);
        // Logs only the first run, to avoid a debug line on every frame.
        if (!loggedProcessChainRun) {
            BloomMod.LOGGER.debug("Shine rim light post chain executed with main={}x{}.", mainTarget.width, mainTarget.height);
            loggedProcessChainRun = true;
        }
    }

    private static void ensureSettingsTexture(Minecraft client) {
        if (settingsTexture != null) {
            return;
        }

        // The image starts blank, and uploadSettings fills its pixels later.
        NativeImage image = new NativeImage(SETTINGS_TEXTURE_WIDTH, SETTINGS_TEXTURE_HEIGHT, false);
        settingsTexture = new DynamicTexture(() -> "Shine rim light settings", image);
        client.getTextureManager().register(SETTINGS_TEXTURE_ID, settingsTexture);
        // Clearing the recorded values forces a write into the new image even when they match what
        // was uploaded before.
        resetUploadedState();
    }

    // Packs each setting, normalized to 0..1, into one pixel of the settings texture read by the shader
    private static void uploadSettings(RimLightConfig config, float nearPlane, float farPlane, float dayFactor, float rainFactor) {
        // Returns early when the texture is missing or the inputs equal the last uploaded ones.
        if (settingsTexture == null || !shouldUpload(config, nearPlane, farPlane, dayFactor, rainFactor)) {
            return;
        }

        NativeImage image = settingsTexture.getPixels();
        if (image == null) {
            return;
        }

        float modeValue = config.ENABLE_RIM_LIGHT / 2.0F;
        float colorInfluence = config.RIM_COLOR_INFLUENCE / 2.0F;
        // Maps the thickness range 1..12 onto 0..1. For example, 6.5 gives 5.5/11 = 0.5, which is
        // byte 128.
        float thicknessValue = (config.RIM_THICKNESS - THICKNESS_MIN) / (THICKNESS_MAX - THICKNESS_MIN);
        // Strength and depth threshold assume a range of 0.1..1.0, and max distance assumes
        // 16..128. Values outside these ranges are clamped by toByte.
        float strengthValue = (config.RIM_STRENGTH - 0.1F) / 0.9F;
        float depthThreshold = (config.RIM_DEPTH_THRESHOLD - 0.1F) / 0.9F;
        float maxDistanceValue = (config.RIM_MAX_DISTANCE - 16.0F) / 112.0F;
        // Near maps 0.01..0.5 onto 0..1. The default 0.05 gives 0.04/0.49 ≈ 0.082, which is byte
        // 21.
        float nearPacked = (nearPlane - 0.01F) / 0.49F;
        float farPacked = (farPlane - 32.0F) / 480.0F;
        // The sun tint blends from a bluish night colour at dayFactor 0 to a warm day colour at 1.
        // Blue falls slightly, from 0.80 to 0.72, as day comes.
        float sunRed = lerp(0.35F, 1.00F, dayFactor);
        float sunGreen = lerp(0.45F, 0.95F, dayFactor);
        float sunBlue = lerp(0.80F, 0.72F, dayFactor);

        setScalar(image, IDX_MODE, modeValue);
        setScalar(image, IDX_COLOR_INFLUENCE, colorInfluence);
        setScalar(image, IDX_THICKNESS, thicknessValue);
        setScalar(image, IDX_STRENGTH, strengthValue);
        setScalar(image, IDX_DEPTH_THRESHOLD, depthThreshold);
        setScalar(image, IDX_MAX_DISTANCE, maxDistanceValue);
        setScalar(image, IDX_NEAR, nearPacked);
        setScalar(image, IDX_FAR, farPacked);
        setScalar(image, IDX_DAY_FACTOR, dayFactor);
        setScalar(image, IDX_RAIN_FACTOR, rainFactor);
        setScalar(image, IDX_SUN_R, sunRed);
        setScalar(image, IDX_SUN_G, sunGreen);
        setScalar(image, IDX_SUN_B, sunBlue);
        // Pushes the changed pixels to the GPU texture in one upload after all thirteen are set.
        settingsTexture.upload();

        // These values are what shouldUpload compares against on the next frame.
        lastConfig = config.copy();
        lastNear = nearPlane;
        lastFar = farPlane;
        lastDay = dayFactor;
        lastRain = rainFactor;
    }

    /**
     * dayFactor follows the world clock, so it changes as time advances and triggers uploads even
     * while the config stays the same.
     */
    private static boolean shouldUpload(RimLightConfig config, float nearPlane, float farPlane, float dayFactor, float rainFactor) {
        return lastConfig == null
            || lastConfig.ENABLE_RIM_LIGHT != config.ENABLE_RIM_LIGHT
            || lastConfig.RIM_COLOR_INFLUENCE != config.RIM_COLOR_INFLUENCE
            || lastConfig.RIM_THICKNESS != config.RIM_THICKNESS
            || lastConfig.RIM_STRENGTH != config.RIM_STRENGTH
            || lastConfig.RIM_DEPTH_THRESHOLD != config.RIM_DEPTH_THRESHOLD
            || lastConfig.RIM_MAX_DISTANCE != config.RIM_MAX_DISTANCE
            || lastNear != nearPlane
            || lastFar != farPlane
            || lastDay != dayFactor
            || lastRain != rainFactor;
    }

    // 1 at noon, 0 at midnight, following a cosine over the day cycle
    private static float computeDayFactor(Minecraft client) {
        // Traced: time 6000 gives progress 0.25, an angle of 0 and a cosine of 1, so the factor is
        // 1.0. Time 18000 gives an angle of π, so the factor is 0.0. Time 0 gives -π/2, so the
        // factor is 0.5.
        long dayTime = client.level.getOverworldClockTime() % 24000L;
        float dayProgress = dayTime / 24000.0F;
        float radians = (dayProgress - 0.25F) * (float) (Math.PI * 2.0D);
        float sunHeight = (float) ((Math.cos(radians) * 0.5D) + 0.5D);
        return clamp(sunHeight, 0.0F, 1.0F);
    }

    private static void setScalar(NativeImage image, int x, float value) {
        int scalar = toByte(value);
        // All three colour channels hold the same byte with full alpha, so the channel order of
        // the pixel format does not matter. For example, 0.5 becomes 128, which is 0xFF808080.
        image.setPixel(x, 0, 0xFF000000 | (scalar << 16) | (scalar << 8) | scalar);
    }

    private static int toByte(float value) {
        // Out-of-range inputs are clamped first. For example, -0.2 becomes 0 and 1.3 becomes 255.
        int scalar = Math.round(clamp(value, 0.0F, 1.0F) * 255.0F);
        return Math.max(0, Math.min(255, scalar));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float lerp(float start, float end, float t) {
        return start + (end - start) * clamp(t, 0.0F, 1.0F);
    }

    private static void closeRuntimeChain() {
        // Safe to call repeatedly. After the first call the field is null and nothing else
        // happens.
        if (runtimeChain != null) {
            runtimeChain.close();
            runtimeChain = null;
        }
    }

    private static ProjectionMatrixBuffer projectionBuffer() {
        // Created lazily and reused across chain rebuilds. It is closed only in shutdown.
        if (projectionBuffer == null) {
            projectionBuffer = new ProjectionMatrixBuffer("shine_rimlight_post");
        }
        return projectionBuffer;
    }

    private static void resetUploadedState() {
        // A null lastConfig alone is enough to make shouldUpload return true. The -1 values also
        // never match real inputs.
        lastConfig = null;
        lastNear = -1.0F;
        lastFar = -1.0F;
        lastDay = -1.0F;
        lastRain = -1.0F;
    }

    /**
     * Releases the chain, the projection buffer and the texture, then returns every field to its
     * starting value, so a later renderIfEnabled begins as if on the first frame.
     */
    private static void shutdown() {
        closeRuntimeChain();
        if (projectionBuffer != null) {
            projectionBuffer.close();
            projectionBuffer = null;
        }
        if (settingsTexture != null) {
            settingsTexture.close();
            settingsTexture = null;
        }
        RimLightMaskRenderer.reset();
        runtimeChainWidth = -1;
        runtimeChainHeight = -1;
        lastWorldIdentity = 0;
        forceRecreate = true;
        warnedChainLoadFailure = false;
        loggedProcessChainRun = false;
        resetUploadedState();
    }

    /**
     * Passed to addToFrame so the chain can find and update the frame-graph handles of the two
     * external targets for one execution.
     */
    private static final class RimTargetBundle implements PostChain.TargetBundle {
        private ResourceHandle<RenderTarget> main;
        private ResourceHandle<RenderTarget> rimMask;

        private RimTargetBundle(ResourceHandle<RenderTarget> main, ResourceHandle<RenderTarget> rimMask) {
            this.main = main;
            this.rimMask = rimMask;
        }

        @Override
        public void replace(Identifier id, ResourceHandle<RenderTarget> handle) {
            if (id.equals(LevelTargetBundle.MAIN_TARGET_ID)) {
                this.main = handle;
                return;
            }
            if (id.equals(RimLightMaskRenderer.MASK_TARGET_ID)) {
                this.rimMask = handle;
                return;
            }
            // Any id other than the two external ones is rejected.
            throw new IllegalArgumentException("No target with id " + id);
        }

        @Override
        public ResourceHandle<RenderTarget> get(Identifier id) {
            if (id.equals(LevelTargetBundle.MAIN_TARGET_ID)) {
                return this.main;
            }
            if (id.equals(RimLightMaskRenderer.MASK_TARGET_ID)) {
                return this.rimMask;
            }
            // Ids other than main and the mask are not held here and return null.
            return null;
        }
    }
}
