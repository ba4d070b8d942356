/*
 * Reports whether a block position lies in a desert, savanna or badlands biome, including their
 * listed variants. It returns false for a null world or position.
 */
package com.briletro.atmospherics.util;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public final class DryStormBiomes {
    private DryStormBiomes() {
    }

    public static boolean isAt(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        // The checks stop at the first biome key that matches.
        return biomeMatches(world, pos, Biomes.DESERT)
                || biomeMatches(world, pos, Biomes.SAVANNA)
                || biomeMatches(world, pos, Biomes.SAVANNA_PLATEAU)
                || biomeMatches(world, pos, Biomes.WINDSWEPT_SAVANNA)
                || biomeMatches(world, pos, Biomes.BADLANDS)
                || biomeMatches(world, pos, Biomes.ERODED_BADLANDS)
                || biomeMatches(world, pos, Biomes.WOODED_BADLANDS);
    }

    private static boolean biomeMatches(ClientLevel world, BlockPos pos, ResourceKey<Biome> biome) {
        return world.getBiome(pos).is(biome);
    }
}
