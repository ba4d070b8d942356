// Stand-in for Minecraft's WalkAnimationState: only what the mods call.
package net.minecraft.world.entity;

public class WalkAnimationState {
	private float speed;
	private float position;

	/** One step of walking at that speed: the limbs swing on by it. */
	public void update(float speed) {
		this.speed = speed;
		// The speed is set outright here, while Minecraft eases it towards the new speed.
		this.position += speed;
	}

	public float speed() {
		return speed;
	}

	public float position() {
		return position;
	}
}
