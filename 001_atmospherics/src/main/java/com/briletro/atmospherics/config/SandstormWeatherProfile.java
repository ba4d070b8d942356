/*
 * Holds multipliers for sandstorm and tumbleweed behavior. sanitize bounds each one with
 * Mth.clamp, and copy returns an independent duplicate.
 */
package com.briletro.atmospherics.config;

import net.minecraft.util.Mth;

public final class SandstormWeatherProfile {
    public float speedMult = 1.0F;
    public float tumbleweedSpeedMult = 1.0F;
    public float tumbleweedSpawnMult = 1.0F;
    public float countMult = 1.0F;
    public float sizeMult = 1.0F;
    public float heightMult = 1.0F;
    public float heightSpreadMult = 4.0F;
    public float distanceMult = 1.0F;
    public float alphaMult = 1.0F;
    public float lifetimeMult = 1.0F;

    public SandstormWeatherProfile copy() {
        SandstormWeatherProfile copy = new SandstormWeatherProfile();
        copy.speedMult = this.speedMult;
        copy.tumbleweedSpeedMult = this.tumbleweedSpeedMult;
        copy.tumbleweedSpawnMult = this.tumbleweedSpawnMult;
        copy.countMult = this.countMult;
        copy.sizeMult = this.sizeMult;
        copy.heightMult = this.heightMult;
        copy.heightSpreadMult = this.heightSpreadMult;
        copy.distanceMult = this.distanceMult;
        copy.alphaMult = this.alphaMult;
        copy.lifetimeMult = this.lifetimeMult;
        return copy;
    }

    public void sanitize() {
        this.speedMult = Mth.clamp(this.speedMult, 0.1F, 2.5F);
        this.tumbleweedSpeedMult = Mth.clamp(this.tumbleweedSpeedMult, 0.1F, 2.5F);
        // Only the tumbleweed spawn multiplier may reach 0. Every other clamped multiplier has a
        // floor of 0.1, so it can be reduced but not switched off.
        this.tumbleweedSpawnMult = Mth.clamp(this.tumbleweedSpawnMult, 0.0F, 8.0F);
        // Mth.clamp bounds the value to [min, max]; for example, a countMult of 20 becomes 15 and
        // 0.05 becomes 0.1.
        this.countMult = Mth.clamp(this.countMult, 0.1F, 15.0F);
        this.sizeMult = Mth.clamp(this.sizeMult, 0.1F, 6.0F);
        this.heightMult = Mth.clamp(this.heightMult, 0.1F, 4.0F);
        // Overwritten with the constant 4.0, which matches the field default, so no configured
        // value survives sanitize.
        this.heightSpreadMult = 4.0F;
        this.distanceMult = Mth.clamp(this.distanceMult, 0.1F, 8.0F);
        this.alphaMult = Mth.clamp(this.alphaMult, 0.1F, 2.0F);
        this.lifetimeMult = Mth.clamp(this.lifetimeMult, 0.1F, 6.0F);
    }
}
