package punchy.client.render;

import java.util.EnumMap;

/**
 * The store behind the chest, fluid, enchant particle and fishing line proxy tunings: a profile per kind and hand
 * (the one-handed tunings keep theirs as the right hand's), each starting from the identity.
 */
public final class ProxyTuningStore<K extends Enum<K>, P> {
    /** Offset, rotation and scale of a proxy; each tuning's own Profile extends it. */
    public static class BaseProfile {
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float scale;

        public BaseProfile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.scale = scale;
        }
    }

    /** Makes the tuning's own Profile (its constructor). */
    public interface Factory<P> {
        P make(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale);
    }

    private final EnumMap<K, P> right;
    private final EnumMap<K, P> left;
    private final Factory<P> factory;

    public ProxyTuningStore(Class<K> kinds, Factory<P> factory) {
        this.right = new EnumMap<>(kinds);
        this.left = new EnumMap<>(kinds);
        this.factory = factory;
        for (K kind : kinds.getEnumConstants()) {
            reset(kind, false);
            reset(kind, true);
        }
    }

    public P get(K kind, boolean leftHand) {
        return leftHand ? left.get(kind) : right.get(kind);
    }

    public void apply(K kind, boolean leftHand, P profile) {
        (leftHand ? left : right).put(kind, profile);
    }

    public void reset(K kind, boolean leftHand) {
        // Identity: no offset, no rotation, scale 1
        apply(kind, leftHand, factory.make(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F));
    }
}
