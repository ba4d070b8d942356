/*
 * Sky tint, night darkening and fog-blend values, with sanitize() clamping each numeric field into
 * its own fixed range in place.
 */
package com.briletro.atmospherics.config;

public final class SkySettings {
    public boolean enabled = true;
    public boolean renderNightSky = true;
    public float tintStrength = 0.45f;
    public float nightDarkening = 1.0f;
    public float fogBlendStrength = 180.0f;
    public float fogBlendHorizon = 1.0f;
    public float fogBlendHorizonRadius = 1.0f;
    public float fogBlendHorizonGradient = 1.0f;
    public float fogBlendHorizonShift = 0.0f;

    /**
     * Each bound is checked separately, so an out-of-range value snaps to the nearest limit:
     * tintStrength 1.3 becomes 1.0 and -0.2 becomes 0.0. The two booleans are left untouched.
     */
    public void sanitize() {
        if (this.tintStrength < 0.0f) {
            this.tintStrength = 0.0f;
        }
        if (this.tintStrength > 1.0f) {
            this.tintStrength = 1.0f;
        }
        if (this.nightDarkening < 0.0f) {
            this.nightDarkening = 0.0f;
        }
        if (this.nightDarkening > 1.0f) {
            this.nightDarkening = 1.0f;
        }
        if (this.fogBlendStrength < 0.0f) {
            this.fogBlendStrength = 0.0f;
        }
        if (this.fogBlendStrength > 1000.0f) {
            this.fogBlendStrength = 1000.0f;
        }
        if (this.fogBlendHorizon < 0.0f) {
            this.fogBlendHorizon = 0.0f;
        }
        if (this.fogBlendHorizon > 4.0f) {
            this.fogBlendHorizon = 4.0f;
        }
        // Radius keeps a floor of 0.25 rather than zero, so a configured 0 is raised to 0.25.
        if (this.fogBlendHorizonRadius < 0.25f) {
            this.fogBlendHorizonRadius = 0.25f;
        }
        if (this.fogBlendHorizonRadius > 4.0f) {
            this.fogBlendHorizonRadius = 4.0f;
        }
        if (this.fogBlendHorizonGradient < 0.0f) {
            this.fogBlendHorizonGradient = 0.0f;
        }
        if (this.fogBlendHorizonGradient > 2.0f) {
            this.fogBlendHorizonGradient = 2.0f;
        }
        // Shift is the only signed value here and may range from -50 to 50.
        if (this.fogBlendHorizonShift < -50.0f) {
            this.fogBlendHorizonShift = -50.0f;
        }
        if (this.fogBlendHorizonShift > 50.0f) {
            this.fogBlendHorizonShift = 50.0f;
        }
    }
}
