/*
 * Groups three optional per-axis expressions that override parts of a base vector at a given
 * animation time. evaluate starts from a copy of the base (or zero when the base is null) and
 * replaces only the axes whose expression is non-null.
 */
package punchy.client.animation.data;

import org.joml.Vector3f;

public record VectorExpression(
        AnimationExpression x,
        AnimationExpression y,
        AnimationExpression z
) {
    public boolean isPresent() {
        return x != null || y != null || z != null;
    }

    public Vector3f evaluate(Vector3f base, float animTimeSeconds) {
        Vector3f out = (base != null) ? new Vector3f(base) : new Vector3f();
        double t = animTimeSeconds;
        if (x != null) {
            out.x = (float) x.evaluate(t);
        }
        if (y != null) {
            out.y = (float) y.evaluate(t);
        }
        if (z != null) {
            out.z = (float) z.evaluate(t);
        }
        return out;
    }
}
