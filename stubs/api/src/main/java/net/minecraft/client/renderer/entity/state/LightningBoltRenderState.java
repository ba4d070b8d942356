// Stand-in for Minecraft's LightningBoltRenderState: only what the mods call.
package net.minecraft.client.renderer.entity.state;

public class LightningBoltRenderState extends EntityRenderState {
}
