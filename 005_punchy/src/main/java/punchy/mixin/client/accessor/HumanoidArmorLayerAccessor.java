/*
 * Exposes three private fields of a humanoid armor layer: its adult and baby armor model sets and
 * the equipment renderer it draws with. The renderer returned here can itself be cast to
 * EquipmentLayerRendererAccessor to reach its asset manager.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(HumanoidArmorLayer.class)
public interface HumanoidArmorLayerAccessor {
    /**
     * The wildcard type parameter leaves the render state type of the model set unspecified.
     */
    @Accessor("modelSet")
    ArmorModelSet<?> punchy$getModelSet();

    /**
     * A separate model set kept by the layer for baby entities.
     */
    @Accessor("babyModelSet")
    ArmorModelSet<?> punchy$getBabyModelSet();

    @Accessor("equipmentRenderer")
    EquipmentLayerRenderer punchy$getEquipmentRenderer();
}
