package com.quavolin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** The host's part for the tests, as the start does it: starting the mods, a world, frames, clicks on the open screen. */
final class ShineHost {
    static final Minecraft CLIENT = Minecraft.getInstance();

    private ShineHost() {
    }

    /** Starts the mods with that game directory (the config classes read it when they first load), then reloads resources. */
    static void start(Path gameDir) {
        System.setProperty("standin.gameDir", gameDir.toString());
        FabricLoader.getInstance().launch();
        CLIENT.reloadResourcePacks();
    }

    static ClientLevel join() {
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level);
        player.setPos(0.5D, 64.0D, 0.5D);
        level.addEntity(player);
        CLIENT.level = level;
        CLIENT.player = player;
        return level;
    }

    /** One frame: the level-render events in the game's order, with the camera at the player's eyes. */
    static void frame() {
        RenderTarget main = CLIENT.getMainRenderTarget();
        float far = CLIENT.options.getEffectiveRenderDistance() * 16.0F;
        CLIENT.gameRenderer.getMainCamera().setup(CLIENT.player.getEyePosition(), CLIENT.player.getYRot(), CLIENT.player.getXRot(),
                (float) main.width / main.height, far);
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = CLIENT.gameRenderer.getMainCamera().position();
        state.cameraRenderState.depthFar = far;
        state.cameraRenderState.cullFrustum = CLIENT.gameRenderer.getMainCamera().getCapturedFrustum();
        PoseStack poseStack = new PoseStack();
        LevelRenderContext context = new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return state;
            }

            @Override
            public PoseStack poseStack() {
                return poseStack;
            }
        };
        LevelRenderEvents.START_MAIN.invoker().startMain(() -> state);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().render(context);
        LevelRenderEvents.END_MAIN.invoker().render(context);
    }

    /** Draws the open screen once, as every frame does. */
    static void draw() {
        CLIENT.screen.extractFrame(new GuiGraphicsExtractor(), -1, -1, 1.0F);
    }

    static AbstractWidget widget(String label) {
        return CLIENT.screen.children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }

    /** Clicks the middle of the first widget of the open screen whose label starts so. */
    static void click(String label) {
        AbstractWidget widget = widget(label);
        widget.onClick(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D);
    }

    static JsonObject json(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
