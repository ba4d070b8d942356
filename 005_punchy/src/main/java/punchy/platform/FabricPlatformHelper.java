/*
 * Answers the common code's platform questions for Fabric, mostly by asking FabricLoader.
 */
package punchy.platform;

import net.fabricmc.loader.api.FabricLoader;

import punchy.platform.services.IPlatformHelper;

public class FabricPlatformHelper implements IPlatformHelper {
    @Override
    public String getPlatformName() {
        // A fixed name, not read from the loader.
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public String getModDisplayName(String modId) {
        // An id that no loaded mod has comes back unchanged as its own display name.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(container -> container.getMetadata().getName())
                .orElse(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }
}
