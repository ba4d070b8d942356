/*
 * Builds the rows of a four-tab settings page for the sky, the clouds and two story-cloud layers.
 * Each row pairs a translation key with a getter and a setter lambda over the object returned by
 * the inherited cfg(), so rows read and write the config directly. On the story tabs, addRows also
 * fetches the current story-cloud shader conflict, and subtitle turns it into a red warning line.
 * The stars get only an on/off switch here; the rest of their settings open in a StarsConfigScreen
 * that has this page as its parent. markInstantApply marks the sky, clouds and stars keys, then
 * calls markBiomes.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.util.ShaderConflictDetector;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Sky, clouds and story clouds, the stars switch and the way to the stars screen. */
public final class SkyConfigScreen extends ConfigPageScreen {
    /**
     * Written by addRows and read by subtitle. subtitle shows a warning only while this is
     * non-null.
     */
    private ShaderConflictDetector.ShaderConflict storyCloudConflict;

    /**
     * The four tab keys match addRows' cases: 0 is the sky, 1 the clouds, 2 the first story layer,
     * and any index from 3 up the second story layer.
     */
    public SkyConfigScreen(Screen parent) {
        super("screen.ambientfog.sky.title", parent, "sky",
                "screen.ambientfog.sky.tab.sky", "screen.ambientfog.sky.tab.clouds",
                "screen.ambientfog.sky.tab.story", "screen.ambientfog.sky.tab.story_second");
    }

