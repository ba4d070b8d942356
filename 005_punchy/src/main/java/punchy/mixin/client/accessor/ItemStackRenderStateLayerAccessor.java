/*
 * Opens an item stack's per-layer render state so callers can read its quads, tint layers, foil
 * type, block-light flag, particle material and extents. Only the item transform can also be
 * replaced; every other member is a getter.
 */
package punchy.mixin.client.accessor;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to the raw quads, tint indices and bake data of a {@code LayerRenderState}.
 */
@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface ItemStackRenderStateLayerAccessor {
    @Accessor("foilType")
    ItemStackRenderState.FoilType punchy$getFoilType();

    @Accessor("quads")
    List<BakedQuad> punchy$getQuads();

    /**
     * Tint layer indices are held as primitive ints in a fastutil IntList.
     */
    @Accessor("tintLayers")
    IntList punchy$getTintLayers();

    @Accessor("itemTransform")
    ItemTransform punchy$getItemTransform();

    /**
     * Writes the same field the getter above reads, so later reads return the new transform.
     */
    @Accessor("itemTransform")
    void punchy$setItemTransform(ItemTransform itemTransform);

    @Accessor("usesBlockLight")
    boolean punchy$usesBlockLight();

    @Accessor("particleMaterial")
    Material.Baked punchy$getParticleMaterial();

    /**
     * Extents sit behind a Supplier; callers must call get() to obtain the vector array.
     */
    @Accessor("extents")
    Supplier<Vector3fc[]> punchy$getExtents();
}
