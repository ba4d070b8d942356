/*
 * Single-page screen with no tabs. It edits the night variant of the biome's haze: colour,
 * strength, the three height values and the radius, plus the config-wide night-haze time window.
 * Each slider uses the same range as its daytime counterpart on the haze tab. Each change marks
 * the edited biome and the player's current one for instant apply.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Night haze ring of the picked biome and the night-haze time window. */
public final class NightHazeScreen extends ConfigPageScreen {
    public NightHazeScreen(Screen parent) {
        super("screen.ambientfog.night_haze.title", parent, "night haze");
    }

    @Override
    protected void addRows(int tab) {
        color("screen.ambientfog.night_haze.color", () -> biome().haze.nightColor, v -> biome().haze.nightColor = v);
        // These sliders reuse the daytime haze label keys, so their text matches the haze tab
        // while they write the night fields.
        slider("screen.ambientfog.haze.strength", 0.0, 3.0, () -> biome().haze.nightStrength, v -> biome().haze.nightStrength = (float) v);
        slider("screen.ambientfog.haze.bottom", -64.0, 32.0, () -> biome().haze.nightBottomY, v -> biome().haze.nightBottomY = (float) v);
        slider("screen.ambientfog.haze.middle", -48.0, 48.0, () -> biome().haze.nightMiddleY, v -> biome().haze.nightMiddleY = (float) v);
        slider("screen.ambientfog.haze.top", -32.0, 96.0, () -> biome().haze.nightTopY, v -> biome().haze.nightTopY = (float) v);
        slider("screen.ambientfog.haze.radius", 30.0, 512.0, () -> biome().haze.nightRadius, v -> biome().haze.nightRadius = (float) v);
        // Counting the colour row, the two window sliders land together on the last row.
        window("screen.ambientfog.night_haze.time", () -> cfg().nightHazeTime);
    }

    @Override
    protected Component subtitle() {
        return Component.literal(biomeId());
    }

    @Override
    protected void markInstantApply() {
        markBiomes();
    }
}
