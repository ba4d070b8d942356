/*
 * Adds an animated offset and rotation to the first-person camera after Camera.alignWithEntity has
 * placed it on the entity. It runs only in first person, only when the camera entity is the
 * client's own LocalPlayer, and only while CameraAnimationState reports it is active. The offset
 * is given relative to the camera: it is rotated by the current camera rotation, then added to the
 * position through setPosition. The animation rotation is then multiplied onto the camera
 * rotation, and the forwards, up and left vectors are rebuilt so they match it.
 */
package punchy.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CameraAnimationState;

@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow
    @Final
    private static Vector3f FORWARDS;

    @Shadow
    @Final
    private static Vector3f UP;

    @Shadow
    @Final
    private static Vector3f LEFT;

    @Shadow
    private Vec3 position;

    @Shadow
    @Final
    private Quaternionf rotation;

    @Shadow
    @Final
    private Vector3f forwards;

    @Shadow
    @Final
    private Vector3f up;

    @Shadow
    @Final
    private Vector3f left;

    @Shadow
    private Entity entity;

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void punchy$applyCameraAnimation(float partialTicks, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Guards against a missing client or options before the camera type is read.
        if (mc == null || mc.options == null || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        if (!(this.entity instanceof LocalPlayer)) {
            return;
        }
        // Cameras following any other entity, or another player, are left as vanilla places them.
        if (mc.player != this.entity) {
            return;
        }
        if (!CameraAnimationState.isActive()) {
            return;
        }

        Vector3f viewOffset = CameraAnimationState.offset();
        // A zero-length offset skips the setPosition call entirely.
        if (viewOffset.lengthSquared() > 0.0f) {
            // JOML rotate changes viewOffset in place, turning the camera-relative offset into a
            // world-space offset.
            viewOffset.rotate(this.rotation);
            this.setPosition(this.position.add(viewOffset.x, viewOffset.y, viewOffset.z));
        }

        // Skip identity rotations; otherwise rebuild the camera axes from the combined rotation
        Quaternionf animRotation = CameraAnimationState.rotation();
        // Only w is compared with a tolerance; any nonzero x, y or z counts as a real rotation.
        if (Math.abs(animRotation.w - 1.0f) > 1.0E-4f || animRotation.x != 0.0f || animRotation.y != 0.0f || animRotation.z != 0.0f) {
            // Multiplying on the right applies the animation in the camera's own frame, after its
            // yaw and pitch.
            Quaternionf combined = new Quaternionf(this.rotation).mul(animRotation);
            this.rotation.set(combined);
            // Each axis is rebuilt from the constant base vectors rather than from its old value,
            // so rotations do not pile up from frame to frame.
            this.forwards.set(FORWARDS).rotate(this.rotation);
            this.up.set(UP).rotate(this.rotation);
            this.left.set(LEFT).rotate(this.rotation);
        }
    }
}
