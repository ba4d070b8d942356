/*
 * Holds the tuning values for the ground-level dust swirl layer as public static fields, each
 * starting from a matching DEFAULT constant. Code can change the fields directly, restore them all
 * with resetDefaults, and pull numeric ones back into range with sanitize. The private constructor
 * blocks instances.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

/**
 * Ground-level swirl layer (see {@link DesertDustGroundEmitter}).
 */
public final class DesertDustGroundTuning {

    /**
     * Chances are probabilities in 0..1; burst, lifetime and size values come as min/max pairs.
     */
    public static final float DEFAULT_BACKGROUND_CHANCE = 1.0F;
    public static final int DEFAULT_BACKGROUND_BURST_MIN = 18;
    public static final int DEFAULT_BACKGROUND_BURST_MAX = 28;
    public static final float DEFAULT_GUST_CHANCE = 0.15F;
    public static final int DEFAULT_GUST_BURST_MIN = 34;
    public static final int DEFAULT_GUST_BURST_MAX = 60;
    public static final float DEFAULT_RADIUS = 24.0F;
    public static final float DEFAULT_HEIGHT_MIN = 0.0F;
    public static final float DEFAULT_HEIGHT_MAX = 0.25F;
    public static final float DEFAULT_SPEED = 0.28F;
    public static final float DEFAULT_GUST_SPEED_MULT = 2.0F;
    public static final int DEFAULT_LIFETIME_MIN = 35;
    public static final int DEFAULT_LIFETIME_MAX = 65;
    public static final float DEFAULT_SIZE_MIN = 0.15F;
    public static final float DEFAULT_SIZE_MAX = 0.45F;
    public static final float DEFAULT_ALPHA = 0.45F;
    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Packed 0xRRGGBB colour; as a constant it is untouched by resetDefaults and sanitize.
     */
    public static final int COLOR_RGB = 0xa78e70;

    /**
     * Public and unsynchronized, so they may hold out-of-range values until sanitize runs.
     */
    public static float backgroundChance = DEFAULT_BACKGROUND_CHANCE;
    public static int backgroundBurstMin = DEFAULT_BACKGROUND_BURST_MIN;
    public static int backgroundBurstMax = DEFAULT_BACKGROUND_BURST_MAX;
    public static float gustChance = DEFAULT_GUST_CHANCE;
    public static int gustBurstMin = DEFAULT_GUST_BURST_MIN;
    public static int gustBurstMax = DEFAULT_GUST_BURST_MAX;
    public static float radius = DEFAULT_RADIUS;
    public static float heightMin = DEFAULT_HEIGHT_MIN;
    public static float heightMax = DEFAULT_HEIGHT_MAX;
    public static float speed = DEFAULT_SPEED;
    public static float gustSpeedMult = DEFAULT_GUST_SPEED_MULT;
    public static int lifetimeMin = DEFAULT_LIFETIME_MIN;
    public static int lifetimeMax = DEFAULT_LIFETIME_MAX;
    public static float sizeMin = DEFAULT_SIZE_MIN;
    public static float sizeMax = DEFAULT_SIZE_MAX;
    public static float alpha = DEFAULT_ALPHA;
    public static boolean enabled = DEFAULT_ENABLED;

    private DesertDustGroundTuning() {
    }

    /**
     * Resets every mutable field, enabled included; the defaults already lie inside the ranges
     * sanitize enforces.
     */
    public static void resetDefaults() {
        backgroundChance = DEFAULT_BACKGROUND_CHANCE;
        backgroundBurstMin = DEFAULT_BACKGROUND_BURST_MIN;
        backgroundBurstMax = DEFAULT_BACKGROUND_BURST_MAX;
        gustChance = DEFAULT_GUST_CHANCE;
        gustBurstMin = DEFAULT_GUST_BURST_MIN;
        gustBurstMax = DEFAULT_GUST_BURST_MAX;
        radius = DEFAULT_RADIUS;
        heightMin = DEFAULT_HEIGHT_MIN;
        heightMax = DEFAULT_HEIGHT_MAX;
        speed = DEFAULT_SPEED;
        gustSpeedMult = DEFAULT_GUST_SPEED_MULT;
        lifetimeMin = DEFAULT_LIFETIME_MIN;
        lifetimeMax = DEFAULT_LIFETIME_MAX;
        sizeMin = DEFAULT_SIZE_MIN;
        sizeMax = DEFAULT_SIZE_MAX;
        alpha = DEFAULT_ALPHA;
        enabled = DEFAULT_ENABLED;
    }

    /**
     * Each max is clamped after its min, with the clamped min as lower bound, so min never exceeds
     * max afterward; gustBurstMin 150 with gustBurstMax 20 becomes 128 and 128. The enabled flag
     * is left unchanged.
     */
    public static void sanitize() {
        backgroundChance = Mth.clamp(backgroundChance, 0.0F, 1.0F);
        backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 64);
        backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 64);
        gustChance = Mth.clamp(gustChance, 0.0F, 1.0F);
        gustBurstMin = Mth.clamp(gustBurstMin, 0, 128);
        gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 128);
        // Radius is kept at one block or more.
        radius = Mth.clamp(radius, 1.0F, 64.0F);
        heightMin = Mth.clamp(heightMin, 0.0F, 32.0F);
        heightMax = Mth.clamp(heightMax, heightMin, 32.0F);
        speed = Mth.clamp(speed, 0.01F, 1.5F);
        // A floor of 1 means gust speed is never below the base speed.
        gustSpeedMult = Mth.clamp(gustSpeedMult, 1.0F, 4.0F);
        lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
        lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);
        sizeMin = Mth.clamp(sizeMin, 0.05F, 4.0F);
        sizeMax = Mth.clamp(sizeMax, sizeMin, 4.0F);
        // Alpha stays above zero, at least 0.01.
        alpha = Mth.clamp(alpha, 0.01F, 1.0F);
    }
}
