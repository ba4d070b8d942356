package punchy.mixin.client.accessor;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private {@code Player.fishing} field (the cast fishing hook). */
@Mixin(Player.class)
public interface PlayerFishingAccessor {
    /**
     * The punchy$ prefix keeps this generated getter from clashing with other mods' methods on
     * Player.
     */
    @Accessor("fishing")
    FishingHook punchy$getFishing();
}
