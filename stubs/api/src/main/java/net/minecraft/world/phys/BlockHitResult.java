// Stand-in for Minecraft's BlockHitResult: the crosshair on one face of a block.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
	private final Direction direction;
	private final BlockPos blockPos;

	public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
		super(location);
		this.direction = direction;
		this.blockPos = blockPos;
	}

	private boolean miss;

	/** A ray that hit no block, ending at location. */
	public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos blockPos) {
		BlockHitResult result = new BlockHitResult(location, direction, blockPos, false);
		result.miss = true;
		return result;
	}

	@Override
	public Type getType() {
		return miss ? Type.MISS : Type.BLOCK;
	}

	public Direction getDirection() {
		return direction;
	}

	public BlockPos getBlockPos() {
		return blockPos;
	}
}
