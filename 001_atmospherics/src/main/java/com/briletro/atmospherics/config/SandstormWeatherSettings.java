/*
 * Holds sandstorm toggles for tumbleweed, particles and sounds, plus one profile per weather state
 * (clear, rain, thunder), which profileForWeather picks at runtime. copy() builds an independent
 * instance. sanitize() repairs a loaded instance in place: it replaces null profiles, splits any
 * shared profile objects and then caps the clear profile.
 */
package com.briletro.atmospherics.config;

public final class SandstormWeatherSettings {
    public boolean tumbleweedEnabled = true;
    public boolean particlesEnabled = true;
    public boolean soundsEnabled = true;
    public SandstormWeatherProfile clear = new SandstormWeatherProfile();
    public SandstormWeatherProfile rain = new SandstormWeatherProfile();
    public SandstormWeatherProfile thunder = new SandstormWeatherProfile();

    public SandstormWeatherSettings copy() {
        SandstormWeatherSettings copy = new SandstormWeatherSettings();
        copy.tumbleweedEnabled = this.tumbleweedEnabled;
        copy.particlesEnabled = this.particlesEnabled;
        copy.soundsEnabled = this.soundsEnabled;
        // A null profile in the source becomes a fresh default profile in the copy instead of
        // staying null.
        copy.clear = this.clear == null ? new SandstormWeatherProfile() : this.clear.copy();
        copy.rain = this.rain == null ? new SandstormWeatherProfile() : this.rain.copy();
        copy.thunder = this.thunder == null ? new SandstormWeatherProfile() : this.thunder.copy();
        return copy;
    }

    public void sanitize() {
        if (this.clear == null) {
            this.clear = new SandstormWeatherProfile();
        }
        if (this.rain == null) {
            this.rain = new SandstormWeatherProfile();
        }
        if (this.thunder == null) {
            this.thunder = new SandstormWeatherProfile();
        }
        // Shared references are split before the clear caps run; otherwise capping clear would
        // also cap rain or thunder through the same object. If all three were one object, rain and
        // thunder each end up with a separate copy.
        if (this.clear == this.rain) {
            this.rain = this.rain.copy();
        }
        if (this.clear == this.thunder) {
            this.thunder = this.thunder.copy();
        }
        if (this.rain == this.thunder) {
            this.thunder = this.thunder.copy();
        }
        this.clear.sanitize();
        this.rain.sanitize();
        this.thunder.sanitize();
        sanitizeClearProfile(this.clear);
    }

    public SandstormWeatherProfile profileForWeather(boolean thundering, boolean raining) {
        // Thunder wins over rain, so (true, true) returns the thunder profile.
        if (thundering) {
            return this.thunder;
        }
        if (raining) {
            return this.rain;
        }
        return this.clear;
    }

    private static void sanitizeClearProfile(SandstormWeatherProfile profile) {
        // Only upper bounds are applied here, after the profile's own sanitize. For example, a
        // speedMult of 1.8 becomes 1.0 while 0.4 is kept.
        profile.speedMult = Math.min(profile.speedMult, 1.0f);
        profile.countMult = Math.min(profile.countMult, 2.5f);
        profile.sizeMult = Math.min(profile.sizeMult, 1.35f);
        profile.distanceMult = Math.min(profile.distanceMult, 1.5f);
        profile.alphaMult = Math.min(profile.alphaMult, 1.0f);
        profile.lifetimeMult = Math.min(profile.lifetimeMult, 2.0f);
    }
}
