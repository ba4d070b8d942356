/*
 * Holds the offset, rotation and scale applied to the enchanting-table book's particle proxy, one
 * profile for each kind and hand, and passes every call to a shared ProxyTuningStore.
 */
package punchy.client.render;

/**
 * Simple tuning store for enchant particle (book) proxy adjustments.
 */
public final class EnchantParticleProxyTuning {
    public enum Kind {
        BOOK
    }

    public static final class Profile extends ProxyTuningStore.BaseProfile {
        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            super(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    /**
     * The store builds profiles of this subclass through Profile::new.
     */
    private static final ProxyTuningStore<Kind, Profile> STORE = new ProxyTuningStore<>(Kind.class, Profile::new);

    private EnchantParticleProxyTuning() {
    }

    /**
     * Left and right hands have separate profiles; InHandBlockEntityRenderer passes true for the
     * left arm.
     */
    public static Profile get(Kind kind, boolean leftHand) {
        return STORE.get(kind, leftHand);
    }

    public static void apply(Kind kind, boolean leftHand, Profile profile) {
        STORE.apply(kind, leftHand, profile);
    }

    public static void reset(Kind kind, boolean leftHand) {
        STORE.reset(kind, leftHand);
    }
}
