package com.quavolin.client.render;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.IrisCompat;
import com.quavolin.client.config.BloomConfig;
import com.mojang.blaze3d.opengl.DirectStateAccess;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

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
    private static final int BLOOM_ATTACHMENT = 36065;
    private static final int[] DRAW_BUFFERS_WITH_BLOOM = new int[]{36064, 36065};
    private static final int SOURCE_ATTACHMENT_USAGE = 13;

    private static GpuTexture sourceTexture;
    private static GpuTextureView sourceTextureView;
    private static AttachedSourceRenderTarget sourceTarget;
    private static boolean preparedThisFrame;
    private static boolean loggedBackendFailure;
    private static boolean loggedFramebufferFailure;
    private static Field gpuDeviceBackendField;
    private static Method glDeviceDirectStateAccessMethod;

    private BloomSourceRenderer() {
    }

    public static void prepareIfEnabled() {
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

        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(sourceTexture, 0);
        if (sourceTarget == null) {
            sourceTarget = new AttachedSourceRenderTarget();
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
        if (!preparedThisFrame) {
            prepareIfEnabled();
        }
        if (!preparedThisFrame || target == null || !(sourceTexture instanceof GlTexture glTexture)) {
            return;
        }
        Integer framebufferId = getFramebufferId(target);
        if (framebufferId == null) {
            return;
        }

        GlStateManager._glBindFramebuffer(36160, framebufferId);
        GL30.glFramebufferTexture2D(36160, BLOOM_ATTACHMENT, 3553, glTexture.glId(), 0);
        int status = GL30.glCheckFramebufferStatus(36160);
        if (status != 36053) {
            if (!loggedFramebufferFailure) {
                BloomMod.LOGGER.warn("Shine bloom source framebuffer is incomplete: {}", Integer.toHexString(status));
                loggedFramebufferFailure = true;
            }
            GL20.glDrawBuffers(36064);
            preparedThisFrame = false;
            return;
        }
        GL20.glDrawBuffers(DRAW_BUFFERS_WITH_BLOOM);
    }

    public static void disableBloomDrawBuffers(RenderTarget target) {
        if (target == null) {
            return;
        }
        Integer framebufferId = getFramebufferId(target);
        if (framebufferId != null) {
            GlStateManager._glBindFramebuffer(36160, framebufferId);
            GL20.glDrawBuffers(36064);
        }
    }

    public static void reset() {
        if (sourceTextureView != null) {
            sourceTextureView.close();
            sourceTextureView = null;
        }
        if (sourceTexture != null) {
            sourceTexture.close();
            sourceTexture = null;
        }
        sourceTarget = null;
        preparedThisFrame = false;
    }

    private static boolean ensureTexture(int width, int height) {
        GpuDevice device = RenderSystem.getDevice();
        if (resolveDirectStateAccess(device) == null) {
            if (!loggedBackendFailure) {
                BloomMod.LOGGER.warn("Shine bloom needs the OpenGL backend; the bloom source is unavailable.");
                loggedBackendFailure = true;
            }
            return false;
        }
        if (sourceTexture != null && sourceTexture.getWidth(0) == width && sourceTexture.getHeight(0) == height) {
            return true;
        }
        reset();
        sourceTexture = device.createTexture(() -> "Shine bloom source", SOURCE_ATTACHMENT_USAGE, TextureFormat.RGBA8, width, height, 1, 1);
        sourceTextureView = device.createTextureView(sourceTexture);
        return true;
    }

    private static Integer getFramebufferId(RenderTarget target) {
        DirectStateAccess directStateAccess = resolveDirectStateAccess(RenderSystem.getDevice());
        if (directStateAccess == null || !(target.getColorTexture() instanceof GlTexture colorTexture)) {
            return null;
        }
        return colorTexture.getFbo(directStateAccess, target.getDepthTexture());
    }

    // As for the rim light mask: the device backend is read reflectively; null means no OpenGL backend.
    private static DirectStateAccess resolveDirectStateAccess(GpuDevice device) {
        try {
            if (gpuDeviceBackendField == null) {
                gpuDeviceBackendField = GpuDevice.class.getDeclaredField("backend");
                gpuDeviceBackendField.setAccessible(true);
            }
            Object backend = gpuDeviceBackendField.get(device);
            if (backend == null) {
                return null;
            }
            if (glDeviceDirectStateAccessMethod == null || glDeviceDirectStateAccessMethod.getDeclaringClass() != backend.getClass()) {
                glDeviceDirectStateAccessMethod = backend.getClass().getMethod("directStateAccess");
                glDeviceDirectStateAccessMethod.setAccessible(true);
            }
            Object directStateAccess = glDeviceDirectStateAccessMethod.invoke(backend);
            return directStateAccess instanceof DirectStateAccess access ? access : null;
        } catch (ReflectiveOperationException exception) {
            if (!loggedBackendFailure) {
                BloomMod.LOGGER.warn("Shine failed to access the OpenGL backend for the bloom source.", exception);
                loggedBackendFailure = true;
            }
            return null;
        }
    }

    private static final class AttachedSourceRenderTarget extends RenderTarget {
        private AttachedSourceRenderTarget() {
            super("Shine Bloom Source", false);
        }

        private void setAttachment(RenderTarget mainTarget, GpuTexture texture, GpuTextureView textureView) {
            this.width = mainTarget.width;
            this.height = mainTarget.height;
            this.colorTexture = texture;
            this.colorTextureView = textureView;
            this.depthTexture = null;
            this.depthTextureView = null;
        }

        public void resize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void destroyBuffers() {
        }

        public void createBuffers(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void copyDepthFrom(RenderTarget renderTarget) {
        }

        public void blitToScreen() {
        }

        public void blitAndBlendToTexture(GpuTextureView colorTextureView) {
        }
    }
}
