/*
 * Single-page screen without tabs. It shows a toggle and four colour rows: two config-wide night
 * colours and two belonging to the biome from biomeId(). Every colour row is bound to live config
 * getters and setters, so changes save at once through the shared change path. Each change marks
 * "sky", "clouds" and the edited and current biomes for instant apply.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Night sky and cloud colours: one pair for every biome, or the picked biome's own pair. */
public final class NightColorsScreen extends ConfigPageScreen {
    public NightColorsScreen(Screen parent) {
        super("screen.ambientfog.night_colors.title", parent, "night");
    }

    @Override
    protected void addRows(int tab) {
        toggle("screen.ambientfog.night_colors.global", () -> cfg().globalNightColors, v -> cfg().globalNightColors = v);
        color("screen.ambientfog.night_colors.sky", () -> cfg().nightSkyColor, v -> cfg().nightSkyColor = v);
        color("screen.ambientfog.night_colors.cloud", () -> cfg().nightCloudColor, v -> cfg().nightCloudColor = v);
        color("screen.ambientfog.night_colors.biome_sky", () -> biome().nightSkyColor, v -> biome().nightSkyColor = v);
        color("screen.ambientfog.night_colors.biome_cloud", () -> biome().nightCloudColor, v -> biome().nightCloudColor = v);
    }

    @Override
    protected Component subtitle() {
        // The biome id is shown even though the first two colours are config-wide, so it refers to
        // the last two rows.
        return Component.literal(biomeId());
    }

    @Override
    protected void markInstantApply() {
        // Sky and clouds are marked as well as the biomes.
        AtmosphericsClient.markInstantApply("sky");
        AtmosphericsClient.markInstantApply("clouds");
        markBiomes();
    }
}
