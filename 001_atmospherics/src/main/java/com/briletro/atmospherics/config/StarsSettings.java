/*
 * Star-field settings in two matching groups, the plain fields and the day-prefixed ones, with
 * sanitize() clamping each pair to identical ranges in place.
 */
package com.briletro.atmospherics.config;

public final class StarsSettings {
    public boolean enabled = false;
    public float amount = 100.0f;
    public float brightness = 1.0f;
    public float twinkle = 0.35f;
    public float size = 1.0f;
    public float sizeSpread = 0.5f;
    public boolean colored = false;
    public boolean dayStars = false;
    public float dayAmount = 100.0f;
    public float dayBrightness = 1.0f;
    public float dayTwinkle = 0.35f;
    public float daySize = 1.0f;
    public float daySizeSpread = 0.5f;

    public void sanitize() {
        // Amount is limited to 0..1500, so 2000 becomes 1500.
        if (this.amount < 0.0f) {
            this.amount = 0.0f;
        }
        if (this.amount > 1500.0f) {
            this.amount = 1500.0f;
        }
        // Brightness and twinkle both run from 0 to 2 and sizeSpread from 0 to 5. The colored and
        // dayStars booleans are not touched.
        if (this.brightness < 0.0f) {
            this.brightness = 0.0f;
        }
        if (this.brightness > 2.0f) {
            this.brightness = 2.0f;
        }
        if (this.twinkle < 0.0f) {
            this.twinkle = 0.0f;
        }
        if (this.twinkle > 2.0f) {
            this.twinkle = 2.0f;
        }
        // Size has a floor of 0.5 instead of 0, so 0.2 is raised to 0.5; the upper limit is 3.
        if (this.size < 0.5f) {
            this.size = 0.5f;
        }
        if (this.size > 3.0f) {
            this.size = 3.0f;
        }
        if (this.sizeSpread < 0.0f) {
            this.sizeSpread = 0.0f;
        }
        if (this.sizeSpread > 5.0f) {
            this.sizeSpread = 5.0f;
        }
        // The day group repeats the night ranges exactly, so a change to one range should be
        // mirrored in its partner check.
        if (this.dayAmount < 0.0f) {
            this.dayAmount = 0.0f;
        }
        if (this.dayAmount > 1500.0f) {
            this.dayAmount = 1500.0f;
        }
        if (this.dayBrightness < 0.0f) {
            this.dayBrightness = 0.0f;
        }
        if (this.dayBrightness > 2.0f) {
            this.dayBrightness = 2.0f;
        }
        if (this.dayTwinkle < 0.0f) {
            this.dayTwinkle = 0.0f;
        }
        if (this.dayTwinkle > 2.0f) {
            this.dayTwinkle = 2.0f;
        }
        if (this.daySize < 0.5f) {
            this.daySize = 0.5f;
        }
        if (this.daySize > 3.0f) {
            this.daySize = 3.0f;
        }
        if (this.daySizeSpread < 0.0f) {
            this.daySizeSpread = 0.0f;
        }
        if (this.daySizeSpread > 5.0f) {
            this.daySizeSpread = 5.0f;
        }
    }
}
