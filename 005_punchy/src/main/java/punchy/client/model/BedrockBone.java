package punchy.client.model;

import org.joml.Vector3f;

/** One bone: its pivot in model space, its rotation in degrees, and its pivot relative to its parent's. */
public record BedrockBone(String name, String parent, Vector3f pivot, Vector3f rotation, Vector3f localPivot) {
}
