// Stand-in for Fabric API's KeyMappingHelper: keeps the key mappings the mods register.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

	private KeyMappingHelper() {
	}

	/**
	 * Registering the same mapping twice keeps it twice here; Fabric API throws on a repeated
	 * mapping.
	 */
	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		MAPPINGS.add(mapping);
		return mapping;
	}

	public static List<KeyMapping> getKeyMappings() {
		return Collections.unmodifiableList(MAPPINGS);
	}
}
