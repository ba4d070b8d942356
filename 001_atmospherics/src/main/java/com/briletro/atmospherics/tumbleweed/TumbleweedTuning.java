/*
 * Holds the tunable numbers for tumbleweed spawning and motion as mutable static fields, each
 * starting from its matching DEFAULT_ constant. Other code reads these fields directly; the
 * spawner, for example, reads the spawn rates, maxAlive and scanHorizontalRadius. After any write,
 * sanitize() should run to pull every numeric field back into its supported range.
 */
package com.briletro.atmospherics.tumbleweed;

import net.minecraft.util.Mth;

public final class TumbleweedTuning {
    public static final float DEFAULT_SPAWN_PER_TICK_CLEAR = 0.01F;
    public static final float DEFAULT_SPAWN_PER_TICK_RAIN = 0.05F;
    public static final float DEFAULT_SPAWN_PER_TICK_THUNDER = 0.075F;
    public static final int DEFAULT_MAX_ALIVE = 18;
    public static final int DEFAULT_SCAN_HORIZONTAL_RADIUS = 96;
    public static final float DEFAULT_DESPAWN_RADIUS = 256F;
    public static final int DEFAULT_MAX_AGE_TICKS = 280;
    public static final float DEFAULT_AIRBORNE_CHANCE = 0.12F;
    public static final float DEFAULT_GROUND_VERTICAL_DRIFT = -0.06F;
    public static final float DEFAULT_BASE_DRIVE = 0.14F;
    public static final float DEFAULT_RAIN_DRIVE = 0.22F;
    public static final float DEFAULT_ALPHA_VIEW_DISTANCE = 25F;
    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Chance per spawn roll, chosen by weather. The spawner multiplies the rain and thunder values
     * by 1.3 and all of them by the weather profile multiplier.
     */
    public static float spawnPerTickClear = DEFAULT_SPAWN_PER_TICK_CLEAR;
    public static float spawnPerTickRain = DEFAULT_SPAWN_PER_TICK_RAIN;
    public static float spawnPerTickThunder = DEFAULT_SPAWN_PER_TICK_THUNDER;
    public static int maxAlive = DEFAULT_MAX_ALIVE;
    public static int scanHorizontalRadius = DEFAULT_SCAN_HORIZONTAL_RADIUS;
    public static float despawnRadius = DEFAULT_DESPAWN_RADIUS;
    public static int maxAgeTicks = DEFAULT_MAX_AGE_TICKS;
    public static float airborneChance = DEFAULT_AIRBORNE_CHANCE;
    public static float groundVerticalDrift = DEFAULT_GROUND_VERTICAL_DRIFT;
    public static float baseDrive = DEFAULT_BASE_DRIVE;
    public static float rainDrive = DEFAULT_RAIN_DRIVE;
    public static float alphaViewDistance = DEFAULT_ALPHA_VIEW_DISTANCE;
    public static boolean enabled = DEFAULT_ENABLED;

    private TumbleweedTuning() {
    }

    /**
     * Clamps every numeric field in place and leaves enabled as it is. The spawn rates may stay
     * above 1, where they act as a chance that always succeeds.
     */
    public static void sanitize() {
        spawnPerTickClear = Mth.clamp(spawnPerTickClear, 0F, 2F);
        spawnPerTickRain = Mth.clamp(spawnPerTickRain, 0F, 5F);
        spawnPerTickThunder = Mth.clamp(spawnPerTickThunder, 0F, 5F);
        maxAlive = Mth.clamp(maxAlive, 1, 256);
        scanHorizontalRadius = Mth.clamp(scanHorizontalRadius, 4, 96);
        // Uses the radius clamped on the line above, so despawnRadius is never smaller than the
        // spawn scan area. With a radius of 96, a despawnRadius of 50 becomes 96; this line must
        // stay after the radius clamp.
        despawnRadius = Mth.clamp(despawnRadius, (float) scanHorizontalRadius, 256F);
        maxAgeTicks = Mth.clamp(maxAgeTicks, 40, 24000);
        airborneChance = Mth.clamp(airborneChance, 0F, 1F);
        // Vertical drift may only pull downward or be zero.
        groundVerticalDrift = Mth.clamp(groundVerticalDrift, -0.3F, 0F);
        baseDrive = Mth.clamp(baseDrive, 0F, 2F);
        rainDrive = Mth.clamp(rainDrive, 0F, 4F);
        alphaViewDistance = Mth.clamp(alphaViewDistance, 4F, 256F);
    }
}
