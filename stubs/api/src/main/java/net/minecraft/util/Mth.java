// Stand-in for Minecraft's Mth: only what the mods call.
package net.minecraft.util;

public final class Mth {
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0D);
	public static final float RAD_TO_DEG = (float) (180.0D / Math.PI);

	private Mth() {
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	/**
	 * Here and in cos below, the result is Math's exact value cast to float, where Minecraft reads
	 * a lookup table, so results can differ from the game's in the low bits.
	 */
	public static float sin(double value) {
		return (float) Math.sin(value);
	}

	public static float cos(double value) {
		return (float) Math.cos(value);
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	/** 6t^5 - 15t^4 + 10t^3. */
	public static double smoothstep(double t) {
		return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}

	/** The angle in (-180, 180]. */
	public static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}
		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}
		return wrapped;
	}

	public static boolean equal(float a, float b) {
		return Math.abs(b - a) < 1.0E-5F;
	}

	/** From value towards target by at most step. */
	public static float approach(float value, float target, float step) {
		step = Math.abs(step);
		return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value);
	}
}
