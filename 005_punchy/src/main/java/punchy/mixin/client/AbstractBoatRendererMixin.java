/*
 * Animates a boat model's chest lid while the boat is drawn in hand, and swaps in a cached light
 * value when the boat model is submitted. Render state extraction copies several values into the
 * state: the in-hand flag, vertical velocity, whether the boat has a chest and whether the local
 * player rides it. It also clears the lid-applied flag. At the start of submit, the lid openness
 * is eased toward a fall-driven target and written to the lid part's x rotation. The lid part is
 * found by reflection over fields, model roots and child maps, then kept in a static cache keyed
 * by renderer identity.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.AbstractChestBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.BoatInHandContext;
import punchy.client.render.BoatLidState;
import punchy.client.render.InHandLidPhysics;

@Mixin(AbstractBoatRenderer.class)
public abstract class AbstractBoatRendererMixin {

    /**
     * Tried in this order, and a child key only has to contain the name, so the precise names come
     * first and the loose "chest" and "top" come last.
     */
    @Unique
    private static final String[] LID_NAMES = new String[]{
            "chest_lid", "lid", "chestlid", "chest_top", "chest", "top"
    };

    /**
     * Compares keys by identity, not equals. This class never removes entries, and failed lookups
     * are not stored, so a renderer without a lid is rescanned on every submit.
     */
    @Unique
    private static final Map<Object, ModelPart> RENDERER_LID_CACHE = new IdentityHashMap<>();

    @Shadow
    protected abstract EntityModel<?> model();

    /**
     * Runs at TAIL, so these values are layered over what vanilla extraction has already filled
     * in.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/vehicle/boat/AbstractBoat;Lnet/minecraft/client/renderer/entity/state/BoatRenderState;F)V", at = @At("TAIL"))
    private void punchy$storeBoatState(AbstractBoat boat, BoatRenderState state, float tickDelta, CallbackInfo ci) {
        // Only states carrying the lid interface are touched; all others pass through unchanged.
        if (!(state instanceof BoatLidState lidState)) return;
        // Sampled at extraction time, so the flag records whether this extraction happened inside
        // an in-hand render.
        lidState.punchy$setInHand(BoatInHandContext.isActive());
        lidState.punchy$setVy(boat.getDeltaMovement().y);
        lidState.punchy$setChestBoat((Object) boat instanceof AbstractChestBoat);
        // Reset on every extraction, so the submit hook may animate the lid again this frame.
        lidState.punchy$setLidApplied(false);
        LocalPlayer player = Minecraft.getInstance().player;
        // False when there is no local player.
        lidState.punchy$setPlayerRiding(player != null && boat.hasPassenger(player));
    }

    /**
     * Injected at HEAD so the lid rotation is set before vanilla submits the model.
     */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/BoatRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("HEAD"))
    private void punchy$animateChestLidFromRenderer(BoatRenderState state, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState camera, CallbackInfo ci) {
        if (!(state instanceof BoatLidState lidState)) return;
        // Boats drawn in the world, and states already marked applied, keep their lid untouched.
        if (!lidState.punchy$isInHand() || lidState.punchy$isLidApplied()) return;

        // A null result means no lid could be found on this renderer, so the lid is not animated.
        var lid = resolveRendererLid(this);
        if (lid == null) return;

        float target = InHandLidPhysics.computeFallTarget(Minecraft.getInstance().player);
        float current = lidState.punchy$getLidOpen();
        long now = System.nanoTime();
        // Passes both the previous and the current timestamp, so the size of each step depends on
        // the time elapsed between frames.
        float next = InHandLidPhysics.updateLid(current, target, lidState.punchy$getLidLastUpdateNanos(), now);
        lidState.punchy$setLidOpen(next);
        // Storing now makes the next frame measure from this one. In the rotation below, next =
        // 0.5 gives xRot = -π/4.
        lidState.punchy$setLidLastUpdateNanos(now);
        // A fully open lid is rotated back by 90 degrees
        lid.xRot = -next * ((float) Math.PI / 2.0F);
    }

    /**
     * Replaces the submitModel call inside submit with this method, forwarding every argument
     * except light.
     */
    @Redirect(method = "submit(Lnet/minecraft/client/renderer/entity/state/BoatRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/resources/Identifier;IIILnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V"))
    private void punchy$redirectSubmitModel(SubmitNodeCollector instance, Model model, Object state, PoseStack stack, Identifier texture, int light, int overlay, int color, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // Keeps vanilla's light unless the state holds a non-negative cached value. For example, a
        // cached -1 keeps the vanilla light, while a cached 240 replaces it.
        int override = light;
        if (state instanceof BoatLidState lidState) {
            int cached = lidState.punchy$getLight();
            if (cached >= 0) {
                override = cached;
            }
        }
        instance.submitModel(model, state, stack, texture, override, overlay, color, crumbling);
    }

    // Scans the renderer's fields for a model or part holding a chest lid and caches the result per renderer
    @Unique
    private static ModelPart resolveRendererLid(Object renderer) {
        if (renderer == null) return null;
        // A cache hit skips the reflective scan entirely.
        ModelPart cached = RENDERER_LID_CACHE.get(renderer);
        if (cached != null) return cached;

        Class<?> type = renderer.getClass();
        // Walks the class and then its superclasses, stopping before Object, because
        // getDeclaredFields sees only one class at a time.
        while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(renderer);
                } catch (IllegalAccessException ignored) {
                    continue;
                }
                String fieldName = field.getName().toLowerCase(Locale.ROOT);
                // The first field, in reflection order, that yields a lid wins. Model fields are
                // searched from their root, and part fields by field name and then by their
                // subtree.
                if (value instanceof EntityModel<?> model) {
                    ModelPart lid = findLidInModel(model);
                    if (lid != null) {
                        RENDERER_LID_CACHE.put(renderer, lid);
                        return lid;
                    }
                } else if (value instanceof ModelPart part) {
                    ModelPart lid = findLidInPart(part, fieldName);
                    if (lid != null) {
                        RENDERER_LID_CACHE.put(renderer, lid);
                        return lid;
                    }
                }
            }
            type = type.getSuperclass();
        }
        // Not cached, so the next call scans again.
        return null;
    }

    /**
     * Each name is searched across the whole tree before the next name is tried, so a deep
     * "chest_lid" beats a shallow "lid".
     */
    @Unique
    private static ModelPart findLidInModel(EntityModel<?> model) {
        if (model == null) return null;
        ModelPart root = findRootPart(model);
        if (root == null) return null;
        for (String name : LID_NAMES) {
            ModelPart lid = findChildRecursive(root, name);
            if (lid != null) return lid;
        }
        return null;
    }

    /**
     * A part held in a field whose name contains "lid" is taken as the lid itself; otherwise the
     * part's subtree is searched for each candidate name.
     */
    @Unique
    private static ModelPart findLidInPart(ModelPart part, String fieldName) {
        if (part == null) return null;
        if (fieldName != null) {
            String name = fieldName.toLowerCase(Locale.ROOT);
            if (name.contains("lid")) {
                return part;
            }
        }
        for (String lidName : LID_NAMES) {
            ModelPart found = findChildRecursive(part, lidName);
            if (found != null) return found;
        }
        return null;
    }

    // Prefers a root() method, otherwise falls back to the first ModelPart field
    @Unique
    private static ModelPart findRootPart(EntityModel<?> model) {
        Class<?> type = model.getClass();
        while (type != null && type != Object.class) {
            try {
                // getDeclaredMethod finds only a no-argument root declared in that exact class,
                // hence the climb through superclasses. Any failure here, including from invoke,
                // is swallowed and the search moves on.
                Method method = type.getDeclaredMethod("root");
                if (ModelPart.class.isAssignableFrom(method.getReturnType())) {
                    method.setAccessible(true);
                    return (ModelPart) method.invoke(model);
                }
            } catch (Throwable ignored) {
            }
            type = type.getSuperclass();
        }
        type = model.getClass();
        while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                if (ModelPart.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        // Returns the first ModelPart-typed field's value even when it is null,
                        // which ends the search.
                        return (ModelPart) field.get(model);
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Searches in three stages: an exact getChild, then any direct child whose key contains the
     * name, then depth-first recursion into each child.
     */
    @Unique
    private static ModelPart findChildRecursive(ModelPart root, String name) {
        if (root == null || name == null) return null;
        try {
            // An absent name makes getChild throw, which is caught so the fuzzier search below can
            // run.
            ModelPart direct = root.getChild(name);
            if (direct != null) return direct;
        } catch (Throwable ignored) {
        }
        Map<?, ?> children = getChildren(root);
        if (children == null || children.isEmpty()) return null;

        for (var entry : children.entrySet()) {
            Object keyObj = entry.getKey();
            // Only the key is lowercased, so the name must already be lowercase, as the LID_NAMES
            // entries are. For example, the key "Chest_Lid" matches "lid".
            if (keyObj instanceof String key && key.toLowerCase(Locale.ROOT).contains(name)) {
                Object value = entry.getValue();
                if (value instanceof ModelPart part) {
                    return part;
                }
            }
        }

        for (Object value : children.values()) {
            if (value instanceof ModelPart child) {
                ModelPart found = findChildRecursive(child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Takes the first non-null Map-typed field on the part's class chain as its children map.
     */
    @Unique
    private static Map<?, ?> getChildren(ModelPart part) {
        Class<?> type = part.getClass();
        while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                if (Map.class.isAssignableFrom(field.getType())) {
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
            type = type.getSuperclass();
        }
        return null;
    }
}
