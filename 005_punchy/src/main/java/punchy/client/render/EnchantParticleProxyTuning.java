package punchy.client.render;

import java.util.EnumMap;

/**
 * Simple tuning store for enchant particle (book) proxy adjustments.
 */
public final class EnchantParticleProxyTuning {
    public enum Kind {
        BOOK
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
        for (Kind kind : Kind.values()) {
            reset(kind, false);
            reset(kind, true);
        }
    }

    private EnchantParticleProxyTuning() {
    }

    public static Profile get(Kind kind, boolean leftHand) {
        return leftHand ? LEFT.get(kind) : RIGHT.get(kind);
    }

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
        // Identity: no offset, no rotation, scale 1
        apply(kind, leftHand, new Profile(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F));
    }
}
