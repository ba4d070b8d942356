/*
 * Drives a four-stage sweat overlay from per-tick updates: standing in a desert biome, or a
 * startWet call, fades the overlay in over 40 ticks, then cycles stages 1 to 4 at 5 ticks each.
 * Leaving the desert fades it back out. All state is static, so tick writes it and the static
 * getters read it. The wet mode skips the desert check entirely until stopWet clears it, and
 * getFadeAlpha reports zero while the player's eyes are in water.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import punchy.config.PunchyConfig;

public final class SweatStateMachine {
    private static final TagKey<Biome> DESERT_BIOME_TAG = TagKey.create(
        Registries.BIOME,
        Identifier.fromNamespaceAndPath("minecraft", "is_desert")
    );
    private static final int STAGE_COUNT = 4;
    private static final int STAGE_TICKS = 5;
    private static final int FADE_TICKS = 40;
    /**
     * 0 means no overlay, and 1 to STAGE_COUNT are animation frames. Fade-in and the non-animated
     * wet mode hold it at 1.
     */
    private static int stage = 0;
    private static float stageProgress = 0f;
    private static float fadeAlpha = 0f;
    private static boolean active = false;
    private static boolean fadingOut = false;
    private static boolean wetActive = false;
    private static boolean wetAnimate = false;
    private static int fadeTicks = 0;
    private static int fadeOutTicks = 0;
    private static int ticks = 0;
    private static boolean suppressInWater = false;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }

        // Turning the feature off clears wet mode as well, so startWet must be called again after
        // re-enabling.
        if (!PunchyConfig.enableSweat()) {
            reset();
            return;
        }

        // Recomputed each tick before any early return, so the underwater suppression tracks the
        // player even during fades.
        suppressInWater = client.player.isEyeInFluid(FluidTags.WATER);

        // Wet mode uses its own fade-in and ignores biome. Leaving it happens only through
        // stopWet, which resets with no fade-out.
        if (wetActive) {
            if (fadeTicks < FADE_TICKS) {
                fadeTicks++;
                fadeAlpha = Mth.clamp(fadeTicks / (float) FADE_TICKS, 0f, 1f);
                stage = 1;
                stageProgress = 0f;
                return;
            }

            fadeAlpha = 1f;
            if (wetAnimate) {
                ticks++;
                // Same frame math as the desert path. For example, ticks=7 gives frame (7/5)%4=1,
                // so stage 2 with progress 2/5=0.4. At ticks=20 the frame wraps to 0, giving stage
                // 1.
                int frame = (ticks / STAGE_TICKS) % STAGE_COUNT;
                stage = frame + 1;
                stageProgress = (ticks % STAGE_TICKS) / (float) STAGE_TICKS;
            } else {
                stage = 1;
                stageProgress = 0f;
            }
            return;
        }

        boolean inDesert = isInDesert(client);
        if (!inDesert) {
            if (!active) {
                return;
            }

            // The 40-tick countdown is started once, on the first tick outside the desert. It then
            // lowers alpha by 1/40 per tick, and the tick after it reaches 0 calls reset.
            if (!fadingOut) {
                fadingOut = true;
                fadeOutTicks = FADE_TICKS;
            }

            if (fadeOutTicks > 0) {
                fadeOutTicks--;
                fadeAlpha = Mth.clamp(fadeOutTicks / (float) FADE_TICKS, 0f, 1f);
            } else {
                reset();
            }
            return;
        }

        // Re-entering the desert mid fade-out resumes the fade-in from the current alpha
        if (fadingOut) {
            fadingOut = false;
            // Converts the current alpha back into a tick count. For example, alpha 0.5 gives
            // fadeTicks 20, so the fade-in continues at 21/40 instead of restarting from 0.
            fadeTicks = Mth.clamp((int) (fadeAlpha * FADE_TICKS), 0, FADE_TICKS);
        }

        // First desert tick after a reset: start the fade-in from zero.
        if (!active) {
            active = true;
            fadeTicks = 0;
        }

        if (fadeTicks < FADE_TICKS) {
            fadeTicks++;
            fadeAlpha = Mth.clamp(fadeTicks / (float) FADE_TICKS, 0f, 1f);
            stage = 1;
            stageProgress = 0f;
            return;
        }

        ticks++;
        fadeAlpha = 1f;
        int frame = (ticks / STAGE_TICKS) % STAGE_COUNT;
        stage = frame + 1;
        stageProgress = (ticks % STAGE_TICKS) / (float) STAGE_TICKS;
    }

    public static int getStage() {
        return stage;
    }

    public static float getStageProgress() {
        return stageProgress;
    }

    public static float getFadeAlpha() {
        return suppressInWater ? 0f : fadeAlpha;
    }

    /**
     * A repeated call only updates whether to animate, so an ongoing wet fade is not restarted.
     */
    public static void startWet(boolean animateAfterFade) {
        if (wetActive) {
            wetAnimate = animateAfterFade;
            return;
        }

        wetActive = true;
        wetAnimate = animateAfterFade;
        active = true;
        fadingOut = false;
        fadeTicks = 0;
        fadeOutTicks = 0;
        fadeAlpha = 0f;
        ticks = 0;
        stage = 1;
        stageProgress = 0f;
    }

    public static void startWet() {
        startWet(true);
    }

    public static void stopWet() {
        if (!wetActive) {
            return;
        }

        wetActive = false;
        wetAnimate = false;
        reset();
    }

    private static void reset() {
        ticks = 0;
        stage = 0;
        stageProgress = 0f;
        fadeAlpha = 0f;
        active = false;
        fadeTicks = 0;
        fadingOut = false;
        fadeOutTicks = 0;
        wetActive = false;
        wetAnimate = false;
        suppressInWater = false;
    }

    /**
     * Checks the biome at the player's block position against the desert biome tag. If the tag
     * does not match, it checks the holder's string form for "desert", case-insensitively.
     */
    private static boolean isInDesert(Minecraft client) {
        Level level = client.player.level();
        if (level == null) {
            return false;
        }

        BlockPos pos = client.player.blockPosition();
        Holder<Biome> holder = level.getBiome(pos);
        if (holder.is(DESERT_BIOME_TAG)) {
            return true;
        }
        // Fallback for biomes that are not tagged but carry "desert" in their name
        String biomeName = String.valueOf(holder).toLowerCase(Locale.ROOT);
        return biomeName.contains("desert");
    }
}
