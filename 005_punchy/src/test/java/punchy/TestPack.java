package punchy;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * A user's resource pack for Punchy (src/test/resources/resourcepacks/test_pack, shipped by the test mod `emf`): clips, a compat
 * tuning profile, pack item models and EMF model overrides. Selected above the built-in pack as the game lists them, then reloaded.
 */
public final class TestPack {
	public static final String ID = "emf:test_pack";
	/**
	 * This holds the selection from before the first call, which select(false) restores.
	 */
	private static final List<String> BEFORE = new ArrayList<>();
	private static boolean registered;

	private TestPack() {
	}

	public static void select(boolean on) {
		Minecraft mc = Minecraft.getInstance();
		// The pack is registered only once; later calls reuse it.
		if (!registered) {
			registered = ResourceManagerHelper.registerBuiltinResourcePack(Identifier.fromNamespaceAndPath("emf", "test_pack"),
					FabricLoader.getInstance().getModContainer("emf").orElseThrow(), "Test pack", ResourcePackActivationType.NORMAL);
			// The list is captured before this class has changed any selection.
			BEFORE.addAll(mc.getResourcePackRepository().getSelectedIds());
		}
		// The whole selection is replaced, so any other pack is dropped while the test pack is on.
		mc.getResourcePackRepository().setSelected(on ? List.of("punchy:punchy", ID) : BEFORE);
		// Selecting packs changes nothing that is loaded until this reload.
		mc.reloadResourcePacks();
	}
}
