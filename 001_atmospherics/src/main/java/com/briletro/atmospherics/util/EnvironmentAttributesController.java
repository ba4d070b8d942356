/*
 * Installs a replacement environment attribute system on the client level. Through it, fog colour,
 * fog start and end distance, sky colour and sunrise/sunset colour are passed to
 * AtmosphericEnvironmentVisuals. tick() compares the level's current system with the one last
 * built for that level and rebuilds whenever they differ. A rebuild happens for a new level or
 * after anything else replaced the system. Built systems are kept in a WeakHashMap keyed by level.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.mixin.accessor.ClientWorldAccessor;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;

public final class EnvironmentAttributesController {
    private static final WeakHashMap<ClientLevel, EnvironmentAttributeSystem> customSystems = new WeakHashMap<>();

    private EnvironmentAttributesController() {
    }

    public static void tick(Minecraft client) {
        if (client == null || client.level == null) {
            return;
        }

        ClientLevel world = client.level;
        ClientWorldAccessor accessor = (ClientWorldAccessor) world;
        EnvironmentAttributeSystem current = accessor.ambientfog$getEnvironmentAttributeAccess();
        EnvironmentAttributeSystem custom = customSystems.get(world);
        // This is an identity check, so the default system or any other replacement counts as
        // stale and is rebuilt.
        if (custom != null && current == custom) {
            return;
        }

        EnvironmentAttributeSystem rebuilt = build(world, accessor);
        accessor.ambientfog$setEnvironmentAttributeAccess(rebuilt);
        customSystems.put(world, rebuilt);
    }

    private static EnvironmentAttributeSystem build(ClientLevel world, ClientWorldAccessor accessor) {
        EnvironmentAttributeSystem.Builder builder = EnvironmentAttributeSystem.builder();
        // Registers the level's own client-side attributes on the builder before the custom
        // positional layers are added.
        accessor.ambientfog$callAddClientSideAttributes(builder);
        // Each layer casts the incoming value to the attribute's type and passes it, with the
        // level and position, to AtmosphericEnvironmentVisuals; the weights argument is not used.
        builder.addPositionalLayer(
                EnvironmentAttributes.FOG_COLOR,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getFogColor(world, pos, (Integer) original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.FOG_START_DISTANCE,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getFogStart(world, pos, (Float) original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.FOG_END_DISTANCE,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getFogEnd(world, pos, (Float) original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.SKY_COLOR,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getSkyColor(world, pos, (Integer) original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.SUNRISE_SUNSET_COLOR,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getSunriseSunsetColor(world, pos, (Integer) original)
        );
        return builder.build();
    }
}
