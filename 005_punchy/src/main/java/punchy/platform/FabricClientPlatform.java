/*
 * Connects the client platform service to Fabric API: each method passes the given key mapping or
 * handler to the matching Fabric registry, wrapping handlers in Fabric's own callback types.
 */
package punchy.platform;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.platform.services.IClientPlatform;

public class FabricClientPlatform implements IClientPlatform {
    @Override
    public void registerKeyMapping(KeyMapping mapping) {
        KeyMappingHelper.registerKeyMapping(mapping);
    }

    @Override
    public void registerClientTickEnd(Consumer<Minecraft> handler) {
        // END_CLIENT_TICK takes Fabric's callback interface, not a Consumer, so the handler is
        // wrapped and runs after each client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> handler.accept(client));
    }

    @Override
    public void registerReloadListener(Identifier id, Consumer<ResourceManager> handler) {
        // Registered for client resources only, so server data reloads never call the handler.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override public Identifier getFabricId() { return id; }
            // Runs synchronously on each reload, with the new manager passed through.
            @Override public void onResourceManagerReload(ResourceManager manager) { handler.accept(manager); }
        });
    }
}
