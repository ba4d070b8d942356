/*
 * Injects SkinLayers 3D sleeve meshes into a player model's sleeve parts, using the mod's
 * first-person offsets, for first-person arm rendering. All access goes through reflection.
 * ensureReflection resolves every needed class, method and constant once, and any failure is
 * cached as a permanent off switch. applyFirstPersonSleeves first clears both sleeves. It then has
 * the mod set up its 3D layers for the player and injects each requested, config-enabled arm mesh,
 * picking the slim or wide offset. Reflective errors are swallowed, leaving sleeves cleared or
 * partly injected.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;

import punchy.platform.Services;

/**
 * Integration with the SkinLayers 3D mod.
 *
 * Uses SkinLayers' own FIRSTPERSON_* OffsetProvider constants to inject sleeve
 * meshes at runtime, like SkinLayers' first-person mode.
 */
public final class SkinLayersCompat {
    private static final String MOD_ID = "skinlayers3d";

    private static boolean checkedAvailability;
    private static boolean available;

    /**
     * Together these form three states: untried (both false), ready, or failed. In the failed
     * state, no reflection is attempted again.
     */
    private static boolean reflectionReady;
    private static boolean reflectionFailed;

    private static Class<?> playerSettingsClass;
    private static Class<?> modelPartInjectorClass;
    private static Method setup3dLayersMethod;
    private static Method setInjectedMeshMethod;
    private static Method getLeftArmMeshMethod;
    private static Method getRightArmMeshMethod;

    private static Field configField;
    private static Field enableLeftSleeveField;
    private static Field enableRightSleeveField;

    /**
     * Hold the mod's static OffsetProvider constants; they are read with get(null) at injection
     * time.
     */
    private static Field fpLeftArmField;
    private static Field fpLeftArmSlimField;
    private static Field fpRightArmField;
    private static Field fpRightArmSlimField;

    private SkinLayersCompat() {
    }

