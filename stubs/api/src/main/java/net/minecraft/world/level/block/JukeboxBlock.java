// Stand-in for Minecraft's JukeboxBlock: remembers whether a record is in.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class JukeboxBlock extends Block {
	public static final Property<Boolean> HAS_RECORD = new Property<>("has_record");

	public JukeboxBlock() {
		registerDefaultState(new BlockState(this, Map.of(HAS_RECORD, false)));
	}
}
