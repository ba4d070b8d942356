/*
 * Lets an item report a light emission level and light color for the player holding it.
 */
package punchy.compat.iris;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public interface IrisItemLightProviderCompat {
    int getLightEmission(Player player, ItemStack stack);

    Vector3f getLightColor(Player player, ItemStack stack);
}
