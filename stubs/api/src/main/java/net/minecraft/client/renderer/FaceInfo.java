// Stand-in for Minecraft's FaceInfo: only what the mods call. The corners of a box face, from its min and max corners.
package net.minecraft.client.renderer;

import net.minecraft.core.Direction;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public enum FaceInfo {
	DOWN(new int[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}}),
	UP(new int[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}}),
	NORTH(new int[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}}),
	SOUTH(new int[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}}),
	WEST(new int[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}}),
	EAST(new int[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}});

	private final int[][] corners;

	FaceInfo(int[][] corners) {
		this.corners = corners;
	}

	public static FaceInfo fromFacing(Direction direction) {
		return valueOf(direction.name());
	}

	/** Vertex i of the face, top left first, then anticlockwise as seen from outside. */
	public VertexInfo getVertexInfo(int index) {
		return new VertexInfo(corners[index]);
	}

	/** Which of the min (0) or max (1) corner each axis takes. */
	public record VertexInfo(int[] pick) {
		public Vector3f select(Vector3fc min, Vector3fc max) {
			return new Vector3f(pick[0] == 0 ? min.x() : max.x(), pick[1] == 0 ? min.y() : max.y(), pick[2] == 0 ? min.z() : max.z());
		}
	}
}
