/*
 * Lets code read a BoatItem's private entity type by casting the item to this mixin interface.
 */
package punchy.mixin.client.accessor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BoatItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BoatItem.class)
public interface BoatItemAccessor {
    /**
     * Only a getter is declared, so the field can't be changed through this interface.
     */
    @Accessor("entityType")
    EntityType<?> punchy$getEntityType();
}
