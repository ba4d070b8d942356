/*
 * Replaces the game's first-person arm drawing with the mod's own arm renderer, and adjusts how
 * held items are posed. At the start of `renderHandsWithItems` it opens a bob-sample context and
 * can undo the view bob before the custom arms are drawn. The per-hand `renderArmWithItem` hooks
 * then cancel or redirect vanilla arm drawing for each hand. The `renderItem` hooks wrap
 * third-person items in a push/pop pair with an extra rotation, and can swap a third-person hand
 * context for the first-person one when the two model orientations differ sharply. After all hands
 * are drawn, the context is closed and an optional Iris hand renderer, found by reflection, is
 * ended if it is still active.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.HandRenderBobContext;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

@Mixin(ItemInHandRenderer.class)
public class ItemInHandRendererMixin {
    /**
     * Looked up by name at runtime, so the Iris class is only needed when present.
     */
    @Unique
    private static final String PUNCHY_IRIS_HAND_RENDERER_CLASS = "net.irisshaders.iris.pathways.HandRenderer";
    /**
     * Cached singleton of the Iris hand renderer, set only once reflection fully succeeds; the two
     * method handles below are cached alongside it.
     */
    @Unique
    private static Object punchy$irisHandRendererInstance;
    @Unique
    private static Method punchy$irisHandRendererIsActiveMethod;
    @Unique
    private static Method punchy$irisHandRendererEndRenderMethod;

    /**
     * The bob context begins before any early return, so the `end()` in the RETURN hook always has
     * a matching `begin()`. Custom arms are drawn here at HEAD, before the vanilla per-hand calls,
     * which `cancelVanillaArms` then mostly cancels.
     */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void punchy$renderFirstPersonModel(float partialTicks, PoseStack poseStack, SubmitNodeCollector nodeCollector, LocalPlayer player, int combinedLight, CallbackInfo ci) {
        HandRenderBobContext.begin();
        var mc = Minecraft.getInstance();
        if (player == null || mc == null || mc.options == null) {
            return;
        }
        if (!mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        if (!PunchyConfig.isModEnabled()) {
            return;
        }
        // The inverse bob is applied to the shared pose before the custom arms are drawn, so those
        // arms are positioned without the vanilla bob.
        if (punchy$shouldSuppressVanillaHandBob(player)) {
            punchy$applyInverseVanillaBob(poseStack);
        }
        // The cast goes through `Object` because the mixin class is not statically an
        // `ItemInHandRenderer`.
        var dispatcher = (ItemInHandRenderer) (Object) this;
        PunchyArmRenderer.renderFirstPerson(dispatcher, player, partialTicks, poseStack, nodeCollector, combinedLight);
    }

    /**
     * `require = 0` lets the mod load even if this injection point cannot be found.
     */
    @Inject(method = "renderHandsWithItems", at = @At("RETURN"), require = 0)
    private void punchy$ensureIrisHandFlushFallback(float partialTicks, PoseStack poseStack, SubmitNodeCollector nodeCollector, LocalPlayer player, int combinedLight, CallbackInfo ci) {
        HandRenderBobContext.end();
        punchy$flushIrisHandRendererIfActive();
    }

    /**
     * Decides per hand whether vanilla draws it. If a vanilla equip-out is allowed, or the hand is
     * blacklisted, vanilla keeps drawing it, and any forced use-animation suppression for a hand
     * actively in use is cleared. Otherwise the call is cancelled, because the custom renderer
     * already drew that hand.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void punchy$cancelVanillaArms(
            AbstractClientPlayer player,
            float partialTick,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack item,
            float equippedProgress,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int combinedLight,
            CallbackInfo ci) {
        var mc = Minecraft.getInstance();
        if (!mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        // Only the local player's hands are affected; any other player passed in renders normally.
        if (mc.player != player) {
            return;
        }
        if (!PunchyConfig.isModEnabled()) {
            return;
        }

        if (HandEquipStateMachine.shouldAllowVanillaHandOut(hand)) {
            if (punchy$isActiveUseHand(player, hand)) {
                UseAnimationSuppressor.clear(hand);
                UseAnimationSuppressor.force(false);
            }
            return;
        }

        if (PunchyConfig.isHandBlacklisted(player, hand)) {
            // A blacklisted hand is still hidden when a dual-handed item in the other hand
            // requires it.
            if (PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, hand)) {
                ci.cancel();
                return;
            }
            if (punchy$isActiveUseHand(player, hand)) {
                UseAnimationSuppressor.clear(hand);
                UseAnimationSuppressor.force(false);
            }
            return;
        }

        // Reached only for a non-blacklisted hand with no vanilla equip-out allowed.
        ci.cancel();
    }

    private static boolean punchy$isActiveUseHand(AbstractClientPlayer player, InteractionHand hand) {
        return player != null && hand != null && player.isUsingItem() && player.getUsedItemHand() == hand;
    }

    /**
     * Keeps the vanilla bob whenever either hand is blacklisted, since vanilla still draws that
     * arm. Otherwise the bob is removed when custom walking is on, or when sprint arm swing is on
     * and the sprint blend alpha is above 0.001 (so it is effectively nonzero).
     */
    private static boolean punchy$shouldSuppressVanillaHandBob(LocalPlayer player) {
        if (player != null
                && (PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND))) {
            return false;
        }
        if (PunchyConfig.enableCustomWalk()) {
            return true;
        }
        if (!PunchyConfig.enableSprintArmSwing()) {
            return false;
        }
        var state = MovementStateMachine.get();
        return state.getSprintBlendAlpha() > 0.001F;
    }

    /**
     * The X rotation, Z rotation and translation are applied in that order with negated amounts.
     * This cancels a transform built as translate, Z, then X with the same positive amounts. For
     * example, with dist 0.5 and bob 0.1, phase is π/2, sin is 1 and cos is about 0. That gives a
     * Z rotation of -0.3°, an X rotation of about -0.099°, and a translation of (-0.05, ~0, 0).
     */
    private static void punchy$applyInverseVanillaBob(PoseStack poseStack) {
        // Without a recorded walk distance and bob value there is nothing to undo.
        if (poseStack == null || !HandRenderBobContext.hasBobSample()) {
            return;
        }
        var dist = HandRenderBobContext.getLastWalkDist();
        var bob = HandRenderBobContext.getLastBob();
        float phase = dist * (float) Math.PI;
        float sin = Mth.sin(phase);
        float cos = Mth.cos(phase);
        poseStack.mulPose(Axis.XP.rotationDegrees(-Math.abs(Mth.cos(phase - 0.2F) * bob) * 5.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-(sin * bob * 3.0F)));
        poseStack.translate(-(sin * bob * 0.5F), Math.abs(cos * bob), 0.0F);
    }

    /**
     * The push happens before the camera check, so the RETURN hook's unconditional pop is always
     * balanced. Only third-person hand contexts get the -90° X and 180° Y reorientation.
     */
    @Inject(method = "renderItem", at = @At("HEAD"))
    private void punchy$alignThirdPersonItem(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int combinedLight,
            CallbackInfo ci) {
        if (poseStack == null) {
            return;
        }
        // The same condition guards the pop in `restoreThirdPersonItem`, so push and pop stay
        // paired.
        if (shouldSkipPoseWrapForInteractiveStuffCompat()) {
            return;
        }
        poseStack.pushPose();
        var mc = Minecraft.getInstance();
        if (mc == null || mc.options == null || mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        if (displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        }
    }

    @Inject(method = "renderItem", at = @At("RETURN"))
    private void punchy$restoreThirdPersonItem(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int combinedLight,
            CallbackInfo ci) {
        if (poseStack == null) {
            return;
        }
        // Must stay identical to the check in `alignThirdPersonItem`, or the pose stack becomes
        // unbalanced.
        if (shouldSkipPoseWrapForInteractiveStuffCompat()) {
            return;
        }
        poseStack.popPose();
    }

    /**
     * Replaces the first `ItemDisplayContext` argument of `renderItem` before its body runs. The
     * trailing `entity` and `stack` parameters are captured from the same call.
     */
    @ModifyVariable(
            method = "renderItem",
            at = @At("HEAD"),
            argsOnly = true
    )
    private ItemDisplayContext punchy$forceVanillaDisplay(
            ItemDisplayContext displayContext,
            LivingEntity entity,
            ItemStack stack) {
        if (!PunchyArmRenderer.shouldForceVanillaDisplay()) {
            return displayContext;
        }
        if (!shouldForceVanillaDisplay(displayContext, entity, stack)) {
            return displayContext;
        }
        // Each hand keeps its side: right maps to right and left maps to left.
        if (displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            return ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        }
        if (displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        }
        return displayContext;
    }

    /**
     * Swaps to the first-person context only for a non-empty stack in a third-person hand context.
     * It is skipped when the entity is using that same item (unless horn use is masked), for
     * tridents, and for ingredient or food kinds. INGREDIENT is also the fallback kind when
     * resolution fails.
     */
    private static boolean shouldForceVanillaDisplay(ItemDisplayContext displayContext, LivingEntity entity, ItemStack stack) {
        if (displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return false;
        }
        if (entity == null || stack == null || stack.isEmpty()) {
            return false;
        }
        if (entity.isUsingItem()) {
            if (entity instanceof Player player
                    && UseItemStateMachine.shouldMaskVanillaHornUse(player, player.getUsedItemHand())) {
                // masked horn use skips the same-item check
            } else {
                ItemStack using = entity.getUseItem();
                if (using != null && !using.isEmpty() && ItemStack.isSameItemSameComponents(stack, using)) {
                    return false;
                }
            }
        }
        if (stack.getItem() instanceof TridentItem) {
            return false;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
                || kind == VanillaFirstPersonItemLayer.ToolKind.FOOD) {
            return false;
        }
        var mc = Minecraft.getInstance();
        if (mc == null) {
            return false;
        }
        ItemDisplayContext firstContext = displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        // Fresh states are built here so that no render state in use elsewhere is modified by this
        // probe.
        ItemStackRenderState thirdState = new ItemStackRenderState();
        ItemStackRenderState firstState = new ItemStackRenderState();
        ItemModelResolver resolver = mc.getItemModelResolver();
        if (resolver == null) {
            return false;
        }
        resolver.updateForLiving(thirdState, stack, displayContext, entity);
        resolver.updateForLiving(firstState, stack, firstContext, entity);
        ItemTransform thirdTransform = resolveLayerTransform(thirdState);
        ItemTransform firstTransform = resolveLayerTransform(firstState);
        if (thirdTransform == null || firstTransform == null) {
            return false;
        }
        Vector3f upThird = computeUpVector(thirdTransform);
        Vector3f upFirst = computeUpVector(firstTransform);
        if (upThird == null || upFirst == null) {
            return false;
        }
        // Both vectors are unit length, so the dot product is the cosine of the angle between
        // them. A value below 0.6 means more than about 53°. For example, third-person up (0,1,0)
        // against first-person up (-1,0,0) gives a dot of 0, so the context is swapped.
        float dot = upThird.dot(upFirst);
        return dot < 0.6F;
    }

    /**
     * Returns the transform of the first active layer that has one. The loop is bounded by both
     * the active count and the array length, in case they disagree.
     */
    private static ItemTransform resolveLayerTransform(ItemStackRenderState state) {
        if (state == null) {
            return null;
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return null;
        }
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            ItemTransform transform = ((ItemStackRenderStateLayerAccessor) layer).punchy$getItemTransform();
            if (transform != null) {
                return transform;
            }
        }
        return null;
    }

    /**
     * Rotation angles are in degrees. `Matrix3f` post-multiplies, so the matrix is Rx·Ry·Rz and
     * the up vector is rotated about Z first. For example, a rotation of (0,0,90) turns (0,1,0)
     * into (-1,0,0).
     */
    private static Vector3f computeUpVector(ItemTransform transform) {
        Vector3fc rotation = transform.rotation();
        if (rotation == null) {
            return null;
        }
        Matrix3f matrix = new Matrix3f()
                .rotateX((float) Math.toRadians(rotation.x()))
                .rotateY((float) Math.toRadians(rotation.y()))
                .rotateZ((float) Math.toRadians(rotation.z()));
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
        matrix.transform(up);
        // The guard avoids normalizing a zero-length vector.
        if (up.lengthSquared() > 0.0F) {
            up.normalize();
        }
        return up;
    }

    /**
     * The compat skip applies only in first person; third-person items are still wrapped.
     */
    private static boolean shouldSkipPoseWrapForInteractiveStuffCompat() {
        if (!PunchyConfig.isInteractiveStuffCompatEnabled()) {
            return false;
        }
        var mc = Minecraft.getInstance();
        return mc != null && mc.options != null && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * Replaces only the `renderPlayerArm` call inside `renderArmWithItem`. The leading parameters
     * are that call's arguments, and the rest are the enclosing method's arguments. The vanilla
     * arm is drawn when the mod is off, when an equip-out is allowed, or when the hand is
     * blacklisted. Otherwise nothing is drawn, since the custom renderer handles that arm.
     */
    @Redirect(method = "renderArmWithItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderPlayerArm(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IFFLnet/minecraft/world/entity/HumanoidArm;)V"))
    private void punchy$renderCustomArm(
            ItemInHandRenderer instance,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int combinedLight,
            float equipProgress,
            float swingProgress,
            HumanoidArm arm,
            AbstractClientPlayer player,
            float partialTicks,
            float pitch,
            InteractionHand hand,
            float swingProgressArg,
            ItemStack stack,
            float equippedProgress,
            PoseStack originalPoseStack,
            SubmitNodeCollector originalCollector,
            int originalLight) {
        if (!PunchyConfig.isModEnabled() || HandEquipStateMachine.shouldAllowVanillaHandOut(hand)) {
            ((ItemInHandRendererInvoker) instance).punchy$renderPlayerArm(
                    poseStack, nodeCollector, combinedLight, equipProgress, swingProgress, arm);
            return;
        }
        if (PunchyConfig.isHandBlacklisted(player, hand)) {
            ((ItemInHandRendererInvoker) instance).punchy$renderPlayerArm(
                    poseStack, nodeCollector, combinedLight, equipProgress, swingProgress, arm);
        }
    }

    private static boolean punchy$shouldRenderMainHand(LocalPlayer player) {
        return !punchy$shouldRestrictToOffHand(player);
    }

    private static boolean punchy$shouldRenderOffHand(LocalPlayer player) {
        return !punchy$shouldRestrictToMainHand(player);
    }

    /**
     * Only matters when a bow or crossbow is in either hand. It is true when the main hand is
     * using a bow or crossbow, or is using something else while the off hand holds a charged
     * crossbow. When not using an item, it is true only if the main hand holds a charged crossbow.
     */
    private static boolean punchy$shouldRestrictToMainHand(LocalPlayer player) {
        ItemStack mainHandItem = player.getMainHandItem();
        ItemStack offhandItem = player.getOffhandItem();
        boolean holdsBow = mainHandItem.is(Items.BOW) || offhandItem.is(Items.BOW);
        boolean holdsCrossbow = mainHandItem.is(Items.CROSSBOW) || offhandItem.is(Items.CROSSBOW);
        if (!holdsBow && !holdsCrossbow) {
            return false;
        }
        if (player.isUsingItem()) {
            ItemStack usedItem = player.getUseItem();
            InteractionHand usedHand = player.getUsedItemHand();
            if (usedItem.is(Items.BOW) || usedItem.is(Items.CROSSBOW)) {
                return usedHand == InteractionHand.MAIN_HAND;
            }
            return usedHand == InteractionHand.MAIN_HAND && punchy$isChargedCrossbow(player.getOffhandItem());
        }
        return punchy$isChargedCrossbow(mainHandItem);
    }

    /**
     * True only while the off hand is actively using a bow or crossbow; idle holding never
     * restricts to the off hand.
     */
    private static boolean punchy$shouldRestrictToOffHand(LocalPlayer player) {
        ItemStack mainHandItem = player.getMainHandItem();
        ItemStack offhandItem = player.getOffhandItem();
        boolean holdsBow = mainHandItem.is(Items.BOW) || offhandItem.is(Items.BOW);
        boolean holdsCrossbow = mainHandItem.is(Items.CROSSBOW) || offhandItem.is(Items.CROSSBOW);
        if (!holdsBow && !holdsCrossbow) {
            return false;
        }
        if (player.isUsingItem()) {
            ItemStack usedItem = player.getUseItem();
            InteractionHand usedHand = player.getUsedItemHand();
            if (usedItem.is(Items.BOW) || usedItem.is(Items.CROSSBOW)) {
                return usedHand == InteractionHand.OFF_HAND;
            }
            return false;
        }
        return false;
    }

    private static boolean punchy$isChargedCrossbow(ItemStack item) {
        return item.is(Items.CROSSBOW) && CrossbowItem.isCharged(item);
    }

    /**
     * Ends the Iris hand pass only if it reports itself active. Every throwable is swallowed so
     * that hand rendering finishes regardless.
     */
    @Unique
    private static void punchy$flushIrisHandRendererIfActive() {
        if (!punchy$resolveIrisHandRendererReflection()) {
            return;
        }
        try {
            Object instance = punchy$irisHandRendererInstance;
            if (instance == null) {
                return;
            }
            Object activeValue = punchy$irisHandRendererIsActiveMethod.invoke(instance);
            // A null result or a non-Boolean result is treated as inactive.
            if (!(activeValue instanceof Boolean active) || !active.booleanValue()) {
                return;
            }
            punchy$irisHandRendererEndRenderMethod.invoke(instance);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Caches the instance and methods only when all three are found and the instance is non-null.
     * A failed lookup is not cached, so it is retried on every call. `getField` and `getMethod`
     * find only public members.
     */
    @Unique
    private static boolean punchy$resolveIrisHandRendererReflection() {
        if (punchy$irisHandRendererInstance != null
                && punchy$irisHandRendererIsActiveMethod != null
                && punchy$irisHandRendererEndRenderMethod != null) {
            return true;
        }
        try {
            Class<?> handRendererClass = Class.forName(PUNCHY_IRIS_HAND_RENDERER_CLASS);
            Field instanceField = handRendererClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            Method isActive = handRendererClass.getMethod("isActive");
            Method endRender = handRendererClass.getMethod("endRender");
            if (instance == null) {
                return false;
            }
            punchy$irisHandRendererInstance = instance;
            punchy$irisHandRendererIsActiveMethod = isActive;
            punchy$irisHandRendererEndRenderMethod = endRender;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
