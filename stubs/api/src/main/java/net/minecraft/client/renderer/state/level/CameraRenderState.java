// Stand-in for Minecraft's CameraRenderState: only what the mods call. The camera as one frame draws it.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
	public Vec3 pos = Vec3.ZERO;
	public float depthFar;
	public Frustum cullFrustum;

	public boolean initialized;
	public net.minecraft.core.BlockPos blockPos = net.minecraft.core.BlockPos.ZERO;
	public org.joml.Quaternionf orientation = new org.joml.Quaternionf();
}
