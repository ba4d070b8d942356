/*
 * Feeds block-mining progress into MiningActionTracker by hooking the client's start, continue and
 * stop destroy calls. For start and continue, a HEAD hook checks whether the targeted block is
 * non-air and stores the result in a field, and the matching RETURN hook reads that field. This
 * way the check sees the block as it was before vanilla handled the call. The RETURN hooks also
 * pass on the exact crosshair hit point when it matches the position and face, and null otherwise.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.MiningActionTracker;

@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMiningMixin {
    /**
     * Set at HEAD and read at RETURN of the same startDestroyBlock call; each new call overwrites
     * it.
     */
    @Unique
    private boolean punchy$startTargetWasTrackable;

    @Unique
    private boolean punchy$continueTargetWasTrackable;

    @Inject(method = "startDestroyBlock", at = @At("HEAD"))
    private void punchy$captureStartDestroy(BlockPos pos, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        this.punchy$startTargetWasTrackable = punchy$isTrackableMiningTarget(pos);
    }

    @Inject(method = "startDestroyBlock", at = @At("RETURN"))
    private void punchy$onStartDestroy(BlockPos pos, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        if (!this.punchy$startTargetWasTrackable) {
            return;
        }
        Vec3 hitLocation = punchy$resolveHitLocation(pos, direction);
        // A true return is recorded as a start and a false return as an attempt; both carry the
        // same hit location, which may be null.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            MiningActionTracker.recordStart(pos, direction, hitLocation);
        } else {
            MiningActionTracker.recordAttempt(pos, direction, hitLocation);
        }
    }

    @Inject(method = "continueDestroyBlock", at = @At("HEAD"))
    private void punchy$captureContinueDestroy(BlockPos pos, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        this.punchy$continueTargetWasTrackable = punchy$isTrackableMiningTarget(pos);
    }

    @Inject(method = "continueDestroyBlock", at = @At("RETURN"))
    private void punchy$onContinueDestroy(BlockPos pos, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        // Only continue calls that return true on non-air targets are recorded; unlike
        // startDestroyBlock, a false return records nothing.
        if (Boolean.TRUE.equals(cir.getReturnValue()) && this.punchy$continueTargetWasTrackable) {
            MiningActionTracker.recordContinue(pos, direction, punchy$resolveHitLocation(pos, direction));
        }
    }

    @Inject(method = "stopDestroyBlock", at = @At("HEAD"))
    private void punchy$onStopDestroy(CallbackInfo ci) {
        // Recorded before vanilla runs, with no target check at all.
        MiningActionTracker.recordStop();
    }

    @Unique
    private boolean punchy$isTrackableMiningTarget(BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        // A missing client, level or position counts as not trackable, so no start, attempt or
        // continue is recorded.
        if (client == null || client.level == null || pos == null) {
            return false;
        }

        BlockState state = client.level.getBlockState(pos);
        return state != null && !state.isAir();
    }

    @Unique
    private Vec3 punchy$resolveHitLocation(BlockPos pos, Direction direction) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.hitResult == null || pos == null) {
            return null;
        }

        HitResult hit = client.hitResult;
        // A miss or an entity hit yields null.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }

        if (!pos.equals(blockHit.getBlockPos())) {
            return null;
        }

        // A null direction skips the face check. Otherwise a hit on another face of the same block
        // yields null, for example when the crosshair is on the top face but the call names the
        // north face.
        if (direction != null && blockHit.getDirection() != direction) {
            return null;
        }

        return blockHit.getLocation();
    }
}
