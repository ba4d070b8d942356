/*
 * Keeps one mud level from 0 to 1 for a single arm. Each tick of non-spectator mud mining raises
 * it, and being in water while not mining clears it. Static readers turn the level into a stage
 * from 0 to 3.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;

import punchy.config.PunchyConfig;

public final class MudStateMachine {
    private static final float MUD_GAIN_PER_TICK = 0.02f;
    private static float mudAmount = 0.0f;
    private static HumanoidArm mudArm = HumanoidArm.RIGHT;

    public void tick(Minecraft client) {
        if (client == null || client.player == null || client.gameMode == null)
            return;
        if (!PunchyConfig.enableMud())
            return;

        boolean inWater = client.player.isInWater() || client.player.isUnderWater();
        boolean mining = MiningActionTracker.isMiningActive() && MiningActionTracker.isMiningMud()
                && !client.gameMode.isSpectator();

        if (mining) {
            mudArm = client.player.getMainArm();
            // At 0.02 per tick, mud goes from empty to full in 50 ticks of mining and is then
            // capped at 1.
            mudAmount = Math.min(1.0f, mudAmount + MUD_GAIN_PER_TICK);
        } else if (mudAmount > 0.0f && inWater) {
            mudAmount = 0.0f;
        }
    }

    public static int getStageForArm(HumanoidArm arm) {
        // Only the arm that last mined mud reports a stage. For example, 0.5 on that arm gives
        // stage 2 and 0.7 gives stage 3.
        if (arm == null || arm != MudStateMachine.mudArm)
            return 0;
        if (mudAmount <= 0.0f)
            return 0;
        if (mudAmount < 0.34f)
            return 1;
        if (mudAmount < 0.67f)
            return 2;
        return 3;
    }

    public static boolean hasMud() {
        return mudAmount > 0.0f;
    }

    public static float getMudAmount() {
        return mudAmount;
    }
}
