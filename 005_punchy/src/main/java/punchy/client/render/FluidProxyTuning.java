/*
 * Holds offset, rotation and scale tunings for the water, lava and milk proxies, one profile per
 * kind, through a shared ProxyTuningStore.
 */
package punchy.client.render;

/**
 * Simple tuning store for fluid (water/lava/milk) proxy adjustments.
 */
public final class FluidProxyTuning {
    public enum Kind {
        WATER,
        LAVA,
        MILK
    }

    public static final class Profile extends ProxyTuningStore.BaseProfile {
        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            super(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    private static final ProxyTuningStore<Kind, Profile> STORE = new ProxyTuningStore<>(Kind.class, Profile::new);

    private FluidProxyTuning() {
    }

    /**
     * Always uses the store's slot for leftHand false, so each fluid has a single profile for both
     * hands.
     */
    public static Profile get(Kind kind) {
        return STORE.get(kind, false);
    }

    public static void apply(Kind kind, Profile profile) {
        STORE.apply(kind, false, profile);
    }

    public static void reset(Kind kind) {
        STORE.reset(kind, false);
    }
}
