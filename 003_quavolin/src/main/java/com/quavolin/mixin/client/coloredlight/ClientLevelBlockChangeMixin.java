/*
 * Before the client level changes a block, reports the position with its old and new states to the
 * coloured light renderer, so light sources show up or vanish at once instead of waiting for a
 * later rescan.
 */
package com.quavolin.mixin.client.coloredlight;

import com.quavolin.client.coloredlight.ColoredLightRenderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Передаёт изменения блоков на клиенте в цветное освещение: источник света появляется или пропадает сразу.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelBlockChangeMixin {
    /**
     * Runs at HEAD, while the level still holds the old state, which is read on the next line; at
     * RETURN it would already be replaced.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"), require = 0)
    private void shine$onBlockChanged(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        BlockState old = ((ClientLevel) (Object) this).getBlockState(pos);
        // Setting a block to the state it already has is not reported, so no needless coloured
        // light work follows.
        if (!old.equals(state)) {
            ColoredLightRenderer.onBlockChanged(pos, old, state);
        }
    }
}
