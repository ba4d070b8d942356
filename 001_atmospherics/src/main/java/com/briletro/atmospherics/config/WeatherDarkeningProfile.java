/*
 * Darkening amounts for one weather state, covering fog, sky, clouds and haze, plus fog start and
 * end values, with a field-by-field copy and an in-place clamp.
 */
package com.briletro.atmospherics.config;

public final class WeatherDarkeningProfile {
    public float fog = 0.15f;
    public float sky = 0.15f;
    public float clouds = 0.18f;
    public float haze = 0.15f;
    public float fogStart = 1.0f;
    public float fogEnd = 1.0f;

    public WeatherDarkeningProfile copy() {
        WeatherDarkeningProfile copy = new WeatherDarkeningProfile();
        copy.fog = this.fog;
        copy.sky = this.sky;
        copy.clouds = this.clouds;
        copy.haze = this.haze;
        copy.fogStart = this.fogStart;
        copy.fogEnd = this.fogEnd;
        return copy;
    }

    /**
     * The four darkening amounts are clamped to 0..1 and the two fog values to 0..1000. For
     * example, fog 1.4 becomes 1.0 and fogEnd -5 becomes 0.
     */
    public void sanitize() {
        this.fog = clamp01(this.fog);
        this.sky = clamp01(this.sky);
        this.clouds = clamp01(this.clouds);
        this.haze = clamp01(this.haze);
        this.fogStart = clampDistance(this.fogStart);
        this.fogEnd = clampDistance(this.fogEnd);
    }

    private static float clamp01(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1.0f);
    }

    private static float clampDistance(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1000.0f);
    }
}
