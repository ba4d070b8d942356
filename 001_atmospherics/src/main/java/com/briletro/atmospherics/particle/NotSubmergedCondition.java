/*
 * Passes only when a main camera exists and the fluid it sits in reports fog type NONE, so
 * emitters stay idle while the view is inside a fluid.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.Camera;
import net.minecraft.world.level.material.FogType;

public enum NotSubmergedCondition implements SpawnContextCondition {
    INSTANCE;

    @Override
    public boolean test(EmitterContext context) {
        // A missing game renderer counts as having no camera, which fails the test.
        Camera camera = context.client().gameRenderer == null ? null : context.client().gameRenderer.getMainCamera();
        return camera != null && camera.getFluidInCamera() == FogType.NONE;
    }
}
