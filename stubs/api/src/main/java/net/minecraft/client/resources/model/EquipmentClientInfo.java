// Stand-in for Minecraft's EquipmentClientInfo: only what the mods call. The texture layers of an equipment asset.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public record EquipmentClientInfo(Map<LayerType, List<Layer>> layers) {
	public static final EquipmentClientInfo EMPTY = new EquipmentClientInfo(Map.of());

	public List<Layer> getLayers(LayerType type) {
		return layers.getOrDefault(type, List.of());
	}

	public enum LayerType {
		HUMANOID("humanoid"),
		HUMANOID_LEGGINGS("humanoid_leggings"),
		WINGS("wings");

		private final String id;

		LayerType(String id) {
			this.id = id;
		}

		public String trimAssetPrefix() {
			return "trims/entity/" + id;
		}
	}

	/** One texture layer, dyed or not; a player-texture layer draws with the player's skin. */
	public record Layer(Identifier textureId, Optional<Dyeable> dyeable, boolean usePlayerTexture) {
		public Identifier getTextureLocation(LayerType type) {
			return Identifier.fromNamespaceAndPath(textureId.getNamespace(), "textures/entity/equipment/" + type.id + "/" + textureId.getPath() + ".png");
		}
	}

	public record Dyeable(Optional<Integer> colorWhenUndyed) {
	}
}
