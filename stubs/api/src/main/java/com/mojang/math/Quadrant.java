// Stand-in for Minecraft's Quadrant: only what the mods call.
package com.mojang.math;

public enum Quadrant {
	R0(0),
	R90(1),
	R180(2),
	R270(3);

	public final int shift;

	Quadrant(int shift) {
		this.shift = shift;
	}

	/** The quadrant of a rotation in degrees, as block models write it (0, 90, 180 or 270). */
	public static Quadrant parseJson(int degrees) {
		return switch (Math.floorMod(degrees, 360)) {
			case 0 -> R0;
			case 90 -> R90;
			case 180 -> R180;
			case 270 -> R270;
			default -> throw new IllegalArgumentException("Invalid rotation " + degrees + " found, only 0/90/180/270 allowed");
		};
	}
}
