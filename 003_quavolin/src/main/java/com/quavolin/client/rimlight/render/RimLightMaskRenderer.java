/*
 * Keeps an off-screen terrain mask texture, sized to the main render target, that the rim light
 * effect reads. prepareIfEnabled must run each frame before anything else: it clears the mask and
 * sets preparedThisFrame, and every later step checks that flag. The mask is filled in one of two
 * ways. replayVanillaChunkGroup replays the vanilla chunk draw lists through three mask pipelines.
 * Alternatively, the texture is attached as color attachment 2 of another renderer's framebuffer,
 * and its draw buffers are widened before its terrain draws and narrowed after them. All state is
 * static and shared, and reset() frees the texture and drops the wrapper target.
 */
package com.quavolin.client.rimlight.render;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.IrisCompat;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.DirectStateAccess;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline.Snippet;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPass.Draw;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat.IndexType;
import com.mojang.blaze3d.vertex.VertexFormat.Mode;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class RimLightMaskRenderer {
   public static final Identifier MASK_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "rim_mask");
   private static final Identifier TERRAIN_VERTEX_SHADER_ID = Identifier.withDefaultNamespace("core/terrain");
   private static final Identifier RIM_MASK_FRAGMENT_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "core/rimlight_mask");
   private static final Identifier RIM_MASK_SOLID_PIPELINE_ID = Identifier.fromNamespaceAndPath("shine", "pipeline/rimlight_mask_solid");
   private static final Identifier RIM_MASK_CUTOUT_PIPELINE_ID = Identifier.fromNamespaceAndPath("shine", "pipeline/rimlight_mask_cutout");
   private static final Identifier RIM_MASK_TRANSLUCENT_PIPELINE_ID = Identifier.fromNamespaceAndPath("shine", "pipeline/rimlight_mask_translucent");
   private static final List<String> CHUNK_SECTION_UNIFORMS = List.of("ChunkSection");
   /**
    * These pipelines are built during static initialisation from the shader IDs declared above
    * them, so those IDs must stay declared first; moved below, they would still be null when
    * buildMaskPipeline reads them.
    */
   private static final RenderPipeline RIM_MASK_SOLID_PIPELINE = buildMaskPipeline(RIM_MASK_SOLID_PIPELINE_ID, false);
   private static final RenderPipeline RIM_MASK_CUTOUT_PIPELINE = buildMaskPipeline(RIM_MASK_CUTOUT_PIPELINE_ID, true);
   private static final RenderPipeline RIM_MASK_TRANSLUCENT_PIPELINE = buildMaskPipeline(RIM_MASK_TRANSLUCENT_PIPELINE_ID, false);
   // GL_COLOR_ATTACHMENT2
   private static final int RIM_MASK_ATTACHMENT = GL30.GL_COLOR_ATTACHMENT2;
   /**
    * glDrawBuffers maps fragment outputs 0, 1 and 2 to these entries in order. In the mask-only
    * array the middle entry 0 is GL_NONE, so output 1 is discarded while output 2 still reaches
    * the mask.
    */
   private static final int[] SODIUM_DRAW_BUFFERS_WITH_BLOOM = new int[]{GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1, RIM_MASK_ATTACHMENT};
   private static final int[] SODIUM_DRAW_BUFFERS_MASK_ONLY = new int[]{GL30.GL_COLOR_ATTACHMENT0, 0, RIM_MASK_ATTACHMENT};
   /**
    * Usage flags passed unchanged to createTexture for the mask.
    */
   private static final int MASK_ATTACHMENT_USAGE = 13;
   private static GpuTexture maskTexture;
   private static GpuTextureView maskTextureView;
   /**
    * Wrapper that exposes the mask as a RenderTarget; it is created lazily and is nulled by
    * reset().
    */
   private static RimLightMaskRenderer.AttachedRimMaskRenderTarget maskTarget;
   /**
    * Cleared at the start of every prepareIfEnabled call, so any step that fails leaves the mask
    * reported as unavailable for that frame.
    */
   private static boolean preparedThisFrame;
   private static boolean loggedBackendFailure;
   private static boolean loggedMaskPrepared;
   private static boolean loggedReplay;
   private static boolean loggedSodiumDrawBuffers;
   private static boolean loggedSodiumDrawBufferFailure;
   /**
    * Reflection handles are cached across calls so the lookup runs once, or again only when the
    * backend class changes.
    */
   private static Field gpuDeviceBackendField;
   private static Method glDeviceDirectStateAccessMethod;

   private RimLightMaskRenderer() {
   }

   /**
    * Any early exit leaves preparedThisFrame false: bloom disabled by IrisCompat, rim light off
    * (ENABLE_RIM_LIGHT of zero or less), no level loaded, a zero-sized main target, or no OpenGL
    * backend.
    */
   public static void prepareIfEnabled() {
      preparedThisFrame = false;
      if (!IrisCompat.shouldDisableBloom()) {
         RimLightConfig config = RimLightConfigManager.fastConfig();
         if (config.ENABLE_RIM_LIGHT > 0) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null) {
               RenderTarget mainTarget = minecraft.getMainRenderTarget();
               if (mainTarget != null && mainTarget.width > 0 && mainTarget.height > 0) {
                  // Allocates the mask, or reallocates it when the main target's size has changed.
                  if (!ensureAttachment(mainTarget.width, mainTarget.height)) {
                     return;
                  } else {
                     // The mask is cleared every frame, because the replay render pass loads its
                     // existing contents instead of clearing them.
                     clearAttachment();
                     // ensureAttachment may have called reset(), which nulls maskTarget, so after
                     // a resize the wrapper is recreated here.
                     if (maskTarget == null) {
                        maskTarget = new RimLightMaskRenderer.AttachedRimMaskRenderTarget();
                     }

                     maskTarget.setAttachment(mainTarget, maskTexture, maskTextureView);
                     preparedThisFrame = true;
                     if (!loggedMaskPrepared) {
                        BloomMod.LOGGER.debug("Shine rim light terrain mask prepared at {}x{}.", new Object[]{mainTarget.width, mainTarget.height});
                        loggedMaskPrepared = true;
                     }
                  }
               }
            }
         }
      }
   }

   public static RenderTarget getMaskTarget() {
      // Returns null until prepareIfEnabled has succeeded this frame, so callers never receive a
      // stale mask.
      return preparedThisFrame ? maskTarget : null;
   }

   public static boolean hasPreparedMaskThisFrame() {
      return preparedThisFrame && maskTarget != null;
   }

   /**
    * Draws the same chunk geometry as the vanilla group into the mask, using the group's own draw
    * lists, index sizing and per-section uniform slices. Only the OPAQUE and TRANSLUCENT groups
    * are replayed, and nothing is drawn in debug wireframe mode.
    */
   public static void replayVanillaChunkGroup(
      ChunkSectionLayerGroup group,
      GpuSampler blockSampler,
      GpuTextureView blockTextureView,
      EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer,
      int maxIndicesRequired,
      GpuBufferSlice[] chunkSectionInfos
   ) {
      if (preparedThisFrame && (group == ChunkSectionLayerGroup.OPAQUE || group == ChunkSectionLayerGroup.TRANSLUCENT) && maskTextureView != null && drawGroupsPerLayer != null) {
         Minecraft minecraft = Minecraft.getInstance();
         if (!SharedConstants.DEBUG_HOTKEYS || !minecraft.wireframe) {
            RenderTarget outputTarget = group.outputTarget();
            GpuTextureView depthTextureView = outputTarget.getDepthTextureView();
            // The group's scene depth is bound read-only so that the mask covers only terrain
            // surfaces visible in the scene.
            if (depthTextureView != null) {
               CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();

               // Passing empty clear values makes the pass keep both the existing mask colour and
               // the scene depth. The mask therefore builds up across the opaque and translucent
               // groups within one frame.
               try (RenderPass renderPass = commandEncoder.createRenderPass(
                     () -> "shine_rimlight_mask_" + group.label(), maskTextureView, OptionalInt.empty(), depthTextureView, OptionalDouble.empty()
                  )) {
                  RenderSystem.bindDefaultUniforms(renderPass);
                  GpuTextureView lightmapView = minecraft.gameRenderer.lightmap();
                  // The lightmap sampler is bound only when the renderer provides one.
                  if (lightmapView != null) {
                     renderPass.bindTexture("Sampler2", lightmapView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                  }

                  AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(Mode.QUADS);
                  // When maxIndicesRequired is zero, neither a shared index buffer nor an index
                  // type is passed; otherwise the sequential quad index buffer is sized to cover
                  // the largest draw.
                  GpuBuffer indexBuffer = maxIndicesRequired == 0 ? null : sequentialBuffer.getBuffer(maxIndicesRequired);
                  IndexType indexType = maxIndicesRequired == 0 ? null : sequentialBuffer.type();

                  for (ChunkSectionLayer layer : group.layers()) {
                     Int2ObjectOpenHashMap<List<Draw<GpuBufferSlice[]>>> drawGroups = drawGroupsPerLayer.get(layer);
                     if (drawGroups != null && !drawGroups.isEmpty()) {
                        // Layers outside SOLID, CUTOUT and TRANSLUCENT map to null and are
                        // skipped. CUTOUT takes the pipeline built with the alpha-cutout define.
                        RenderPipeline layerPipeline = switch (layer) {
                           case SOLID -> RIM_MASK_SOLID_PIPELINE;
                           case CUTOUT -> RIM_MASK_CUTOUT_PIPELINE;
                           case TRANSLUCENT -> RIM_MASK_TRANSLUCENT_PIPELINE;
                           default -> null;
                        };
                        if (layerPipeline != null) {
                           renderPass.setPipeline(layerPipeline);
                           // The block atlas is rebound after each setPipeline call, together with
                           // the layer's pipeline.
                           renderPass.bindTexture("Sampler0", blockTextureView, blockSampler);

                           for (List<Draw<GpuBufferSlice[]>> draws : drawGroups.values()) {
                              if (draws != null && !draws.isEmpty()) {
                                 // Translucent draws are replayed in reversed list order. The mask
                                 // pipelines do not write depth, so among overlapping surfaces
                                 // that pass the depth test, draw order decides which one is drawn
                                 // last.
                                 List<Draw<GpuBufferSlice[]>> orderedDraws = layer == ChunkSectionLayer.TRANSLUCENT ? draws.reversed() : draws;
                                 renderPass.drawMultipleIndexed(orderedDraws, indexBuffer, indexType, CHUNK_SECTION_UNIFORMS, chunkSectionInfos);
                              }
                           }
                        }
                     }
                  }
               }

               if (!loggedReplay) {
                  BloomMod.LOGGER.debug("Shine rim light terrain mask replayed chunk geometry.");
                  loggedReplay = true;
               }
            }
         }
      }
   }

   /**
    * Attaches the mask to the target's framebuffer and enables output to it along with attachment
    * 0. Attachment 1 is also enabled only when the caller's bloom output is active. Nothing
    * happens if the frame was not prepared or the framebuffer could not be completed.
    */
   public static void enableSodiumMaskDrawBuffers(RenderTarget target, boolean bloomSodiumDrawBuffersEnabled) {
      if (preparedThisFrame && target != null && maskTexture != null) {
         Integer framebufferId = attachMaskTexture(target);
         if (framebufferId != null) {
            // attachMaskTexture leaves this framebuffer bound as well; binding it again makes sure
            // glDrawBuffers applies to it.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebufferId);
            GL20.glDrawBuffers(bloomSodiumDrawBuffersEnabled ? SODIUM_DRAW_BUFFERS_WITH_BLOOM : SODIUM_DRAW_BUFFERS_MASK_ONLY);
            if (!loggedSodiumDrawBuffers) {
               BloomMod.LOGGER.debug("Shine attached Sodium terrain rim mask output to framebuffer {}.", framebufferId);
               loggedSodiumDrawBuffers = true;
            }
         }
      }
   }

   /**
    * Restores output to attachment 0 only. The mask texture stays attached but receives no writes
    * until the draw buffers are widened again.
    */
   public static void disableSodiumMaskDrawBuffers(RenderTarget target) {
      if (target != null) {
         Integer framebufferId = getFramebufferId(target);
         if (framebufferId != null) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebufferId);
            GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
         }
      }
   }

   /**
    * Frees the view before the texture it was created from, and resets the per-session log flags
    * so those messages can appear again. loggedMaskPrepared and the failure flags are kept.
    */
   public static void reset() {
      if (maskTextureView != null) {
         maskTextureView.close();
         maskTextureView = null;
      }

      if (maskTexture != null) {
         maskTexture.close();
         maskTexture = null;
      }

      maskTarget = null;
      preparedThisFrame = false;
      loggedReplay = false;
      loggedSodiumDrawBuffers = false;
   }

   /**
    * Returns false without allocating anything when no OpenGL backend can be reached, logging this
    * once. A size match reuses the existing texture. For example, a mask at 1920x1080 with a new
    * size of 1280x720 fails the width check, so reset() runs and a 1280x720 RGBA8 texture is
    * created.
    */
   private static boolean ensureAttachment(int width, int height) {
      GpuDevice device = RenderSystem.getDevice();
      if (resolveDirectStateAccess(device) == null) {
         if (!loggedBackendFailure) {
            BloomMod.LOGGER.warn("Shine rim light block exclusions require the OpenGL backend; terrain mask is unavailable.");
            loggedBackendFailure = true;
         }

         return false;
      } else if (maskTexture != null && maskTexture.getWidth(0) == width && maskTexture.getHeight(0) == height) {
         return true;
      } else {
         reset();
         maskTexture = device.createTexture(() -> "Shine rim light terrain mask", MASK_ATTACHMENT_USAGE, TextureFormat.RGBA8, width, height, 1, 1);
         maskTextureView = device.createTextureView(maskTexture);
         return true;
      }
   }

   private static void clearAttachment() {
      if (maskTexture != null) {
         // Fills the whole mask with the clear value -1, which is the mask's value before any
         // terrain is drawn.
         RenderSystem.getDevice().createCommandEncoder().clearColorTexture(maskTexture, -1);
      }
   }

   /**
    * Binds the target's framebuffer, attaches the mask at attachment 2 and checks completeness. On
    * failure it detaches the mask, narrows the draw buffers to attachment 0, logs once and returns
    * null, so callers skip the widened draw buffers.
    */
   private static Integer attachMaskTexture(RenderTarget target) {
      Integer framebufferId = getFramebufferId(target);
      if (framebufferId == null) {
         return null;
      } else {
         // The cast relies on ensureAttachment having succeeded only when an OpenGL backend
         // exists.
         GlTexture texture = (GlTexture)maskTexture;
         GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebufferId);
         GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, RIM_MASK_ATTACHMENT, GL11.GL_TEXTURE_2D, texture.glId(), 0);
         int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
         if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            if (!loggedSodiumDrawBufferFailure) {
               BloomMod.LOGGER.warn("Shine rim light mask framebuffer is incomplete: {}", Integer.toHexString(status));
               loggedSodiumDrawBufferFailure = true;
            }

            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, RIM_MASK_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
            GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
            return null;
         } else {
            return framebufferId;
         }
      }
   }

   /**
    * The framebuffer is obtained from the target's colour texture, keyed with its depth texture.
    * The result is null when there is no OpenGL backend or the colour texture is not an OpenGL
    * texture.
    */
   public static Integer getFramebufferId(RenderTarget target) {
      DirectStateAccess directStateAccess = resolveDirectStateAccess(RenderSystem.getDevice());
      if (directStateAccess == null) {
         return null;
      } else {
         GpuTexture colorTexture = target.getColorTexture();
         if (colorTexture instanceof GlTexture) {
            GlTexture glTexture = (GlTexture)colorTexture;
            return glTexture.getFbo(directStateAccess, target.getDepthTexture());
         } else {
            return null;
         }
      }
   }

   // The device backend is not exposed, so it is read reflectively; a null result means no OpenGL backend.
   public static DirectStateAccess resolveDirectStateAccess(GpuDevice device) {
      try {
         if (gpuDeviceBackendField == null) {
            gpuDeviceBackendField = GpuDevice.class.getDeclaredField("backend");
            gpuDeviceBackendField.setAccessible(true);
         }

         Object backend = gpuDeviceBackendField.get(device);
         if (backend == null) {
            return null;
         } else {
            // The method is looked up again when the cached handle was declared by a different
            // class than the current backend.
            if (glDeviceDirectStateAccessMethod == null || glDeviceDirectStateAccessMethod.getDeclaringClass() != backend.getClass()) {
               glDeviceDirectStateAccessMethod = backend.getClass().getMethod("directStateAccess");
               glDeviceDirectStateAccessMethod.setAccessible(true);
            }

            Object directStateAccess = glDeviceDirectStateAccessMethod.invoke(backend);
            // Any result that is not a DirectStateAccess is treated the same as having no OpenGL
            // backend.
            return directStateAccess instanceof DirectStateAccess ? (DirectStateAccess)directStateAccess : null;
         }
      } catch (ReflectiveOperationException e) {
         // Reflection failures, including exceptions thrown by the invoked method, are logged only
         // once; the null result then disables the mask.
         if (!loggedBackendFailure) {
            BloomMod.LOGGER.warn("Shine failed to access the OpenGL backend for rim light mask setup.", e);
            loggedBackendFailure = true;
         }

         return null;
      }
   }

   /**
    * Uses the vanilla terrain vertex shader with the mask fragment shader, the BLOCK quad vertex
    * format and the same samplers and uniform blocks the replay binds. Depth is tested with
    * less-or-equal but not written, so replayed terrain matches the scene's own depth without
    * changing it. alphaCutout adds the ALPHA_CUTOUT define with value 0.5.
    */
   private static RenderPipeline buildMaskPipeline(Identifier location, boolean alphaCutout) {
      Snippet fogSnippet = RenderPipeline.builder(new Snippet[0]).withUniform("Fog", UniformType.UNIFORM_BUFFER).buildSnippet();
      Snippet maskSnippet = RenderPipeline.builder(new Snippet[]{fogSnippet})
         .withSampler("Sampler0")
         .withSampler("Sampler2")
         .withUniform("Projection", UniformType.UNIFORM_BUFFER)
         .withUniform("ChunkSection", UniformType.UNIFORM_BUFFER)
         .withVertexFormat(DefaultVertexFormat.BLOCK, Mode.QUADS)
         .withVertexShader(TERRAIN_VERTEX_SHADER_ID)
         .withFragmentShader(RIM_MASK_FRAGMENT_SHADER_ID)
         .buildSnippet();
      RenderPipeline.Builder builder = RenderPipeline.builder(new Snippet[]{maskSnippet})
         .withLocation(location)
         .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false));
      if (alphaCutout) {
         builder.withShaderDefine("ALPHA_CUTOUT", 0.5F);
      }

      return builder.build();
   }

   /**
    * RenderTarget wrapper with no depth buffer of its own. Its colour texture and view belong to
    * the outer class, and the lifecycle overrides here never free or reallocate them; only reset()
    * releases them.
    */
   public static final class AttachedRimMaskRenderTarget extends RenderTarget {
      public AttachedRimMaskRenderTarget() {
         super("Shine Rim Light Mask", false);
      }

      /**
       * Size is copied from the main target so consumers see the mask at the same resolution it
       * was allocated with.
       */
      public void setAttachment(RenderTarget mainTarget, GpuTexture texture, GpuTextureView textureView) {
         this.width = mainTarget.width;
         this.height = mainTarget.height;
         this.colorTexture = texture;
         this.colorTextureView = textureView;
         this.depthTexture = null;
         this.depthTextureView = null;
      }

      /**
       * Only the recorded size changes here; the texture is reallocated by ensureAttachment on the
       * next prepare.
       */
      public void resize(int width, int height) {
         this.width = width;
         this.height = height;
      }

      public void destroyBuffers() {
      }

      /**
       * Records the size only; no buffers are allocated, because the texture comes from
       * setAttachment.
       */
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
