/*
 * Describes a vertical haze layer with separate day and night values for color, strength, three
 * height levels and radius. sanitize clamps every value, masks the colors, and finally forces the
 * height levels into ascending order. copy duplicates all the fields.
 */
package com.briletro.atmospherics.config;

public final class HazeSettings {
    public boolean enabled = true;
    public int color = 0xEAF4FF;
    public int nightColor = 0x3B00B5;
    public float strength = 2.0F;
    public float bottomY = -64.0F;
    public float middleY = -5.0F;
    public float topY = 9.0F;
    public float radius = 30.0F;
    public float nightStrength = 2.0F;
    public float nightBottomY = -64.0F;
    public float nightMiddleY = -5.0F;
    public float nightTopY = 9.0F;
    public float nightRadius = 30.0F;

    /**
     * The per-field clamps run first and the ordering fixes run last. The ordering only raises
     * values, and bottomY tops out at 32, so a raised middleY stays at or below 34 and a raised
     * topY stays at or below 50.
     */
    public void sanitize() {
        if (this.strength < 0.0F) this.strength = 0.0F;
        if (this.strength > 3.0F) this.strength = 3.0F;
        if (this.bottomY < -64.0F) this.bottomY = -64.0F;
        if (this.bottomY > 32.0F) this.bottomY = 32.0F;
        if (this.middleY < -48.0F) this.middleY = -48.0F;
        if (this.middleY > 48.0F) this.middleY = 48.0F;
        if (this.topY < -32.0F) this.topY = -32.0F;
        if (this.topY > 96.0F) this.topY = 96.0F;
        // The radius floor equals the default of 30, so sanitize only lets the radius grow beyond
        // it.
        if (this.radius < 30.0F) this.radius = 30.0F;
        if (this.radius > 512.0F) this.radius = 512.0F;
        if (this.nightStrength < 0.0F) this.nightStrength = 0.0F;
        if (this.nightStrength > 3.0F) this.nightStrength = 3.0F;
        if (this.nightBottomY < -64.0F) this.nightBottomY = -64.0F;
        if (this.nightBottomY > 32.0F) this.nightBottomY = 32.0F;
        if (this.nightMiddleY < -48.0F) this.nightMiddleY = -48.0F;
        if (this.nightMiddleY > 48.0F) this.nightMiddleY = 48.0F;
        if (this.nightTopY < -32.0F) this.nightTopY = -32.0F;
        if (this.nightTopY > 96.0F) this.nightTopY = 96.0F;
        if (this.nightRadius < 30.0F) this.nightRadius = 30.0F;
        if (this.nightRadius > 512.0F) this.nightRadius = 512.0F;
        this.color &= 0xFFFFFF;
        // Unlike color, a negative nightColor, such as one with the top bit set, is replaced by
        // the default instead of masked.
        if (this.nightColor < 0) this.nightColor = 0x3B00B5;
        else this.nightColor &= 0xFFFFFF;
        // Enforces bottom < middle < top with at least 2 blocks between levels. For example,
        // bottom 10, middle 5 and top 6 become middle 12 and top 14. The middle is fixed first so
        // that the top check sees the raised middle.
        if (this.middleY < this.bottomY + 2.0F) this.middleY = this.bottomY + 2.0F;
        if (this.topY < this.middleY + 2.0F) this.topY = this.middleY + 2.0F;
        if (this.nightMiddleY < this.nightBottomY + 2.0F) this.nightMiddleY = this.nightBottomY + 2.0F;
        if (this.nightTopY < this.nightMiddleY + 2.0F) this.nightTopY = this.nightMiddleY + 2.0F;
    }

    /**
     * Field-by-field duplicate; every field is a primitive, so the copy shares no state with the
     * original.
     */
    public HazeSettings copy() {
        HazeSettings copy = new HazeSettings();
        copy.enabled = this.enabled;
        copy.color = this.color;
        copy.nightColor = this.nightColor;
        copy.strength = this.strength;
        copy.bottomY = this.bottomY;
        copy.middleY = this.middleY;
        copy.topY = this.topY;
        copy.radius = this.radius;
        copy.nightStrength = this.nightStrength;
        copy.nightBottomY = this.nightBottomY;
        copy.nightMiddleY = this.nightMiddleY;
        copy.nightTopY = this.nightTopY;
        copy.nightRadius = this.nightRadius;
        return copy;
    }
}
