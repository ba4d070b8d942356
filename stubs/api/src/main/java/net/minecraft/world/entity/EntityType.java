// Stand-in for Minecraft's EntityType: a kind of entity, with the height of its eyes.
package net.minecraft.world.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class EntityType<T extends Entity> {
	public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("block_display", 0.0F);
	public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("item_display", 0.0F);
	public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", 0.0F);
	public static final EntityType<AbstractClientPlayer> PLAYER = new EntityType<>("player", 1.62F);

	private final Identifier id;
	private final float eyeHeight;

	private EntityType(String id, float eyeHeight) {
		this.id = Identifier.withDefaultNamespace(id);
		this.eyeHeight = eyeHeight;
	}

	public float getEyeHeight() {
		return eyeHeight;
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
