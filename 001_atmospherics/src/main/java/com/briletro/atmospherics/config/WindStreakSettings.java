/*
 * Holds only the wind streak on/off flag, with a copy method and a sanitize that changes nothing.
 */
package com.briletro.atmospherics.config;

public final class WindStreakSettings {
    public boolean enabled = true;

    public WindStreakSettings copy() {
        WindStreakSettings copy = new WindStreakSettings();
        copy.enabled = this.enabled;
        return copy;
    }

    public void sanitize() {
        // No numeric settings to clamp.
    }
}
