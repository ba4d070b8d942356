/*
 * Hooks the vanilla chunk terrain render pass in two places. After each layer's pipeline is set,
 * coloured light uniforms are uploaded to that pipeline's GL program. After each group has drawn,
 * the same draw lists, indices and section data are handed to the rim light renderer so it can
 * draw that geometry again into its mask. Both hooks use require = 0, so if a target is absent the
 * game still loads and that feature stays off.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.coloredlight.ColoredLightRenderer;
import com.quavolin.client.rimlight.render.RimLightMaskRenderer;
import com.quavolin.mixin.client.accessor.GlRenderPassAccessor;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ванильный terrain-проход (без Sodium): передаёт цветные источники света в программу слоя
 * и повторяет геометрию нарисованной группы в маску rim light.
 */
@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsToRenderMixin {
    /**
     * The shadowed final fields are only read, and are passed straight to the rim light replay so
     * it draws exactly what the vanilla pass just drew.
     */
    @Shadow @Final private GpuTextureView textureView;
    @Shadow @Final private EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer;
    @Shadow @Final private int maxIndicesRequired;
    @Shadow @Final private GpuBufferSlice[] chunkSectionInfos;

    // Программа слоя известна, когда проходу задан pipeline.
    @WrapOperation(
            method = "renderGroup",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V"),
            require = 0
    )
    private void shine$uploadColoredLights(RenderPass renderPass, RenderPipeline pipeline, Operation<Void> original) {
        // The original call must run first: the pipeline, and so the program id read next, is only
        // known to the pass after setPipeline.
        original.call(renderPass, pipeline);
        // Only GL-backed passes expose their pipeline through the accessor; any other pass gets no
        // coloured light upload.
        if (renderPass instanceof GlRenderPassAccessor accessor) {
            ColoredLightRenderer.uploadVanillaTerrainUniforms(accessor.shine$getPipeline().program().getProgramId());
        }
    }

    /**
     * At RETURN the group has finished drawing, so the replay follows the vanilla draws for the
     * same group and sampler.
     */
    @Inject(method = "renderGroup", at = @At("RETURN"), require = 0)
    private void shine$replayRimLightMask(ChunkSectionLayerGroup group, GpuSampler sampler, CallbackInfo ci) {
        RimLightMaskRenderer.replayVanillaChunkGroup(group, sampler, textureView, drawGroupsPerLayer, maxIndicesRequired, chunkSectionInfos);
    }
}
