/*
 * Checks the first-person two-handed block pose without rendering anything. It finds the mixin's
 * renderItem HEAD handler by reflection and runs it on an empty PoseStack. The matrix left on top
 * of the stack is then compared with the expected one. A block item in the right hand, with an
 * empty off hand and twoHandsEnabled set, gets a translation of (-0.55, 0, -0.1) and a scale of
 * 1.08. The left hand, a non-block item, a filled off hand or the setting turned off must each
 * leave the identity matrix.
 */
package com.torrato.freshblocksanimation.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torrato.freshblocksanimation.FreshBlocksConfig;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ItemInHandRendererMixinTest {
	@TempDir
	static Path gameDir;
	/**
	 * A slime block item, so the stack counts as a block item.
	 */
	static final ItemStack BLOCK = new ItemStack(new BlockItem(Blocks.SLIME_BLOCK));
	/**
	 * An instance field, so each test gets its own player and off-hand state.
	 */
	final LocalPlayer player = new LocalPlayer(new ClientLevel());

	@BeforeAll
	static void setGameDir() {
		System.setProperty("standin.gameDir", gameDir.toString());
	}

	/** Runs the mixin's renderItem HEAD handler and gives back the pose it left. */
	Matrix4f render(ItemStack stack, ItemDisplayContext context) throws ReflectiveOperationException {
		// The name and parameter types must match the handler exactly, or lookup throws
		// NoSuchMethodException.
		Method handler = ItemInHandRendererMixin.class.getDeclaredMethod("freshBlocks$twoHandsBlockPose", LivingEntity.class, ItemStack.class,
				ItemDisplayContext.class, PoseStack.class, SubmitNodeCollector.class, int.class, CallbackInfo.class);
		handler.setAccessible(true);
		PoseStack poseStack = new PoseStack();
		// An empty anonymous subclass supplies the receiver; the node collector is null, light is
		// 0, and the callback is not cancellable.
		handler.invoke(new ItemInHandRendererMixin() {
		}, player, stack, context, poseStack, null, 0, new CallbackInfo("renderItem", false));
		return poseStack.last().pose();
	}

	@Test
	void blockInTheRightHandIsHeldWithBothHands() throws ReflectiveOperationException {
		Matrix4f pose = render(BLOCK, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
		// Expected pose: translate first, then scale by 1.08.
		assertEquals(new Matrix4f().translate(-0.55F, 0.0F, -0.1F).scale(1.08F), pose);
	}

	@Test
	void otherHandsItemsAndSettingsLeaveThePoseAlone() throws ReflectiveOperationException {
		assertEquals(new Matrix4f(), render(BLOCK, ItemDisplayContext.FIRST_PERSON_LEFT_HAND));
		assertEquals(new Matrix4f(), render(new ItemStack(Items.ARMOR_STAND), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND));

		// Any item in the off hand turns off the two-handed pose.
		player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.ARMOR_STAND));
		assertEquals(new Matrix4f(), render(BLOCK, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND));
		// Clearing the off hand isolates the next check to the config setting alone.
		player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

		FreshBlocksConfig.INSTANCE.twoHandsEnabled = false;
		assertEquals(new Matrix4f(), render(BLOCK, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND));
	}
}
