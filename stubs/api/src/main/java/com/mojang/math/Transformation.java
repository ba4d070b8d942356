// Stand-in for Mojang's Transformation: translation, rotations and scale of a display.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
	private final Vector3f translation;
	private final Vector3f scale;

	public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
		this.translation = translation;
		this.scale = scale;
	}

	public Vector3f getTranslation() {
		return translation;
	}

	public Vector3f getScale() {
		return scale;
	}
}