    @Override
    protected void addRows(int tab) {
        // Only tab 2 and the default case look the conflict up. Tabs 0 and 1 reset it to null, so
        // a warning fetched on a story tab is dropped when the user goes back to the sky or clouds
        // tab.
        storyCloudConflict = tab >= 2 ? AtmosphericsClient.getStoryCloudConflict() : null;
        // The default branch catches every index from 3 upward, not just 3.
        switch (tab) {
            case 0 -> {
                toggle("screen.ambientfog.sky.enabled", () -> cfg().sky.enabled, v -> cfg().sky.enabled = v);
                toggle("screen.ambientfog.sky.night_sky", () -> cfg().sky.renderNightSky, v -> cfg().sky.renderNightSky = v);
                slider("screen.ambientfog.sky.tint", 0.0, 1.0, () -> cfg().sky.tintStrength, v -> cfg().sky.tintStrength = (float) v);
                slider("screen.ambientfog.sky.night_darkening", 0.0, 1.0, () -> cfg().sky.nightDarkening, v -> cfg().sky.nightDarkening = (float) v);
                // Fog blend strength runs from 0 to 1000, unlike the 0 to 1 tint and darkening
                // sliders around it.
                slider("screen.ambientfog.sky.fog_blend", 0.0, 1000.0, () -> cfg().sky.fogBlendStrength, v -> cfg().sky.fogBlendStrength = (float) v);
                slider("screen.ambientfog.sky.horizon", 0.0, 4.0, () -> cfg().sky.fogBlendHorizon, v -> cfg().sky.fogBlendHorizon = (float) v);
                // The horizon radius has a lower bound of 0.25 rather than 0, so the slider cannot
                // reach zero.
                slider("screen.ambientfog.sky.horizon_radius", 0.25, 4.0, () -> cfg().sky.fogBlendHorizonRadius, v -> cfg().sky.fogBlendHorizonRadius = (float) v);
                slider("screen.ambientfog.sky.horizon_gradient", 0.0, 2.0, () -> cfg().sky.fogBlendHorizonGradient, v -> cfg().sky.fogBlendHorizonGradient = (float) v);
                // This is the only signed range on the tab, from -50 to 50.
                slider("screen.ambientfog.sky.horizon_shift", -50.0, 50.0, () -> cfg().sky.fogBlendHorizonShift, v -> cfg().sky.fogBlendHorizonShift = (float) v);
                // disableTwilightRing, skyTime and removeSkyInVoid sit on the config root, not
                // under cfg().sky, even though they appear on the sky tab.
                toggle("screen.ambientfog.sky.disable_twilight_ring", () -> cfg().disableTwilightRing, v -> cfg().disableTwilightRing = v);
                // Unlike every other row, this one passes only a getter for cfg().skyTime and no
                // setter lambda.
                window("screen.ambientfog.sky.time", () -> cfg().skyTime);
                toggle("screen.ambientfog.sky.remove_void", () -> cfg().removeSkyInVoid, v -> cfg().removeSkyInVoid = v);
                toggle("screen.ambientfog.sky.stars", () -> cfg().stars.enabled, v -> cfg().stars.enabled = v);
                // The stars page is opened with this screen as its parent.
                button("screen.ambientfog.stars.title", b -> open(new StarsConfigScreen(this)));
            }
            case 1 -> {
                toggle("screen.ambientfog.clouds.enabled", () -> cfg().clouds.enabled, v -> cfg().clouds.enabled = v);
                toggle("screen.ambientfog.clouds.night", () -> cfg().clouds.renderNightClouds, v -> cfg().clouds.renderNightClouds = v);
                toggle("screen.ambientfog.clouds.vanilla_shading", () -> cfg().clouds.vanillaShading, v -> cfg().clouds.vanillaShading = v);
                // This switch is next to the clouds' horizon slider below, which has the same 0 to
                // 1000 range as the sky's fog blend.
                toggle("screen.ambientfog.clouds.auto_horizon", () -> cfg().clouds.autoHorizonFogBlend, v -> cfg().clouds.autoHorizonFogBlend = v);
                slider("screen.ambientfog.clouds.distance", 0.0, 1.0, () -> cfg().clouds.renderDistanceScale, v -> cfg().clouds.renderDistanceScale = (float) v);
                slider("screen.ambientfog.clouds.tint", 0.0, 1.0, () -> cfg().clouds.tintStrength, v -> cfg().clouds.tintStrength = (float) v);
                slider("screen.ambientfog.clouds.fog_mix", 0.0, 1.0, () -> cfg().clouds.fogColorMixStrength, v -> cfg().clouds.fogColorMixStrength = (float) v);
                slider("screen.ambientfog.clouds.night_darkening", 0.0, 1.0, () -> cfg().clouds.nightDarkening, v -> cfg().clouds.nightDarkening = (float) v);
                slider("screen.ambientfog.clouds.horizon", 0.0, 1000.0, () -> cfg().clouds.horizonFogBlend, v -> cfg().clouds.horizonFogBlend = (float) v);
            }
            case 2 -> {
                // Turning story clouds on or off also requests fresh diagnostics, so the conflict
                // check runs again after the change.
                toggle("screen.ambientfog.story.enabled", () -> cfg().clouds.storeModeCloud, v -> {
                    cfg().clouds.storeModeCloud = v;
                    AtmosphericsClient.requestStoryCloudDiagnostics();
                });
                // The conflict count goes into the label as a translation argument and is read
                // only when this row is built. A click reloads client resources, requests
                // diagnostics, and then calls init() as the last step.
                button(Component.translatable("screen.ambientfog.story.reload", ShaderConflictDetector.getConflictCount()), b -> {
                    AtmosphericsClient.reloadClientResources();
                    AtmosphericsClient.requestStoryCloudDiagnostics();
                    init();
                });
                // The layer height ranges from -64 to 512. Both fade sliders below stop at 0.95
                // rather than 1.0.
                slider("screen.ambientfog.story.height", 0.5, 8.0, () -> cfg().clouds.storeModeCloudHeight, v -> cfg().clouds.storeModeCloudHeight = (float) v);
                slider("screen.ambientfog.story.layer", -64.0, 512.0, () -> cfg().clouds.storeModeCloudLayerHeight, v -> cfg().clouds.storeModeCloudLayerHeight = (float) v);
                slider("screen.ambientfog.story.opacity", 0.0, 1.0, () -> cfg().clouds.storeModeCloudOpacity, v -> cfg().clouds.storeModeCloudOpacity = (float) v);
                slider("screen.ambientfog.story.speed", 0.0, 10.0, () -> cfg().clouds.storeModeCloudSpeed, v -> cfg().clouds.storeModeCloudSpeed = (float) v);
                slider("screen.ambientfog.story.width", 0.5, 3.0, () -> cfg().clouds.storeModeCloudWidth, v -> cfg().clouds.storeModeCloudWidth = (float) v);
                slider("screen.ambientfog.story.length", 0.5, 3.0, () -> cfg().clouds.storeModeCloudLength, v -> cfg().clouds.storeModeCloudLength = (float) v);
                slider("screen.ambientfog.story.fade", 0.0, 0.95, () -> cfg().clouds.storeModeCloudFade, v -> cfg().clouds.storeModeCloudFade = (float) v);
                slider("screen.ambientfog.story.top_fade", 0.0, 0.95, () -> cfg().clouds.storeModeCloudTopFade, v -> cfg().clouds.storeModeCloudTopFade = (float) v);
            }
            default -> {
                // This mirrors tab 2 field for field on the secondStoreModeCloud* fields, using
                // the same keys and ranges. It has no reload button, and its switch does not
                // request diagnostics.
                toggle("screen.ambientfog.story.second", () -> cfg().clouds.secondStoreModeCloud, v -> cfg().clouds.secondStoreModeCloud = v);
                slider("screen.ambientfog.story.height", 0.5, 8.0, () -> cfg().clouds.secondStoreModeCloudHeight, v -> cfg().clouds.secondStoreModeCloudHeight = (float) v);
                slider("screen.ambientfog.story.layer", -64.0, 512.0, () -> cfg().clouds.secondStoreModeCloudLayerHeight, v -> cfg().clouds.secondStoreModeCloudLayerHeight = (float) v);
                slider("screen.ambientfog.story.opacity", 0.0, 1.0, () -> cfg().clouds.secondStoreModeCloudOpacity, v -> cfg().clouds.secondStoreModeCloudOpacity = (float) v);
                slider("screen.ambientfog.story.speed", 0.0, 10.0, () -> cfg().clouds.secondStoreModeCloudSpeed, v -> cfg().clouds.secondStoreModeCloudSpeed = (float) v);
                slider("screen.ambientfog.story.width", 0.5, 3.0, () -> cfg().clouds.secondStoreModeCloudWidth, v -> cfg().clouds.secondStoreModeCloudWidth = (float) v);
                slider("screen.ambientfog.story.length", 0.5, 3.0, () -> cfg().clouds.secondStoreModeCloudLength, v -> cfg().clouds.secondStoreModeCloudLength = (float) v);
                slider("screen.ambientfog.story.fade", 0.0, 0.95, () -> cfg().clouds.secondStoreModeCloudFade, v -> cfg().clouds.secondStoreModeCloudFade = (float) v);
                slider("screen.ambientfog.story.top_fade", 0.0, 0.95, () -> cfg().clouds.secondStoreModeCloudTopFade, v -> cfg().clouds.secondStoreModeCloudTopFade = (float) v);
            }
        }
    }

    /**
     * Returns null when there is no conflict. Otherwise the warning gets the conflict's feature
     * label and name as arguments and is coloured 0xFF5555.
     */
    @Override
    protected Component subtitle() {
        // A resource pack or mod that replaces the story-cloud shaders
        return storyCloudConflict == null ? null : Component.translatable("screen.ambientfog.story.conflict",
                ShaderConflictDetector.featureLabel(storyCloudConflict.feature()), storyCloudConflict.name()).withColor(0xFF5555);
    }

    @Override
    protected void markInstantApply() {
        // The three keys cover everything this page edits, including the stars switch on tab 0.
        AtmosphericsClient.markInstantApply("sky");
        AtmosphericsClient.markInstantApply("clouds");
        AtmosphericsClient.markInstantApply("stars");
        markBiomes();
    }
}
