/*
 * Exposes ClientLevel's private method for adding environment-attribute layers, and its
 * environmentAttributes field, through Mixin-generated accessors so other code can read, rebuild
 * and replace the level's attribute system.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ClientLevel.class)
public interface ClientWorldAccessor {
    @Invoker("addEnvironmentAttributeLayers")
    EnvironmentAttributeSystem.Builder ambientfog$callAddClientSideAttributes(EnvironmentAttributeSystem.Builder defaults);

    @Accessor("environmentAttributes")
    EnvironmentAttributeSystem ambientfog$getEnvironmentAttributeAccess();

    @Mutable
    @Accessor("environmentAttributes")
    void ambientfog$setEnvironmentAttributeAccess(EnvironmentAttributeSystem access);
}
