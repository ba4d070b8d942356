/*
 * Redirects the rain-sound call inside WeatherEffectRenderer.tickRainParticles. The vanilla sound
 * still plays unchanged, and the sandstorm controller is then told about it. Mixin appends the
 * target method's own arguments (tickLevel, camera) after the redirected call's receiver and
 * arguments. That is how the camera position reaches the controller without any shared state.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.sound.SandstormSoundController;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Hands each vanilla rain sound to the sandstorm sounds (SandstormSoundController.onWeatherSoundTick).
@Mixin(WeatherEffectRenderer.class)
public abstract class WeatherEffectRendererMixin {
    @Redirect(
            method = "tickRainParticles",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;playLocalSound(Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V")
    )
    private void atmospherics$playRainSound(ClientLevel level, BlockPos rainPos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delay, ClientLevel tickLevel, Camera camera) {
        level.playLocalSound(rainPos, sound, source, volume, pitch, delay);
        // This runs after the original call, so vanilla rain audio is kept. The controller is
        // reached only on ticks where vanilla decided to play a rain sound, and it gets both the
        // listener's block and the block the sound came from.
        SandstormSoundController.onWeatherSoundTick(level, camera.blockPosition(), rainPos);
    }
}
