/*
 * Edits rain and thunder weather across three tabs. Tab 0 holds the colours and the night
 * darkening sliders; tabs 1 and 2 show the same six darkening sliders for rain and for thunder.
 * Every getter and setter goes through weather(), which is resolved on each call. Once the
 * override switch changes, the existing rows therefore read and write the biome's override or the
 * global settings without being rebuilt. subtitle tells the user which set is being edited.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.WeatherDarkeningProfile;
import com.briletro.atmospherics.config.WeatherSettings;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Rain and thunder colours and darkening: global, or the picked biome's own override when it has one. */
public final class WeatherConfigScreen extends ConfigPageScreen {
    public WeatherConfigScreen(Screen parent) {
        super("screen.ambientfog.weather.title", parent, "weather",
                "screen.ambientfog.weather.tab.colors", "screen.ambientfog.weather.rain", "screen.ambientfog.weather.thunder");
    }

    @Override
    protected void addRows(int tab) {
        if (tab == 0) {
            // Turning the override on seeds it with a copy of the global weather, so the biome
            // starts from the current global values. Turning it off sets it to null and discards
            // the biome's edits.
            toggle("screen.ambientfog.weather.override", () -> biome().weatherOverride != null,
                    v -> biome().weatherOverride = v ? cfg().weather.copy() : null);
            color("screen.ambientfog.weather.rain_fog", () -> weather().rainFogColor, v -> weather().rainFogColor = v);
            color("screen.ambientfog.weather.rain_sky", () -> weather().rainSkyColor, v -> weather().rainSkyColor = v);
            color("screen.ambientfog.weather.rain_cloud", () -> weather().rainCloudColor, v -> weather().rainCloudColor = v);
            color("screen.ambientfog.weather.rain_haze", () -> weather().rainHazeColor, v -> weather().rainHazeColor = v);
            color("screen.ambientfog.weather.thunder_fog", () -> weather().thunderFogColor, v -> weather().thunderFogColor = v);
            color("screen.ambientfog.weather.thunder_sky", () -> weather().thunderSkyColor, v -> weather().thunderSkyColor = v);
            color("screen.ambientfog.weather.thunder_cloud", () -> weather().thunderCloudColor, v -> weather().thunderCloudColor = v);
            color("screen.ambientfog.weather.thunder_haze", () -> weather().thunderHazeColor, v -> weather().thunderHazeColor = v);
            slider("screen.ambientfog.weather.fog_night", 0.0, 1.0, () -> weather().fogNightColorDarkening, v -> weather().fogNightColorDarkening = (float) v);
            slider("screen.ambientfog.weather.haze_night", 0.0, 1.0, () -> weather().hazeNightColorDarkening, v -> weather().hazeNightColorDarkening = (float) v);
            slider("screen.ambientfog.weather.cloud_night", 0.0, 1.0, () -> weather().cloudNightColorDarkening, v -> weather().cloudNightColorDarkening = (float) v);
            // The return keeps tab 0 from also getting the rain/thunder profile sliders below.
            return;
        }
        // rain is false for tab 2 and for any higher index, so every such tab edits thunder.
        boolean rain = tab == 1;
        // profile(rain) is evaluated inside each lambda, so these sliders follow the override
        // switch just like the colour rows.
        slider("screen.ambientfog.weather.fog", 0.0, 1.0, () -> profile(rain).fog, v -> profile(rain).fog = (float) v);
        slider("screen.ambientfog.weather.sky", 0.0, 1.0, () -> profile(rain).sky, v -> profile(rain).sky = (float) v);
        slider("screen.ambientfog.weather.clouds", 0.0, 1.0, () -> profile(rain).clouds, v -> profile(rain).clouds = (float) v);
        slider("screen.ambientfog.weather.haze", 0.0, 1.0, () -> profile(rain).haze, v -> profile(rain).haze = (float) v);
        // Fog start and end share the 0 to 1000 range of the other distance sliders in this mod.
        slider("screen.ambientfog.weather.fog_start", 0.0, 1000.0, () -> profile(rain).fogStart, v -> profile(rain).fogStart = (float) v);
        slider("screen.ambientfog.weather.fog_end", 0.0, 1000.0, () -> profile(rain).fogEnd, v -> profile(rain).fogEnd = (float) v);
    }

    /** The settings being edited: the picked biome's override wins over the global ones. */
    private static WeatherSettings weather() {
        WeatherSettings override = biome().weatherOverride;
        return override != null ? override : cfg().weather;
    }

    /**
     * Both profiles are taken from the resolved settings, so a biome override also covers rain and
     * thunder darkening.
     */
    private static WeatherDarkeningProfile profile(boolean rain) {
        return rain ? weather().rain : weather().thunder;
    }

    @Override
    protected Component subtitle() {
        // The biome id is shown as a literal string, not a translation, and only while an override
        // exists.
        return biome().weatherOverride != null ? Component.literal(biomeId()) : Component.translatable("screen.ambientfog.weather.global");
    }

    @Override
    protected void markInstantApply() {
        // Only the weather key is marked; no sky, clouds or stars key is marked here.
        AtmosphericsClient.markInstantApply("weather");
        markBiomes();
    }
}
