/*
 * Launches the Fabric loader and reloads resource packs. It then checks that exactly one builtin
 * pack is registered: id vanilla_visuals:vanilla_visuals, display name "Vanilla Visuals", enabled
 * by default. It finds that pack among the resource manager's loaded packs and reads the
 * description from the pack.mcmeta at its root.
 */
package com.qualavo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import org.junit.jupiter.api.Test;

class QualaVoModTest {
	@Test
	void startRegistersTheBuiltinPackEnabledAndReadable() throws Exception {
		// The launch runs before the reload so that the pack is registered by the time packs are
		// loaded.
		FabricLoader.getInstance().launch();
		Minecraft.getInstance().reloadResourcePacks();

		// getFirst throws on an empty list, so if no pack is registered the test fails here,
		// before the size check.
		ResourceManagerHelper.BuiltinPack pack = ResourceManagerHelper.getBuiltinPacks().getFirst();
		assertEquals(1, ResourceManagerHelper.getBuiltinPacks().size());
		assertEquals(Identifier.fromNamespaceAndPath("vanilla_visuals", "vanilla_visuals"), pack.id());
		assertEquals("Vanilla Visuals", pack.displayName().getString());
		assertEquals(ResourcePackActivationType.DEFAULT_ENABLED, pack.activationType());

		// In the resource manager the pack id is the namespace and path joined with a colon.
		PackResources loaded = Minecraft.getInstance().getResourceManager().listPacks()
				.filter(p -> p.packId().equals("vanilla_visuals:vanilla_visuals")).findFirst().orElseThrow();
		// Reads the "description" string from the "pack" object of the pack's own metadata file.
		String description = JsonParser.parseString(Files.readString(loaded.root().resolve("pack.mcmeta")))
				.getAsJsonObject().getAsJsonObject("pack").get("description").getAsString();
		assertEquals("Vanilla Visuals", description);
	}
}
