/*
 * Passes when the biome at a block position matches any of a fixed set of biome keys; the
 * context-based test delegates to the world-based overload, which can also be called directly.
 */
package com.briletro.atmospherics.particle;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public final class BiomeIsCondition implements SpawnPositionCondition {

    private final List<ResourceKey<Biome>> biomeKeys;

    @SafeVarargs
    public BiomeIsCondition(ResourceKey<Biome>... biomeKeys) {
        // List.of gives an unmodifiable list and throws NullPointerException if any key is null.
        this.biomeKeys = List.of(biomeKeys);
    }

    @Override
    public boolean test(EmitterContext context, BlockPos pos) {
        return test(pos, context.world());
    }

    public boolean test(BlockPos pos, ClientLevel world) {
        // With no keys the loop never runs and the test always fails.
        for (ResourceKey<Biome> biomeKey : biomeKeys) {
            if (world.getBiome(pos).is(biomeKey)) {
                return true;
            }
        }

        return false;
    }
}
