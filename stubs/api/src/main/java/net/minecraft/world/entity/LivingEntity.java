// Stand-in for Minecraft's LivingEntity: an entity with hands.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Keeps hands and item use in plain fields; nothing fills the effect set or armour map or sets
 * fallFlying, so hasEffect and isFallFlying are always false and armour slots always empty, unlike
 * Minecraft, which tracks effects, gliding and worn armour.
 */
public abstract class LivingEntity extends Entity implements ItemOwner {
	private ItemStack mainHandItem = ItemStack.EMPTY;
	private ItemStack offhandItem = ItemStack.EMPTY;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}

	public ItemStack getMainHandItem() {
		return mainHandItem;
	}

	public ItemStack getOffhandItem() {
		return offhandItem;
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		if (hand == InteractionHand.MAIN_HAND) {
			mainHandItem = stack;
		} else {
			offhandItem = stack;
		}
	}

	public float xxa;
	public float zza;
	public final WalkAnimationState walkAnimation = new WalkAnimationState();
	private HumanoidArm mainArm = HumanoidArm.RIGHT;
	private InteractionHand usedItemHand;
	private int useItemRemainingTicks;
	private boolean fallFlying;
	private boolean sleeping;
	private boolean onClimbable;

	public ItemStack getItemInHand(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
	}

	public HumanoidArm getMainArm() {
		return mainArm;
	}

	public void setMainArm(HumanoidArm mainArm) {
		this.mainArm = mainArm;
	}

	/** Starts using the item in that hand, for as long as its use lasts. */
	public void startUsingItem(InteractionHand hand) {
		usedItemHand = hand;
		useItemRemainingTicks = getItemInHand(hand).getUseDuration(this);
	}

	public void stopUsingItem() {
		usedItemHand = null;
		useItemRemainingTicks = 0;
	}

	public boolean isUsingItem() {
		return usedItemHand != null;
	}

	public InteractionHand getUsedItemHand() {
		return usedItemHand == null ? InteractionHand.MAIN_HAND : usedItemHand;
	}

	public ItemStack getUseItem() {
		return usedItemHand == null ? ItemStack.EMPTY : getItemInHand(usedItemHand);
	}

	public int getUseItemRemainingTicks() {
		return useItemRemainingTicks;
	}

	public void setUseItemRemainingTicks(int ticks) {
		useItemRemainingTicks = ticks;
	}

	/** How far the arm swing has gone, 0 to 1; nothing swings the arm here. */
	public float getAttackAnim(float partialTick) {
		// Always 0 here, unlike Minecraft, which gives the real swing progress.
		return 0.0F;
	}

	public boolean isFallFlying() {
		return fallFlying;
	}

	public boolean isSleeping() {
		return sleeping;
	}

	public void setSleeping(boolean sleeping) {
		this.sleeping = sleeping;
	}

	public boolean onClimbable() {
		return onClimbable;
	}

	public void setOnClimbable(boolean onClimbable) {
		this.onClimbable = onClimbable;
	}

	private final java.util.Set<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> effects = new java.util.HashSet<>();

	public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
		return effects.contains(effect);
	}

	private final java.util.Map<EquipmentSlot, ItemStack> armor = new java.util.EnumMap<>(EquipmentSlot.class);

	/** The hand items for the hand slots, else the armour worn there. */
	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return switch (slot) {
			case MAINHAND -> getMainHandItem();
			case OFFHAND -> getOffhandItem();
			default -> armor.getOrDefault(slot, ItemStack.EMPTY);
		};
	}
}
