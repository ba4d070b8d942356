/*
 * Lets outside code override how a model part is placed when it is rendered. Each part can hold an
 * explicit matrix. After the game's own translateAndRotate has pushed the part's translation,
 * rotation and scale onto the pose stack, the tail hook multiplies in a correction, so the net
 * transform becomes the explicit matrix instead. A separate direct pose base (position, rotation,
 * scale and a presence flag) is only stored, read and reset here through the TransformablePart
 * accessors. Clearing it restores zero position and rotation with identity scale.
 */
package punchy.mixin.client;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

import punchy.client.access.TransformablePart;

@Mixin(ModelPart.class)
public class ModelPartMixin implements TransformablePart {
    /**
     * Held by reference, not copied, so later edits to the caller's matrix object show up on the
     * next render. Null means no override, and the tail hook then leaves the vanilla transform
     * untouched.
     */
    @Unique
    private org.joml.Matrix4f punchy$explicitMatrix;

    // Direct pose base: position, rotation and scale values set from outside (scale defaults to 1).
    @Unique private boolean punchy$hasDirectPoseBase;
    @Unique private float punchy$directPoseBaseX, punchy$directPoseBaseY, punchy$directPoseBaseZ;
    @Unique private float punchy$directPoseBaseXRot, punchy$directPoseBaseYRot, punchy$directPoseBaseZRot;
    /**
     * Scale starts at 1 rather than 0 so that an unset base reads as identity scale;
     * clearDirectPoseBase restores the same defaults.
     */
    @Unique private float punchy$directPoseBaseXScale = 1.0f, punchy$directPoseBaseYScale = 1.0f, punchy$directPoseBaseZScale = 1.0f;

    @Override
    public void punchy$setExplicitTransform(org.joml.Matrix4f matrix) {
        this.punchy$explicitMatrix = matrix;
    }

    @Override
    public org.joml.Matrix4f punchy$getExplicitTransform() {
        return this.punchy$explicitMatrix;
    }

    @Override
    public void punchy$setDirectPoseBase(float x, float y, float z,
                                          float xRot, float yRot, float zRot,
                                          float xScale, float yScale, float zScale) {
        // Any call marks the base as present, even with all-zero values; only clearDirectPoseBase
        // turns the flag off again.
        this.punchy$hasDirectPoseBase = true;
        this.punchy$directPoseBaseX = x;
        this.punchy$directPoseBaseY = y;
        this.punchy$directPoseBaseZ = z;
        this.punchy$directPoseBaseXRot = xRot;
        this.punchy$directPoseBaseYRot = yRot;
        this.punchy$directPoseBaseZRot = zRot;
        this.punchy$directPoseBaseXScale = xScale;
        this.punchy$directPoseBaseYScale = yScale;
        this.punchy$directPoseBaseZScale = zScale;
    }

    @Override
    public boolean punchy$hasDirectPoseBase() {
        return this.punchy$hasDirectPoseBase;
    }

    @Override public float punchy$getDirectPoseBaseX() { return punchy$directPoseBaseX; }
    @Override public float punchy$getDirectPoseBaseY() { return punchy$directPoseBaseY; }
    @Override public float punchy$getDirectPoseBaseZ() { return punchy$directPoseBaseZ; }
    @Override public float punchy$getDirectPoseBaseXRot() { return punchy$directPoseBaseXRot; }
    @Override public float punchy$getDirectPoseBaseYRot() { return punchy$directPoseBaseYRot; }
    @Override public float punchy$getDirectPoseBaseZRot() { return punchy$directPoseBaseZRot; }
    @Override public float punchy$getDirectPoseBaseXScale() { return punchy$directPoseBaseXScale; }
    @Override public float punchy$getDirectPoseBaseYScale() { return punchy$directPoseBaseYScale; }
    @Override public float punchy$getDirectPoseBaseZScale() { return punchy$directPoseBaseZScale; }

    @Override
    public void punchy$clearDirectPoseBase() {
        this.punchy$hasDirectPoseBase = false;
        this.punchy$directPoseBaseX = 0.0f;
        this.punchy$directPoseBaseY = 0.0f;
        this.punchy$directPoseBaseZ = 0.0f;
        this.punchy$directPoseBaseXRot = 0.0f;
        this.punchy$directPoseBaseYRot = 0.0f;
        this.punchy$directPoseBaseZRot = 0.0f;
        this.punchy$directPoseBaseXScale = 1.0f;
        this.punchy$directPoseBaseYScale = 1.0f;
        this.punchy$directPoseBaseZScale = 1.0f;
    }

    // Replace translateAndRotate's transforms with the explicit matrix
    // by applying a correction transform at the TAIL of translateAndRotate().
    //
    // The correction transform accounts for rotation, translation and scale:
    //   correction = vanillaMatrix⁻¹ × explicitMatrix
    //
    // vanillaMatrix = Translation(x/16, y/16, z/16) × RotZ(zRot) × RotY(yRot) × RotX(xRot) × Scale(...)
    // This is the individual transforms from translateAndRotate.
    @Inject(method = "translateAndRotate", at = @At("TAIL"))
    private void punchy$applyExplicitTransformAtTail(com.mojang.blaze3d.vertex.PoseStack poseStack, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // With no explicit matrix nothing is added, so the part renders with the vanilla transform
        // alone.
        if (this.punchy$explicitMatrix == null) return;

        ModelPart self = (ModelPart) (Object) this;

        // Divide the translation component by 16 to match the units
        // used by translateAndRotate.
        org.joml.Matrix4f scaledMatrix = new org.joml.Matrix4f(punchy$explicitMatrix);
        // The copy leaves the stored matrix unchanged. Only the translation column is rescaled, so
        // a stored translation of (16, 8, 0) becomes (1, 0.5, 0) while rotation and scale stay as
        // given.
        org.joml.Vector3f trans = scaledMatrix.getTranslation(new org.joml.Vector3f());
        trans.div(16.0f);
        scaledMatrix.setTranslation(trans);

        // Compute vanilla translateAndRotate result
        org.joml.Matrix4f vanillaMatrix = new org.joml.Matrix4f().translate(self.x / 16.0F, self.y / 16.0F, self.z / 16.0F)
                                      .rotateZ(self.zRot).rotateY(self.yRot).rotateX(self.xRot)
                                      .scale(self.xScale, self.yScale, self.zScale);

        // The pose stack already holds P × vanillaMatrix, so multiplying by vanillaMatrix⁻¹ ×
        // scaledMatrix leaves P × scaledMatrix. The inverse is written into a fresh matrix, so
        // vanillaMatrix itself stays intact. The part's current x/y/z, rotations and scales are
        // read at render time, so the correction cancels whatever pose the model set this frame.
        org.joml.Matrix4f correction = vanillaMatrix.invert(new org.joml.Matrix4f()).mul(scaledMatrix);

        // Apply correction on top of the vanilla transform
        poseStack.mulPose(correction);
    }
}
