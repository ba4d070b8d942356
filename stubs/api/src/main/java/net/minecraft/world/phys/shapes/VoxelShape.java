// Stand-in for Minecraft's VoxelShape: only what the mods call. Here only empty or the full block.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
	public static final VoxelShape EMPTY = new VoxelShape(false);
	public static final VoxelShape BLOCK = new VoxelShape(true);

	private final boolean full;

	private VoxelShape(boolean full) {
		this.full = full;
	}

	public boolean isEmpty() {
		return !full;
	}

	public boolean isFull() {
		return full;
	}
}
