/*
 * Renders a held boat item as a boat entity model in the player's hand, and tells the caller to
 * fall back to normal item drawing whenever something needed is unavailable. tryRender reuses a
 * boat entity cached per hand, extracts its render state through the entity render dispatcher and
 * queues only the boat's main model under a fixed scale and half turn. For chest boats it then
 * draws a separate chest block entity, placed by the chest pose carried in the boat's render
 * state. The per-hand maps keep the cached entities and the chest lid openness between frames.
 * BoatInHandContext.push and pop bracket the extraction and submission.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.AbstractChestBoat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.AbstractBoatRendererAccessor;
import punchy.mixin.client.accessor.BoatItemAccessor;
import punchy.mixin.client.accessor.ChestRenderStateAccessor;
import punchy.platform.Services;

public final class BoatInHandRenderer {
    private static final String BERYL_MOD_ID = "beryl";
    /**
     * One cache per hand, so boats in the main hand and off hand keep separate entities; entries
     * are created on first use and never removed.
     */
    private static final EnumMap<InteractionHand, BoatCache> CACHE = new EnumMap<>(InteractionHand.class);
    /**
     * Lid openness and the time of its last update, stored per hand and advanced by
     * InHandLidPhysics.updateLid on each frame that draws a chest.
     */
    private static final EnumMap<InteractionHand, Float> CHEST_LID_OPEN = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Long> CHEST_LID_LAST_UPDATE = new EnumMap<>(InteractionHand.class);

    /**
     * Uniform scale applied before the boat model is queued; each axis shrinks to 60 percent.
     */
    private static final float SCALE = 0.6f;
    /**
     * A half turn about Y in radians, applied after the scale.
     */
    private static final float ROT_Y = (float) Math.PI;

    private BoatInHandRenderer() {}

    public static boolean isBoatStack(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof BoatItem;
    }

    /**
     * Expects a non-null stack. A true result means the boat model was queued. Every false return
     * happens before anything is submitted, so the caller can draw the item its usual way. A
     * failed chest draw still returns true.
     */
    public static boolean tryRender(
            ItemStack stack,
            InteractionHand hand,
            PoseStack matrices,
            SubmitNodeCollector queue,
            int light,
            CameraRenderState camera
    ) {
        if (!(stack.getItem() instanceof BoatItem boatItem)) return false;
        // When the mod named by BERYL_MOD_ID is loaded, plain and chest boats go to the vanilla
        // path.
        if (shouldUseVanillaBoatRender(stack)) return false;

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) return false;

        BoatCache cache = CACHE.computeIfAbsent(hand, h -> new BoatCache());
        AbstractBoat boat = cache.resolve(boatItem, stack, client);
        if (boat == null) return false;

        AbstractBoat renderBoat = cache.getRenderBoat();
        if (renderBoat == null) return false;

        // Horizontal velocity is zeroed and the player's vertical velocity is copied, so any
        // motion-based render state sees only the player's rise or fall.
        if (client.player != null) {
            boat.setDeltaMovement(0.0, client.player.getDeltaMovement().y, 0.0);
            renderBoat.setDeltaMovement(0.0, client.player.getDeltaMovement().y, 0.0);
        }
        // Setting the previous rotation equal to the current one makes interpolation at any
        // partialTicks give the current angle.
        boat.yRotO = boat.getYRot();
        boat.xRotO = boat.getXRot();

        renderBoat.yRotO = renderBoat.getYRot();
        renderBoat.xRotO = renderBoat.getXRot();

        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        if (dispatcher == null) return false;
        // A null camera is replaced by one built from the main camera, because the chest block
        // entity submit needs it.
        CameraRenderState resolvedCamera = ensureCameraState(camera, client);
        if (resolvedCamera == null) return false;

        // The finally block pops the context on every exit, including the early returns and
        // exceptions inside the try.
        BoatInHandContext.push();
        try {
            // The dispatcher is prepared with the main camera before extractEntity reads the
            // render boat.
            dispatcher.prepare(client.gameRenderer.getMainCamera(), renderBoat);
            float partialTicks = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            EntityRenderState renderState = dispatcher.extractEntity(renderBoat, partialTicks);
            if (renderState == null) return false;
            // Render states that implement BoatLidState also receive the hand's packed light.
            if (renderState instanceof BoatLidState lidState) {
                lidState.punchy$setLight(light);
            }
            // The boat sits at the world origin, so shadows and fire are disabled and the hand's
            // light replaces any light extracted for that position.
            renderState.shadowPieces.clear();
            renderState.shadowRadius = 0.0f;
            renderState.displayFireAnimation = false;
            renderState.lightCoords = light;

            matrices.pushPose();
            // The fall offset is scaled by 0.3; an update result of 0.5 becomes a 0.15 upward
            // shift. It is applied before SCALE, so the shift is not shrunk.
            float fallOffset = InHandFallPhysics.update(client.player, hand) * 0.3f;
            if (fallOffset != 0.0f) {
                matrices.translate(0.0f, fallOffset, 0.0f);
            }
            matrices.scale(SCALE, SCALE, SCALE);
            matrices.mulPose(Axis.YP.rotation(ROT_Y));
            // The pose pushed above must be popped on this branch, or the caller's matrix stack
            // would be left unbalanced.
            if (!submitBoatMainModelOnly(dispatcher, renderBoat, renderState, matrices, queue, light)) {
                matrices.popPose();
                return false;
            }

            // The check uses the logical boat, because for chest boats renderBoat is the matching
            // boat without a chest, and the chest is drawn separately here.
            if (boat instanceof AbstractChestBoat) {
                ChestProxyTuning.Kind chestKind = resolveChestProxyKind(stack);
                renderChestInBoat(hand, boat, renderState, matrices, queue, resolvedCamera, client, chestKind, light);
            }

            matrices.popPose();
        } finally {
            BoatInHandContext.pop();
        }
        return true;
    }

    private static EntityType<?> resolveBoatEntityType(BoatItem boatItem) {
        if (boatItem == null) return null;
        return ((BoatItemAccessor) boatItem).punchy$getEntityType();
    }

    /**
     * Follows the boat renderer's transform chain but queues only the model and texture read
     * through the accessor. It returns false without touching the matrices when a cast or accessor
     * value fails.
     */
    private static boolean submitBoatMainModelOnly(EntityRenderDispatcher dispatcher, AbstractBoat renderBoat, EntityRenderState renderState, PoseStack matrices, SubmitNodeCollector queue, int light) {
        if (!(renderState instanceof BoatRenderState boatState)) return false;
        EntityRenderer<? super AbstractBoat, ?> renderer = dispatcher.getRenderer(renderBoat);
        if (!(renderer instanceof AbstractBoatRenderer boatRenderer)) return false;
        if (!(boatRenderer instanceof AbstractBoatRendererAccessor accessor)) return false;

        EntityModel<BoatRenderState> model = accessor.punchy$invokeModel();
        Identifier texture = accessor.punchy$getTexture();
        if (model == null || texture == null) return false;

        matrices.pushPose();
        try {
            matrices.translate(0.0f, 0.375f, 0.0f);
            // The cached boat's yaw is 180, so with an unchanged yaw this rotation is 0 degrees.
            matrices.mulPose(Axis.YP.rotationDegrees(180.0f - boatState.yRot));
            float hurt = boatState.hurtTime;
            if (hurt > 0.0f) {
                // Damage wobble of sin(hurt) * hurt * damageTime / 10 * hurtDir degrees about X;
                // it is skipped while hurtTime is 0.
                matrices.mulPose(Axis.XP.rotationDegrees(Mth.sin(hurt) * hurt * boatState.damageTime / 10.0f * boatState.hurtDir));
            }
            // The bubble tilt is applied only above water and when the angle is non-zero.
            if (!boatState.isUnderWater && !Mth.equal(boatState.bubbleAngle, 0.0f)) {
                matrices.mulPose(new Quaternionf().setAngleAxis(boatState.bubbleAngle * Mth.DEG_TO_RAD, 1.0f, 0.0f, 1.0f));
            }
            // Mirroring X and Y turns the model upright, and the quarter turn then lines it up on
            // Y.
            matrices.scale(-1.0f, -1.0f, 1.0f);
            matrices.mulPose(Axis.YP.rotationDegrees(90.0f));
            queue.submitModel(model, boatState, matrices, texture, light, OverlayTexture.NO_OVERLAY, boatState.outlineColor, null);
            return true;
        } finally {
            matrices.popPose();
        }
    }

    /**
     * Holds the entities for one hand and rebuilds them when the item changes, when the boat is
     * missing, or when the client level differs from the boat's level.
     */
    private static final class BoatCache {
        private Item lastItem;
        private AbstractBoat boat;
        private AbstractBoat renderBoat;

        AbstractBoat resolve(BoatItem boatItem, ItemStack stack, Minecraft client) {
            Item item = stack.getItem();
            // A failed build leaves boat null but still records lastItem, so the boat == null test
            // retries the build on the next frame.
            if (boat == null || lastItem != item || boat.level() != client.level) {
                lastItem = item;
                EntityType<?> type = resolveBoatEntityType(boatItem);
                // Clearing both fields makes getRenderBoat return null, and tryRender then returns
                // false.
                if (type == null) {
                    boat = null;
                    renderBoat = null;
                    return null;
                }
                // If the created entity is not an AbstractBoat, boat becomes null;
                // resolveRenderBoat then receives null and returns it, so both fields end up null.
                boat = type.create(client.level, EntitySpawnReason.COMMAND) instanceof AbstractBoat created ? created : null;
                if (boat != null) {
                    boat.setPos(0.0, 0.0, 0.0);
                    boat.setYRot(180.0f);
                }
                renderBoat = resolveRenderBoat(client, boatItem, boat);
            }
            return boat;
        }

        /**
         * Falls back to the logical boat for plain boats or when no base boat could be built.
         */
        AbstractBoat getRenderBoat() {
            return renderBoat != null ? renderBoat : boat;
        }

        /**
         * For chest boats, builds the matching plain boat with the same origin position and 180
         * yaw. Any failed step returns the chest boat itself.
         */
        private AbstractBoat resolveRenderBoat(Minecraft client, BoatItem boatItem, AbstractBoat source) {
            if (!(source instanceof AbstractChestBoat)) return source;
            EntityType<?> baseType = resolveBaseBoatType(resolveBoatEntityType(boatItem));
            if (baseType == null) return source;
            AbstractBoat baseBoat = baseType.create(client.level, EntitySpawnReason.COMMAND) instanceof AbstractBoat created ? created : null;
            if (baseBoat == null) return source;
            baseBoat.setPos(0.0, 0.0, 0.0);
            baseBoat.setYRot(180.0f);
            return baseBoat;
        }
    }

    /**
     * Maps a chest type id to its plain form in the same namespace: "oak_chest_boat" becomes
     * "oak_boat" and "bamboo_chest_raft" becomes "bamboo_raft". Any other path gives null.
     */
    private static EntityType<?> resolveBaseBoatType(EntityType<?> type) {
        if (type == null) return null;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) return null;
        String path = id.getPath();
        String basePath = null;
        if (path.endsWith("_chest_boat")) {
            basePath = path.replace("_chest_boat", "_boat");
        } else if (path.endsWith("_chest_raft")) {
            basePath = path.replace("_chest_raft", "_raft");
        }
        if (basePath == null) return null;
        Identifier baseId = Identifier.fromNamespaceAndPath(id.getNamespace(), basePath);
        EntityType<?> baseType = BuiltInRegistries.ENTITY_TYPE.getValue(baseId);
        if (baseType == null) return null;
        // Comparing the returned entry's key with the requested id rejects an entry that was
        // returned for a different id, so only an exact match is used.
        Identifier resolved = BuiltInRegistries.ENTITY_TYPE.getKey(baseType);
        return baseId.equals(resolved) ? baseType : null;
    }

    /**
     * Creates a fresh default chest block entity on every call and draws it in the boat's chest
     * slot.
     */
    private static void renderChestInBoat(
            InteractionHand hand,
            AbstractBoat boat,
            EntityRenderState boatRenderState,
            PoseStack matrices,
            SubmitNodeCollector queue,
            CameraRenderState camera,
            Minecraft client,
            ChestProxyTuning.Kind chestKind,
            int light
    ) {
        if (client == null || client.level == null) return;
        BlockEntityRenderDispatcher dispatcher = client.getBlockEntityRenderDispatcher();
        if (dispatcher == null) return;

        BlockState state = Blocks.CHEST.defaultBlockState();
        BlockEntity blockEntity = new ChestBlockEntity(BlockPos.ZERO, state);
        blockEntity.setLevel(client.level);

        BlockEntityRenderState blockRenderState = null;
        // Any throwable from the renderer lookup or extraction leaves the state null, and the
        // instanceof check below then returns without drawing.
        try {
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = dispatcher.getRenderer(blockEntity);
            if (renderer != null) {
                blockRenderState = renderer.createRenderState();
                if (blockRenderState != null) {
                    // Extracted at partial tick 0 with Vec3.ZERO as the camera position.
                    renderer.extractRenderState(blockEntity, blockRenderState, 0.0f, Vec3.ZERO, null);
                }
            }
        } catch (Throwable ignored) {
        }
        if (!(blockRenderState instanceof ChestRenderState chestState)) return;
        chestState.lightCoords = light;

        // A null kind defaults to BOAT; a missing profile skips the chest.
        ChestProxyTuning.Profile profile = ChestProxyTuning.get(chestKind != null ? chestKind : ChestProxyTuning.Kind.BOAT);
        if (profile == null) return;
        // When the compat layer disables proxy physics the lid stays closed at 0. Otherwise the
        // stored value for this hand is advanced toward a target derived from the player's fall.
        boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.CHEST);
        float open;
        if (disablePhysics) {
            open = 0.0f;
        } else {
            float target = InHandLidPhysics.computeFallTarget(client.player);
            open = InHandLidPhysics.updateLid(CHEST_LID_OPEN, CHEST_LID_LAST_UPDATE, hand, target);
        }
        ((ChestRenderStateAccessor) chestState).punchy$setOpen(open);

        matrices.pushPose();
        // The chest pose is applied in unflipped boat space. The order matters: boat transform,
        // then the chest pose from the render state, then the profile's offset, X, Y and Z
        // rotations, and scale.
        applyBoatTransforms(boatRenderState, matrices, false);
        applyChestPose(boatRenderState, matrices);
        matrices.translate(profile.offX, profile.offY, profile.offZ);
        matrices.mulPose(Axis.XP.rotationDegrees(profile.rotX));
        matrices.mulPose(Axis.YP.rotationDegrees(profile.rotY));
        matrices.mulPose(Axis.ZP.rotationDegrees(profile.rotZ));
        matrices.scale(profile.scale, profile.scale, profile.scale);
        dispatcher.submit(blockRenderState, matrices, queue, camera);
        matrices.popPose();
    }

    /**
     * Only items whose registry path ends in "_chest_raft" get RAFT. Empty stacks, unregistered
     * items and all other paths get BOAT.
     */
    private static ChestProxyTuning.Kind resolveChestProxyKind(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return ChestProxyTuning.Kind.BOAT;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return ChestProxyTuning.Kind.BOAT;
        String path = id.getPath();
        if (path.endsWith("_chest_raft")) {
            return ChestProxyTuning.Kind.RAFT;
        }
        return ChestProxyTuning.Kind.BOAT;
    }

    private static void applyBoatTransforms(EntityRenderState renderState, PoseStack matrices) {
        applyBoatTransforms(renderState, matrices, true);
    }

    private static void applyBoatTransforms(EntityRenderState renderState, PoseStack matrices, boolean flip) {
        float yRot = renderState instanceof BoatRenderState boatState ? boatState.yRot : 0.0f;

        matrices.translate(0.0f, 0.375f, 0.0f);
        matrices.mulPose(Axis.YP.rotationDegrees(180.0f - yRot));
        if (flip) {
            matrices.scale(-1.0f, -1.0f, 1.0f);
        }
        matrices.mulPose(Axis.YP.rotationDegrees(90.0f));
    }

    /**
     * Chest coordinates are divided by 16, so 8 becomes 0.5 blocks, and the rotations are used as
     * radians. When the pose is invalid nothing is applied, and the chest sits at the boat
     * transform's origin.
     */
    private static void applyChestPose(EntityRenderState renderState, PoseStack matrices) {
        if (!(renderState instanceof BoatLidState lidState)) return;
        if (lidState.punchy$isChestPoseValid()) {
            float x = lidState.punchy$getChestX() / 16.0f;
            float y = lidState.punchy$getChestY() / 16.0f;
            float z = lidState.punchy$getChestZ() / 16.0f;
            matrices.translate(x, y, z);
            matrices.mulPose(Axis.XP.rotation(lidState.punchy$getChestRotX()));
            matrices.mulPose(Axis.YP.rotation(lidState.punchy$getChestRotY()));
            matrices.mulPose(Axis.ZP.rotation(lidState.punchy$getChestRotZ()));
        }
    }

    /**
     * The orientation is copied into a new quaternion so later changes to the state leave the
     * camera's own rotation untouched.
     */
    private static CameraRenderState ensureCameraState(CameraRenderState camera, Minecraft client) {
        if (camera != null) return camera;
        if (client == null) return null;
        Camera main = client.gameRenderer.getMainCamera();
        if (main == null) return null;
        CameraRenderState state = new CameraRenderState();
        state.initialized = main.isInitialized();
        state.blockPos = main.blockPosition();
        state.pos = main.position();
        state.orientation = new Quaternionf(main.rotation());
        return state;
    }

    /**
     * Matches registry paths such as "oak_boat" and "oak_chest_boat", since both end in "_boat";
     * raft paths such as "bamboo_raft" return false.
     */
    private static boolean shouldUseVanillaBoatRender(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (Services.PLATFORM == null || !Services.PLATFORM.isModLoaded(BERYL_MOD_ID)) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        String path = id.getPath();
        return path.endsWith("_boat") || path.endsWith("_chest_boat");
    }

}
