/*
 * Chooses the sandstorm weather profile that matches the level's current weather and exposes its
 * speed, count and size multipliers, along with three on/off switches. profile reads the shared
 * config on every call, creates a missing settings block and sanitizes it before choosing. Thunder
 * is checked before rain, so a level that reports both gets the thunder profile. A null level
 * falls through to the clear profile. The switches read as enabled whenever the config or its
 * settings block is absent.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.SandstormWeatherProfile;
import com.briletro.atmospherics.config.SandstormWeatherSettings;

import net.minecraft.client.multiplayer.ClientLevel;

public final class SandstormWeatherTuning {
    private SandstormWeatherTuning() {
    }

    public static SandstormWeatherProfile profile(ClientLevel world) {
        FogConfig config = AtmosphericsClient.getConfig();
        // Without a loaded config, each call returns a fresh default profile and stores nothing.
        if (config == null) {
            return new SandstormWeatherProfile();
        }
        // Missing settings are created in place on the shared config, so later reads see this same
        // object.
        if (config.sandstormWeather == null) {
            config.sandstormWeather = new SandstormWeatherSettings();
        }
        // Sanitizing happens on every lookup, including each separate multiplier accessor call
        // below.
        config.sandstormWeather.sanitize();
        if (world != null && world.isThundering()) {
            return config.sandstormWeather.thunder;
        }
        if (world != null && world.isRaining()) {
            return config.sandstormWeather.rain;
        }
        return config.sandstormWeather.clear;
    }

    /**
     * Each accessor resolves, and therefore sanitizes, the profile again; reading all three
     * multipliers means three lookups.
     */
    public static float speedMult(ClientLevel world) {
        return profile(world).speedMult;
    }

    public static float countMult(ClientLevel world) {
        return profile(world).countMult;
    }

    public static float sizeMult(ClientLevel world) {
        return profile(world).sizeMult;
    }

    /**
     * Unlike profile, these switches never create missing settings; a null config or settings
     * block reads as true.
     */
    public static boolean tumbleweedEnabled() {
        FogConfig config = AtmosphericsClient.getConfig();
        return config == null || config.sandstormWeather == null || config.sandstormWeather.tumbleweedEnabled;
    }

    public static boolean particlesEnabled() {
        FogConfig config = AtmosphericsClient.getConfig();
        return config == null || config.sandstormWeather == null || config.sandstormWeather.particlesEnabled;
    }

    public static boolean soundsEnabled() {
        FogConfig config = AtmosphericsClient.getConfig();
        return config == null || config.sandstormWeather == null || config.sandstormWeather.soundsEnabled;
    }
}
