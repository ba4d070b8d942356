/*
 * Bundles per-biome fog, sky and cloud colors with day and night distance and density values, plus
 * nested haze, air haze and an optional weather override. copy builds a deep duplicate by calling
 * each nested copy. sanitize clamps the scalars and masks the colors to 24 bits, then sanitizes
 * each nested object, first creating the haze objects if they are missing.
 */
package com.briletro.atmospherics.config;

public final class BiomeFogSettings {
    public boolean enabled = true;
    public int fogColor = 0x96C8FA;
    public int skyColor = 0x96C8FA;
    public int cloudColor = 0xFFFFFF;
    public int nightFogColor = 0x3A4D66;
    public int nightSkyColor = 0x000000;
    public int nightCloudColor = 0x080819;
    public float intensity = 1.0F;
    public float fogDensity = 1.0F;
    public float startDistance = 2.0F;
    public float endDistance = 150.0F;
    public float nightStartDistance = 2.0F;
    public float nightEndDistance = 120.0F;
    public float nightFogDensity = 1.0F;
    public HazeSettings haze = new HazeSettings();
    public AirHazeSettings airHaze = new AirHazeSettings();
    /**
     * May stay null to mean no override; copy and sanitize both skip it when null instead of
     * creating one.
     */
    public WeatherSettings weatherOverride;

    public BiomeFogSettings copy() {
        BiomeFogSettings c = new BiomeFogSettings();
        c.enabled = this.enabled;
        c.fogColor = this.fogColor;
        c.skyColor = this.skyColor;
        c.cloudColor = this.cloudColor;
        c.nightFogColor = this.nightFogColor;
        c.nightSkyColor = this.nightSkyColor;
        c.nightCloudColor = this.nightCloudColor;
        c.intensity = this.intensity;
        c.fogDensity = this.fogDensity;
        c.startDistance = this.startDistance;
        c.endDistance = this.endDistance;
        c.nightStartDistance = this.nightStartDistance;
        c.nightEndDistance = this.nightEndDistance;
        c.nightFogDensity = this.nightFogDensity;
        // Null nested haze objects become fresh defaults here, so a copy always has non-null haze
        // and airHaze even when the source does not.
        c.haze = this.haze == null ? new HazeSettings() : this.haze.copy();
        c.airHaze = this.airHaze == null ? new AirHazeSettings() : this.airHaze.copy();
        c.weatherOverride = this.weatherOverride == null ? null : this.weatherOverride.copy();
        return c;
    }

    public void sanitize() {
        if (this.intensity < 0.0F) this.intensity = 0.0F;
        if (this.intensity > 4.0F) this.intensity = 4.0F;
        if (this.fogDensity < 0.2F) this.fogDensity = 0.2F;
        if (this.fogDensity > 5.0F) this.fogDensity = 5.0F;
        // startDistance has only a lower bound. endDistance is then raised to at least 1 and to at
        // least one unit past the start, so start 50 with end 20 gives end 51.
        if (this.startDistance < -100.0F) this.startDistance = -100.0F;
        if (this.endDistance < 1.0F) this.endDistance = 1.0F;
        if (this.endDistance < this.startDistance + 1.0F) this.endDistance = this.startDistance + 1.0F;
        if (this.nightStartDistance < -100.0F) this.nightStartDistance = -100.0F;
        // nightEndDistance has no separate floor of 1; it only has to stay one unit past
        // nightStartDistance, so a night start of -100 allows an end of -99.
        if (this.nightEndDistance < this.nightStartDistance + 1.0F) this.nightEndDistance = this.nightStartDistance + 1.0F;
        if (this.nightFogDensity < 0.2F) this.nightFogDensity = 0.2F;
        if (this.nightFogDensity > 5.0F) this.nightFogDensity = 5.0F;
        this.fogColor &= 0xFFFFFF;
        this.skyColor &= 0xFFFFFF;
        this.cloudColor &= 0xFFFFFF;
        this.nightFogColor &= 0xFFFFFF;
        this.nightSkyColor &= 0xFFFFFF;
        this.nightCloudColor &= 0xFFFFFF;
        // Recreated before the nested sanitize call so that call never runs on a null object.
        if (this.haze == null) {
            this.haze = new HazeSettings();
        }
        this.haze.sanitize();
        if (this.airHaze == null) {
            this.airHaze = new AirHazeSettings();
        }
        this.airHaze.sanitize();
        if (this.weatherOverride != null) {
            this.weatherOverride.sanitize();
        }
    }
}
