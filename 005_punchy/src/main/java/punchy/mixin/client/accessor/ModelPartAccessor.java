/*
 * Exposes a ModelPart's own cubes and its named child parts, letting callers walk a model tree
 * part by part.
 */
package punchy.mixin.client.accessor;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartAccessor {
    @Accessor("cubes")
    List<ModelPart.Cube> punchy$getCubes();

    /**
     * Children are keyed by part name; recursing through this map reaches every nested part.
     */
    @Accessor("children")
    Map<String, ModelPart> punchy$getChildren();
}
