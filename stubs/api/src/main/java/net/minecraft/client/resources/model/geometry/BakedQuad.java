// Stand-in for Minecraft's BakedQuad: only what the mods call.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;
import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3, int tintIndex, Direction direction) {
	/** How a quad is drawn; shade: whether the face is darkened by its direction. */
	public record MaterialInfo(boolean shade) {
	}
}