    public static boolean isAvailable() {
        if (!checkedAvailability) {
            checkedAvailability = true;
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    public static void applyFirstPersonSleeves(AbstractClientPlayer player, PlayerModel playerModel, boolean slim,
            boolean renderLeft, boolean renderRight) {
        if (playerModel == null) {
            return;
        }
        // Always clear the injected sleeve meshes first so we don't inherit stale sleeve geometry.
        clearInjectedMesh(playerModel.leftSleeve);
        clearInjectedMesh(playerModel.rightSleeve);

        // Clearing above happens even when this returns early, so a model never keeps a mesh from
        // an earlier call.
        if (!isAvailable() || player == null || !ensureReflection()) {
            return;
        }
        // The player object itself must implement the mod's PlayerSettings accessor; it is then
        // passed as both the player and its settings.
        if (!playerSettingsClass.isInstance(player)) {
            return;
        }

        try {
            Object settings = player;
            Object setupResult = setup3dLayersMethod.invoke(null, player, settings, slim);
            // Anything other than Boolean true, including null, stops here and leaves both sleeves
            // cleared.
            if (!(setupResult instanceof Boolean) || !((Boolean) setupResult)) {
                return;
            }

            if (renderLeft && isSleeveEnabled(true)) {
                Object leftMesh = getLeftArmMeshMethod.invoke(settings);
                // A slim model with the left arm requested uses FIRSTPERSON_LEFT_ARM_SLIM; a wide
                // model uses FIRSTPERSON_LEFT_ARM.
                Object leftOffset = (slim ? fpLeftArmSlimField : fpLeftArmField).get(null);
                setInjectedMeshMethod.invoke(playerModel.leftSleeve, leftMesh, leftOffset);
            }
            if (renderRight && isSleeveEnabled(false)) {
                Object rightMesh = getRightArmMeshMethod.invoke(settings);
                Object rightOffset = (slim ? fpRightArmSlimField : fpRightArmField).get(null);
                setInjectedMeshMethod.invoke(playerModel.rightSleeve, rightMesh, rightOffset);
            }
        } catch (Throwable e) {
            // Best effort only.
        }
    }

    /**
     * Only parts implementing the injector interface are touched; passing null for both mesh and
     * offset removes any injected mesh.
     */
    private static void clearInjectedMesh(ModelPart sleeve) {
        if (sleeve == null || !isAvailable() || !ensureReflection()) {
            return;
        }
        if (!modelPartInjectorClass.isInstance(sleeve)) {
            return;
        }
        try {
            setInjectedMeshMethod.invoke(sleeve, null, null);
        } catch (Throwable e) {
            // Best effort only.
        }
    }

    /**
     * Catching Throwable also covers linkage errors when the mod's classes are absent or have
     * changed.
     */
    private static boolean ensureReflection() {
        if (reflectionReady) {
            return true;
        }
        if (reflectionFailed) {
            return false;
        }
        try {
            playerSettingsClass = Class.forName("dev.tr7zw.skinlayers.accessor.PlayerSettings");
            modelPartInjectorClass = Class.forName("dev.tr7zw.skinlayers.accessor.ModelPartInjector");

            Class<?> skinUtilClass = Class.forName("dev.tr7zw.skinlayers.SkinUtil");
            Class<?> skinLayersModBaseClass = Class.forName("dev.tr7zw.skinlayers.SkinLayersModBase");
            Class<?> offsetProviderClass = Class.forName("dev.tr7zw.skinlayers.api.OffsetProvider");

            // Locate the overload taking (player, PlayerSettings, boolean) by scanning the public methods.
            setup3dLayersMethod = findSetup3dLayers(skinUtilClass);
            if (setup3dLayersMethod == null) {
                throw new NoSuchMethodException("setup3dLayers(player, settings, slim)");
            }
            // The signature is setInjectedMesh(Mesh, OffsetProvider); a missing class or method
            // here marks reflection as failed.
            setInjectedMeshMethod = modelPartInjectorClass.getMethod("setInjectedMesh",
                    Class.forName("dev.tr7zw.skinlayers.api.Mesh"), offsetProviderClass);
            getLeftArmMeshMethod = playerSettingsClass.getMethod("getLeftArmMesh");
            getRightArmMeshMethod = playerSettingsClass.getMethod("getRightArmMesh");

            // config is a public static field, and its declared type supplies the sleeve toggle
            // fields.
            configField = skinLayersModBaseClass.getField("config");
            Class<?> configClass = configField.getType();
            enableLeftSleeveField = configClass.getField("enableLeftSleeve");
            enableRightSleeveField = configClass.getField("enableRightSleeve");

            fpLeftArmField = offsetProviderClass.getField("FIRSTPERSON_LEFT_ARM");
            fpLeftArmSlimField = offsetProviderClass.getField("FIRSTPERSON_LEFT_ARM_SLIM");
            fpRightArmField = offsetProviderClass.getField("FIRSTPERSON_RIGHT_ARM");
            fpRightArmSlimField = offsetProviderClass.getField("FIRSTPERSON_RIGHT_ARM_SLIM");

            reflectionReady = true;
            return true;
        } catch (Throwable ignored) {
            reflectionFailed = true;
            return false;
        }
    }

    /**
     * Returns the first public setup3dLayers with three parameters whose second is PlayerSettings
     * and whose third is a primitive or boxed boolean. The first parameter's type is not checked.
     */
    private static Method findSetup3dLayers(Class<?> skinUtilClass) {
        for (Method method : skinUtilClass.getMethods()) {
            if (!"setup3dLayers".equals(method.getName())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 3) {
                continue;
            }
            if (!params[1].getName().equals("dev.tr7zw.skinlayers.accessor.PlayerSettings")) {
                continue;
            }
            if (params[2] == boolean.class || params[2] == Boolean.class) {
                return method;
            }
        }
        return null;
    }

    /**
     * A null config counts as enabled. Access errors propagate to the caller's catch, which
     * abandons the remaining injection.
     */
    private static boolean isSleeveEnabled(boolean left) throws IllegalAccessException {
        Object config = configField.get(null);
        if (config == null) {
            return true;
        }
        return left ? enableLeftSleeveField.getBoolean(config) : enableRightSleeveField.getBoolean(config);
    }
}
