/*
 * Turns a player and held stack into a model id through the geometry registry, and an id into its
 * definition through the item-model registry. Null or empty stacks and a null player produce no
 * id.
 */
package punchy.client.modelparts;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import punchy.client.model.ItemModelDefinition;
import punchy.client.model.ResourcePackGeoRegistry;
import punchy.client.model.ResourcePackItemModelRegistry;

final class SelectionStateMachine {
    void onResourcesReload() {
    }

    Identifier resolveModelId(ItemStack stack, Player player) {
        if (stack == null || stack.isEmpty() || player == null) {
            return null;
        }
        return ResourcePackGeoRegistry.getModelForTarget(stack, player);
    }

    ItemModelDefinition getItemModel(Identifier modelId) {
        return ResourcePackItemModelRegistry.getModel(modelId);
    }

    /**
     * Takes the highest emission among elements flagged for world light, e.g. elements with
     * emission 7 (world light) and 12 (no world light) give 7. An empty element list, an
     * unresolved id or a missing definition all give 0.
     */
    int getModelWorldEmission(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return 0;
        }
        Identifier modelId = resolveModelId(stack, player);
        if (modelId == null) {
            return 0;
        }
        ItemModelDefinition model = getItemModel(modelId);
        if (model == null) {
            return 0;
        }
        int max = 0;
        for (ItemModelDefinition.Element element : model.getElements()) {
            if (!element.hasWorldLight()) {
                continue;
            }
            max = Math.max(max, element.getLightEmission());
        }
        return max;
    }
}
