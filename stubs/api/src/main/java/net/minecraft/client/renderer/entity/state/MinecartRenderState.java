// Stand-in for Minecraft's MinecartRenderState: only what the mods call.
package net.minecraft.client.renderer.entity.state;

public class MinecartRenderState extends EntityRenderState {
}
