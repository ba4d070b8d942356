/*
 * Holds comet spawning and appearance values, and sanitize clamps them in place into fixed ranges.
 */
package com.briletro.atmospherics.config;

public final class CometSettings {
    public boolean enabled = true;
    public int maxConcurrent = 7;
    public float spawnRate = 1.0F;
    public float speed = 1.0F;
    public float size = 0.45F;
    public float tailLength = 1.0F;
    public float brightness = 1.0F;
    public float flightAngle = 45.0F;
    public int colorPreset = 0;

    public void sanitize() {
        if (this.maxConcurrent < 1) this.maxConcurrent = 1;
        if (this.maxConcurrent > 24) this.maxConcurrent = 24;
        if (this.spawnRate < 0.3F) this.spawnRate = 0.3F;
        if (this.spawnRate > 3.0F) this.spawnRate = 3.0F;
        if (this.speed < 0.25F) this.speed = 0.25F;
        if (this.speed > 3.0F) this.speed = 3.0F;
        // size is not clamped but always overwritten with 0.45, so any configured size is replaced
        // on sanitize.
        this.size = 0.45F;
        if (this.tailLength < 0.5F) this.tailLength = 0.5F;
        if (this.tailLength > 3.0F) this.tailLength = 3.0F;
        if (this.brightness < 0.2F) this.brightness = 0.2F;
        if (this.brightness > 1.0F) this.brightness = 1.0F;
        if (this.flightAngle < -180.0F) this.flightAngle = -180.0F;
        if (this.flightAngle > 180.0F) this.flightAngle = 180.0F;
        // Out-of-range presets fall back to 0 rather than to the nearest bound, so both 5 and -1
        // become 0; the accepted presets are 0 through 3.
        if (this.colorPreset < 0 || this.colorPreset > 3) this.colorPreset = 0;
    }
}
