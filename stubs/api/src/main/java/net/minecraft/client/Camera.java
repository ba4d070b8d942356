// Stand-in for Minecraft's Camera: only what the mods call. Where the player's eyes are, looking along their yaw and pitch.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
	public static final float FOV_DEGREES = 70.0F;
	private Vec3 position = Vec3.ZERO;
	private float yRot;
	private float xRot;
	private Frustum capturedFrustum;
	private static final Vector3f FORWARDS = new Vector3f(0.0F, 0.0F, -1.0F);
	private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);
	private static final Vector3f LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);
	private final Quaternionf rotation = new Quaternionf();
	private final Vector3f forwards = new Vector3f(FORWARDS);
	private final Vector3f up = new Vector3f(UP);
	private final Vector3f left = new Vector3f(LEFT);
	/** The entity the camera follows, when one is set. */
	public Entity entity;

	/** Places the camera; the frustum is made for a window of that aspect ratio, reaching to far. */
	public void setup(Vec3 position, float yRot, float xRot, float aspect, float far) {
		this.position = position;
		this.yRot = yRot;
		this.xRot = xRot;
		Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FOV_DEGREES), aspect, 0.05F, far);
		Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(xRot)).rotateY((float) Math.toRadians(yRot + 180.0F));
		capturedFrustum = new Frustum(view, projection);
		capturedFrustum.prepare(position.x, position.y, position.z);
	}

	/** The fluid the camera is in; the stand-in world has none the camera can enter. */
	public net.minecraft.world.level.material.FogType getFluidInCamera() {
		return net.minecraft.world.level.material.FogType.NONE;
	}

	public net.minecraft.core.BlockPos blockPosition() {
		return net.minecraft.core.BlockPos.containing(position.x, position.y, position.z);
	}

	public Vec3 position() {
		return position;
	}

	/** The turn from looking north to looking along yaw and pitch. */
	public Quaternionf rotation() {
		return new Quaternionf().rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
	}

	public Frustum getCapturedFrustum() {
		return capturedFrustum;
	}

	private boolean initialized;

	/** Set up at least once (a frame was drawn from it). */
	public boolean isInitialized() {
		// Nothing in this stub sets initialized, so this stays false even after setup; the game's
		// camera sets it when set up.
		return initialized;
	}

	protected void setPosition(Vec3 position) {
		this.position = position;
	}

	/** Moves the camera to the followed entity's eyes and turns it to the entity's view; its axes turn with it. */
	public void alignWithEntity(float partialTicks) {
		if (entity == null) {
			return;
		}
		setPosition(entity.getEyePosition(partialTicks));
		yRot = entity.getViewYRot(partialTicks);
		xRot = entity.getViewXRot(partialTicks);
		rotation.set(rotation());
		forwards.set(FORWARDS).rotate(rotation);
		up.set(UP).rotate(rotation);
		left.set(LEFT).rotate(rotation);
	}
}
