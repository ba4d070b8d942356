/*
 * Single-page screen with no tabs. It edits the night fog colour, density and distances of the
 * biome from biomeId(), plus the config-wide night-fog time window. Rows fill the two-column grid
 * in order, so the window's start and end sliders share the last row. Each change marks the edited
 * biome and the player's current one.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Night fog of the picked biome and the night-fog time window. */
public final class NightFogScreen extends ConfigPageScreen {
    public NightFogScreen(Screen parent) {
        super("screen.ambientfog.night_fog.title", parent, "night fog");
    }

    @Override
    protected void addRows(int tab) {
        color("screen.ambientfog.night_fog.color", () -> biome().nightFogColor, v -> biome().nightFogColor = v);
        slider("screen.ambientfog.night_fog.density", 0.2, 5.0, () -> biome().nightFogDensity, v -> biome().nightFogDensity = (float) v);
        slider("screen.ambientfog.night_fog.start", -100.0, 1000.0, () -> biome().nightStartDistance, v -> biome().nightStartDistance = (float) v);
        // As on the day fog tab, start ranges from -100 and end from 1, both up to 1000.
        slider("screen.ambientfog.night_fog.end", 1.0, 1000.0, () -> biome().nightEndDistance, v -> biome().nightEndDistance = (float) v);
        window("screen.ambientfog.night_fog.time", () -> cfg().nightFogTime);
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
