// Stand-in for Minecraft's KineticWeapon: only what the mods call.
package net.minecraft.world.item.component;

import java.util.Optional;

public record KineticWeapon(int delayTicks, Optional<Condition> dismountConditions, Optional<Condition> knockbackConditions, Optional<Condition> damageConditions) {
	/** How long a charged hit keeps its effect. */
	public record Condition(int maxDurationTicks) {
	}
}
