/*
 * Launches the loader once, then inspects what the mod registered. That covers the built-in
 * resource pack with its activation type, display name and pack.mcmeta, and the menu key mapping
 * with its default key and category. It also covers the client reload listener list, the end-tick
 * handlers and the client command tree. Each test finds its entry by id or name, and orElseThrow
 * fails the test when the entry is absent.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.tree.CommandNode;
import java.nio.file.Files;
import java.util.List;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.packs.PackType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start, through the loader as the host runs it. */
class PunchyStartTest {
	@BeforeAll
	static void start() {
		FabricLoader.getInstance().launch();
	}

	@Test
	void registersItsBuiltInPackEnabledByDefault() {
		ResourceManagerHelper.BuiltinPack pack = ResourceManagerHelper.getBuiltinPacks().stream()
				.filter(p -> p.id().toString().equals("punchy:punchy")).findFirst().orElseThrow();
		assertEquals(ResourcePackActivationType.DEFAULT_ENABLED, pack.activationType());
		assertEquals("§bPunchy!", pack.displayName().getString());
		// The pack root must hold pack.mcmeta as a regular file on disk.
		assertTrue(Files.isRegularFile(pack.root().resolve("pack.mcmeta")));
	}

	@Test
	void bindsTheMainMenuKeyToF8InItsTuningCategory() {
		KeyMapping openMenu = KeyMappingHelper.getKeyMappings().stream()
				.filter(m -> m.getName().equals("key.punchy.open_main_menu")).findFirst().orElseThrow();
		assertEquals(InputConstants.Type.KEYSYM.getOrCreate(297), openMenu.getDefaultKey());
		assertEquals("punchy:tuning", openMenu.getCategory().id().toString());
	}

	@Test
	void registersItsReloadListenerAndTickHandler() {
		List<String> listeners = ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).getReloadListeners().stream()
				.map(SimpleSynchronousResourceReloadListener::getFabricId).map(String::valueOf).toList();
		// The whole list is compared, so any listener other than this one in client resources
		// fails the test.
		assertEquals(List.of("punchy:animation_loader"), listeners);
		// Only checks that some end-tick listener exists, not which one.
		assertFalse(ClientTickEvents.END_CLIENT_TICK.getListeners().isEmpty());
	}

	@Test
	void registersThePunchyCommandTree() {
		CommandNode<FabricClientCommandSource> punchy = ClientCommands.getActiveDispatcher().getRoot().getChildren().stream()
				.filter(node -> node.getName().equals("punchy")).findFirst().orElseThrow();
		// The children are compared as a list, so their order as returned by the dispatcher
		// matters as well as their names.
		assertEquals(List.of("debugposition", "pos", "rot", "scale"), punchy.getChildren().stream().map(CommandNode::getName).toList());
	}
}
