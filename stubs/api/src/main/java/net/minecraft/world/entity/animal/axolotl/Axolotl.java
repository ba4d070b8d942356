// Stand-in for Minecraft's Axolotl: only what the mods call.
package net.minecraft.world.entity.animal.axolotl;

import java.util.Locale;

public class Axolotl {
	/** The axolotl colours, by their names in data. */
	public enum Variant {
		LUCY,
		WILD,
		GOLD,
		CYAN,
		BLUE;

		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}

		public String getName() {
			return getSerializedName();
		}
	}


}
