package punchy.client.modelparts.util;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

import punchy.client.render.PunchyThirdPersonAnimator;

public final class ModelPartMath {
    private ModelPartMath() {
    }

    /** The part's pose relative to its parent: offset, then Z, Y, X rotation, then scale. */
    public static Matrix4f getLocalMatrix(ModelPart part) {
        return PunchyThirdPersonAnimator.getVanillaBaseMatrix(part);
    }
}
