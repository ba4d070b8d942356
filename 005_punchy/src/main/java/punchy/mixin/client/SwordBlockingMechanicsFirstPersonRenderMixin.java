/*
 * Suppresses another mod's first-person hand rendering handler while the compat layer reports it
 * is present. The mixin targets that class by name with @Pseudo and remap disabled, so this mod
 * still loads when the target is missing. At the handler's entry it returns the compat layer's
 * pass result and cancels, so the handler body never runs.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.compat.SwordBlockingMechanicsCompat;

@Pseudo
@Mixin(targets = "fuzs.swordblockingmechanics.common.client.handler.FirstPersonRenderingHandler", remap = false)
public class SwordBlockingMechanicsFirstPersonRenderMixin {

	/**
	 * The full descriptor pins one overload. require = 0 lets the injection match nothing without
	 * failing when the signature differs.
	 */
	@Inject(
			method = "onRenderBothHands(Lnet/minecraft/client/renderer/ItemInHandRenderer;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/world/entity/HumanoidArm;Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IFFFFF)Lfuzs/puzzleslib/api/event/v1/core/EventResult;",
			at = @At("HEAD"),
			cancellable = true,
			require = 0
	)
	private static void punchy$disableSwordBlockingFirstPersonRender(
			ItemInHandRenderer itemInHandRenderer,
			InteractionHand interactionHand,
			AbstractClientPlayer player,
			HumanoidArm humanoidArm,
			ItemStack itemStack,
			PoseStack poseStack,
			SubmitNodeCollector submitNodeCollector,
			int combinedLight,
			float partialTick,
			float interpolatedPitch,
			float swingProgress,
			float equipProgress,
			float additionalFloat,
			CallbackInfoReturnable<Object> cir
	) {
		// If the compat layer is unavailable, the handler runs unchanged.
		if (!SwordBlockingMechanicsCompat.isAvailable()) {
			return;
		}
		// The return value is obtained through the compat layer as a plain Object, and
		// cancellation happens only when one is supplied. A null leaves the original rendering in
		// place.
		Object pass = SwordBlockingMechanicsCompat.getEventResultPass();
		if (pass != null) {
			cir.setReturnValue(pass);
			cir.cancel();
		}
	}
}
