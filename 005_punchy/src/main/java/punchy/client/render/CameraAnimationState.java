/*
 * Turns an animated camera model part into a camera offset and rotation that render code reads
 * through static getters. update divides the matrix built from the part's own pose fields out of
 * its explicit transform, keeps the difference, scales it and flips axes into camera space, while
 * clear resets everything when no usable transform exists. The state is static and shared, so the
 * most recent update or clear wins.
 */
package punchy.client.render;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;

public final class CameraAnimationState {
    /**
     * Scales model-unit translation; at 1/16 a 16-unit offset becomes 1.0. Both scales are public
     * and mutable.
     */
    public static float CAMERA_POS_SCALE = 1.0F / 16.0F;
    public static float CAMERA_ROT_SCALE = 1.0F;
    /**
     * Threshold that the offset and rotation must exceed in update for the state to count as
     * active.
     */
    private static final float EPSILON = 0.0001F;
    /**
     * Reused holders; rotation() and offset() return copies, so readers can't change the stored
     * values.
     */
    private static final Quaternionf ROTATION = new Quaternionf();
    private static final Vector3f OFFSET = new Vector3f();
    private static boolean active;

    private CameraAnimationState() {
    }

    public static void clear() {
        ROTATION.identity();
        OFFSET.zero();
        active = false;
    }

    public static void update(ModelPart cameraPart) {
        if (cameraPart == null || !(cameraPart instanceof TransformablePart transformable)) {
            clear();
            return;
        }
        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null) {
            clear();
            return;
        }

        // Rebuilds the part's own local transform, translate then Z, Y, X rotation then scale, so
        // it can be divided out of the explicit matrix.
        Matrix4f base = new Matrix4f()
            .translate(cameraPart.x, cameraPart.y, cameraPart.z)
            .rotateZ(cameraPart.zRot)
            .rotateY(cameraPart.yRot)
            .rotateX(cameraPart.xRot)
            .scale(cameraPart.xScale, cameraPart.yScale, cameraPart.zScale);

        // anim = inverse(base) * explicit, which is whatever the explicit transform adds on top of
        // the pose fields.
        Matrix4f baseInv = new Matrix4f(base).invert();
        Matrix4f anim = baseInv.mul(explicit, new Matrix4f());

        // Example: an animated translation of (16, 0, -8) model units becomes (1, 0, -0.5) after
        // the 1/16 scale and (-1, 0, -0.5) once X is mirrored.
        Vector3f delta = anim.getTranslation(new Vector3f()).mul(CAMERA_POS_SCALE);
        // Mirror the X offset into camera space.
        delta.x = -delta.x;

        Quaternionf rot = new Quaternionf();
        anim.getUnnormalizedRotation(rot);
        rot.normalize();
        // The rotation is remapped through Euler angles: X is negated, Y and Z trade places and
        // both are negated, all are scaled by CAMERA_ROT_SCALE, and the quaternion is rebuilt in
        // ZYX order.
        Vector3f euler = rot.getEulerAnglesZYX(new Vector3f());
        euler.x = -euler.x;
        float swap = euler.y;
        euler.y = euler.z;
        euler.z = swap;
        euler.y = -euler.y;
        euler.z = -euler.z;
        euler.mul(CAMERA_ROT_SCALE);
        rot.rotationZYX(euler.z, euler.y, euler.x);

        ROTATION.set(rot);
        OFFSET.set(delta);
        // A w within EPSILON of 1 is treated as no rotation, so only a real offset or turn sets
        // active.
        active = delta.lengthSquared() > EPSILON || Math.abs(ROTATION.w - 1.0F) > EPSILON;
    }

    public static boolean isActive() {
        return active;
    }

    public static Quaternionf rotation() {
        return new Quaternionf(ROTATION);
    }

    public static Vector3f offset() {
        return new Vector3f(OFFSET);
    }
}
