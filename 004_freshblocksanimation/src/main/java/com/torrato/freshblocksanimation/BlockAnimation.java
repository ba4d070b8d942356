/*
 * Animates one placed block by rewriting the transformation of a block display entity, plus an
 * optional flattened shadow display, each time update() runs. The constructor fixes the position,
 * direction and start time and picks the mode from config, leaving AUTO to BlockAnimationResolver.
 * It also decides once whether throw placement applies, then draws the first frame. update() turns
 * elapsed wall-clock time into progress t, eases it, and combines getScale, getOffset and
 * getRotation into one transformation. Callers poll isFinished, and updateState may swap the block
 * state mid-animation.
 */
package com.torrato.freshblocksanimation;

import com.mojang.math.Transformation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BlockAnimation {

    public final BlockPos pos;
    /**
     * Mutable because updateState replaces it while the animation runs.
     */
    public BlockState state;
    public final Display.BlockDisplay display;
    /**
     * May be null. When present, the constructor turns it into a black carpet that acts as a flat
     * shadow.
     */
    public final Display.BlockDisplay shadowDisplay;

    public final long startTime;
    /**
     * Never null, since the constructor stores a zero vector instead. Offsets move the block
     * against this vector, so it starts displaced opposite to it and slides back to rest.
     */
    public final Vec3 direction;
    public final boolean usesBarrier;
    public final boolean usesNoCollisionHide;
    /**
     * Computed only in the constructor; updateState changes the mode but never revisits this flag.
     */
    public final boolean throwPlacement;
    public final double placementDistance;

    public boolean realBlockRestored = false;

    private AnimationMode resolvedMode;

    public BlockAnimation(
            BlockPos pos,
            BlockState state,
            Display.BlockDisplay display,
            Display.BlockDisplay shadowDisplay,
            Vec3 direction,
            boolean usesBarrier,
            boolean usesNoCollisionHide,
            double placementDistance
    ) {
        // immutable() keeps a later change to a mutable caller position from moving the animation.
        this.pos = pos.immutable();
        this.state = state;
        this.display = display;
        this.shadowDisplay = shadowDisplay;
        this.direction = direction == null ? new Vec3(0, 0, 0) : direction;
        this.usesBarrier = usesBarrier;
        this.usesNoCollisionHide = usesNoCollisionHide;
        this.placementDistance = placementDistance;

        // A non-AUTO config mode is used as is, while AUTO hands the choice to the resolver based
        // on the block state.
        AnimationMode selected = AnimationMode.fromId(FreshBlocksConfig.INSTANCE.animationMode);
        this.resolvedMode = selected == AnimationMode.AUTO
                ? BlockAnimationResolver.resolve(state)
                : selected;

        // Throw placement needs the config switch on, a mode other than PUSH or CARTOON, and a
        // placement distance at least the configured minimum.
        this.throwPlacement = FreshBlocksConfig.INSTANCE.throwPlacementEnabled
                && resolvedMode != AnimationMode.PUSH
                && resolvedMode != AnimationMode.CARTOON
                && placementDistance >= FreshBlocksConfig.INSTANCE.throwMinDistanceBlocks;

        // Set before update() below, so the first frame is drawn at t close to 0.
        this.startTime = System.currentTimeMillis();

        // The carpet display's own entity shadow is switched off, since the carpet itself is the
        // visible shadow.
        if (this.shadowDisplay != null) {
            this.shadowDisplay.setBlockState(Blocks.BLACK_CARPET.defaultBlockState());
            this.shadowDisplay.setShadowRadius(0f);
            this.shadowDisplay.setShadowStrength(0f);
        }

        // Draws the first frame straight away, so both displays carry a transformation from
        // construction on.
        update();
    }

    /**
     * Divides elapsed milliseconds by the configured duration, using 120 ms when that value is
     * zero or negative so the division stays valid. For example, a 200 ms duration with 50 ms
     * elapsed gives 0.25. The result is capped at 1.
     */
    public float getProgress() {
        long duration = FreshBlocksConfig.INSTANCE.durationMs > 0
                ? FreshBlocksConfig.INSTANCE.durationMs
                : 120L;

        float t = (System.currentTimeMillis() - startTime) / (float) duration;
        return Math.min(t, 1.0F);
    }

    public boolean isFinished() {
        return getProgress() >= 1.0F;
    }

    /**
     * Null or air states are ignored, so the display keeps its last real block. startTime is
     * untouched, so the animation continues from its current progress under the newly resolved
     * mode.
     */
    public void updateState(BlockState newState) {
        if (newState == null || newState.isAir()) {
            return;
        }

        this.state = newState;
        this.display.setBlockState(newState);

        AnimationMode selected = AnimationMode.fromId(FreshBlocksConfig.INSTANCE.animationMode);
        this.resolvedMode = selected == AnimationMode.AUTO
                ? BlockAnimationResolver.resolve(newState)
                : selected;
    }

    public void update() {
        float t = getProgress();

        if (t >= 1.0F) {
            t = 1.0F;
        }

        // easeOutQuint front-loads motion: t = 0.5 gives 1 − 0.5⁵ = 0.96875.
        float eased = easeOutQuint(t);
        AnimationMode mode = resolvedMode;

        Vector3f scale = getScale(mode, t, eased);
        Vector3f offset = getOffset(mode, t, eased, scale);
        Quaternionf rotation = getRotation(mode, t, eased);

        // The entity stays on the block's lower corner; all motion comes from the transformation's
        // translation.
        display.setPos(Vec3.atLowerCornerOf(pos));

        // Because the translation comes first, rotation and scale act about the display's origin
        // at the block corner. The offset only re-centres for scale.
        display.setTransformation(new Transformation(
                offset,
                rotation,
                scale,
                new Quaternionf()
        ));

        updateShadow(t, scale);
    }

    private void updateShadow(float t, Vector3f mainScale) {
        if (shadowDisplay == null) {
            return;
        }

        // The shadow spans 0.86 of the wider horizontal scale and shrinks a further 12% by the
        // end. At full scale and t = 1 that is 0.86 × 0.88 ≈ 0.757.
        float shadowScale = Math.max(mainScale.x, mainScale.z) * 0.86F;
        shadowScale *= 1.0F - (t * 0.12F);

        shadowDisplay.setPos(Vec3.atLowerCornerOf(pos).add(0.0D, -0.505D, 0.0D));

        // The x/z translation centres the shrunken square in the block column, and the 0.012
        // y-scale flattens the carpet to a sheet.
        shadowDisplay.setTransformation(new Transformation(
                new Vector3f((1.0F - shadowScale) / 2.0F, 0.0F, (1.0F - shadowScale) / 2.0F),
                new Quaternionf(),
                new Vector3f(shadowScale, 0.012F, shadowScale),
                new Quaternionf()
        ));

        // Copies the main display's view range so both displays are visible at the same distance.
        shadowDisplay.setViewRange(display.getViewRange());
    }

    /**
     * Throw placement overrides every mode and grows the block from 0.28 to 1. In the mode
     * branches, each axis reaches 1, up to floating-point sine error, when t = 1.
     */
    private Vector3f getScale(AnimationMode mode, float t, float eased) {
        if (throwPlacement) {
            float throwEased = getThrowEased(t);
            float s = 0.28F + throwEased * 0.72F;
            return new Vector3f(s, s, s);
        }

        return switch (mode) {
            case AUTO, FLOW, SCALE -> {
                float s = 0.68F + eased * 0.32F;
                yield new Vector3f(s, s, s);
            }
            case GROW_UP -> new Vector3f(
                    0.86F + eased * 0.14F,
                    0.10F + eased * 0.90F,
                    0.86F + eased * 0.14F
            );
            case BRICK_LAY -> new Vector3f(
                    0.96F + eased * 0.04F,
                    0.48F + eased * 0.52F,
                    0.96F + eased * 0.04F
            );
            // The sine bump makes the block overshoot mid-way. At t = 0.5, s = 0.62 + 0.368 + 0.07
            // ≈ 1.058.
            case POP, SOFT_POP -> {
                float bounce = (float) Math.sin(t * Math.PI) * 0.07F;
                float s = 0.62F + eased * 0.38F + bounce;
                yield new Vector3f(s, s, s);
            }
            case RAIL_DROP -> new Vector3f(
                    1.0F,
                    0.30F + eased * 0.70F,
                    1.0F
            );
            case ATTACHED -> {
                float s = 0.66F + eased * 0.34F;
                yield new Vector3f(s, s, s);
            }
            case SECONDARY -> {
                float s = 0.82F + eased * 0.18F;
                yield new Vector3f(s, s, s);
            }
            case DIRECTIONAL, HAND -> {
                float s = 0.55F + eased * 0.45F;
                yield new Vector3f(s, s, s);
            }
            // Pressing squeezes height and spreads 18% of that amount onto the width and depth,
            // vanishing at both ends.
            case PUSH -> {
                float press = (float) Math.sin(t * Math.PI) * 0.045F;
                yield new Vector3f(
                        0.965F + eased * 0.035F + press * 0.18F,
                        0.965F + eased * 0.035F - press,
                        0.965F + eased * 0.035F + press * 0.18F
                );
            }
            // A positive squash stretches the block tall; a negative squash widens x and z
            // instead, because only the negated value is kept there.
            case CARTOON -> {
                float base = 0.42F + eased * 0.58F;
                float bounce = (float) Math.sin(t * Math.PI) * 0.18F * (1.0F - t * 0.35F);
                float squash = (float) Math.sin(t * Math.PI * 2.0D) * 0.055F * (1.0F - t);

                yield new Vector3f(
                        base + bounce + Math.max(0.0F, -squash),
                        base + bounce + squash,
                        base + bounce + Math.max(0.0F, -squash)
                );
            }
            // Nine full sine cycles over the run; taking the absolute value keeps x only widening
            // and z only narrowing while the decay fades them out.
            case TOP_WOBBLE -> {
                float decay = 1.0F - eased;
                float wave = (float) Math.sin(t * Math.PI * 18.0F);

                yield new Vector3f(
                        1.0F + Math.abs(wave) * decay * 0.10F,
                        0.88F + eased * 0.12F,
                        1.0F - Math.abs(wave) * decay * 0.06F
                );
            }
            case FALL -> {
                float s = 0.78F + eased * 0.22F;
                yield new Vector3f(s, s, s);
            }
        };
    }

    /**
     * The centre terms keep the scaled block centred in its cell on each axis. A scale of 0.68
     * gives a centring translation of 0.16.
     */
    private Vector3f getOffset(AnimationMode mode, float t, float eased, Vector3f scale) {
        float centerX = (1.0F - scale.x) / 2.0F;
        float centerY = (1.0F - scale.y) / 2.0F;
        float centerZ = (1.0F - scale.z) / 2.0F;

        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;

        if (throwPlacement) {
            float throwEased = getThrowEased(t);
            // Travel is the placement distance minus 0.85, clamped to 0.80 to 5.25. A distance of
            // 3 gives 2.15, and 10 gives 5.25. The displacement shrinks to zero as throwEased
            // reaches 1, while the arc peaks at 0.32 halfway.
            float travel = Math.max(0.80F, (float) placementDistance - 0.85F);
            travel = Math.min(travel, 5.25F);
            float power = travel * (1.0F - throwEased);
            float arc = (float) Math.sin(throwEased * Math.PI) * 0.32F;

            x += (float) (-direction.x * power);
            y += (float) (-direction.y * power) + arc;
            z += (float) (-direction.z * power);

            // Returns early, so throw placement never combines with the per-mode offsets.
            return new Vector3f(centerX + x, centerY + y, centerZ + z);
        }

        switch (mode) {
            case AUTO, FLOW, SCALE -> {
            }
            case GROW_UP -> y = 0.0F;
            case BRICK_LAY -> y = -0.10F * (1.0F - eased);
            case POP, SOFT_POP -> y = (float) Math.sin(t * Math.PI) * 0.10F;
            case RAIL_DROP -> y = 0.35F * (1.0F - eased);
            // ATTACHED, DIRECTIONAL and HAND differ only in starting distance (0.34, 0.46, 0.68),
            // with HAND also adding a small vertical arc. PUSH ignores the vertical component of
            // the direction.
            case ATTACHED -> {
                float power = 0.34F * (1.0F - eased);
                x = (float) (-direction.x * power);
                y = (float) (-direction.y * power);
                z = (float) (-direction.z * power);
            }
            case SECONDARY -> y = 0.04F * (1.0F - eased);
            case DIRECTIONAL -> {
                float power = 0.46F * (1.0F - eased);
                x = (float) (-direction.x * power);
                y = (float) (-direction.y * power);
                z = (float) (-direction.z * power);
            }
            case HAND -> {
                float power = 0.68F * (1.0F - eased);
                float arc = (float) Math.sin(t * Math.PI) * 0.10F;
                x = (float) (-direction.x * power);
                y = (float) (-direction.y * power) + arc;
                z = (float) (-direction.z * power);
            }
            case PUSH -> {
                float power = 0.18F * (1.0F - eased);
                x = (float) (-direction.x * power);
                y = 0.0F;
                z = (float) (-direction.z * power);
            }
            case CARTOON -> {
                float hop = (float) Math.sin(t * Math.PI) * 0.16F;
                float settle = 0.10F * (1.0F - eased);
                y = hop + settle;
            }
            // Sways horizontally, perpendicular to the direction, with an amplitude of 0.18 that
            // fades as the easing completes.
            case TOP_WOBBLE -> {
                Vec3 side = getSideDirection();
                float decay = 1.0F - eased;
                float wave = (float) Math.sin(t * Math.PI * 18.0F);
                float power = wave * decay * 0.18F;

                x = (float) side.x * power;
                z = (float) side.z * power;
            }
            case FALL -> y = 0.48F * (1.0F - eased);
        }

        return new Vector3f(centerX + x, centerY + y, centerZ + z);
    }

    /**
     * Angles are in radians. Throw placement starts at 0.70 about Y and 0.315 about X and unwinds
     * to zero. Each mode rotation also fades out, and AUTO, SCALE, FLOW, GROW_UP, DIRECTIONAL,
     * PUSH, RAIL_DROP and SECONDARY never rotate.
     */
    private Quaternionf getRotation(AnimationMode mode, float t, float eased) {
        Quaternionf rotation = new Quaternionf();

        if (throwPlacement) {
            float throwEased = getThrowEased(t);
            float angle = (1.0F - throwEased) * 0.70F;
            rotation.rotateY(angle);
            rotation.rotateX(angle * 0.45F);
            return rotation;
        }

        switch (mode) {
            case BRICK_LAY -> rotation.rotateX((1.0F - eased) * 0.055F);

            case POP, SOFT_POP -> rotation.rotateZ((1.0F - eased) * 0.035F);

            case ATTACHED, HAND -> rotation.rotateY((1.0F - eased) * 0.10F);

            case CARTOON -> {
                // One and a half oscillations, damped linearly by (1 − t).
                float wobble = (float) Math.sin(t * Math.PI * 3.0D) * 0.10F * (1.0F - t);
                rotation.rotateZ(wobble);
                rotation.rotateX(-wobble * 0.35F);
            }

            case TOP_WOBBLE -> {
                Vec3 side = getSideDirection();
                float decay = 1.0F - eased;
                float wave = (float) Math.sin(t * Math.PI * 18.0F);
                float angle = wave * decay * 0.35F;

                // The tilt axes come from the sway side, so the block leans toward the side it is
                // offset to in getOffset.
                rotation.rotateZ((float) side.x * angle);
                rotation.rotateX((float) -side.z * angle);
            }

            case FALL -> rotation.rotateX((1.0F - eased) * 0.12F);

            default -> {
            }
        }

        return rotation;
    }

    /**
     * Rotates the direction 90° in the horizontal plane and drops its y, so (1,0,0) gives (0,0,1).
     * A zero or straight-vertical direction leaves nothing to rotate, so +X is used instead.
     */
    private Vec3 getSideDirection() {
        if (direction.lengthSqr() < 0.0001D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }

        Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
        if (side.lengthSqr() < 0.0001D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }

        return side.normalize();
    }

    private static float easeOutQuint(float t) {
        return 1.0F - (float) Math.pow(1.0F - t, 5.0D);
    }

    /**
     * The multiplier compresses time. With speed 2, the throw finishes at t = 0.5 and then holds
     * at 1 for the rest of the animation.
     */
    private static float getThrowEased(float t) {
        float speed = (float) FreshBlocksConfig.INSTANCE.throwSpeedMultiplier;
        float accelerated = Math.min(t * speed, 1.0F);
        return easeOutQuint(accelerated);
    }
}
