/*
 * Mixin accessor that lets callers cast a Display to this interface and invoke its
 * setBrightnessOverride method.
 */
package com.torrato.freshblocksanimation.mixin;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayAccessor {

    @Invoker("setBrightnessOverride")
    void freshBlocksAnimation$setBrightnessOverride(Brightness brightness);
}
