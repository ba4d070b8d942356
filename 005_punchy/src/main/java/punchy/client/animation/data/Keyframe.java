package punchy.client.animation.data;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Keyframe(
        float timeStamp,
        Vector3f position,
        Vector3f rotationEuler,
        Quaternionf rotation,
        Vector3f scale,
        String interpolation,

        // Optional v2 extras: position frame and rotation pre/post.
        Vector3f positionV2,
        Vector3f rotationPreEulerV2,
        Vector3f rotationPostEulerV2,

        // Optional per-channel expressions. When present, the keyframe is evaluated at the given
        // animation time, with the baked vector kept as the base for components without an expression.
        VectorExpression positionExpression,
        VectorExpression rotationExpression,
        VectorExpression scaleExpression
) {
    public Keyframe(float timeStamp,
                    Vector3f position,
                    Vector3f rotationEuler,
                    Quaternionf rotation,
                    Vector3f scale,
                    String interpolation) {
        this(timeStamp, position, rotationEuler, rotation, scale, interpolation, null, null, null, null, null, null);
    }

    public Keyframe(float timeStamp,
                    Vector3f position,
                    Vector3f rotationEuler,
                    Quaternionf rotation,
                    Vector3f scale,
                    String interpolation,
                    VectorExpression positionExpression,
                    VectorExpression rotationExpression,
                    VectorExpression scaleExpression) {
        this(timeStamp, position, rotationEuler, rotation, scale, interpolation, null, null, null, positionExpression, rotationExpression, scaleExpression);
    }

    /**
     * Samples position at a specific animation time (seconds), honoring per-channel expressions when present.
     */
    public Vector3f sampledPosition(float animTimeSeconds) {
        return sampled(position, positionExpression, animTimeSeconds, new Vector3f(0f, 0f, 0f));
    }

    public Vector3f sampledPositionV2(float animTimeSeconds) {
        if (positionV2 != null) {
            return new Vector3f(positionV2);
        }
        return sampledPosition(animTimeSeconds);
    }

    /**
     * Samples euler rotation at a specific animation time (seconds), honoring per-channel expressions when present.
     */
    public Vector3f sampledRotationEuler(float animTimeSeconds) {
        return sampled(rotationEuler, rotationExpression, animTimeSeconds, new Vector3f(0f, 0f, 0f));
    }

    /**
     * Samples scale at a specific animation time (seconds), honoring per-channel expressions when present.
     */
    public Vector3f sampledScale(float animTimeSeconds) {
        return sampled(scale, scaleExpression, animTimeSeconds, new Vector3f(1f, 1f, 1f));
    }

    public boolean hasRotationV2() {
        return rotationPreEulerV2 != null || rotationPostEulerV2 != null;
    }

    public Vector3f sampledRotationPreEulerV2(float animTimeSeconds) {
        if (rotationPreEulerV2 != null) {
            return new Vector3f(rotationPreEulerV2);
        }
        Vector3f legacy = sampledRotationEuler(animTimeSeconds);
        return legacy == null ? null : new Vector3f(legacy);
    }

    public Vector3f sampledRotationPostEulerV2(float animTimeSeconds) {
        if (rotationPostEulerV2 != null) {
            return new Vector3f(rotationPostEulerV2);
        }
        Vector3f legacy = sampledRotationEuler(animTimeSeconds);
        return legacy == null ? null : new Vector3f(legacy);
    }

    private static Vector3f sampled(Vector3f base, VectorExpression expr, float animTimeSeconds, Vector3f fallback) {
        Vector3f resolvedBase = (base != null) ? base : fallback;
        if (expr != null && expr.isPresent()) {
            return expr.evaluate(resolvedBase, animTimeSeconds);
        }
        return new Vector3f(resolvedBase);
    }
}
