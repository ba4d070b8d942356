/*
 * A static flag means only the first register call passes the guard.
 */
package punchy.client.tuning;

public final class MixPackKeybinds {
    private static boolean registered = false;
    private MixPackKeybinds() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
    }
}
