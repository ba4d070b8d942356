/*
 * Reports whether an Iris shader pack is in use, reaching Iris only through reflection. The lookup
 * runs once; after that, each call invokes isShaderPackInUse. When Iris is absent or any
 * reflective step fails, the answer is false.
 */
package com.quavolin.client.compat;

import com.quavolin.BloomMod;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

public final class IrisCompat {
    private static final String IRIS_API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";

    /**
     * resolve sets this before trying the lookup, so a failed lookup is not retried on later
     * calls.
     */
    private static boolean resolved;
    private static Object irisApi;
    private static Method shaderPackInUse;

    private IrisCompat() {
    }

    // Shine's own post effects stay off while an Iris shader pack draws the world.
    public static boolean shouldDisableBloom() {
        if (!resolved) {
            resolve();
        }
        if (irisApi == null) {
            return false;
        }
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false.
            return Boolean.TRUE.equals(shaderPackInUse.invoke(irisApi));
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    // Iris is optional, so its API is looked up reflectively once.
    private static void resolve() {
        resolved = true;
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return;
        }
        try {
            Class<?> apiClass = Class.forName(IRIS_API_CLASS);
            irisApi = apiClass.getMethod("getInstance").invoke(null);
            shaderPackInUse = apiClass.getMethod("isShaderPackInUse");
        } catch (ReflectiveOperationException | LinkageError exception) {
            irisApi = null;
            BloomMod.LOGGER.warn("Iris is loaded but its API could not be read; Shine effects stay on.", exception);
        }
    }
}
