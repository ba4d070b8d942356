package punchy.platform;

import punchy.platform.services.IClientPlatform;
import punchy.platform.services.IPlatformHelper;

/** The platform hooks the common code calls; on Fabric both are the Fabric implementations. */
public final class Services {
    public static final IPlatformHelper PLATFORM = new FabricPlatformHelper();
    public static final IClientPlatform CLIENT = new FabricClientPlatform();

    private Services() {
    }
}
