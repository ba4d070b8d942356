/*
 * Animates an item display entity popping into place. Its scale grows from 0.12 with an overshoot
 * and settles at 1, while its position slides from basePosition plus startOffset back to
 * basePosition and drops from 0.18 above it, at a fixed yaw. It can hide a source entity for the
 * animation and restore that entity's earlier invisibility once, either when t reaches 1 or in
 * finish. The caller calls update each tick, checks isFinished, and then calls finish, which also
 * discards the display.
 */
package com.torrato.freshblocksanimation;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemDisplayPlacementAnimation {

    public final Display.ItemDisplay display;
    public final long startTime;
    public final long durationMs;

    private final Vec3 basePosition;
    private final Entity sourceEntity;
    private final boolean shouldHideSourceEntity;
    /**
     * The earlier state is recorded so that restoring does not make visible an entity that was
     * already invisible.
     */
    private final boolean sourceWasInvisible;
    private final Vec3 startOffset;
    private final float yawRadians;

    private boolean restoredSourceEntity = false;

    public ItemDisplayPlacementAnimation(
            Display.ItemDisplay display,
            Entity sourceEntity,
            Vec3 basePosition,
            Vec3 startOffset,
            float yawRadians,
            long durationMs,
            boolean shouldHideSourceEntity
    ) {
        this.display = display;
        this.sourceEntity = sourceEntity;
        this.basePosition = basePosition;
        this.startOffset = startOffset == null ? Vec3.ZERO : startOffset;
        this.yawRadians = yawRadians;
        // The 120 ms floor also keeps the divisor in update above zero.
        this.durationMs = Math.max(120L, durationMs);
        this.shouldHideSourceEntity = shouldHideSourceEntity && sourceEntity != null;
        this.startTime = System.currentTimeMillis();

        boolean wasInvisible = false;

        try {
            wasInvisible = sourceEntity != null && sourceEntity.isInvisible();
        } catch (Throwable ignored) {
        }

        this.sourceWasInvisible = wasInvisible;

        if (this.shouldHideSourceEntity) {
            try {
                this.sourceEntity.setInvisible(true);
            } catch (Throwable ignored) {
            }
        }

        // The first update runs in the constructor, so the display has its start position and
        // small scale before the first tick.
        update();
    }

    public boolean isFinished() {
        return System.currentTimeMillis() - startTime >= durationMs || display.isRemoved();
    }

    public void finish() {
        restoreSourceEntity();
        display.discard();
    }

    /**
     * Invisibility is applied again on each update until the restore has happened, after which
     * this does nothing.
     */
    private void keepSourceEntityHidden() {
        if (sourceEntity == null || restoredSourceEntity) {
            return;
        }

        if (!shouldHideSourceEntity) {
            return;
        }

        try {
            if (!sourceEntity.isRemoved()) {
                sourceEntity.setInvisible(true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The flag makes restoring happen once only, even though both update and finish call it.
     */
    private void restoreSourceEntity() {
        if (restoredSourceEntity || sourceEntity == null) {
            restoredSourceEntity = true;
            return;
        }

        if (shouldHideSourceEntity) {
            try {
                if (!sourceEntity.isRemoved()) {
                    sourceEntity.setInvisible(sourceWasInvisible);
                }
            } catch (Throwable ignored) {
            }
        }

        restoredSourceEntity = true;
    }

    public void update() {
        keepSourceEntityHidden();

        long now = System.currentTimeMillis();
        // For example, 210 ms into a 420 ms animation gives t = 0.5, and t stays at 1 once the
        // time runs out.
        float t = Math.min((float) (now - startTime) / (float) durationMs, 1.0F);

        float pop = easeOutBack(t);
        // At t = 0.5, easeOutBack gives about 1.088, so the scale is about 1.077, just past full
        // size.
        float scaleValue = 0.12F + 0.88F * pop;

        // Ease the overshoot back to full size during the last part of the animation
        if (t > 0.62F) {
            // The settle phase maps t from 0.62 to 1 onto 0 to 1. At t = 0.81 it is 0.5, and
            // easeOutCubic(0.5) = 0.875 closes 87.5% of the gap to 1, which reaches exactly 1 at t
            // = 1.
            float settle = (t - 0.62F) / 0.38F;
            scaleValue += (1.0F - scaleValue) * easeOutCubic(settle);
        }

        // The lift falls linearly from 0.18 to 0, while the directional offset shrinks from the
        // full startOffset to zero on an ease-out curve.
        float yLift = (1.0F - t) * 0.18F;
        float slideBack = 1.0F - easeOutCubic(t);
        Vec3 directionalOffset = startOffset.scale(slideBack);

        display.setPos(
                basePosition.x + directionalOffset.x,
                basePosition.y + yLift + directionalOffset.y,
                basePosition.z + directionalOffset.z
        );

        // Translation is zero and the right rotation is the identity, so only the Y rotation and
        // the uniform scale take effect.
        display.setTransformation(new Transformation(
                new Vector3f(0.0F, 0.0F, 0.0F),
                new Quaternionf().rotateY(yawRadians),
                new Vector3f(scaleValue, scaleValue, scaleValue),
                new Quaternionf()
        ));

        // The source is restored as soon as the time is up, even if finish is called later.
        if (t >= 1.0F) {
            restoreSourceEntity();
        }
    }

    private static float easeOutCubic(float t) {
        return 1.0F - (float) Math.pow(1.0F - clamp01(t), 3.0);
    }

    /**
     * This gives 0 at t = 0 (1 − 2.70158 + 1.70158) and 1 at t = 1, rising above 1 in between to
     * make the overshoot.
     */
    private static float easeOutBack(float t) {
        t = clamp01(t);
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;

        return 1.0F + c3 * (float) Math.pow(t - 1.0F, 3.0) + c1 * (float) Math.pow(t - 1.0F, 2.0);
    }

    private static float clamp01(float value) {
        if (value < 0.0F) {
            return 0.0F;
        }

        if (value > 1.0F) {
            return 1.0F;
        }

        return value;
    }
}
