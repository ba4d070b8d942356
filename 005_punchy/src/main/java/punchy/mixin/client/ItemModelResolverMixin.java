/*
 * Post-processes held-item render states after the item model resolver finishes, rewriting the
 * display transform on each active layer. When the holder is using the same stack, it replaces the
 * use-animation transform with a baseline. That baseline is either cached from an idle frame or
 * computed by a nested resolution with use animation suppressed. It then runs the creature bucket
 * animator and, for Better Combat weapons in third person, swaps in the vanilla third-person
 * transform. A thread-local flag stops nested resolutions from being post-processed again, and
 * baselines are cached per item and display context as copies.
 */
package punchy.mixin.client;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CreatureBucketAnimator;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.render.UseAnimationSuppressor;
import punchy.compat.BetterCombatCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

@Mixin(ItemModelResolver.class)
public class ItemModelResolverMixin {
	/**
	 * True only while this class runs a nested resolution; the RETURN hook sees it and exits, so
	 * the nested pass yields the unmodified transform and does not recurse. It is reset to FALSE
	 * afterwards, not to any earlier value.
	 */
	private static final ThreadLocal<Boolean> PUNCHY_REENTRANT = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/**
	 * Keyed by Item alone, so stacks of one item with different components share a baseline per
	 * context; a plain HashMap with no synchronization.
	 */
	private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> BASELINE_DISPLAY_CACHE = new HashMap<>();

	/**
	 * For players, a hand context is mapped to a hand and the hand blacklist decides; other
	 * contexts and non-player owners fall back to the item blacklist. An empty stack is never
	 * blacklisted.
	 */
	private static boolean isBlacklistedForDisplay(ItemStack stack, ItemDisplayContext displayContext, ItemOwner owner) {
		if (stack == null || stack.isEmpty()) {
			return false;
		}
		if (owner instanceof Player player) {
			InteractionHand hand = resolveInteractionHand(player, displayContext);
			if (hand == null) {
				return PunchyConfig.isItemBlacklisted(stack);
			}
			return PunchyConfig.isHandBlacklisted(player, hand);
		}
		return PunchyConfig.isItemBlacklisted(stack);
	}

	private static InteractionHand resolveInteractionHand(Player player, ItemDisplayContext displayContext) {
		if (player == null) {
			return null;
		}
		if (displayContext == null) {
			return null;
		}
		HumanoidArm arm;
		if (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
			arm = HumanoidArm.RIGHT;
		} else if (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				|| displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
			arm = HumanoidArm.LEFT;
		} else {
			return null;
		}
		// Example: a left-handed player rendered in THIRD_PERSON_RIGHT_HAND gives arm RIGHT and
		// mainRight false, so OFF_HAND.
		boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
		if (arm == HumanoidArm.RIGHT) {
			return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
		}
		return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
	}

