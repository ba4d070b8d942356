/*
 * Runs bloom once per level render through a post chain that it builds in code and caches.
 * renderIfEnabled renders and then calls BloomSourceRenderer.finishFrame. render returns early
 * when Iris disables bloom, no level is loaded, bloom is off, the main target is empty, there is
 * no source target or the chain can't be built. Otherwise it makes sure the bloom source was
 * prepared this frame. The chain is rebuilt when the main target size, the level object, the
 * config object or the far plane changes, and after onConfigSaved. A failed build is logged once
 * and retried each frame. Each frame imports the main and source targets into a fresh frame graph
 * and runs the chain over them.
 */
package com.quavolin.client.render;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.IrisCompat;
import com.quavolin.client.config.BloomConfig;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.UniformValue;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/**
 * Bloom as a post effect, built in code like the rim light's: the bright parts of the frame and the terrain's bloom
 * source are cut out above the threshold (with a soft knee, clamped, faded out past the bloom distance) into a
 * half-size target, blurred horizontally and vertically once per blur pass, then added onto the frame at the set
 * strength.
 */
public final class BloomPostProcessor {
    private static final Identifier THRESHOLD_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/bloom_threshold");
    private static final Identifier BLUR_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/bloom_blur");
    private static final Identifier COMPOSITE_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/bloom_composite");
    private static final Identifier BLIT_SHADER_ID = Identifier.withDefaultNamespace("post/blit");
    private static final Identifier SCREEN_QUAD_SHADER_ID = Identifier.withDefaultNamespace("core/screenquad");
    private static final Identifier RUNTIME_CHAIN_ID = Identifier.fromNamespaceAndPath("shine", "runtime_bloom");
    private static final Identifier BLOOM_PING_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "bloom_ping");
    private static final Identifier BLOOM_PONG_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "bloom_pong");
    private static final Identifier BLOOM_SWAP_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "bloom_swap");
    /**
     * These are the targets the chain uses but does not own. BloomTargetBundle hands them over by
     * these ids when the chain runs.
     */
    private static final Set<Identifier> EXTERNAL_TARGETS = Set.of(LevelTargetBundle.MAIN_TARGET_ID, BloomSourceRenderer.SOURCE_TARGET_ID);

    /**
     * Sent with the far plane to the threshold pass in BloomDepth, and used as the near plane of
     * the orthographic projection.
     */
    private static final float DEFAULT_NEAR_PLANE = 0.05F;
    /**
     * Fallback far plane when the camera gives none or a value that is not positive. It is also
     * the far plane of the orthographic projection.
     */
    private static final float DEFAULT_FAR_PLANE = 1024.0F;

    private static PostChain runtimeChain;
    private static ProjectionMatrixBuffer projectionBuffer;
    /**
     * Shared by every rebuilt chain and reset to the current target size before each build.
     */
    private static final Projection ORTHO_PROJECTION = new Projection();

    private static int runtimeChainWidth = -1;
    private static int runtimeChainHeight = -1;
    private static int lastWorldIdentity;
    /**
     * Compared by reference, so if BloomConfig.get() returns a different object the chain is
     * rebuilt even when every value is equal.
     */
    private static BloomConfig.Data chainConfig;
    private static float chainFarPlane = -1.0F;
    /**
     * Starts true so the first rendered frame builds the chain.
     */
    private static boolean forceRecreate = true;
    /**
     * Keeps a failing build from logging a warning every frame.
     */
    private static boolean warnedChainLoadFailure;

    private BloomPostProcessor() {
    }

    // The chain holds the settings, so it is built anew on the next frame.
    public static void onConfigSaved() {
        forceRecreate = true;
        // Cleared so that a failure with the new settings is logged again.
        warnedChainLoadFailure = false;
    }

    public static void renderIfEnabled(LevelRenderContext context) {
        render(context);
        // Runs even when render returned early.
        BloomSourceRenderer.finishFrame();
    }

    private static void render(LevelRenderContext context) {
        if (IrisCompat.shouldDisableBloom()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        BloomConfig.Data config = BloomConfig.get();
        if (client.level == null || !config.enabled) {
            return;
        }
        RenderTarget mainTarget = client.getMainRenderTarget();
        if (mainTarget == null || mainTarget.width <= 0 || mainTarget.height <= 0) {
            return;
        }

        float farPlane = context != null && context.levelState().cameraRenderState != null
            ? context.levelState().cameraRenderState.depthFar
            : DEFAULT_FAR_PLANE;
        // Written as not-greater-than-zero so that NaN, which fails every comparison, also falls
        // back to the default.
        if (!(farPlane > 0.0F)) {
            farPlane = DEFAULT_FAR_PLANE;
        }
        // Tells level objects apart by identity, so loading another ClientLevel object triggers a
        // rebuild.
        int worldIdentity = System.identityHashCode(client.level);
        // Any change in what the chain was built for forces a rebuild. For example, resizing the
        // window changes the main target size, and a new config object or far plane changes the
        // baked uniforms.
        if (mainTarget.width != runtimeChainWidth || mainTarget.height != runtimeChainHeight
                || worldIdentity != lastWorldIdentity || config != chainConfig || farPlane != chainFarPlane) {
            runtimeChainWidth = mainTarget.width;
            runtimeChainHeight = mainTarget.height;
            lastWorldIdentity = worldIdentity;
            chainConfig = config;
            chainFarPlane = farPlane;
            forceRecreate = true;
        }

        // The source may already have been prepared earlier in this frame; it is prepared here
        // only if not.
        if (!BloomSourceRenderer.hasPreparedSourceThisFrame()) {
            BloomSourceRenderer.prepareIfEnabled();
        }
        RenderTarget sourceTarget = BloomSourceRenderer.getSourceTarget();
        if (sourceTarget == null) {
            return;
        }

        PostChain chain = ensureRuntimeChain(mainTarget.width, mainTarget.height, config, farPlane);
        if (chain == null) {
            return;
        }
        // A fresh graph each frame. The handles it imports are the ones BloomTargetBundle hands to
        // the chain.
        FrameGraphBuilder frameGraphBuilder = new FrameGraphBuilder();
        BloomTargetBundle targetBundle = new BloomTargetBundle(
            frameGraphBuilder.importExternal("main", mainTarget),
            frameGraphBuilder.importExternal("bloom_source", sourceTarget)
        );
        chain.addToFrame(frameGraphBuilder, mainTarget.width, mainTarget.height, targetBundle);
        // The chain's internal ping, pong and swap targets are allocated without pooling.
        frameGraphBuilder.execute(GraphicsResourceAllocator.UNPOOLED);
    }

    private static PostChain ensureRuntimeChain(int width, int height, BloomConfig.Data config, float farPlane) {
        // Reuses the cached chain until something forces a rebuild.
        if (!forceRecreate && runtimeChain != null) {
            return runtimeChain;
        }

        // The old chain is closed first. If the build below fails, runtimeChain stays null.
        closeRuntimeChain();
        try {
            // Sets the orthographic projection to cover the full target size.
            ORTHO_PROJECTION.setupOrtho(width, height, DEFAULT_NEAR_PLANE, DEFAULT_FAR_PLANE, false);
            // The chain id carries the size, for example runtime_bloom_1920x1080.
            runtimeChain = PostChain.load(
                buildRuntimeConfig(width, height, config, farPlane),
                Minecraft.getInstance().getTextureManager(),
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
                BloomMod.LOGGER.warn("Shine bloom post chain could not be built.", exception);
                warnedChainLoadFailure = true;
            }
            forceRecreate = true;
            return null;
        }
    }

    // threshold -> (horizontal blur, vertical blur) x blurPassCount -> composite onto a swap target -> blit back to main
    private static PostChainConfig buildRuntimeConfig(int width, int height, BloomConfig.Data config, float farPlane) {
        // Bloom runs at half size: 1920x1080 gives 960x540. Math.max keeps a 1-pixel side from
        // becoming 0.
        int bloomWidth = Math.max(1, width / 2);
        int bloomHeight = Math.max(1, height / 2);
        Map<Identifier, PostChainConfig.InternalTarget> targets = new LinkedHashMap<>();
        targets.put(BLOOM_PING_TARGET_ID, new PostChainConfig.InternalTarget(Optional.of(bloomWidth), Optional.of(bloomHeight), true, 0));
        targets.put(BLOOM_PONG_TARGET_ID, new PostChainConfig.InternalTarget(Optional.of(bloomWidth), Optional.of(bloomHeight), true, 0));
        // Full size, because the composite pass reads Main. It writes into swap instead, and the
        // blit copies swap back to main.
        targets.put(BLOOM_SWAP_TARGET_ID, new PostChainConfig.InternalTarget(Optional.of(width), Optional.of(height), true, 0));

        List<PostChainConfig.Pass> passes = new ArrayList<>();
        // Reads the main colour, the main target's depth buffer (the true flag) and the terrain
        // bloom source, and writes the cut-out highlights into ping.
        passes.add(new PostChainConfig.Pass(
            SCREEN_QUAD_SHADER_ID,
            THRESHOLD_SHADER_ID,
            List.of(
                new PostChainConfig.TargetInput("Main", LevelTargetBundle.MAIN_TARGET_ID, false, false),
                new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false),
                new PostChainConfig.TargetInput("BloomSource", BloomSourceRenderer.SOURCE_TARGET_ID, false, false)
            ),
            BLOOM_PING_TARGET_ID,
            Map.of(
                "BloomThreshold", List.of(vec4(config.threshold, config.softKnee, config.highlightClamp, 0.0F)),
                "BloomDepth", List.of(vec4(DEFAULT_NEAR_PLANE, farPlane, config.bloomDistance, 0.0F))
            )
        ));
        // Each round blurs ping into pong horizontally, then pong back into ping vertically, so
        // the blurred result always ends in ping. With a count of 0 or less, ping holds the
        // unblurred threshold output.
        for (int i = 0; i < config.blurPassCount; i++) {
            passes.add(blurPass(BLOOM_PING_TARGET_ID, BLOOM_PONG_TARGET_ID, 1.0F, 0.0F));
            passes.add(blurPass(BLOOM_PONG_TARGET_ID, BLOOM_PING_TARGET_ID, 0.0F, 1.0F));
        }
        // Adds ping onto the main colour at config.strength. Ping is sampled with bilinear
        // filtering (the true flag) because it is half size.
        passes.add(new PostChainConfig.Pass(
            SCREEN_QUAD_SHADER_ID,
            COMPOSITE_SHADER_ID,
            List.of(
                new PostChainConfig.TargetInput("Main", LevelTargetBundle.MAIN_TARGET_ID, false, false),
                new PostChainConfig.TargetInput("Bloom", BLOOM_PING_TARGET_ID, false, true)
            ),
            BLOOM_SWAP_TARGET_ID,
            Map.of("BloomComposite", List.of(vec4(config.strength, 0.0F, 0.0F, 0.0F)))
        ));
        // Copies the finished frame from swap back to the main target, with every BlitConfig
        // component set to 1.
        passes.add(new PostChainConfig.Pass(
            SCREEN_QUAD_SHADER_ID,
            BLIT_SHADER_ID,
            List.of(new PostChainConfig.TargetInput("In", BLOOM_SWAP_TARGET_ID, false, false)),
            LevelTargetBundle.MAIN_TARGET_ID,
            Map.of("BlitConfig", List.of(vec4(1.0F, 1.0F, 1.0F, 1.0F)))
        ));
        return new PostChainConfig(targets, passes);
    }

    /**
     * Samples the input with bilinear filtering. Direction (1, 0) blurs horizontally and (0, 1)
     * vertically.
     */
    private static PostChainConfig.Pass blurPass(Identifier from, Identifier to, float directionX, float directionY) {
        return new PostChainConfig.Pass(
            SCREEN_QUAD_SHADER_ID,
            BLUR_SHADER_ID,
            List.of(new PostChainConfig.TargetInput("In", from, false, true)),
            to,
            Map.of("BlurConfig", List.of(vec4(directionX, directionY, 0.0F, 0.0F)))
        );
    }

    private static UniformValue vec4(float x, float y, float z, float w) {
        return new UniformValue.Vec4Uniform(new Vector4f(x, y, z, w));
    }

    private static void closeRuntimeChain() {
        if (runtimeChain != null) {
            runtimeChain.close();
            runtimeChain = null;
        }
    }

    /**
     * Created once on first use and kept across rebuilds; closeRuntimeChain does not touch it.
     */
    private static ProjectionMatrixBuffer projectionBuffer() {
        if (projectionBuffer == null) {
            projectionBuffer = new ProjectionMatrixBuffer("shine_bloom_post");
        }
        return projectionBuffer;
    }

    /**
     * Maps the two external ids to their handles in the frame graph. replace takes a new handle
     * when the chain swaps one in, and get returns null for any other id.
     */
    private static final class BloomTargetBundle implements PostChain.TargetBundle {
        private ResourceHandle<RenderTarget> main;
        private ResourceHandle<RenderTarget> bloomSource;

        private BloomTargetBundle(ResourceHandle<RenderTarget> main, ResourceHandle<RenderTarget> bloomSource) {
            this.main = main;
            this.bloomSource = bloomSource;
        }

        @Override
        public void replace(Identifier id, ResourceHandle<RenderTarget> handle) {
            if (id.equals(LevelTargetBundle.MAIN_TARGET_ID)) {
                this.main = handle;
                return;
            }
            if (id.equals(BloomSourceRenderer.SOURCE_TARGET_ID)) {
                this.bloomSource = handle;
                return;
            }
            // The bundle holds only the main and bloom source targets, so any other id is
            // rejected.
            throw new IllegalArgumentException("No target with id " + id);
        }

        @Override
        public ResourceHandle<RenderTarget> get(Identifier id) {
            if (id.equals(LevelTargetBundle.MAIN_TARGET_ID)) {
                return this.main;
            }
            if (id.equals(BloomSourceRenderer.SOURCE_TARGET_ID)) {
                return this.bloomSource;
            }
            return null;
        }
    }
}
