/*
 * Holds rain and thunder tint colors for fog, sky, clouds and haze, night color darkening factors,
 * and one WeatherDarkeningProfile for each wet weather state. The constructor gives the thunder
 * profile stronger defaults than rain. copy() deep-copies both profiles, and sanitize() masks
 * colors, clamps factors and rebuilds missing profiles.
 */
package com.briletro.atmospherics.config;

public final class WeatherSettings {
    /**
     * Colors are 24-bit packed integers, white by default.
     */
    public int rainFogColor = 0xFFFFFF;
    public int rainSkyColor = 0xFFFFFF;
    public int rainCloudColor = 0xFFFFFF;
    public int rainHazeColor = 0xFFFFFF;
    public int thunderFogColor = 0xFFFFFF;
    public int thunderSkyColor = 0xFFFFFF;
    public int thunderCloudColor = 0xFFFFFF;
    public int thunderHazeColor = 0xFFFFFF;
    public float fogNightColorDarkening = 0.0f;
    public float hazeNightColorDarkening = 0.0f;
    public float cloudNightColorDarkening = 0.0f;
    public WeatherDarkeningProfile rain = new WeatherDarkeningProfile();
    public WeatherDarkeningProfile thunder = new WeatherDarkeningProfile();

    /**
     * These thunder defaults differ from the profile's own (0.15/0.15/0.18/0.15). sanitize()
     * repeats the same four numbers when it rebuilds a null thunder profile, so both places must
     * change together.
     */
    public WeatherSettings() {
        this.thunder.fog = 0.18f;
        this.thunder.sky = 0.18f;
        this.thunder.clouds = 0.2f;
        this.thunder.haze = 0.18f;
    }

    public WeatherSettings copy() {
        // The constructor sets its thunder defaults here first, but the copied profile below
        // replaces them.
        WeatherSettings copy = new WeatherSettings();
        copy.rainFogColor = this.rainFogColor;
        copy.rainSkyColor = this.rainSkyColor;
        copy.rainCloudColor = this.rainCloudColor;
        copy.rainHazeColor = this.rainHazeColor;
        copy.thunderFogColor = this.thunderFogColor;
        copy.thunderSkyColor = this.thunderSkyColor;
        copy.thunderCloudColor = this.thunderCloudColor;
        copy.thunderHazeColor = this.thunderHazeColor;
        copy.fogNightColorDarkening = this.fogNightColorDarkening;
        copy.hazeNightColorDarkening = this.hazeNightColorDarkening;
        copy.cloudNightColorDarkening = this.cloudNightColorDarkening;
        // A null source profile becomes a plain default profile, so a null thunder copies to
        // rain-level defaults, not the constructor's thunder values.
        copy.rain = this.rain == null ? new WeatherDarkeningProfile() : this.rain.copy();
        copy.thunder = this.thunder == null ? new WeatherDarkeningProfile() : this.thunder.copy();
        return copy;
    }

    public void sanitize() {
        // Masking keeps only the low 24 bits, so 0xFF336699 becomes 0x336699 and -1 becomes
        // 0xFFFFFF.
        this.rainFogColor &= 0xFFFFFF;
        this.rainSkyColor &= 0xFFFFFF;
        this.rainCloudColor &= 0xFFFFFF;
        this.rainHazeColor &= 0xFFFFFF;
        this.thunderFogColor &= 0xFFFFFF;
        this.thunderSkyColor &= 0xFFFFFF;
        this.thunderCloudColor &= 0xFFFFFF;
        this.thunderHazeColor &= 0xFFFFFF;
        // Night darkening factors are clamped to 0..1, so 1.5 becomes 1.0.
        this.fogNightColorDarkening = clamp01(this.fogNightColorDarkening);
        this.hazeNightColorDarkening = clamp01(this.hazeNightColorDarkening);
        this.cloudNightColorDarkening = clamp01(this.cloudNightColorDarkening);
        if (this.rain == null) {
            this.rain = new WeatherDarkeningProfile();
        }
        this.rain.sanitize();
        if (this.thunder == null) {
            this.thunder = new WeatherDarkeningProfile();
            this.thunder.fog = 0.18f;
            this.thunder.sky = 0.18f;
            this.thunder.clouds = 0.2f;
            this.thunder.haze = 0.18f;
        }
        this.thunder.sanitize();
    }

    private static float clamp01(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1.0f);
    }
}
