/*
 * Keeps client-side static state about the block the player is mining or trying to break. Each
 * record method stores the position, face, hit point and whether the block is mud. Each one also
 * caches the last non-air target with a timestamp. The recordStart and recordAttempt methods also
 * raise a one-shot trigger and advance an epoch counter. The recordStop method clears only the
 * live target. Readers either peek the live target, re-reading its block from the current level,
 * or the cached target within a time window.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class MiningActionTracker {
    private static boolean miningActive;
    private static boolean triggered;
    private static boolean miningMud;
    private static BlockPos miningPos;
    private static Direction miningFace = Direction.NORTH;
    private static Vec3 miningHitLocation;
    private static long triggerEpoch;
    private static long lastRecordNano;
    private static BlockPos lastTrackablePos;
    private static Direction lastTrackableFace = Direction.NORTH;
    private static Vec3 lastTrackableHitLocation;
    private static BlockState lastTrackableState;
    private static long lastTrackableNano;

    private MiningActionTracker() {
    }

    /**
     * The shorter overloads pass null for missing values, and a null face keeps the previously
     * stored face.
     */
    public static void recordStart() {
        recordStart(null, null);
    }

    public static void recordContinue() {
        recordContinue(null, null);
    }

    public static void recordStart(BlockPos pos) {
        recordStart(pos, null);
    }

    public static void recordStart(BlockPos pos, Direction face) {
        recordStart(pos, face, null);
    }

    /**
     * Raising the trigger and advancing the epoch lets a reader that compares peekEpoch values
     * tell a new start from a continuation.
     */
    public static void recordStart(BlockPos pos, Direction face, Vec3 hitLocation) {
        miningActive = true;
        triggered = true;
        triggerEpoch++;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        BlockState state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    public static void recordContinue(BlockPos pos) {
        recordContinue(pos, null);
    }

    public static void recordContinue(BlockPos pos, Direction face) {
        recordContinue(pos, face, null);
    }

    /**
     * Makes the same updates as recordStart, but leaves the trigger and the epoch unchanged.
     */
    public static void recordContinue(BlockPos pos, Direction face, Vec3 hitLocation) {
        miningActive = true;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        BlockState state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    public static void recordAttempt(BlockPos pos, Direction face, Vec3 hitLocation) {
        // An attempt fires the trigger without marking mining as active.
        triggered = true;
        triggerEpoch++;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        BlockState state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    /**
     * The trigger, epoch, lastRecordNano and cached target are left untouched, so peekRecentTarget
     * and wasRecentMining still answer after a stop.
     */
    public static void recordStop() {
        miningActive = false;
        miningMud = false;
        miningPos = null;
        miningFace = Direction.NORTH;
        miningHitLocation = null;
    }

    public static boolean isMiningActive() {
        return miningActive;
    }

    public static boolean isMiningMud() {
        return miningMud;
    }

    /**
     * Returns true once per raised trigger, however many record calls raised it before.
     */
    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    public static Target peekTarget() {
        if (!miningActive) {
            return null;
        }
        // The state is read again from the current level, so a block that has turned to air since
        // recording yields null.
        BlockState state = resolveState(miningPos);
        if (miningPos == null || state == null || state.isAir()) {
            return null;
        }
        return new Target(miningPos, miningFace, state, miningHitLocation);
    }

    public static Target peekRecentTarget(long windowNanos) {
        // A lastTrackableNano of zero or less is treated as nothing cached yet.
        if (windowNanos <= 0 || lastTrackableNano <= 0) {
            return null;
        }
        long now = System.nanoTime();
        // Example: with a window of 500,000,000 ns, a target cached 300 ms ago is returned and one
        // cached 600 ms ago is not.
        if (now - lastTrackableNano > windowNanos) {
            return null;
        }
        if (lastTrackablePos == null || lastTrackableState == null || lastTrackableState.isAir()) {
            return null;
        }
        return new Target(lastTrackablePos, lastTrackableFace, lastTrackableState, lastTrackableHitLocation);
    }

    public static BlockPos peekPos() {
        return miningPos;
    }

    public static Direction peekFace() {
        return miningFace;
    }

    /**
     * Unlike peekPos, this reads the level and returns null when no level is loaded or no position
     * is stored.
     */
    public static BlockState peekState() {
        return resolveState(miningPos);
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    public static boolean wasRecentMining(long windowNanos) {
        // Measures the time since the last record call of any kind except recordStop, which does
        // not update lastRecordNano.
        if (windowNanos <= 0 || lastRecordNano <= 0) {
            return false;
        }
        return System.nanoTime() - lastRecordNano <= windowNanos;
    }

    private static BlockState resolveState(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        // Gives null when no level is loaded, so callers handle a missing level the same way as a
        // missing position.
        if (mc == null || mc.level == null || pos == null) {
            return null;
        }
        return mc.level.getBlockState(pos);
    }

    private static boolean isMudBlock(BlockState state) {
        if (state == null) {
            return false;
        }
        return state.is(Blocks.MUD)
                || state.is(Blocks.PACKED_MUD)
                || state.is(Blocks.MUD_BRICKS)
                || state.is(Blocks.MUDDY_MANGROVE_ROOTS);
    }

    private static void cacheTrackableTarget(BlockPos pos, Direction face, Vec3 hitLocation, BlockState state) {
        // Air and unresolved blocks are skipped, so the cached target stays on the last real block
        // that was aimed at.
        if (pos == null || state == null || state.isAir()) {
            return;
        }
        // Storing an immutable position keeps a mutable BlockPos passed in from changing the
        // cached target later.
        lastTrackablePos = pos.immutable();
        // A null face falls back to miningFace, which the calling record method has either just
        // set or left from an earlier call.
        lastTrackableFace = face != null ? face : miningFace;
        lastTrackableHitLocation = hitLocation;
        lastTrackableState = state;
        lastTrackableNano = System.nanoTime();
    }

    public record Target(BlockPos pos, Direction face, BlockState state, Vec3 hitLocation) {}
}
