/*
 * Runs once at client start to register the mod's built-in resource pack, enabled by default, and
 * then to set up the client code and its commands.
 */
package punchy.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import punchy.client.PunchyClient;
import punchy.client.command.PunchyCommands;

public class PunchyFabricClient implements ClientModInitializer {
	private static final Identifier BUILTIN_PACK_ID = Identifier.fromNamespaceAndPath("punchy", "punchy");

	@Override
	public void onInitializeClient() {
		// The pack is registered only when a mod container with this id is found; otherwise this
		// step is skipped and initialization continues.
		FabricLoader.getInstance().getModContainer("punchy").ifPresent(container -> {
			ResourceManagerHelper.registerBuiltinResourcePack(
					BUILTIN_PACK_ID,
					container,
					Component.literal("§bPunchy!"),
					ResourcePackActivationType.DEFAULT_ENABLED
			);
		});

		PunchyClient.init();
		PunchyCommands.register();
	}
}
