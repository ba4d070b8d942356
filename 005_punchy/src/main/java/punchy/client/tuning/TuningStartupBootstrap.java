/*
 * At startup, restores the tuning active profile and then the mix one, ignoring both results.
 */
package punchy.client.tuning;

public final class TuningStartupBootstrap {
    private TuningStartupBootstrap() {
    }

    public static void restoreActiveProfilesForStartup() {
        TuningProfileManager.restoreActiveProfileForStartup();
        MixProfileManager.restoreActiveProfileForStartup();
    }
}
