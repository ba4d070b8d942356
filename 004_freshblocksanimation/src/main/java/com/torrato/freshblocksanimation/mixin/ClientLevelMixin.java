/*
 * Hooks the client level so that block changes, block-breaking progress and newly added entities
 * are reported to BlockAnimationTracker. The two setBlock injections bracket each call: the head
 * hook records the state about to be replaced, and the return hook passes the old and new states
 * to the tracker when the set succeeded and no internal update is running. Nested setBlock calls
 * stay paired because each head pushes the enclosing call's captured state and each return pops it
 * back.
 */
package com.torrato.freshblocksanimation.mixin;

import com.torrato.freshblocksanimation.BlockAnimationTracker;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.util.ArrayList;
import java.util.List;

@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    /**
     * Old state of the innermost setBlock call in progress, or null when that call is an internal
     * update.
     */
    @Unique
    private BlockState freshBlocksAnimation$oldState;

    /**
     * Stack of captured states belonging to enclosing setBlock calls that are still running.
     */
    @Unique
    private final List<BlockState> freshBlocksAnimation$outerStates = new ArrayList<>();

    /*
     * Client-side block setting path.
     *
     * Captures the previous state before setBlock() changes it.
     */
    @Inject(
            method = "setBlock",
            at = @At("HEAD"),
            require = 0
    )
    private void freshBlocksAnimation$captureOldState(
            BlockPos pos,
            BlockState state,
            int flags,
            int recursionLeft,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Push before overwriting. If setBlock A triggers setBlock B, A's old state is saved here
        // and restored when B returns.
        this.freshBlocksAnimation$outerStates.add(this.freshBlocksAnimation$oldState);
        if (BlockAnimationTracker.isInternalBlockUpdate()) {
            this.freshBlocksAnimation$oldState = null;
            return;
        }

        // Read before the change applies, so the tracker receives the replaced state.
        this.freshBlocksAnimation$oldState = ((ClientLevel) (Object) this).getBlockState(pos);
    }

    @Inject(
            method = "setBlock",
            at = @At("RETURN"),
            require = 0
    )
    private void freshBlocksAnimation$afterSetBlock(
            BlockPos pos,
            BlockState state,
            int flags,
            int recursionLeft,
            CallbackInfoReturnable<Boolean> cir
    ) {
        try {
            if (!cir.getReturnValue()) {
                return;
            }

            if (BlockAnimationTracker.isInternalBlockUpdate()) {
                return;
            }

            BlockAnimationTracker.onClientBlockSet(
                    (ClientLevel) (Object) this,
                    pos,
                    this.freshBlocksAnimation$oldState,
                    state
            );
        } finally {
            // In finally so the pop matches the push even on early return or an exception from the
            // tracker.
            this.freshBlocksAnimation$oldState = this.freshBlocksAnimation$outerStates.isEmpty()
                    ? null
                    : this.freshBlocksAnimation$outerStates.remove(this.freshBlocksAnimation$outerStates.size() - 1);
        }
    }

    /*
     * Forwards block breaking progress to the tracker.
     */
    @Inject(
            method = "destroyBlockProgress",
            at = @At("HEAD"),
            require = 0
    )
    private void freshBlocksAnimation$destroyBlockProgress(
            int breakerId,
            BlockPos pos,
            int progress,
            CallbackInfo ci
    ) {
        // Runs before the level's own handling, with the progress value unchanged.
        BlockAnimationTracker.onDestroyBlockProgress(
                (ClientLevel) (Object) this,
                pos,
                progress
        );
    }

    /*
     * Entity added to client world.
     */
    @Inject(
            method = "addEntity",
            at = @At("HEAD"),
            require = 0
    )
    private void freshBlocksAnimation$addEntity(Entity entity, CallbackInfo ci) {
        // Runs before the entity is added to the level.
        BlockAnimationTracker.onClientEntityAdded(entity);
    }
}
