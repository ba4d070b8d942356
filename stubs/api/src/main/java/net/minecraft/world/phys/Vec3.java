// Stand-in for Minecraft's Vec3: an immutable vector of doubles.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/**
 * Keeps the game's vector arithmetic on three final doubles; each operation returns a new vector.
 */
public class Vec3 {
	public static final Vec3 ZERO = new Vec3(0.0D, 0.0D, 0.0D);

	public final double x;
	public final double y;
	public final double z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vec3 atLowerCornerOf(BlockPos pos) {
		return new Vec3(pos.getX(), pos.getY(), pos.getZ());
	}

	public Vec3 add(double dx, double dy, double dz) {
		return new Vec3(x + dx, y + dy, z + dz);
	}

	public Vec3 add(Vec3 other) {
		return add(other.x, other.y, other.z);
	}

	public Vec3 cross(Vec3 other) {
		return new Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
	}

	public double dot(Vec3 other) {
		return x * other.x + y * other.y + z * other.z;
	}

	public double distanceTo(Vec3 other) {
		return Math.sqrt(distanceToSqr(other));
	}

	public Vec3 subtract(Vec3 other) {
		return add(-other.x, -other.y, -other.z);
	}

	public Vec3 scale(double factor) {
		return new Vec3(x * factor, y * factor, z * factor);
	}

	public double lengthSqr() {
		return x * x + y * y + z * z;
	}

	public double length() {
		return Math.sqrt(lengthSqr());
	}

	/** This vector at length 1, or zero where it is too short to have a direction. */
	public Vec3 normalize() {
		double length = length();
		return length < 1.0E-5D ? ZERO : scale(1.0D / length);
	}

	public double distanceToSqr(double x, double y, double z) {
		double dx = x - this.x;
		double dy = y - this.y;
		double dz = z - this.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceToSqr(Vec3 other) {
		return subtract(other).lengthSqr();
	}

	@Override
	public boolean equals(Object other) {
		// Compares parts with ==, so a NaN part never equals itself and 0.0 equals -0.0, unlike
		// Minecraft's Vec3, which compares each part with Double.compare.
		return other instanceof Vec3 vec && x == vec.x && y == vec.y && z == vec.z;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}

	public Vec3(org.joml.Vector3fc vector) {
		this(vector.x(), vector.y(), vector.z());
	}

	public double horizontalDistanceSqr() {
		return x * x + z * z;
	}

	public org.joml.Vector3f toVector3f() {
		return new org.joml.Vector3f((float) x, (float) y, (float) z);
	}

	/** The unit vector looked along at that pitch and yaw, in degrees. */
	public static Vec3 directionFromRotation(float pitch, float yaw) {
		double pitchRad = Math.toRadians(pitch);
		double yawRad = Math.toRadians(-yaw);
		return new Vec3(Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
	}

	public Vec3 subtract(double dx, double dy, double dz) {
		return add(-dx, -dy, -dz);
	}
}
