/*
 * Holds the wind streak on/off switch as a static flag that both streak emitters read at the start
 * of each tick, and copies it to and from the shared config. loadFromConfig pulls the config value
 * into the flag, and storeToConfig writes the flag back. Each of them first creates a missing
 * settings block. With no config, loading resets the flag to its default while storing does
 * nothing.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.WindStreakSettings;

public final class WindStreakTuning {
    public static final float DEFAULT_BASE_CHANCE = 0.15F;
    public static final float DEFAULT_RAIN_BONUS = 0.045F;
    public static final int DEFAULT_BURST_MIN = 1;
    public static final int DEFAULT_BURST_MAX = 1;
    public static final float DEFAULT_RADIUS = 400.0F;
    public static final float DEFAULT_OFFSET_X = 0.0F;
    public static final float DEFAULT_OFFSET_Y = 0.0F;
    public static final float DEFAULT_OFFSET_Z = 0.0F;
    public static final float DEFAULT_HEIGHT = 14.0F;
    public static final float DEFAULT_HEIGHT_SPREAD = 6.2F;
    public static final float DEFAULT_SPEED = 0.25F;
    public static final int DEFAULT_LIFETIME_MIN = 60;
    public static final int DEFAULT_LIFETIME_MAX = 80;
    public static final float DEFAULT_SIZE_MIN = 0.8F;
    public static final float DEFAULT_SIZE_MAX = 3.5F;
    public static final float DEFAULT_ALPHA = 0.7F;
    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Mutable global state that starts true before any load, so emitters run until the config says
     * otherwise.
     */
    public static boolean enabled = true;

    private WindStreakTuning() {
    }

    public static void loadFromConfig() {
        FogConfig config = AtmosphericsClient.getConfig();
        // A missing config resets the switch to its default instead of keeping the last value.
        if (config == null) {
            resetDefaults();
            return;
        }

        // Created in place, so the loaded value becomes whatever a fresh WindStreakSettings holds.
        if (config.windStreaks == null) {
            config.windStreaks = new WindStreakSettings();
        }

        enabled = config.windStreaks.enabled;
    }

    public static void storeToConfig() {
        FogConfig config = AtmosphericsClient.getConfig();
        if (config == null) {
            return;
        }

        // Created here as well, so the flag always has a settings block to be written into.
        if (config.windStreaks == null) {
            config.windStreaks = new WindStreakSettings();
        }

        config.windStreaks.enabled = enabled;
    }

    /**
     * Resets only the enabled flag; every other default is a constant.
     */
    public static void resetDefaults() {
        enabled = DEFAULT_ENABLED;
    }
}
