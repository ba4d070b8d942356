/*
 * Lists the placement animation styles, each with a lowercase id for lookup and a display label.
 * fromId turns a stored id back into a constant, and isInternalAutoMode picks out six of the
 * constants as one group.
 */
package com.torrato.freshblocksanimation;

public enum AnimationMode {
    AUTO("auto", "Auto"),
    SCALE("scale", "Scale"),
    GROW_UP("grow_up", "Grow Up"),
    POP("pop", "Pop"),
    DIRECTIONAL("directional", "Directional"),
    FALL("fall", "Fall"),
    HAND("hand", "Hand"),
    PUSH("push", "Push"),
    CARTOON("cartoon", "Cartoon"),
    BRICK_LAY("brick_lay", "Brick Lay"),
    SOFT_POP("soft_pop", "Soft Pop"),
    RAIL_DROP("rail_drop", "Rail Drop"),
    ATTACHED("attached", "Attached"),
    SECONDARY("secondary", "Secondary"),
    FLOW("flow", "Flow"),
    TOP_WOBBLE("top_wobble", "Top Wobble");

    public final String id;
    public final String label;

    AnimationMode(String id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Matching ignores case, so "Grow_Up" gives GROW_UP. A null, blank or unrecognised id gives
     * AUTO, so callers never receive null.
     */
    public static AnimationMode fromId(String id) {
        if (id == null || id.isBlank()) {
            return AUTO;
        }

        for (AnimationMode mode : values()) {
            if (mode.id.equalsIgnoreCase(id)) {
                return mode;
            }
        }

        return AUTO;
    }

    /**
     * True for exactly six constants: BRICK_LAY, SOFT_POP, RAIL_DROP, ATTACHED, SECONDARY and
     * FLOW.
     */
    public boolean isInternalAutoMode() {
        return this == BRICK_LAY
                || this == SOFT_POP
                || this == RAIL_DROP
                || this == ATTACHED
                || this == SECONDARY
                || this == FLOW;
    }
}
