// Stand-in for Minecraft's CommandBuildContext: only what the mods call.
package net.minecraft.commands;

public class CommandBuildContext {
}
