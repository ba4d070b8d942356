// Stand-in for Minecraft's Player: only what the mods call.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
	protected Player(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}

	public FishingHook fishing;
	/** The view-bob amount, this tick and the last. */
	public float bob;
	public float oBob;
	private final Inventory inventory = new Inventory(this);
	private final Abilities abilities = new Abilities();
	private final ItemCooldowns cooldowns = new ItemCooldowns();
	private float attackStrengthScale = 1.0F;

	public Inventory getInventory() {
		return inventory;
	}

	public Abilities getAbilities() {
		return abilities;
	}

	public ItemCooldowns getCooldowns() {
		return cooldowns;
	}

	/** How far the attack has charged, 0 to 1. */
	public float getAttackStrengthScale(float partialTick) {
		// This is fixed at 1 and ignores partialTick, while Minecraft works it out from the ticks
		// since the last swing.
		return attackStrengthScale;
	}
}
