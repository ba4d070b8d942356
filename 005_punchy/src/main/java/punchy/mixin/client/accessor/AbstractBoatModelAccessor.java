/*
 * Mixin fills in both methods, so other code can reach the paddle ModelParts that the boat model
 * keeps private.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.object.boat.AbstractBoatModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the paddles of vanilla's boat model. */
@Mixin(AbstractBoatModel.class)
public interface AbstractBoatModelAccessor {
    /**
     * Returns the model's own part, so posing it changes what the model draws.
     */
    @Accessor("leftPaddle")
    ModelPart punchy$getLeftPaddle();

    @Accessor("rightPaddle")
    ModelPart punchy$getRightPaddle();
}
