package punchy.client.modelparts.util;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

public final class ModelPartMath {
    private ModelPartMath() {
    }

    /** The part's pose relative to its parent: offset, then Z, Y, X rotation, then scale. */
    public static Matrix4f getLocalMatrix(ModelPart part) {
        return new Matrix4f()
                .translate(part.x, part.y, part.z)
                .rotateZ(part.zRot)
                .rotateY(part.yRot)
                .rotateX(part.xRot)
                .scale(part.xScale, part.yScale, part.zScale);
    }
}
