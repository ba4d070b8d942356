/*
 * Keeps one RGBA8 texture the size of the main render target and makes it colour attachment 1 of a
 * given framebuffer. The static flag preparedThisFrame gates every step. prepareIfEnabled sizes
 * the texture, clears it and points the reusable target at it. enableBloomDrawBuffers prepares on
 * its first call in a frame, attaches the texture and turns on both draw buffers.
 * disableBloomDrawBuffers narrows the framebuffer back to attachment 0. getSourceTarget hands the
 * target to the reader only while the flag holds, and finishFrame clears the flag so that the next
 * frame clears the texture again.
 */
package com.quavolin.client.render;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.IrisCompat;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.rimlight.render.RimLightMaskRenderer;
import com.quavolin.client.rimlight.render.RimLightMaskRenderer.AttachedRimMaskRenderTarget;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The bloom source: a colour attachment the Shine terrain shader writes {@code bloomColor} into (attachment 1) while
 * Sodium draws the terrain. It is cleared once a frame, the first time it is needed, and read by the bloom post effect
 * at the end of the frame.
 */
public final class BloomSourceRenderer {
    public static final Identifier SOURCE_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "bloom_source");
    // GL_COLOR_ATTACHMENT1
    private static final int BLOOM_ATTACHMENT = GL30.GL_COLOR_ATTACHMENT1;
    /**
     * glDrawBuffers maps fragment output 0 to the main colour attachment and output 1 to the bloom
     * texture, so this order matters.
     */
    private static final int[] DRAW_BUFFERS_WITH_BLOOM = new int[]{GL30.GL_COLOR_ATTACHMENT0, BLOOM_ATTACHMENT};
    private static final int SOURCE_ATTACHMENT_USAGE = 13;

    /**
     * The texture and its view are created and closed together; reset closes the view first.
     */
    private static GpuTexture sourceTexture;
    private static GpuTextureView sourceTextureView;
    // The rim light mask's kind of target: it only carries the texture attached to the terrain's framebuffer.
    private static AttachedRimMaskRenderTarget sourceTarget;
    /**
     * Set only by a successful prepare; finishFrame, reset and an incomplete framebuffer clear it.
     */
    private static boolean preparedThisFrame;
    /**
     * These flags make each warning appear once per run instead of every frame.
     */
    private static boolean loggedBackendFailure;
    private static boolean loggedFramebufferFailure;

    private BloomSourceRenderer() {
    }

    public static void prepareIfEnabled() {
        // The flag is cleared first, so every early return below leaves the frame without a
        // source.
        preparedThisFrame = false;
        if (IrisCompat.shouldDisableBloom() || !BloomConfig.get().enabled) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        if (mainTarget == null || mainTarget.width <= 0 || mainTarget.height <= 0 || !ensureTexture(mainTarget.width, mainTarget.height)) {
            return;
        }

        // The clear value 0 sets every channel to zero, so pixels the terrain does not write add
        // no bloom.
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(sourceTexture, 0);
        // The target object is reused, but it is pointed at the current main target and texture on
        // every prepare; this matters after ensureTexture has made a new texture.
        if (sourceTarget == null) {
            sourceTarget = new AttachedRimMaskRenderTarget();
        }
        sourceTarget.setAttachment(mainTarget, sourceTexture, sourceTextureView);
        preparedThisFrame = true;
    }

    public static boolean hasPreparedSourceThisFrame() {
        return preparedThisFrame && sourceTarget != null;
    }

    public static RenderTarget getSourceTarget() {
        return hasPreparedSourceThisFrame() ? sourceTarget : null;
    }

    // The post effect has read the source; the next frame clears it again.
    public static void finishFrame() {
        preparedThisFrame = false;
    }

    public static void enableBloomDrawBuffers(RenderTarget target) {
        // This lazy prepare is how the texture gets cleared the first time it is needed in a
        // frame.
        if (!preparedThisFrame) {
            prepareIfEnabled();
        }
        // The pattern match also supplies the GL texture name; a texture that is not a GlTexture
        // is never attached.
        if (!preparedThisFrame || target == null || !(sourceTexture instanceof GlTexture glTexture)) {
            return;
        }
        Integer framebufferId = RimLightMaskRenderer.getFramebufferId(target);
        if (framebufferId == null) {
            return;
        }

        // Binds the framebuffer and attaches the texture at mip level 0 as attachment 1.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, BLOOM_ATTACHMENT, GL11.GL_TEXTURE_2D, glTexture.glId(), 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        // On failure the texture is detached, only attachment 0 is drawn, and the flag is cleared.
        // The next call here then prepares again, clearing the texture and retrying the
        // attachment.
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            if (!loggedFramebufferFailure) {
                BloomMod.LOGGER.warn("Shine bloom source framebuffer is incomplete: {}", Integer.toHexString(status));
                loggedFramebufferFailure = true;
            }
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, BLOOM_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
            GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
            preparedThisFrame = false;
            return;
        }
        GL20.glDrawBuffers(DRAW_BUFFERS_WITH_BLOOM);
    }

    /**
     * The texture stays attached; only the draw buffers shrink to attachment 0, so later draws
     * into this framebuffer stop writing the bloom output. No prepared check is made.
     */
    public static void disableBloomDrawBuffers(RenderTarget target) {
        if (target == null) {
            return;
        }
        Integer framebufferId = RimLightMaskRenderer.getFramebufferId(target);
        if (framebufferId != null) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebufferId);
            GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
        }
    }

    private static void reset() {
        if (sourceTextureView != null) {
            sourceTextureView.close();
            sourceTextureView = null;
        }
        if (sourceTexture != null) {
            sourceTexture.close();
            sourceTexture = null;
        }
        // Dropping the target makes the next prepare build a new one for the new texture.
        sourceTarget = null;
        preparedThisFrame = false;
    }

    private static boolean ensureTexture(int width, int height) {
        GpuDevice device = RenderSystem.getDevice();
        // A null result is treated as a backend other than OpenGL, which the bloom source does not
        // support.
        if (RimLightMaskRenderer.resolveDirectStateAccess(device) == null) {
            if (!loggedBackendFailure) {
                BloomMod.LOGGER.warn("Shine bloom needs the OpenGL backend; the bloom source is unavailable.");
                loggedBackendFailure = true;
            }
            return false;
        }
        // The texture is reused while the size matches. A resize from 1920x1080 to 1280x720 fails
        // the width check, so reset drops the old texture and a 1280x720 one is made.
        if (sourceTexture != null && sourceTexture.getWidth(0) == width && sourceTexture.getHeight(0) == height) {
            return true;
        }
        reset();
        // The two trailing 1s give the texture a single layer and a single mip level.
        sourceTexture = device.createTexture(() -> "Shine bloom source", SOURCE_ATTACHMENT_USAGE, TextureFormat.RGBA8, width, height, 1, 1);
        sourceTextureView = device.createTextureView(sourceTexture);
        return true;
    }
}
