// Stand-in for Minecraft's EnvironmentAttribute: a named value of the surroundings (fog, sky), with the value it has by default.
package net.minecraft.world.attribute;

import net.minecraft.resources.Identifier;

public record EnvironmentAttribute<V>(Identifier id, V defaultValue) {
}