	@Inject(method = "updateForTopItem", at = @At("RETURN"))
	private void punchy$postProcessTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext, Level level, ItemOwner owner, int seed, CallbackInfo ci) {
		// Cheap global and reentrancy checks run before any stack or config work; the reentrancy
		// check keeps nested resolutions from this class untouched.
		if (isOutlinePackBypassActive()) {
			return;
		}
		if (PUNCHY_REENTRANT.get()) {
			return;
		}
		if (stack == null || stack.isEmpty()) {
			return;
		}
		if (isBlacklistedForDisplay(stack, displayContext, owner)) {
			return;
		}
		if (!isHandDisplayContext(displayContext)) {
			return;
		}
		// Non-living owners become null, which the use checks below treat as not using an item.
		LivingEntity living = owner instanceof LivingEntity entity ? entity : null;
		// While the matching stack is in use, a cached baseline is preferred; otherwise one is
		// built by a nested resolution and cached, so later frames skip that second resolution.
		if (shouldNeutralizeUseTransforms(stack, displayContext, living)) {
			ItemTransform baseline = getCachedBaselineTransform(stack, displayContext);
			if (baseline == null) {
				baseline = resolveNeutralizedBaselineTransform(stack, displayContext, level, owner, seed);
				if (baseline != null) {
					cacheBaselineTransform(stack, displayContext, baseline);
				}
			}
			if (baseline != null) {
				applyTransformToLayers(state, baseline);
			}
		} else if (living == null || !living.isUsingItem()) {
			cacheCurrentBaselineTransform(stack, displayContext, state);
		}
		// Runs whether or not a baseline was applied; the hand comes from the display side only,
		// ignoring the player's main arm.
		CreatureBucketAnimator.apply(stack, state, resolveHand(displayContext), displayContext);
		applyVanillaWeaponDisplay(state, stack, displayContext, living);
	}

	private static boolean isHandDisplayContext(ItemDisplayContext displayContext) {
		return displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				|| displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
				|| displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
	}

	/**
	 * True only when the arm renderer asks for neutralizing and the entity's current use stack
	 * matches the rendered stack in both item and components.
	 */
	private static boolean shouldNeutralizeUseTransforms(ItemStack stack, ItemDisplayContext displayContext, LivingEntity entity) {
		if (stack == null || stack.isEmpty() || !isHandDisplayContext(displayContext)) {
			return false;
		}
		if (!PunchyArmRenderer.shouldNeutralizeUseTransforms()) {
			return false;
		}
		if (entity != null && entity.isUsingItem()) {
			ItemStack useStack = entity.getUseItem();
			return useStack != null && !useStack.isEmpty()
					&& ItemStack.isSameItemSameComponents(stack, useStack);
		}
		return false;
	}

	private static void cacheCurrentBaselineTransform(ItemStack stack, ItemDisplayContext displayContext, ItemStackRenderState state) {
		if (getCachedBaselineTransform(stack, displayContext) != null) {
			return;
		}
		ItemTransform current = resolveLayerTransform(state);
		if (current != null) {
			cacheBaselineTransform(stack, displayContext, current);
		}
	}

	/**
	 * An instance method because it re-invokes updateForTopItem on this same resolver with a fresh
	 * render state.
	 */
	private ItemTransform resolveNeutralizedBaselineTransform(
			ItemStack stack,
			ItemDisplayContext displayContext,
			Level level,
			ItemOwner owner,
			int seed
	) {
		if (stack == null || stack.isEmpty() || displayContext == null) {
			return null;
		}
		ItemStackRenderState baseline = new ItemStackRenderState();
		boolean prevForced = UseAnimationSuppressor.isForced();
		// Both flags are set before the nested call and undone in finally, so an exception cannot
		// leave suppression forced or the hook disabled.
		PUNCHY_REENTRANT.set(Boolean.TRUE);
		UseAnimationSuppressor.force(true);
		try {
			((ItemModelResolver) (Object) this).updateForTopItem(baseline, stack, displayContext, level, owner, seed);
		} finally {
			UseAnimationSuppressor.force(prevForced);
			PUNCHY_REENTRANT.set(Boolean.FALSE);
		}
		return resolveLayerTransform(baseline);
	}

	/**
	 * Acts only on third-person hand contexts for a living, non-blacklisted holder whose stack
	 * Better Combat reports as a weapon, with the compat available and enabled.
	 */
	private static void applyVanillaWeaponDisplay(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext, LivingEntity entity) {
		if (state == null || stack == null || stack.isEmpty()) {
			return;
		}
		if (isBlacklistedForDisplay(stack, displayContext, entity)) {
			return;
		}
		if (entity == null) {
			return;
		}
		if (!BetterCombatCompat.isAvailable()
				|| !PunchyConfig.isBetterCombatCompatEnabled()
				|| !BetterCombatCompat.isWeaponStack(stack)) {
			return;
		}
		if (displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
				&& displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
			return;
		}
		// The vanilla transform is cached in PunchyArmRenderer, so the nested resolution runs only
		// on a cache miss or when resolution yields no transform.
		ItemTransform vanilla = PunchyArmRenderer.getCachedVanillaThirdPersonTransform(stack, displayContext);
		if (vanilla == null) {
			vanilla = resolveVanillaTransform(stack, displayContext, entity);
			if (vanilla != null) {
				PunchyArmRenderer.cacheVanillaThirdPersonTransform(stack, displayContext, vanilla);
			}
		}
		if (vanilla == null) {
			return;
		}
		// Every active layer receives the same transform instance, up to the smaller of the active
		// count and the array length.
		ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
		ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
		int count = accessor.punchy$getActiveLayerCount();
		if (layers == null || count <= 0) {
			return;
		}
		for (int i = 0; i < count && i < layers.length; i++) {
			ItemStackRenderState.LayerRenderState layer = layers[i];
			if (layer == null) {
				continue;
			}
			layer.setItemTransform(vanilla);
		}
	}
	/**
	 * Returns a copy, so callers that set the result on layers cannot alter the cached entry.
	 */
	private static ItemTransform getCachedBaselineTransform(ItemStack stack, ItemDisplayContext context) {
		if (stack == null || stack.isEmpty() || context == null) {
			return null;
		}
		Item item = stack.getItem();
		if (item == null) {
			return null;
		}
		EnumMap<ItemDisplayContext, ItemTransform> perContext = BASELINE_DISPLAY_CACHE.get(item);
		if (perContext == null) {
			return null;
		}
		ItemTransform cached = perContext.get(context);
		if (cached == null) {
			return null;
		}
		return cloneTransform(cached);
	}

	private static void cacheBaselineTransform(ItemStack stack, ItemDisplayContext context, ItemTransform transform) {
		if (stack == null || stack.isEmpty() || context == null || transform == null) {
			return;
		}
		Item item = stack.getItem();
		if (item == null) {
			return;
		}
		EnumMap<ItemDisplayContext, ItemTransform> perContext = BASELINE_DISPLAY_CACHE.computeIfAbsent(item,
				key -> new EnumMap<>(ItemDisplayContext.class));
		// A copy is stored, so later changes to the caller's transform do not reach the cache.
		perContext.put(context, cloneTransform(transform));
	}

	/**
	 * Copies rotation, translation and scale into new vectors; if any is null the result is null,
	 * and cacheBaselineTransform then stores nothing.
	 */
	private static ItemTransform cloneTransform(ItemTransform transform) {
		if (transform == null) {
			return null;
		}
		Vector3fc rotation = transform.rotation();
		Vector3fc translation = transform.translation();
		Vector3fc scale = transform.scale();
		if (rotation == null || translation == null || scale == null) {
			return null;
		}
		return new ItemTransform(new Vector3f(rotation), new Vector3f(translation), new Vector3f(scale));
	}

	private static void applyTransformToLayers(ItemStackRenderState state, ItemTransform transform) {
		if (state == null || transform == null) {
			return;
		}
		ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
		ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
		int count = accessor.punchy$getActiveLayerCount();
		if (layers == null || count <= 0) {
			return;
		}
		for (int i = 0; i < count && i < layers.length; i++) {
			ItemStackRenderState.LayerRenderState layer = layers[i];
			if (layer == null) {
				continue;
			}
			layer.setItemTransform(transform);
		}
	}

	/**
	 * Uses the client's global resolver and updateForLiving, unlike the baseline path, which calls
	 * back into this instance.
	 */
	private static ItemTransform resolveVanillaTransform(ItemStack stack, ItemDisplayContext displayContext, LivingEntity entity) {
		if (stack == null || stack.isEmpty() || displayContext == null) {
			return null;
		}
		if (entity == null) {
			return null;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc == null) {
			return null;
		}
		ItemModelResolver resolver = mc.getItemModelResolver();
		if (resolver == null) {
			return null;
		}
		ItemStackRenderState baseline = new ItemStackRenderState();
		boolean prevForced = UseAnimationSuppressor.isForced();
		PUNCHY_REENTRANT.set(Boolean.TRUE);
		UseAnimationSuppressor.force(true);
		try {
			resolver.updateForLiving(baseline, stack, displayContext, entity);
		} finally {
			UseAnimationSuppressor.force(prevForced);
			PUNCHY_REENTRANT.set(Boolean.FALSE);
		}
		return resolveLayerTransform(baseline);
	}

	/**
	 * Returns the first non-null transform among active layers, or null when there are no active
	 * layers or none has a transform.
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
	 * Left-hand contexts map to OFF_HAND; every other context, including null, maps to MAIN_HAND.
	 */
	private static InteractionHand resolveHand(ItemDisplayContext displayContext) {
		if (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				|| displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
			return InteractionHand.OFF_HAND;
		}
		return InteractionHand.MAIN_HAND;
	}

	/**
	 * Returns true when any selected pack id, lowercased, contains "enchantment" plus "outline" or
	 * "glow"; for example "Enchantment-Outlines" becomes "enchantment-outlines" and matches. Any
	 * exception while reading packs is swallowed and yields false.
	 */
	private static boolean isOutlinePackBypassActive() {
		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			return false;
		}
		try {
			PackRepository repository = client.getResourcePackRepository();
			if (repository == null) {
				return false;
			}
			for (String packId : repository.getSelectedIds()) {
				if (packId == null || packId.isBlank()) {
					continue;
				}
				String normalized = packId.toLowerCase(Locale.ROOT);
				boolean isOutlines = normalized.contains("enchantment") && normalized.contains("outline");
				boolean isGlows = normalized.contains("enchantment") && normalized.contains("glow");
				if (isOutlines || isGlows) {
					return true;
				}
			}
		} catch (Exception ignored) {
		}
		return false;
	}
}
