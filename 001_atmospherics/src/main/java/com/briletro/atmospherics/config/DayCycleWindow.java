/*
 * Stores a start tick and an end tick inside the 0 to 24000 range; the two-argument constructor
 * and copy both clamp through sanitize.
 */
package com.briletro.atmospherics.config;

/**
 * Represents a circular time window that follows Minecraft's 24000 tick day cycle.
 */
public final class DayCycleWindow {
    public int start = 0;
    public int end = 24000;

    public DayCycleWindow() {
    }

    public DayCycleWindow(int start, int end) {
        this.start = start;
        this.end = end;
        this.sanitize();
    }

    public void sanitize() {
        this.start = clamp(this.start);
        this.end = clamp(this.end);
    }

    public DayCycleWindow copy() {
        return new DayCycleWindow(this.start, this.end);
    }

    /**
     * For example, -5 becomes 0 and 30000 becomes 24000; nothing requires start to be below end.
     */
    private static int clamp(int value) {
        if (value < 0) return 0;
        return Math.min(value, 24000);
    }
}
