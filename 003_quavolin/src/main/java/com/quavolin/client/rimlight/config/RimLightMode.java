/*
 * Names the three rim light modes by int id; fromId maps an unknown id to NO_PLANTS, and next()
 * cycles OFF, NO_PLANTS, ALL and back to OFF in declaration order.
 */
package com.quavolin.client.rimlight.config;

public enum RimLightMode {
    OFF(0, "Off"),
    NO_PLANTS(1, "Exclude Plants"),
    ALL(2, "All Edges");

    private final int id;
    private final String displayName;

    RimLightMode(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public static RimLightMode fromId(int id) {
        for (RimLightMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return NO_PLANTS;
    }

    public RimLightMode next() {
        RimLightMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
