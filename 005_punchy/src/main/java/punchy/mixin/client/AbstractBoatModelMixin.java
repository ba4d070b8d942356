/*
 * Adjusts boat model animation after the vanilla pose is set, for boats whose render state carries
 * extra lid data. When the boat is shown in hand, it tilts the paddles by the state's downward
 * speed, hides the chest body, records its pose, and swings the lid toward a fall target. The next
 * non-in-hand pass makes the chest visible again. Model parts are found by reflection over fields,
 * a `root()` method and the child map, and lid parts are cached per model instance.
 */
package punchy.mixin.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.object.boat.AbstractBoatModel;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.BoatLidState;
import punchy.client.render.InHandLidPhysics;
import punchy.config.PunchyConfig;

@Mixin(AbstractBoatModel.class)
public class AbstractBoatModelMixin {
    @Shadow protected ModelPart leftPaddle;
    @Shadow protected ModelPart rightPaddle;
    /**
     * Keyed by model identity, not equals, and shared by every instance. Only found lids are
     * stored, so a model without a lid repeats the reflective search on every call.
     */
    @Unique private static final Map<Object, ModelPart> LID_CACHE = new IdentityHashMap<>();
    /**
     * Holds the chest part this instance last hid, so a later pass that is not in hand can show it
     * again.
     */
    @Unique private ModelPart punchy$hiddenChestRoot;
    /**
     * Tried in this order, each as an exact child name and then as a lowercase substring of child
     * keys.
     */
    @Unique private static final String[] LID_NAMES = new String[] {
        "chest_lid", "lid", "chestlid", "chest_top", "chest", "top"
    };

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/BoatRenderState;)V", at = @At("TAIL"))
    private void punchy$applyPaddlePhysics(BoatRenderState state, CallbackInfo ci) {
        // Returning here also skips the paddle visibility update and the chest restore below.
        if (PunchyConfig.disableBoatFirstPersonAnimations()) {
            return;
        }
        if (state instanceof BoatLidState lidState && lidState.punchy$isInHand()) {
            double vy = lidState.punchy$getVy();
            // Only downward speed counts. With vy = -0.5 the tilt is 0.6375 radians; vy = -2 gives
            // 2.55, which the clamp cuts to 1.275.
            float fall = vy < -0.01 ? (float) (-vy) * 1.275F : 0.0F;
            float drift = 0.0F;
            float offset = Mth.clamp(fall + drift, -1.275F, 1.275F);
            leftPaddle.xRot += offset;
            rightPaddle.xRot += offset;
            ModelPart chestRoot = findChestRoot(this);
            if (chestRoot != null) {
                setPartVisible(chestRoot, false);
                // Remembered even if the same part was hidden before, so the restore branch always
                // sees the latest one.
                punchy$hiddenChestRoot = chestRoot;
                // The pose is read after the vanilla setupAnim has run, since this hook is at
                // TAIL.
                lidState.punchy$setChestPose(chestRoot.x, chestRoot.y, chestRoot.z, chestRoot.xRot, chestRoot.yRot, chestRoot.zRot);
                lidState.punchy$setChestPoseValid(true);
            } else {
                lidState.punchy$setChestPoseValid(false);
            }
            ModelPart lid = resolveLidPart(this);
            if (lid != null) {
                float target = InHandLidPhysics.computeFallTarget(Minecraft.getInstance().player);
                float current = lidState.punchy$getLidOpen();
                long now = System.nanoTime();
                // The previous timestamp from the state and the current nanoTime let updateLid
                // advance the lid by elapsed time. The new stamp is stored right after so the next
                // frame measures from now.
                float next = InHandLidPhysics.updateLid(current, target, lidState.punchy$getLidLastUpdateNanos(), now);
                lidState.punchy$setLidOpen(next);
                lidState.punchy$setLidLastUpdateNanos(now);
                lidState.punchy$setLidApplied(true);
                // An open amount of 1 rotates the lid by -π/2 around X. An amount of 0.5 gives
                // -π/4.
                lid.xRot = -next * ((float) Math.PI / 2.0F);
            }
        } else if (punchy$hiddenChestRoot != null) {
            setPartVisible(punchy$hiddenChestRoot, true);
            punchy$hiddenChestRoot = null;
        }
        // Runs for every state, so paddles come back once the camera leaves first person or the
        // player stops riding.
        boolean hidePaddles = shouldHidePaddles(state);
        setPartVisible(leftPaddle, !hidePaddles);
        setPartVisible(rightPaddle, !hidePaddles);
    }

    @Unique
    private static ModelPart resolveLidPart(Object model) {
        if (model == null) {
            return null;
        }
        ModelPart cached = LID_CACHE.get(model);
        if (cached != null) {
            return cached;
        }
        ModelPart lid = findLidField(model);
        if (lid != null) {
            LID_CACHE.put(model, lid);
            return lid;
        }
        ModelPart root = findRootPart(model);
        if (root == null) {
            return null;
        }
        for (String name : LID_NAMES) {
            lid = findChildRecursive(root, name);
            if (lid != null) {
                break;
            }
        }
        if (lid != null) {
            LID_CACHE.put(model, lid);
        }
        return lid;
    }

    @Unique
    private static ModelPart findLidField(Object model) {
        // Walks from the concrete class up to, but not including, Object, so fields declared in
        // superclasses are also seen.
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                String fieldName = field.getName().toLowerCase(Locale.ROOT);
                // A field named for the lid is used as is. A field named only for the chest is
                // searched below for a lid child.
                if (!fieldName.contains("lid") && !fieldName.contains("chest")) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    ModelPart part = (ModelPart) field.get(model);
                    if (part == null) {
                        continue;
                    }
                    if (fieldName.contains("lid")) {
                        return part;
                    }
                    for (String lidName : LID_NAMES) {
                        ModelPart found = findChildRecursive(part, lidName);
                        if (found != null) {
                            return found;
                        }
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }

    @Unique
    private static boolean shouldHidePaddles(BoatRenderState state) {
        if (state instanceof BoatLidState lidState) {
            Minecraft client = Minecraft.getInstance();
            // Each link is null-checked so that a missing client or options object yields false
            // rather than an exception.
            return client != null
                && client.options != null
                && client.options.getCameraType().isFirstPerson()
                && lidState.punchy$isPlayerRiding();
        }
        return false;
    }

    @Unique
    private static ModelPart findChestRoot(Object model) {
        ModelPart root = findRootPart(model);
        if (root == null) {
            return null;
        }
        // Prefer direct children containing "chest" but not "lid" to avoid hiding the lid.
        Map<?, ?> children = getChildren(root);
        if (children != null) {
            for (Map.Entry<?, ?> entry : children.entrySet()) {
                Object keyObj = entry.getKey();
                if (!(keyObj instanceof String key)) {
                    continue;
                }
                String lower = key.toLowerCase(Locale.ROOT);
                if (!lower.contains("chest") || lower.contains("lid")) {
                    continue;
                }
                Object value = entry.getValue();
                if (value instanceof ModelPart part) {
                    return part;
                }
            }
            // Fallback: find a child that contains a lid, and treat it as the chest root.
            for (Map.Entry<?, ?> entry : children.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof ModelPart part && findChildRecursive(part, "lid") != null) {
                    return part;
                }
            }
        }
        return null;
    }

    @Unique
    private static void setPartVisible(ModelPart part, boolean visible) {
        if (part == null) {
            return;
        }
        part.visible = visible;
        part.skipDraw = !visible;
    }

    @Unique
    private static ModelPart findRootPart(Object model) {
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("root");
                if (ModelPart.class.isAssignableFrom(method.getReturnType())) {
                    method.setAccessible(true);
                    return (ModelPart) method.invoke(model);
                }
            } catch (Throwable ignored) {
            }
        }
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    return (ModelPart) field.get(model);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }

    @Unique
    private static ModelPart findChildRecursive(ModelPart root, String name) {
        if (root == null || name == null) {
            return null;
        }
        try {
            // A missing name makes getChild throw, which is caught so the map search can go on.
            ModelPart direct = root.getChild(name);
            if (direct != null) {
                return direct;
            }
        } catch (Throwable ignored) {
        }
        Map<?, ?> children = getChildren(root);
        if (children == null || children.isEmpty()) {
            return null;
        }
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            Object keyObj = entry.getKey();
            if (!(keyObj instanceof String key)) {
                continue;
            }
            if (key.toLowerCase(Locale.ROOT).contains(name)) {
                Object value = entry.getValue();
                if (value instanceof ModelPart part) {
                    return part;
                }
            }
        }
        for (Object value : children.values()) {
            if (value instanceof ModelPart child) {
                ModelPart found = findChildRecursive(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Unique
    private static Map<?, ?> getChildren(ModelPart part) {
        for (Class<?> type = part.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(part);
                    if (value instanceof Map<?, ?> map) {
                        return map;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }
}
