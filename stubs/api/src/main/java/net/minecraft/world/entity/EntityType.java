// Stand-in for Minecraft's EntityType: a kind of entity, with the height of its eyes.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
	/** Every type made, for the entity type registry to take in. */
	public static final java.util.List<EntityType<?>> ALL = new java.util.ArrayList<>();

	public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("block_display", 0.0F);
	public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("item_display", 0.0F);
	public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", 0.0F);
	public static final EntityType<AbstractClientPlayer> PLAYER = new EntityType<>("player", 1.62F, 0.6F, 1.8F, null);

	/**
	 * Eye height is 0 here for the minecart and falling block, where Minecraft's default is 0.85
	 * of the height.
	 */
	public static final EntityType<Minecart> MINECART = new EntityType<>("minecart", 0.0F, 0.98F, 0.7F, Minecart::new);

	public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK = new EntityType<>("falling_block", 0.0F, 0.98F, 0.98F, net.minecraft.world.entity.item.FallingBlockEntity::new);

	private final Identifier id;
	private final float eyeHeight;
	private float width;
	private float height;
	private BiFunction<EntityType<T>, Level, T> factory;

	/**
	 * Leaves the factory null and the size 0, so create returns null for the block display, item
	 * display and armor stand types, which Minecraft's create does build.
	 */
	private EntityType(String id, float eyeHeight) {
		this.id = Identifier.withDefaultNamespace(id);
		this.eyeHeight = eyeHeight;
		ALL.add(this);
	}

	private EntityType(String id, float eyeHeight, float width, float height, BiFunction<EntityType<T>, Level, T> factory) {
		this(id, eyeHeight);
		this.width = width;
		this.height = height;
		this.factory = factory;
	}

	/** A new entity of this type in that level, or null where the type can't be made here. */
	public T create(Level level, EntitySpawnReason reason) {
		return factory == null ? null : factory.apply(this, level);
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getEyeHeight() {
		return eyeHeight;
	}

	@Override
	public String toString() {
		return id.toString();
	}

	public Identifier getId() {
		return id;
	}
}
