package punchy.platform.services;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Client-side platform hooks: key mappings, the client tick end, and the client resource-reload
 *  listener. */
public interface IClientPlatform {
    void registerKeyMapping(KeyMapping mapping);

    void registerClientTickEnd(Consumer<Minecraft> callback);

    void registerReloadListener(Identifier id, Consumer<ResourceManager> callback);
}
