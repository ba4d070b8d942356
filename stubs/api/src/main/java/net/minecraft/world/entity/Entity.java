// Stand-in for Minecraft's Entity: position, rotation, motion and the flags the mods read and set.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
	private final EntityType<?> type;
	private final Level level;
	private int id;
	private UUID uuid = UUID.randomUUID();
	private Vec3 position = Vec3.ZERO;
	protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
	private Vec3 deltaMovement = Vec3.ZERO;
	private float xRot;
	private float yRot;
	private boolean onGround;
	private boolean noGravity;
	private boolean invisible;
	private boolean removed;

	protected Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
	}

	public EntityType<?> getType() {
		return type;
	}

	public Level level() {
		return level;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public void setPos(double x, double y, double z) {
		position = new Vec3(x, y, z);
	}

	public void setPos(Vec3 position) {
		this.position = position;
	}

	public Vec3 position() {
		return position;
	}

	public double getX() {
		return position.x;
	}

	public double getY() {
		return position.y;
	}

	public double getZ() {
		return position.z;
	}

	public BlockPos blockPosition() {
		return BlockPos.containing(position.x, position.y, position.z);
	}

	public Vec3 getEyePosition(float partialTick) {
		// The partial tick is ignored in this stub; Minecraft blends the last tick's position with
		// the current one.
		return getEyePosition();
	}

	/** Where the entity looks, as a unit vector. */
	public Vec3 getLookAngle() {
		return getViewVector(1.0F);
	}

	public net.minecraft.util.RandomSource getRandom() {
		return random;
	}

	public Vec3 getEyePosition() {
		return position.add(0.0D, type.getEyeHeight(), 0.0D);
	}

	public double distanceToSqr(Entity other) {
		return position.distanceToSqr(other.position);
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	/** The unit vector the entity looks along: yaw turns from south towards west, pitch down is positive. */
	public Vec3 getViewVector(float partialTick) {
		// The partial tick is ignored here; Minecraft builds this vector from the blended view
		// angles.
		double pitch = Math.toRadians(xRot);
		double yaw = Math.toRadians(-yRot);
		return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 deltaMovement) {
		this.deltaMovement = deltaMovement;
	}

	public boolean onGround() {
		return onGround;
	}

	public void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public boolean isNoGravity() {
		return noGravity;
	}

	public void setNoGravity(boolean noGravity) {
		this.noGravity = noGravity;
	}

	public boolean isInvisible() {
		return invisible;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	public void discard() {
		removed = true;
	}

	public boolean isRemoved() {
		return removed;
	}

	public int tickCount;
	/** Distance walked, this tick and the last. */
	public float walkDist;
	public float walkDistO;
	public double fallDistance;
	public float yRotO;
	public float xRotO;
	private Entity vehicle;
	private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
	private boolean swimming;
	private boolean inWater;
	private boolean underWater;
	private boolean inLava;
	private boolean onFire;
	private boolean sprinting;
	private boolean shiftKeyDown;
	private int ticksFrozen;
	private Pose pose = Pose.STANDING;

	public Entity getVehicle() {
		return vehicle;
	}

	/** Seats this entity on the vehicle; null gets it off. */
	public void startRiding(Entity vehicle) {
		// Mounts without any of the checks Minecraft makes and returns nothing, unlike Minecraft's
		// startRiding, which can refuse and reports whether it mounted.
		if (this.vehicle != null) {
			this.vehicle.passengers.remove(this);
		}
		this.vehicle = vehicle;
		if (vehicle != null) {
			vehicle.passengers.add(this);
		}
	}

	public boolean isPassenger() {
		return vehicle != null;
	}

	public boolean hasPassenger(Entity entity) {
		return passengers.contains(entity);
	}

	public boolean isSwimming() {
		return swimming;
	}

	public void setSwimming(boolean swimming) {
		this.swimming = swimming;
	}

	public boolean isInWater() {
		return inWater;
	}

	public void setInWater(boolean inWater) {
		this.inWater = inWater;
	}

	public boolean isUnderWater() {
		return underWater;
	}

	public void setUnderWater(boolean underWater) {
		this.underWater = underWater;
	}

	public boolean isInLava() {
		return inLava;
	}

	public boolean isOnFire() {
		return onFire;
	}

	public void setOnFire(boolean onFire) {
		this.onFire = onFire;
	}

	public boolean isSprinting() {
		return sprinting;
	}

	public void setSprinting(boolean sprinting) {
		this.sprinting = sprinting;
	}

	public boolean isShiftKeyDown() {
		return shiftKeyDown;
	}

	public boolean isCrouching() {
		return pose == Pose.CROUCHING;
	}

	public Pose getPose() {
		return pose;
	}

	public void setPose(Pose pose) {
		this.pose = pose;
	}

	public int getTicksFrozen() {
		return ticksFrozen;
	}

	public int getTicksRequiredToFreeze() {
		return 140;
	}

	public boolean isAlive() {
		return !removed;
	}

	public boolean isSpectator() {
		return false;
	}

	/**
	 * Both view angles ignore the partial tick in this stub, unlike Minecraft, which blends the
	 * last tick's angle with the current one.
	 */
	public float getViewYRot(float partialTick) {
		return yRot;
	}

	public float getViewXRot(float partialTick) {
		return xRot;
	}

	/** The box the entity takes up: its type's width around its feet, its height up from them. */
	public AABB getBoundingBox() {
		double half = type.getWidth() / 2.0D;
		return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + type.getHeight(), position.z + half);
	}

	public void sendSystemMessage(Component message) {
	}

	private net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> eyeFluid;

	public void setDeltaMovement(double x, double y, double z) {
		setDeltaMovement(new Vec3(x, y, z));
	}

	/**
	 * Ignores the partial tick, as the view angles do in this stub.
	 */
	public float getXRot(float partialTick) {
		return getXRot();
	}

	public float getYRot(float partialTick) {
		return getYRot();
	}

	/** Whether the eyes are in a fluid of that tag: water counts where the entity is under water. */
	public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
		// Only the water tag can match in this stub, through the under-water flag, unlike
		// Minecraft, which checks the fluids it finds at the eyes each tick.
		return tag.equals(net.minecraft.tags.FluidTags.WATER) ? underWater : tag.equals(eyeFluid);
	}

	public double distanceToSqr(double x, double y, double z) {
		return position.distanceToSqr(x, y, z);
	}
}
