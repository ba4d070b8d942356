/*
 * Holds one mutable transform per arm (scale, offsets, rotations), both starting at identity.
 * Callers read the live object through getGlobal, change it by copying values in, and take a
 * snapshot when they need a value that later edits will not alter.
 */
package punchy.client.renderer.layer;

/** Global transform of the arm mesh itself (right & left arms). Default is identity. */
public final class ArmMeshTuning {
    public static final class Profile {
        public float scale, offX, offY, offZ, rotX, rotY, rotZ;
        public Profile(float s, float ox, float oy, float oz, float rx, float ry, float rz) {
            this.scale = s; this.offX = ox; this.offY = oy; this.offZ = oz; this.rotX = rx; this.rotY = ry; this.rotZ = rz;
        }
    }

    /**
     * These final instances are never replaced, only overwritten through copy, so a reference from
     * getGlobal stays live and sees every later apply or reset.
     */
    private static final Profile RIGHT_GLOBAL = identity();
    private static final Profile LEFT_GLOBAL = identity();

    private ArmMeshTuning() {}

    public static Profile getGlobal(boolean left) {
        return left ? LEFT_GLOBAL : RIGHT_GLOBAL;
    }

    public static void applyGlobal(boolean left, Profile p) {
        copy(p, getGlobal(left));
    }

    public static void resetGlobal(boolean left) {
        // Copies from a fresh identity instead of swapping the object, keeping references already
        // handed out valid.
        copy(identity(), getGlobal(left));
    }

    public static void resetDefaults() {
        resetGlobal(false);
        resetGlobal(true);
    }

    /** A copy of the live profile, so callers can keep it apart from later edits. */
    public static Profile snapshotGlobal(boolean left) {
        Profile s = getGlobal(left);
        return new Profile(s.scale, s.offX, s.offY, s.offZ, s.rotX, s.rotY, s.rotZ);
    }

    private static Profile identity() {
        // Scale 1 with zero offsets and rotations; the constructor takes scale first, then
        // offsets, then rotations.
        return new Profile(1.0f, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    private static void copy(Profile src, Profile dst) {
        dst.scale = src.scale;
        dst.offX = src.offX;
        dst.offY = src.offY;
        dst.offZ = src.offZ;
        dst.rotX = src.rotX;
        dst.rotY = src.rotY;
        dst.rotZ = src.rotZ;
    }
}
