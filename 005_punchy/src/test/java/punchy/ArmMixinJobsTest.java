package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.mixin.client.FishingHookRendererMixin;
import punchy.mixin.client.ItemInHandRendererMixin;

/**
 * The first-person arms, the fishing line's origin and the held item's display; from the first own methods their mixins call.
 * The first-person model's parts are {@link MixedModelPart}s, as ModelPartMixin makes them in the game.
 */
class ArmMixinJobsTest {
	/**
	 * A no-op collector. Nothing drawn is checked, only poses and display contexts.
	 */
	static final SubmitNodeCollector COLLECTOR = new SubmitNodeCollector() {
	};

	@BeforeAll
	static void start() throws ReflectiveOperationException {
		Host.start();
		// The field is private, so it is set by reflection before any frame, since
		// renderFirstPerson draws with this model.
		Field model = PunchyArmRenderer.class.getDeclaredField("fpModelDefault");
		model.setAccessible(true);
		model.set(null, new PlayerModel(MixedModelPart.playerRoot(), false));
	}

	/** A hand renderer that keeps what Punchy's arm renderer asked it to draw, and whether Punchy forced the vanilla display then. */
	static final class HandRenderer extends ItemInHandRenderer {
		ItemDisplayContext context;
		boolean forced;

		@Override
		public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, SubmitNodeCollector collector, int light) {
			context = displayContext;
			// Read during the draw, because the flag is cleared again once renderFirstPerson
			// returns.
			forced = PunchyArmRenderer.shouldForceVanillaDisplay();
		}
	}

	/**
	 * One frame of ItemInHandRendererMixin's renderHandsWithItems HEAD. Here it stops after the held item is drawn: Punchy then casts its
	 * own {@code new ItemStackRenderState()} to ItemStackRenderStateAccessor, which only the game's mixin gives that class.
	 */
	static void frame(HandRenderer handRenderer, LocalPlayer player) {
		// Every frame must end in this exception. A frame that stops throwing fails the test.
		assertThrows(ClassCastException.class, () -> PunchyArmRenderer.renderFirstPerson(handRenderer, player, 1.0F, new PoseStack(), COLLECTOR, 0xF000F0));
	}

	@Test
	void aPickaxesArmOffsetMovesTheArmBySixteenthsOfItsTuning() {
		LocalPlayer player = Host.join();
		Host.hold(Items.DIAMOND_PICKAXE);
		HandRenderer handRenderer = new HandRenderer();
		frame(handRenderer, player);
		Matrix4f untuned = PunchyArmRenderer.getCachedArmWorld(player, HumanoidArm.RIGHT);
		ArmToolTuning.Profile pickaxe = ArmToolTuning.get(PlayerArmModelLayer.ToolKind.PICKAXE, false);
		// ArmToolTuning.Profile takes scale first, unlike the chest and fishing-line profiles,
		// which take it last.
		ArmToolTuning.apply(PlayerArmModelLayer.ToolKind.PICKAXE, false,
				new ArmToolTuning.Profile(pickaxe.scale, pickaxe.offX + 0.25F, pickaxe.offY, pickaxe.offZ, pickaxe.rotX, pickaxe.rotY, pickaxe.rotZ));
		frame(handRenderer, player);
		Matrix4f tuned = PunchyArmRenderer.getCachedArmWorld(player, HumanoidArm.RIGHT);
		// Reset before the assertions so a failing check does not leave tuned offsets for later
		// tests.
		ArmToolTuning.resetDefaults();
		// global offset g = 0, tool offset p = 0.25 more, factor f = 1 at rest: (g + (p - g) f) * 16 more
		assertEquals(0.25F * 16.0F, tuned.m30() - untuned.m30(), 1.0E-4F);
		// Only the X offset was tuned, so the Y translation must not move.
		assertEquals(untuned.m31(), tuned.m31(), 1.0E-4F);
	}

	/** FishingHookRendererMixin's getPlayerHandPos HEAD handler, on an empty subclass of the abstract mixin: the line origin it returns. */
	static Vec3 lineOrigin(LocalPlayer player) throws ReflectiveOperationException {
		Method handler = FishingHookRendererMixin.class.getDeclaredMethod("punchy$useAnimatedGrip", Player.class, float.class, float.class, CallbackInfoReturnable.class);
		handler.setAccessible(true);
		// Cancellable, so the handler can set the returned origin.
		CallbackInfoReturnable<Vec3> cir = new CallbackInfoReturnable<>("getPlayerHandPos", true);
		handler.invoke(new FishingHookRendererMixin() {
		}, player, 0.0F, 1.0F, cir);
		return cir.getReturnValue();
	}

	@Test
	void theFishingLineStartsAtTheRodTipMovedByItsTuning() throws ReflectiveOperationException {
		LocalPlayer player = Host.join();
		Host.hold(Items.FISHING_ROD);
		// Camera and render dispatcher are prepared at the player's eyes before the handler runs,
		// as in a real frame.
		Host.MC.gameRenderer.getMainCamera().setup(player.getEyePosition(), player.getYRot(), player.getXRot(), 16.0F / 9.0F, 256.0F);
		Host.MC.getEntityRenderDispatcher().prepare(Host.MC.gameRenderer.getMainCamera(), player);
		Vec3 tip = lineOrigin(player);
		// at the held rod: below the eyes, above the feet
		assertTrue(tip.y < player.getEyePosition().y && tip.y > player.getY(), tip.toString());
		// 16 units along X, with no rotation and a scale of 1; at 1/16 per unit that should shift
		// the origin by exactly 1.0 block.
		FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, false, new FishingLineProxyTuning.Profile(16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F));
		Vec3 tuned = lineOrigin(player);
		// Reset immediately so later tests see the default rod tuning.
		FishingLineProxyTuning.reset(FishingLineProxyTuning.Kind.ROD, false);
		// the tuning is in the rod grip's 1/16 units
		assertEquals(1.0D, tuned.x - tip.x, 1.0E-5D);
		// The whole shift is along X, with nothing in Y or Z.
		assertEquals(0.0D, tuned.subtract(tip).subtract(1.0D, 0.0D, 0.0D).length(), 1.0E-5D);
	}

	@Test
	void theArmRendererForcesTheVanillaDisplayOnlyWhileItDrawsANonSpearItem() throws ReflectiveOperationException {
		LocalPlayer player = Host.join();
		HandRenderer handRenderer = new HandRenderer();
		Host.hold(Items.DIAMOND_PICKAXE);
		frame(handRenderer, player);
		// A pickaxe is drawn with the third-person right-hand context, with forcing on during the
		// draw and off afterwards.
		assertEquals(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, handRenderer.context);
		assertTrue(handRenderer.forced);
		assertFalse(PunchyArmRenderer.shouldForceVanillaDisplay());

		Host.hold(Items.TRIDENT);
		frame(handRenderer, player);
		assertFalse(handRenderer.forced);

		// ItemInHandRendererMixin's renderItem HEAD handler leaves the context alone while Punchy isn't drawing
		Method handler = ItemInHandRendererMixin.class.getDeclaredMethod("punchy$forceVanillaDisplay", ItemDisplayContext.class, LivingEntity.class, ItemStack.class);
		handler.setAccessible(true);
		assertEquals(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
				handler.invoke(new ItemInHandRendererMixin(), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, player, new ItemStack(Items.DIAMOND_PICKAXE)));
	}
}
