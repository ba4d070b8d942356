/*
 * Holds tunable values for an air haze effect. copy makes an independent field-by-field duplicate,
 * and sanitize clamps each value into a fixed range in place.
 */
package com.briletro.atmospherics.config;

public final class AirHazeSettings {
    public boolean enabled = true;
    public float intensity = 1.0F;
    public float spawnRate = 1.0F;
    public float size = 1.0F;
    public float startDistance = 1.0F;
    public float endDistance = 1.0F;
    /**
     * 16777215 equals 0xFFFFFF, the highest value the 24-bit mask in sanitize leaves unchanged.
     */
    public int color = 16777215;

    public AirHazeSettings copy() {
        AirHazeSettings c = new AirHazeSettings();
        c.enabled = this.enabled;
        c.intensity = this.intensity;
        c.spawnRate = this.spawnRate;
        c.size = this.size;
        c.startDistance = this.startDistance;
        c.endDistance = this.endDistance;
        c.color = this.color;
        return c;
    }

    public void sanitize() {
        if (this.intensity < 0.0F) this.intensity = 0.0F;
        if (this.intensity > 3.0F) this.intensity = 3.0F;
        if (this.spawnRate < 0.0F) this.spawnRate = 0.0F;
        if (this.spawnRate > 3.0F) this.spawnRate = 3.0F;
        if (this.size < 0.25F) this.size = 0.25F;
        if (this.size > 3.0F) this.size = 3.0F;
        if (this.startDistance < 0.0F) this.startDistance = 0.0F;
        if (this.startDistance > 30.0F) this.startDistance = 30.0F;
        if (this.endDistance < 0.25F) this.endDistance = 0.25F;
        if (this.endDistance > 50.0F) this.endDistance = 50.0F;
        // Keeps only the low 24 RGB bits, so a packed value such as 0xFF112233 becomes 0x112233
        // and any high or sign byte is dropped.
        this.color &= 0xFFFFFF;
    }
}
