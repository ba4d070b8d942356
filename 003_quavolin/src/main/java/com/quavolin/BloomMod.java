/*
 * Client entry point and Mod Menu hook for the mod. onInitializeClient plans the upgrade
 * migration, loads five configs, applies the plan, and then wires the rendering hooks. START_MAIN
 * prepares the rim-light mask and the visible coloured lights; END_MAIN draws the rim light and
 * then bloom. A resource reload listener refreshes the resource-pack defaults, and each chunk load
 * notifies the coloured-light renderer. On title screens, the upgrade notice is drawn and gets the
 * first chance to handle clicks.
 */
package com.quavolin;

import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.coloredlight.ColoredLightRenderer;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.config.BloomMaskConfig;
import com.quavolin.client.config.ShineConfigScreen;
import com.quavolin.client.migration.ShineUpgradeMigration;
import com.quavolin.client.migration.ShineUpgradeNotice;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.resource.ShineResourceDefaults;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.render.RimLightMaskRenderer;
import com.quavolin.client.rimlight.render.RimLightRenderer;
import com.quavolin.client.shading.ShadingConfigManager;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloomMod implements ClientModInitializer, ModMenuApi {
    /**
     * A shared logger named "shine". IrisCompat, for example, uses it to warn when the Iris API
     * cannot be read.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("shine");

    @Override
    public void onInitializeClient() {
        // Planned before any config loads: loading writes rimlight.json, which would mark the setup as 2.x.
        ShineUpgradeMigration.MigrationPlan plan = ShineUpgradeMigration.prepare();
        BloomConfig.load();
        BloomMaskConfig.load();
        RimLightConfigManager.init();
        ColoredLightConfigManager.load();
        ShadingConfigManager.load();
        // The plan is applied only after all five configs have loaded.
        ShineUpgradeMigration.applyAfterConfigLoad(plan);

        // The renderer is initialised after the configs it reads have loaded.
        RimLightRenderer.init();
        // On every client resource reload, ShineResourceDefaults is reloaded.
        // ColoredLightConfigManager compares ShineResourceDefaults.version() and merges new pack
        // lights lazily.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public Identifier getFabricId() {
                // The shine:resource_defaults id names this listener to Fabric.
                return Identifier.fromNamespaceAndPath("shine", "resource_defaults");
            }

            @Override
            public void onResourceManagerReload(ResourceManager resourceManager) {
                ShineResourceDefaults.reload(resourceManager);
            }
        });

        // Both steps run before anything registered at END_MAIN.
        LevelRenderEvents.START_MAIN.register(context -> {
            RimLightMaskRenderer.prepareIfEnabled();
            ColoredLightRenderer.updateVisibleLights(context);
        });
        // Rim light first, so its edges glow too.
        LevelRenderEvents.END_MAIN.register(context -> {
            RimLightRenderer.renderIfEnabled(context);
            BloomPostProcessor.renderIfEnabled(context);
        });
        // The level and chunk arguments are ignored; the renderer is only told that a chunk
        // loaded.
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> ColoredLightRenderer.onChunkLoaded());

        // The 1.x upgrade notice sits on the title screen; a click it takes does not reach the screen.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof TitleScreen) {
                // Registered again on each title-screen init, so the notice is drawn after the
                // screen's own content.
                ScreenEvents.afterExtract(screen).register((s, graphics, mouseX, mouseY, tickDelta) -> ShineUpgradeNotice.render(s, graphics, mouseX, mouseY));
                // When ShineUpgradeNotice.mouseClicked returns true, the negation gives false, and
                // Fabric withholds the click.
                ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> !ShineUpgradeNotice.mouseClicked(s, event));
            }
        });
    }

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu receives ShineConfigScreen.create as the factory and calls it with the parent
        // screen.
        return ShineConfigScreen::create;
    }
}
