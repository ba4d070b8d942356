// Stand-in for Minecraft's AbstractFurnaceBlock: a furnace-like block, lit or not, facing one way.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class AbstractFurnaceBlock extends Block {
	public static final Property<Direction> FACING = new Property<>("facing");
	public static final Property<Boolean> LIT = new Property<>("lit");

	protected AbstractFurnaceBlock() {
		registerDefaultState(new BlockState(this, Map.of(FACING, Direction.NORTH, LIT, false)));
	}
}
