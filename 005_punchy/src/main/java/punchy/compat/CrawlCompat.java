/*
 * Detects the crawl mod once through the platform service and reports whether a player is in a
 * crawl-like pose.
 */
package punchy.compat;

import net.minecraft.world.entity.player.Player;

import punchy.platform.Services;

public final class CrawlCompat {
    private static final String MOD_ID = "crawl";

    /**
     * Filled on the first isAvailable call; a null platform service counts as the mod not being
     * loaded.
     */
    private static boolean checked;
    private static boolean available;

    private CrawlCompat() {}

    public static boolean isAvailable() {
        if (!checked) {
            checked = true;
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    public static boolean isCrawling(Player player) {
        if (player == null) {
            return false;
        }
        String pose = player.getPose().name();
        if ("CRAWLING".equals(pose)) {
            return true;
        }
        // A swimming pose counts as crawling only outside water.
        if ("SWIMMING".equals(pose)) {
            return !player.isInWater() && !player.isUnderWater();
        }
        return false;
    }

}
