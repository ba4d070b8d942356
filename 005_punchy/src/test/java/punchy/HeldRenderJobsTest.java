/*
 * Tests the render-side physics and the held block entity through the methods that mixins and the
 * renderer reach. The axolotl bucket uses its own instance, but PendulumPhysics.get() and
 * MacePhysics.get() are shared, so their state carries between calls. Time-based physics get short
 * real sleeps between updates. The enchanting table test chains camera setup, pivot tuning, pivot
 * capture and rendering, then reads the book's open amount back from the dispatcher's last
 * submitted state.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.state.EnchantTableRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import punchy.client.render.AxolotlPhysics;
import punchy.client.render.CameraAnimationState;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.InHandBlockEntityRenderer;
import punchy.client.render.MacePhysics;
import punchy.client.render.PendulumPhysics;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyConfig;

/** Held creature bucket, pendulum and mace physics, camera bone, the held enchanting table; from the first own methods the mixins and renderer reach. */
class HeldRenderJobsTest {
	@BeforeAll
	static void start() {
		Host.start();
	}

	@Test
	void anAxolotlBucketRollsAgainstTheTurn() throws InterruptedException {
		LocalPlayer player = Host.join();
		AxolotlPhysics physics = new AxolotlPhysics();
		// The sleep gives the update some elapsed time; the first update at rest must leave the
		// roll at exactly zero.
		Thread.sleep(5L);
		physics.update(player);
		assertEquals(0.0F, physics.getRoll(), 0.0F);
		player.setYRot(20.0F);
		Thread.sleep(5L);
		physics.update(player);
		// The target is -20° in radians times 0.7, about -0.244; a roll between 0 and that value
		// is turning against the yaw and has not yet reached it.
		float target = (float) Math.toRadians(-20.0F) * 0.7F;
		assertTrue(physics.getRoll() < 0.0F && physics.getRoll() > target, String.valueOf(physics.getRoll()));
	}

	@Test
	void aSwingingLanternNeverPassesTheLimit() throws InterruptedException {
		LocalPlayer player = Host.join();
		PendulumPhysics pendulum = PendulumPhysics.get();
		float widest = 0.0F;
		for (int frame = 0; frame < 60; frame++) {
			// The yaw alternates between 0° and 170° for 60 frames, driving the pendulum as hard
			// as it can go.
			player.setYRot(frame % 2 == 0 ? 0.0F : 170.0F);
			Thread.sleep(3L);
			pendulum.updateFrame(player, 0.0F);
			// Applied to the identity in FULL_PENDULUM mode on the right arm, so the result holds
			// only the pendulum's own rotation.
			Matrix4f applied = pendulum.computeAppliedMatrix(new Matrix4f(), ToolTuning.PhysicsMode.FULL_PENDULUM, null, null, HumanoidArm.RIGHT, 1.0F);
			Quaternionf rotation = applied.getNormalizedRotation(new Quaternionf());
			// The rotation angle is 2·acos(|w|); the min keeps rounding from pushing |w| above 1,
			// where acos gives NaN. For example, w = 0.9962 gives about 10°.
			widest = Math.max(widest, (float) Math.toDegrees(2.0D * Math.acos(Math.min(1.0D, Math.abs(rotation.w)))));
		}
		// Over 1° shows the pendulum swung; the half degree over the limit allows for float
		// rounding.
		assertTrue(widest > 1.0F && widest <= PendulumPhysics.PENDULUM_LIMIT_DEG + 0.5F, String.valueOf(widest));
	}

	@Test
	void aHeldMaceLagsBehindATurnOnItsArmOnly() {
		LocalPlayer player = Host.join();
		Host.hold(Items.MACE);
		player.setYRot(30.0F);
		// One tick lets the mace physics see the 30° turn before it is applied.
		Host.tick(1);
		Matrix4f right = new Matrix4f();
		Matrix4f left = new Matrix4f();
		MacePhysics.get().applyTo(right, player, HumanoidArm.RIGHT, 1.0F);
		MacePhysics.get().applyTo(left, player, HumanoidArm.LEFT, 1.0F);
		// The expected x translation is -30 × 0.05 × 0.35 = -0.525 on the right arm, while the
		// left matrix must stay the identity.
		assertEquals(-30.0F * 0.05F * 0.35F, right.m30(), 1.0E-5F);
		assertEquals(new Matrix4f(), left);
	}

