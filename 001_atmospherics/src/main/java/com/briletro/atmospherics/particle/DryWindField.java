package com.briletro.atmospherics.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public final class DryWindField {
    private static final float BASE_STRENGTH = 0.42F;
    private static final int TRANSITION_START_Y = 50;
    private static final int TRANSITION_DISTANCE = 40;

    private DryWindField() {
    }

    public static Vec3 wind(ClientLevel world, double x, double y, double z) {
        long timeBucket = world.getGameTime() / 200L;
        double dirAngle = Math.sin(timeBucket * 0.37D) * 0.6D;
        double multiplier = yLevelWindMultiplier(y);
        double windX = Math.cos(dirAngle) * BASE_STRENGTH * multiplier;
        double windZ = Math.sin(dirAngle) * BASE_STRENGTH * multiplier;
        return new Vec3(windX, 0.0D, windZ);
    }

    /**
     * Returns the wind multiplier for sand/dust particles at the given Y altitude.
     * At or below Y=50 the multiplier is 1.0. Above 50 it grows linearly,
     * reaching 1.7× at Y=90.
     */
    public static float yLevelWindMultiplier(double y) {
        if (y <= 50.0D) return 1.0F;
        float t = (float) Math.min(1.0D, (y - 50.0D) / 40.0D);
        return 1.0F + t * 0.7F;
    }
}
