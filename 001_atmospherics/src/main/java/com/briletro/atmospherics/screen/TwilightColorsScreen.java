/*
 * Shows a single page of five colour pickers for the violet and twilight colours, which are stored
 * directly on the config root. Each picker uses the inherited color row with a getter and setter.
 * markInstantApply marks the sky and clouds keys, but not stars, before calling markBiomes.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;

import net.minecraft.client.gui.screens.Screen;

/** Colours of the violet and twilight windows set on the sunset screen. */
public final class TwilightColorsScreen extends ConfigPageScreen {
    public TwilightColorsScreen(Screen parent) {
        // No tab keys are passed, and addRows ignores its tab argument.
        super("screen.ambientfog.twilight_colors.title", parent, "twilight");
    }

    @Override
    protected void addRows(int tab) {
        color("screen.ambientfog.twilight_colors.violet_sky", () -> cfg().violetSkyColor, v -> cfg().violetSkyColor = v);
        color("screen.ambientfog.twilight_colors.violet_fog", () -> cfg().violetFogColor, v -> cfg().violetFogColor = v);
        color("screen.ambientfog.twilight_colors.violet_haze", () -> cfg().violetHazeColor, v -> cfg().violetHazeColor = v);
        color("screen.ambientfog.twilight_colors.twilight_haze", () -> cfg().twilightHazeColor, v -> cfg().twilightHazeColor = v);
        color("screen.ambientfog.twilight_colors.twilight_cloud", () -> cfg().twilightCloudColor, v -> cfg().twilightCloudColor = v);
    }

    @Override
    protected void markInstantApply() {
        AtmosphericsClient.markInstantApply("sky");
        AtmosphericsClient.markInstantApply("clouds");
        markBiomes();
    }
}
