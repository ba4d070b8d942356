package com.quavolin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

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
        CLIENT.gameRenderer.renderLevel();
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
