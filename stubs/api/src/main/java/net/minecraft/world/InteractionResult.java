// Stand-in for Minecraft's InteractionResult: only what the mods call.
package net.minecraft.world;

public interface InteractionResult {
	InteractionResult CONSUME = () -> true;
	InteractionResult PASS = () -> false;

	/** Whether the action was done (success or consume). */
	boolean consumesAction();
}
