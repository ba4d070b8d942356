/*
 * Hooks Sodium's chunk shader renderer at three points. compileProgram binds two extra fragment
 * outputs. begin turns on the extra draw buffers, uploads uniforms and binds the mask texture. end
 * undoes this. State between begin and end is kept in static fields, and the colored-light code is
 * given the current program id for the length of the pass.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.coloredlight.ColoredLightRenderer;
import com.quavolin.client.config.BloomMaskConfig;
import com.quavolin.client.render.BloomMaskAtlas;
import com.quavolin.client.render.BloomSourceRenderer;
import com.quavolin.client.rimlight.render.RimLightMaskRenderer;
import com.mojang.blaze3d.textures.GpuSampler;

import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL33C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Подключает к Sodium terrain-проходу выходы bloomColor (1) и shineRimMaskColor (2),
 * включает их draw buffers на время прохода и привязывает текстуру bloom-масок к отдельному texture unit.
 */
@Mixin(value = ShaderChunkRenderer.class, remap = false)
public abstract class SodiumShaderChunkRendererMixin {
    // Texture unit для текстуры масок; прежнее состояние unit восстанавливается после прохода.
    private static final int SHINE_MASK_TEXTURE_UNIT_INDEX = 15;
    /**
     * This is the enum for unit 15, which glActiveTexture needs; glBindSampler and the sampler
     * uniform take the bare index 15 instead.
     */
    private static final int SHINE_MASK_TEXTURE_UNIT = GL13.GL_TEXTURE0 + SHINE_MASK_TEXTURE_UNIT_INDEX;

    /**
     * Set only once begin has fully bound the mask texture, so restoring does nothing after an
     * early return.
     */
    private static boolean shine$maskTextureUnitBound;
    /**
     * The active unit saved at bind time, used when the restore finds unit 15 still active.
     */
    private static int shine$previousActiveTexture = GL13.GL_TEXTURE0;
    /**
     * The 2D texture that was on unit 15 before the mask texture replaced it.
     */
    private static int shine$previousMaskUnitTexture;

    // Перед началом прохода сбрасываем состояние, оставшееся от предыдущего.
    @Inject(method = "begin", at = @At("HEAD"), require = 0)
    private void shine$resetDrawBuffersBeforePass(TerrainRenderPass pass, FogParameters fogParameters, GpuSampler mipSampler, CallbackInfo ci) {
        // Restoring first keeps an unfinished pass's saved binding from being overwritten by the
        // mask texture id when this begin saves state again.
        shine$restoreMaskTextureUnit();
        BloomSourceRenderer.disableBloomDrawBuffers(pass.getTarget());
        RimLightMaskRenderer.disableSodiumMaskDrawBuffers(pass.getTarget());
    }

    /**
     * Runs after Sodium's begin has bound its program, so the current program read below is the
     * terrain program.
     */
    @Inject(method = "begin", at = @At("RETURN"), require = 0)
    private void shine$bindMaskSampler(TerrainRenderPass pass, FogParameters fogParameters, GpuSampler mipSampler, CallbackInfo ci) {
        BloomSourceRenderer.enableBloomDrawBuffers(pass.getTarget());
        RimLightMaskRenderer.enableSodiumMaskDrawBuffers(
                pass.getTarget(),
                BloomSourceRenderer.hasPreparedSourceThisFrame());

        // Zero is recorded too, so colored-light code never keeps a stale id.
        int programId = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        ColoredLightRenderer.setCurrentSodiumProgramId(programId);
        if (programId == 0) return;

        ColoredLightRenderer.uploadSodiumUniforms(programId);

        int maskTextureId = BloomMaskAtlas.getMaskTextureId();
        // A non-positive id means there is no mask texture. The draw buffers stay enabled, but
        // unit 15 is left alone and the flag stays false.
        if (maskTextureId <= 0) return;

        // glGetUniformLocation gives -1 when the shader lacks the uniform, so each upload is
        // skipped instead of failing.
        int useMasksUniform = GL20.glGetUniformLocation(programId, "u_ShineUseMasks");
        if (useMasksUniform >= 0) {
            GL20.glUniform1i(useMasksUniform, BloomMaskConfig.hasCustomMasks() ? 1 : 0);
        }

        int uniform = GL20.glGetUniformLocation(programId, "u_ShineMaskTex");
        if (uniform < 0) return;

        // Saved before switching units, so the caller's active unit is put back afterwards.
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        shine$previousActiveTexture = previousActiveTexture;

        GL13.glActiveTexture(SHINE_MASK_TEXTURE_UNIT);
        // Queried after the switch, so this is the binding on unit 15, not on the caller's unit.
        int previousMaskTexture = GL11.glGetInteger(GL13.GL_TEXTURE_BINDING_2D);
        shine$previousMaskUnitTexture = previousMaskTexture;

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, maskTextureId);
        // Level 0 only, with nearest filtering, means each mask texel is read exactly, with no
        // mipmap or linear blending.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // With no sampler object on unit 15, the texture parameters set above take effect.
        GL33C.glBindSampler(SHINE_MASK_TEXTURE_UNIT_INDEX, 0);

        GL20.glUniform1i(uniform, SHINE_MASK_TEXTURE_UNIT_INDEX);
        GL13.glActiveTexture(previousActiveTexture);
        // Set last, so a partly finished bind is never restored.
        shine$maskTextureUnitBound = true;
    }

    @Inject(method = "end", at = @At("RETURN"), require = 0)
    private void shine$disableBloomAttachment(TerrainRenderPass pass, CallbackInfo ci) {
        // Undoes begin in reverse order: draw buffers first, then the texture unit, then the
        // program id.
        BloomSourceRenderer.disableBloomDrawBuffers(pass.getTarget());
        RimLightMaskRenderer.disableSodiumMaskDrawBuffers(pass.getTarget());
        shine$restoreMaskTextureUnit();
        ColoredLightRenderer.setCurrentSodiumProgramId(0);
    }

    private static void shine$restoreMaskTextureUnit() {
        if (!shine$maskTextureUnitBound) return;
        // The active unit may have changed since begin, so it is read here and put back
        // afterwards.
        int activeTextureBeforeRestore = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(SHINE_MASK_TEXTURE_UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, shine$previousMaskUnitTexture);
        GL33C.glBindSampler(SHINE_MASK_TEXTURE_UNIT_INDEX, 0);
        // For example, if begin saved GL_TEXTURE0 and unit 15 is active now, GL_TEXTURE0 is
        // reactivated; any other active unit is kept.
        GL13.glActiveTexture(activeTextureBeforeRestore == SHINE_MASK_TEXTURE_UNIT
                ? shine$previousActiveTexture
                : activeTextureBeforeRestore);
        shine$maskTextureUnitBound = false;
    }

    @Redirect(
            method = "compileProgram",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/gl/shader/GlProgram$Builder;bindFragmentData(Ljava/lang/String;I)Lnet/caffeinemc/mods/sodium/client/gl/shader/GlProgram$Builder;"
            ),
            require = 0
    )
    private GlProgram.Builder shine$bindBloomFragmentOutput(GlProgram.Builder builder, String name, int index) {
        // Every matched call in compileProgram keeps its original binding, then gets bloomColor at
        // location 1 and shineRimMaskColor at location 2 appended after it.
        return builder
                .bindFragmentData(name, index)
                .bindFragmentData("bloomColor", 1)
                .bindFragmentData("shineRimMaskColor", 2);
    }
}
