/*
 * Keeps per-hand offset, rotation and scale profiles for boat and raft paddle proxies in two
 * static maps, seeded from one default, with left-hand entries mirrored from the right. Callers
 * read with get, replace with apply and restore defaults with reset.
 */
package punchy.client.render;

import java.util.EnumMap;

/**
 * Simple tuning store for paddle proxy adjustments (boats/rafts).
 */
public final class PaddleProxyTuning {
    public enum Kind {
        BOAT,
        RAFT
    }

    public static final class Profile {
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float scale;

        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.scale = scale;
        }
    }

    private static final EnumMap<Kind, Profile> RIGHT = new EnumMap<>(Kind.class);
    private static final EnumMap<Kind, Profile> LEFT = new EnumMap<>(Kind.class);

    static {
        // The right-hand BOAT and RAFT entries share this one instance, so changing its public
        // fields changes both kinds.
        Profile base = new Profile(0.0F, -0.2F, -0.2F, -10.0F, 20.0F, 0.0F, 0.35F);
        RIGHT.put(Kind.BOAT, base);
        RIGHT.put(Kind.RAFT, base);
        LEFT.put(Kind.BOAT, mirror(base));
        LEFT.put(Kind.RAFT, mirror(base));
    }

    private PaddleProxyTuning() {
    }

    public static Profile get(Kind kind, boolean leftHand) {
        return leftHand ? LEFT.get(kind) : RIGHT.get(kind);
    }

    /**
     * A null kind or profile is ignored, so an entry is never removed or set to null.
     */
    public static void apply(Kind kind, boolean leftHand, Profile profile) {
        if (kind == null || profile == null) {
            return;
        }
        if (leftHand) {
            LEFT.put(kind, profile);
        } else {
            RIGHT.put(kind, profile);
        }
    }

    public static void reset(Kind kind, boolean leftHand) {
        if (kind == null) {
            return;
        }
        // A fresh instance on each call, so reset shares no object with the initial defaults.
        Profile defaults = new Profile(0.0F, -0.2F, -0.2F, -10.0F, 20.0F, 0.0F, 0.35F);
        apply(kind, leftHand, leftHand ? mirror(defaults) : defaults);
    }

    /**
     * Mirrors across X by negating offX, rotY and rotZ, e.g. rotY 20 becomes -20.
     */
    public static Profile mirror(Profile src) {
        return new Profile(-src.offX, src.offY, src.offZ, src.rotX, -src.rotY, -src.rotZ, src.scale);
    }
}
