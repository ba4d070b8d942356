package com.briletro.atmospherics.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.RandomSource;

/** Per-tick context passed to all emitters. */
public record EmitterContext(
        Minecraft client,
        ClientLevel world,
        LocalPlayer player,
        RandomSource random,
        float rain
) {}
