/*
 * Gives read access to the equipment asset manager that an EquipmentLayerRenderer holds privately,
 * once the renderer is cast to this interface.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.resources.model.EquipmentAssetManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EquipmentLayerRenderer.class)
public interface EquipmentLayerRendererAccessor {
    /**
     * Read-only; no setter is generated for this field.
     */
    @Accessor("equipmentAssets")
    EquipmentAssetManager punchy$getEquipmentAssets();
}
