// Stand-in for Minecraft's ModelPart: only what the mods call. A posed box of a model with its children.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Map;
import org.joml.Quaternionf;

public class ModelPart {
	public float x;
	public float y;
	public float z;
	public float xRot;
	public float yRot;
	public float zRot;
	public float xScale = 1.0F;
	public float yScale = 1.0F;
	public float zScale = 1.0F;
	public boolean visible = true;
	public boolean skipDraw;
	private final List<Cube> cubes;
	private final Map<String, ModelPart> children;
	private float[] initialPose = new float[9];

	public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
		this.cubes = cubes;
		this.children = children;
		initialPose = new float[] {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
	}

	/** The child of that name; throws where there is none, as the game does. */
	public ModelPart getChild(String name) {
		ModelPart child = children.get(name);
		if (child == null) {
			throw new java.util.NoSuchElementException("Can't find part " + name);
		}
		return child;
	}

	public boolean hasChild(String name) {
		return children.containsKey(name);
	}

	public void setPos(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setRotation(float xRot, float yRot, float zRot) {
		this.xRot = xRot;
		this.yRot = yRot;
		this.zRot = zRot;
	}

	/** Keeps the current pose as the one resetPose goes back to. */
	public void setInitialPose() {
		initialPose = new float[] {x, y, z, xRot, yRot, zRot, xScale, yScale, zScale};
	}

	public void resetPose() {
		x = initialPose[0];
		y = initialPose[1];
		z = initialPose[2];
		xRot = initialPose[3];
		yRot = initialPose[4];
		zRot = initialPose[5];
		xScale = initialPose[6];
		yScale = initialPose[7];
		zScale = initialPose[8];
		children.values().forEach(ModelPart::resetPose);
	}

	/** Moves the pose to this part: by its position in 1/16 block, then its rotation z, y, x, then its scale. */
	public void translateAndRotate(PoseStack poseStack) {
		poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
		if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
			poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
		}
		if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
			poseStack.scale(xScale, yScale, zScale);
		}
	}

	/** One box of a part, in the part's pixels. */
	public static final class Cube {
	}

	/** Draws the part's cubes into the consumer; drawing does nothing here. */
	public void render(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer, int light, int overlay) {
	}
}
