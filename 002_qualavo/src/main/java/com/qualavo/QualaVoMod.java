/*
 * Registers a built-in resource pack when Fabric initializes the mod, so the pack is listed and
 * enabled by default.
 */
package com.qualavo;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class QualaVoMod implements ModInitializer {
	/**
	 * The pack is bound to the loaded mod with id vanilla_visuals; if none is loaded, orElseThrow
	 * aborts initialization with an exception.
	 */
	@Override
	public void onInitialize() {
		// Registers the mod's bundled resource pack, enabled by default
		ResourceManagerHelper.registerBuiltinResourcePack(
				Identifier.fromNamespaceAndPath("vanilla_visuals", "vanilla_visuals"),
				FabricLoader.getInstance().getModContainer("vanilla_visuals").orElseThrow(),
				Component.literal("Vanilla Visuals"),
				ResourcePackActivationType.DEFAULT_ENABLED
		);
	}
}
