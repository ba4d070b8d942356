/*
 * Holds the live, editable tuning for clear-air desert dust as public static fields, each with a
 * matching DEFAULT_ constant. Callers write the fields directly, and sanitize then clamps them
 * into range; resetDefaults restores every field, including enabled. DesertDustParticle reads the
 * lifetime, size, alpha and radius fields when it builds each CLEAR_TOP particle, so edits apply
 * only to particles created afterwards.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

public final class DesertDustTuning
{
    public static final float DEFAULT_BACKGROUND_CHANCE = 0.55f;
    public static final int DEFAULT_BACKGROUND_BURST_MIN = 1;
    public static final int DEFAULT_BACKGROUND_BURST_MAX = 2;

    public static final float DEFAULT_GUST_CHANCE = 0.04f;
    public static final int DEFAULT_GUST_BURST_MIN = 4;
    public static final int DEFAULT_GUST_BURST_MAX = 8;

    public static final float DEFAULT_RADIUS = 36.0f;
    public static final float DEFAULT_HEIGHT_MIN = 0.2f;
    public static final float DEFAULT_HEIGHT_MAX = 3.0f;
    public static final float DEFAULT_SPEED = 0.28f;
    public static final float DEFAULT_GUST_SPEED_MULT = 2.0f;
    public static final int DEFAULT_LIFETIME_MIN = 50;
    public static final int DEFAULT_LIFETIME_MAX = 90;
    public static final float DEFAULT_SIZE_MIN = 0.2f;
    public static final float DEFAULT_SIZE_MAX = 0.55f;
    public static final float DEFAULT_ALPHA = 0.45f;
    public static final boolean DEFAULT_ENABLED = true;

    /**
     * A fixed RGB value with no editable copy; resetDefaults and sanitize leave it alone.
     */
    public static final int COLOR_RGB = 0xAE9773;

    /**
     * These start at the defaults, and nothing here guards writes; sanitize is what brings written
     * values back into range.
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

    private DesertDustTuning()
    {
    }

    public static void resetDefaults()
    {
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
     * Clamps each field into a fixed range. Each max is clamped after its min, using the min as
     * its lower bound, so a max never ends below its min: lifetimeMin 300 and lifetimeMax 100 both
     * become 200. enabled is not touched.
     */
    public static void sanitize()
    {
        backgroundChance = Mth.clamp(backgroundChance, 0.0f, 1.0f);
        backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 16);
        backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 16);
        gustChance = Mth.clamp(gustChance, 0.0f, 0.5f);
        gustBurstMin = Mth.clamp(gustBurstMin, 0, 32);
        gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 32);
        radius = Mth.clamp(radius, 1.0f, 64.0f);
        heightMin = Mth.clamp(heightMin, 0.0f, 32.0f);
        heightMax = Mth.clamp(heightMax, heightMin, 32.0f);
        speed = Mth.clamp(speed, 0.01f, 1.5f);
        gustSpeedMult = Mth.clamp(gustSpeedMult, 1.0f, 4.0f);
        // The lifetime floor of 4 matches the particle's own 4-tick minimum.
        lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
        lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);
        sizeMin = Mth.clamp(sizeMin, 0.05f, 4.0f);
        sizeMax = Mth.clamp(sizeMax, sizeMin, 4.0f);
        alpha = Mth.clamp(alpha, 0.01f, 1.0f);
    }
}