	@Test
	void aMovedCameraBoneOffsetsTheCameraBySixteenthsMirroredInX() {
		MixedModelPart camera = new MixedModelPart(Map.of());
		// A translation of (8, 4, -16) is expected to become the offset (-0.5, 0.25, -1): each
		// axis is divided by 16, and x is also negated.
		camera.punchy$setExplicitTransform(new Matrix4f().translation(8.0F, 4.0F, -16.0F));
		CameraAnimationState.update(camera);
		assertTrue(CameraAnimationState.isActive());
		assertEquals(new Vector3f(-0.5F, 0.25F, -1.0F), CameraAnimationState.offset());
		camera.punchy$setExplicitTransform(null);
		// With the explicit transform cleared, the same update turns the camera animation off.
		CameraAnimationState.update(camera);
		assertTrue(!CameraAnimationState.isActive());
	}

	@Test
	void aHeldEnchantingTableOpensItsBookWhileFallingAndSendsParticlesFromTheTunedPivot() throws InterruptedException {
		LocalPlayer player = Host.join();
		ItemStack table = Host.hold(Items.ENCHANTING_TABLE);
		player.setOnGround(false);
		player.setDeltaMovement(0.0D, -0.6D, 0.0D);
		// The camera is placed at the eye, which the particle position below is measured from.
		Host.MC.gameRenderer.getMainCamera().setup(player.getEyePosition(), 0.0F, 0.0F, 1.0F, 256.0F);
		// The profile's second value lifts the book pivot by 0.25, so the pose's -0.5 in y becomes
		// -0.25 at the particle.
		EnchantParticleProxyTuning.apply(EnchantParticleProxyTuning.Kind.BOOK, false, new EnchantParticleProxyTuning.Profile(0.0F, 0.25F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F));
		PoseStack pose = new PoseStack();
		pose.translate(0.5F, -0.5F, -1.0F);
		// Records the pivot from the pose; it must be called before rendering for the particle to
		// come from the tuned pivot.
		InHandBlockEntityRenderer.updateHeldPivot(player, HumanoidArm.RIGHT, pose);
		// Each call renders the held table, asserts that the renderer accepted it, and returns the
		// open amount from the last submitted render state.
		Supplier<Float> open = () -> {
			assertTrue(InHandBlockEntityRenderer.renderIfSupported(table, player, HumanoidArm.RIGHT, pose, null, 0, 1.0F));
			return ((EnchantTableRenderState) Host.MC.getBlockEntityRenderDispatcher().submitted).open;
		};
		// The first render seeds the book's timing; after 50 ms of falling, the second render must
		// show it opening.
		open.get();
		Thread.sleep(50L);
		assertTrue(open.get() > 0.0F);
		assertEquals(0.0D, Host.MC.level.getAddedParticles().getLast().position().distanceTo(player.getEyePosition().add(0.5D, -0.25D, -1.0D)), 1.0E-5D);

		// With the test pack selected, the book stays shut.
		TestPack.select(true);
		assertEquals(0.0F, open.get());
		TestPack.select(false);
		// Changes only the runtime config and does not save it, and the defaults are applied the
		// same way at the end.
		PunchyConfig.Data off = PunchyConfig.snapshot();
		off.disableEnchantingTableModels = true;
		PunchyConfig.applyRuntime(off);
		assertFalse(InHandBlockEntityRenderer.renderIfSupported(table, player, HumanoidArm.RIGHT, pose, null, 0, 1.0F));
		PunchyConfig.applyRuntime(new PunchyConfig.Data());
	}
}
