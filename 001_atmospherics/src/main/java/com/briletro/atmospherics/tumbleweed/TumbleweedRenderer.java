/*
 * Draws each live, visible tumbleweed by reusing one falling-block entity that holds a dead bush.
 * For every instance it moves that entity to the interpolated position, extracts a render state
 * and submits it through the vanilla falling-block renderer. The pose rolls around the X axis and
 * scales about the block's vertical middle. The camera state and the entity's block state are
 * reached through reflection, with the Field, Method and proxy cached in static fields. If a
 * reflective step fails, nothing is drawn that frame. The manager's list is only read here, never
 * changed.
 */
package com.briletro.atmospherics.tumbleweed;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.FallingBlockRenderer;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Renders tumbleweeds as 3D block models.
 *
 * The visual model is Minecraft's normal FallingBlockRenderer for a dead bush,
 * driven by a reusable proxy falling-block entity.
 */
public final class TumbleweedRenderer {

	/**
	 * Minimum squared distance from camera to render.
	 */
	private static final double MIN_RENDER_DISTANCE_SQ = 0.0;

	/** Block state shown by the proxy falling-block entity. */
	private static final BlockState DEAD_BUSH_STATE = Blocks.DEAD_BUSH.defaultBlockState();
	/**
	 * Filled on first use by blockStateField().
	 */
	private static Field fallingBlockStateField;
	/**
	 * Looked up from the first context's runtime class and reused for later contexts.
	 */
	private static Method levelStateMethod;
	/**
	 * Replaced when the client level changes, so it is not kept bound to an earlier world.
	 */
	private static FallingBlockEntity renderProxy;

	private TumbleweedRenderer() {
	}

	// ------------------------------------------------------------------
	// Entry point
	// ------------------------------------------------------------------

	public static void render(LevelRenderContext ctx) {
		Minecraft client = Minecraft.getInstance();
		ClientLevel world = client.level;
		if (world == null) return;

		TumbleweedManager manager = TumbleweedManager.get();
		// Returns before any reflection work when there is nothing to draw.
		if (manager.aliveCount() == 0) return;

		PoseStack matrices = ctx.poseStack();
		if (matrices == null) return;

		// Camera state is read from the level render state via reflection.
		CameraRenderState cameraRenderState = cameraRenderState(ctx);
		if (cameraRenderState == null) return;

		FallingBlockEntity proxy = proxyEntity(world);
		if (proxy == null) return;

		EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
		// The proxy is a falling block, so the dispatcher hands back the falling-block renderer
		// and the cast holds.
		FallingBlockRenderer renderer = (FallingBlockRenderer) (Object) dispatcher.getRenderer(proxy);

		float tickDelta = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);

		for (TumbleweedInstance tw : manager.all()) {
			if (tw.dead) continue;
			// An alpha at or below 0.01 is treated as invisible.
			if (tw.alpha <= 0.01F) continue;

			Vec3 pos = tw.lerpedPosition(tickDelta);
			Vec3 camPos = cameraRenderState.pos;

			if (pos.distanceToSqr(camPos) < MIN_RENDER_DISTANCE_SQ) continue;

			// Taken a quarter block above the base; a y of 63.8 gives 64.05, so block y 64.
			BlockPos bp = BlockPos.containing(pos.x, pos.y + 0.25, pos.z);
			float roll = tw.lerpedRoll(tickDelta);
			float appearanceScale = tw.lerpedAppearanceScale(tickDelta);

			proxy.setPos(pos.x, pos.y, pos.z);
			proxy.setStartPos(bp);
			// Rotations are zeroed so the extracted state carries no facing, and all spin comes
			// from the pose stack.
			proxy.setYRot(0.0F);
			proxy.setXRot(0.0F);

			// Extraction reads the proxy's current fields, so it must follow the setters above for
			// each instance.
			FallingBlockRenderState renderState = (FallingBlockRenderState) (Object) dispatcher.extractEntity(proxy, tickDelta);

			matrices.pushPose();
			// Offsets are relative to the camera position.
			matrices.translate(pos.x - camPos.x, pos.y - camPos.y, pos.z - camPos.z);
			// Moving up half a block, rolling, scaling and moving back down pivots both about the
			// middle instead of the base. A scale of 1.0 draws at 1.15.
			matrices.translate(0.0, 0.5, 0.0);
			matrices.mulPose(Axis.XP.rotation(roll));
			float sizeBoost = 1.15F;
			matrices.scale(appearanceScale * sizeBoost, appearanceScale * sizeBoost, appearanceScale * sizeBoost);
			matrices.translate(0.0, -0.5, 0.0);

			renderer.submit(renderState, matrices, ctx.submitNodeCollector(), cameraRenderState);

			// Restores the pose so transforms do not stack from one instance to the next.
			matrices.popPose();
		}
	}

	private static FallingBlockEntity proxyEntity(ClientLevel world) {
		// Reused across frames while it belongs to the current level.
		if (renderProxy != null && renderProxy.level() == world) return renderProxy;

		try {
			FallingBlockEntity proxy = new FallingBlockEntity(EntityType.FALLING_BLOCK, world);
			proxy.setNoGravity(true);
			proxy.time = 1;
			proxy.disableDrop();
			// The block state field is private, so it is set reflectively.
			blockStateField().set(proxy, DEAD_BUSH_STATE);
			renderProxy = proxy;
			return renderProxy;
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	private static Field blockStateField() throws ReflectiveOperationException {
		if (fallingBlockStateField == null) {
			fallingBlockStateField = FallingBlockEntity.class.getDeclaredField("blockState");
			fallingBlockStateField.setAccessible(true);
		}

		return fallingBlockStateField;
	}

	private static CameraRenderState cameraRenderState(LevelRenderContext ctx) {
		try {
			if (levelStateMethod == null) {
				// getMethod finds only public methods, including inherited ones.
				levelStateMethod = ctx.getClass().getMethod("levelState");
				levelStateMethod.setAccessible(true);
			}

			Object levelState = levelStateMethod.invoke(ctx);

			if (levelState == null) return null;

			// Looked up on every call as a public field of the runtime class, not cached.
			Field cameraField = levelState.getClass().getField("cameraRenderState");
			return (CameraRenderState) cameraField.get(levelState);
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}
}
