package punchy.client.render;

import java.util.EnumMap;

/**
 * Simple tuning store for chest (boats/rafts/minecarts) proxy adjustments.
 */
public final class ChestProxyTuning {
    public enum Kind {
        BOAT,
        RAFT,
        MINECART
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

    private static final EnumMap<Kind, Profile> PROFILES = new EnumMap<>(Kind.class);

    static {
        for (Kind kind : Kind.values()) {
            reset(kind);
        }
    }

    private ChestProxyTuning() {
    }

    public static Profile get(Kind kind) {
        return PROFILES.get(kind);
    }

    public static void apply(Kind kind, Profile profile) {
        if (kind == null || profile == null) {
            return;
        }
        PROFILES.put(kind, profile);
    }

    public static void reset(Kind kind) {
        if (kind == null) {
            return;
        }
        apply(kind, defaults());
    }

    // Identity: no offset, no rotation, scale 1
    private static Profile defaults() {
        return new Profile(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
    }
}
