/*
 * Drives a block-display entity laid over one block, deforming it by shaking, bouncing, pulsing or
 * pressing according to wall-clock time. The constructor anchors the display at the block's lower
 * corner and applies a first frame. Callers then call update repeatedly to rebuild scale, offset
 * and rotation from elapsed time, call refresh to swap the shown block state and reset the
 * staleness clock, and poll isFinished and isStale to decide when to drop the animation. Jukebox
 * pulses never finish or go stale, and note block pulses finish by duration but never go stale.
 */
package com.torrato.freshblocksanimation;

import com.mojang.math.Transformation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InteractionBlockAnimation {

    /**
     * Added to every axis after the per-type scale, so a resting display reaches 0.005 beyond each
     * face that getOffset recentres.
     */
    private static final float OUTER_SHELL_SCALE = 0.01F;

    public final BlockPos pos;
    public BlockState state;
    public final Display.BlockDisplay display;
    public final InteractionAnimationType type;
    public final long startTime;

    /**
     * Reset by every refresh call, including those whose state is rejected; isStale compares it
     * against a 600 ms limit.
     */
    private long lastRefreshTime;

    public InteractionBlockAnimation(
            BlockPos pos,
            BlockState state,
            Display.BlockDisplay display,
            InteractionAnimationType type
    ) {
        this.pos = pos.immutable();
        this.state = state;
        this.display = display;
        this.type = type;
        // All progress, duration checks and oscillation phases are measured from this single
        // timestamp.
        this.startTime = System.currentTimeMillis();
        this.lastRefreshTime = startTime;

        this.display.setBlockState(state);
        this.display.setPos(Vec3.atLowerCornerOf(this.pos));

        // Gives the display a transform at construction instead of waiting for the first external
        // update call.
        update();
    }

    public void refresh(BlockState newState) {
        lastRefreshTime = System.currentTimeMillis();

        // A null or air state still counts as a refresh for staleness, but the shown block is left
        // unchanged.
        if (newState == null || newState.isAir()) {
            return;
        }

        state = newState;
        display.setBlockState(newState);
    }

    public boolean isFinished() {
        long now = System.currentTimeMillis();

        // Jukebox pulses loop indefinitely; getProgress also pins their progress to 0.
        if (type == InteractionAnimationType.JUKEBOX_PULSE) {
            return false;
        }

        return now - startTime >= getDurationMs();
    }

    public boolean isStale() {
        if (type == InteractionAnimationType.JUKEBOX_PULSE) {
            return false;
        }

        if (type == InteractionAnimationType.NOTE_BLOCK_PULSE) {
            return false;
        }

        // Other animations expire after 600 ms without a refresh, even if their duration has not
        // yet elapsed.
        return System.currentTimeMillis() - lastRefreshTime > 600L;
    }

    public void update() {
        long now = System.currentTimeMillis();
        float t = getProgress(now);
        Vector3f scale = addOuterShell(getScale(t, now));
        Vector3f offset = getOffset(t, now, scale);
        Quaternionf rotation = getRotation(t, now);

        display.setPos(Vec3.atLowerCornerOf(pos));
        display.setTransformation(new Transformation(
                offset,
                rotation,
                scale,
                new Quaternionf()
        ));
    }

    // Slightly enlarges the display so it encloses the real block
    private Vector3f addOuterShell(Vector3f scale) {
        return new Vector3f(
                scale.x + OUTER_SHELL_SCALE,
                scale.y + OUTER_SHELL_SCALE,
                scale.z + OUTER_SHELL_SCALE
        );
    }

    private float getProgress(long now) {
        if (type == InteractionAnimationType.JUKEBOX_PULSE) {
            return 0.0F;
        }

        // For example, 60 ms into a 120 ms slime bounce gives t = 0.5; after the duration, t is
        // clamped to 1.
        return Math.min((float) (now - startTime) / getDurationMs(), 1.0F);
    }

    private long getDurationMs() {
        return switch (type) {
            // Config durations are floored at 80 or 120 ms, so the progress division never has a
            // zero or negative divisor.
            case BREAK_SHAKE -> Math.max(80L, FreshBlocksConfig.INSTANCE.breakShakeDurationMs);
            case SLIME_BOUNCE -> Math.max(120L, FreshBlocksConfig.INSTANCE.slimeBounceDurationMs);
            case JUKEBOX_PULSE -> 1000L;
            case NOTE_BLOCK_PULSE -> Math.max(120L, FreshBlocksFunConfig.INSTANCE.noteBlockPulseDurationMs);
            case ANVIL_PRESS -> Math.max(80L, FreshBlocksConfig.INSTANCE.anvilPressDurationMs);
        };
    }

    private Vector3f getScale(float t, long now) {
        return switch (type) {
            case BREAK_SHAKE -> {
                // decay falls from 1 to 0 over the animation; at a sine peak with t = 0, s = 1.006
                // + 0.025 = 1.031.
                float decay = 1.0F - easeOutCubic(t);
                float hit = (float) Math.abs(Math.sin((now - startTime) * 0.085F));
                float s = 1.006F + hit * decay * 0.025F;

                yield new Vector3f(s, s, s);
            }

            case SLIME_BOUNCE -> {
                // sin(t·π) peaks at t = 0.5, so mid-bounce the block is 1.14 wide and 0.70 tall
                // before the shell is added.
                float wave = (float) Math.sin(t * Math.PI);
                float xz = 1.0F + wave * 0.14F;
                float y = 1.0F - wave * 0.30F;

                yield new Vector3f(xz, y, xz);
            }

            case JUKEBOX_PULSE -> {
                // The pulse uses only the absolute clock, not startTime, so every jukebox display
                // pulses in step.
                float pulse = getMusicPulse(now);
                float xz = 1.0F + pulse * 0.055F;
                float y = 1.0F + pulse * 0.035F;

                yield new Vector3f(xz, y, xz);
            }

            case NOTE_BLOCK_PULSE -> {
                float wave = (float) Math.sin(Math.min(t, 1.0F) * Math.PI);
                float xz = 1.0F + wave * 0.105F;
                float y = 1.0F + wave * 0.070F;

                yield new Vector3f(xz, y, xz);
            }

            case ANVIL_PRESS -> {
                float wave = (float) Math.sin(Math.min(t, 1.0F) * Math.PI);
                float xz = 1.0F + wave * 0.030F;
                // At mid-press the block is flattened by 13.5% and widened by 3%.
                float y = 1.0F - wave * 0.135F;

                yield new Vector3f(xz, y, xz);
            }
        };
    }

    private Vector3f getOffset(float t, long now, Vector3f scale) {
        // Shifts the scaled box so its centre stays at the block centre; for example, a scale of
        // 1.14 gives an offset of -0.07.
        float centerX = (1.0F - scale.x) / 2.0F;
        float centerY = (1.0F - scale.y) / 2.0F;
        float centerZ = (1.0F - scale.z) / 2.0F;

        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;

        if (type == InteractionAnimationType.BREAK_SHAKE) {
            float decay = 1.0F - easeOutCubic(t);
            // The configured strength is multiplied by decay, so the jitter reaches zero when t
            // reaches 1.
            float power = FreshBlocksConfig.INSTANCE.breakShakeStrength * decay;

            x = (float) Math.sin((now - startTime) * 0.115F) * power;
            z = (float) Math.cos((now - startTime) * 0.095F) * power;
        }

        if (type == InteractionAnimationType.SLIME_BOUNCE) {
            // Cancelling centerY keeps the bottom face on the block floor, so the squash comes
            // down from the top; a y scale of 0.71 spans 0 to 0.71.
            y = -centerY;
        }

        if (type == InteractionAnimationType.ANVIL_PRESS) {
            y = -centerY;
        }

        return new Vector3f(centerX + x, centerY + y, centerZ + z);
    }

    private Quaternionf getRotation(float t, long now) {
        Quaternionf rotation = new Quaternionf();

        if (type == InteractionAnimationType.BREAK_SHAKE) {
            float decay = 1.0F - easeOutCubic(t);
            // The tilt peaks at 0.035 rad, and the X rotation uses half that amount with the
            // opposite sign.
            float angle = (float) Math.sin((now - startTime) * 0.10F) * 0.035F * decay;

            rotation.rotateZ(angle);
            rotation.rotateX(-angle * 0.5F);
        }

        if (type == InteractionAnimationType.ANVIL_PRESS) {
            float wave = (float) Math.sin(Math.min(t, 1.0F) * Math.PI);
            // Adds a slight tilt of up to 0.01 rad at mid-press.
            rotation.rotateX(-wave * 0.010F);
        }

        return rotation;
    }

    // Value between 0 and 1 oscillating with a 700 ms period
    private static float getMusicPulse(long now) {
        // For example, now % 700 = 175 gives beat 0.25, sine 1 and pulse 1; at 525 the pulse is 0.
        float beat = (now % 700L) / 700.0F;
        float wave = (float) Math.sin(beat * Math.PI * 2.0D);

        return (wave + 1.0F) * 0.5F;
    }

    private static float easeOutCubic(float t) {
        // The curve rises fast and then slows: t = 0.5 gives 0.875, and t = 1 gives 1.
        return 1.0F - (float) Math.pow(1.0F - t, 3.0);
    }
}
