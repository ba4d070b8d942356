// Stand-in for Minecraft's ModelManager: only what the mods call.
package net.minecraft.client.resources.model;

public class ModelManager {
}
