/*
 * Routes every client-side ModelParts call through one eagerly created singleton that owns the
 * four stage objects: resource reload loads geometry and item-model registries, selection maps a
 * held stack to a model id and definition, animation advances per tick, and render draws the
 * custom item. Every public method checks the config switch on each call, so flipping it takes
 * effect at once and each method then returns a neutral result (null, false or 0) instead of
 * touching any stage. While the switch is on at reload time nothing is loaded, and registries stay
 * as they were until the next reload.
 */
package punchy.client.modelparts;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import punchy.client.model.ItemModelDefinition;
import punchy.config.PunchyConfig;

/**
 * Facade for the ModelParts update flow, split into stage state machines for
 * resource-reload -> selection -> animation -> render.
 */
public final class ModelPartsSystem {
    private static final ModelPartsSystem INSTANCE = new ModelPartsSystem();

    private final ResourceStateMachine resources = new ResourceStateMachine();
    private final SelectionStateMachine selection = new SelectionStateMachine();
    private final AnimationStateMachine animation = new AnimationStateMachine();
    private final RenderStateMachine render = new RenderStateMachine();

    private ModelPartsSystem() {
    }

    public static ModelPartsSystem get() {
        return INSTANCE;
    }

    public void onResourceReload(ResourceManager manager) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return;
        }
        resources.load(manager);
        selection.onResourcesReload();
    }

    public void tick(Minecraft client) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return;
        }
        animation.tick(client);
    }

    /**
     * Callers typically resolve the id here first and then pass it to getItemModel to fetch the
     * definition.
     */
    public Identifier resolveItemModelId(ItemStack stack, Player player) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return null;
        }
        return selection.resolveModelId(stack, player);
    }

    public ItemModelDefinition getItemModel(Identifier modelId) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return null;
        }
        return selection.getItemModel(modelId);
    }

    /**
     * Returns false when the switch is off, otherwise whatever the custom renderer reports, so a
     * false result leaves drawing the item to the caller.
     */
    public boolean tryRenderItem(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector buffer, int packedLight, float partialTicks, boolean applyDisplay) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        return render.tryRenderItem(stack, player, arm, poseStack, buffer, packedLight, partialTicks, applyDisplay);
    }

    /**
     * Yields the brightest world-light emission of the held model, or 0 when disabled or nothing
     * matches.
     */
    public int getModelWorldEmission(Player player, ItemStack stack) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return 0;
        }
        return selection.getModelWorldEmission(player, stack);
    }
}
