/*
 * Hooks the start of LivingEntity.getAttackAnim with a cancellable injection whose body is empty,
 * so it neither cancels the call nor changes the returned swing progress.
 */
package punchy.mixin.client;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class CancelSwingMixin {
    @Inject(method = "getAttackAnim", at = @At("HEAD"), cancellable = true)
    private void punchy$freezeSwing(float partialTick, CallbackInfoReturnable<Float> cir) {
    }
}
