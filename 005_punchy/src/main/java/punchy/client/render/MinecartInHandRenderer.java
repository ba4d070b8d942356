/*
 * Renders a held minecart item as a real minecart entity model. tryRender takes a cached minecart
 * entity for the hand, extracts its render state through the entity render dispatcher, and submits
 * it translated, scaled and rotated inside a pushed pose. Chest and TNT minecarts are drawn as a
 * plain minecart body. The chest block entity or the TNT block model is then submitted on top,
 * placed by the shared MINECART tuning profile. Per-hand maps keep the chest lid's open amount and
 * last update time between frames. MinecartInHandContext is pushed before and popped after each
 * render, which scopes the vertical velocity and TNT offset it carries to that one draw.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.entity.AbstractMinecartRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.MinecartRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.AbstractMinecartRendererAccessor;
import punchy.mixin.client.accessor.ChestRenderStateAccessor;

public final class MinecartInHandRenderer {
    /**
     * One cache per hand, so the main hand and off hand can hold different minecart items without
     * recreating entities every frame.
     */
    private static final EnumMap<InteractionHand, MinecartCache> CACHE = new EnumMap<>(InteractionHand.class);
    /**
     * Per-hand lid open amount and last update time. Both maps are handed to
     * InHandLidPhysics.updateLid so the lid value persists across frames.
     */
    private static final EnumMap<InteractionHand, Float> CHEST_LID_OPEN = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Long> CHEST_LID_LAST_UPDATE = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Float> TNT_OFFSET = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Float> TNT_VEL = new EnumMap<>(InteractionHand.class);

    /**
     * Applied after the fall translation, so the fall offset is in unscaled units while the model
     * shrinks to 65%.
     */
    private static final float SCALE = 0.65F;
    private static final float ROT_Y = (float) Math.PI; // 180 degrees

    /**
     * Reflective fallback field holding the item's entity type, looked up lazily. If no candidate
     * name exists it stays null and the search runs again on the next call.
     */
    private static Field MINECART_ENTITY_TYPE;

    private MinecartInHandRenderer() {
    }

    /**
     * Null-safe: returns false for a null stack, an empty stack, or any item that is not a
     * MinecartItem.
     */
    public static boolean isMinecartStack(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof MinecartItem;
    }

    /**
     * Every false return happens before anything is submitted, so false means nothing was drawn
     * for this stack. True means the cart, plus any chest or TNT contents, was queued.
     */
    public static boolean tryRender(ItemStack stack, InteractionHand hand, PoseStack matrices, SubmitNodeCollector queue, int light, CameraRenderState camera) {
        if (!(stack.getItem() instanceof MinecartItem minecartItem)) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return false;
        }
        MinecartCache cache = CACHE.computeIfAbsent(hand, h -> new MinecartCache());
        AbstractMinecart minecart = cache.resolve(minecartItem, stack, client);
        if (minecart == null) {
            return false;
        }
        // For chest and TNT items this is a separate plain minecart; for other items it is the
        // same entity as minecart.
        AbstractMinecart renderCart = cache.getRenderCart();
        if (renderCart == null) {
            return false;
        }
        // Horizontal velocity is zeroed so both carts carry only the player's vertical velocity.
        // It defaults to 0 when there is no player.
        double vy = 0.0D;
        if (client.player != null) {
            vy = client.player.getDeltaMovement().y;
        }
        minecart.setDeltaMovement(0.0D, vy, 0.0D);
        renderCart.setDeltaMovement(0.0D, vy, 0.0D);

        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        if (dispatcher == null) {
            return false;
        }
        // Uses the given camera state, or builds one from the main camera when the caller passed
        // null.
        CameraRenderState resolvedCamera = ensureCameraState(camera, client);
        if (resolvedCamera == null) {
            return false;
        }

        // The pop sits in the finally block, so an early false return or an exception still
        // balances this push.
        MinecartInHandContext.push();
        try {
            MinecartInHandContext.setVy(vy);
            // Reset to zero before extraction. The real TNT offset is set only after the fall
            // physics update below.
            MinecartInHandContext.setTntOffset(0.0F);
            // The dispatcher is prepared with the main camera before the state is extracted at
            // partial tick 0.
            dispatcher.prepare(client.gameRenderer.getMainCamera(), renderCart);
            EntityRenderState renderState = dispatcher.extractEntity(renderCart, 0.0F);
            if (renderState == null) {
                return false;
            }
            // Light is applied through the mixin setter when the state supports it, and also
            // through lightCoords.
            if (renderState instanceof MinecartLightState lightState) {
                lightState.punchy$setLight(light);
            }
            renderState.lightCoords = light;

            matrices.pushPose();
            float baseFall = InHandFallPhysics.update(client.player, hand);
            // Example: a fall value of 1.0 gives a 0.30 offset, and for a TNT minecart a context
            // offset of 0.30 × 1.70 = 0.51.
            float fallOffset = baseFall * 0.30F;
            MinecartInHandContext.setTntOffset(isTntMinecart(stack) ? fallOffset * 1.70F : 0.0F);
            // The translation comes before the scale, so the 0.65 scale does not shrink the fall
            // offset.
            if (fallOffset != 0.0F) {
                matrices.translate(0.0F, fallOffset, 0.0F);
            }
            matrices.scale(SCALE, SCALE, SCALE);
            matrices.mulPose(Axis.YP.rotation(ROT_Y));
            // Submitted at a zero offset because the pose stack already carries the placement.
            dispatcher.submit(renderState, resolvedCamera, 0.0D, 0.0D, 0.0D, matrices, queue);
            // Contents are submitted inside the same pushed pose, so they inherit the fall offset,
            // scale and 180° turn.
            if (isChestMinecart(stack)) {
                renderChestInMinecart(hand, matrices, queue, resolvedCamera, client, light);
            } else if (isTntMinecart(stack)) {
                renderTntInMinecart(matrices, queue, renderState, renderCart, client, light);
            }
            matrices.popPose();
        } finally {
            MinecartInHandContext.pop();
        }
        return true;
    }

    /**
     * Matches on the registry path only, so an item in any namespace with the path chest_minecart
     * counts.
     */
    private static boolean isChestMinecart(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "chest_minecart".equals(id.getPath());
    }

    private static boolean isTntMinecart(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "tnt_minecart".equals(id.getPath());
    }

    /**
     * First tries a getType method declared on the item's own runtime class, invoked reflectively.
     * Any throwable there falls through to the field lookup.
     */
    private static EntityType<?> resolveEntityType(MinecartItem minecartItem) {
        if (minecartItem == null) {
            return null;
        }
        try {
            Method method = minecartItem.getClass().getDeclaredMethod("getType");
            method.setAccessible(true);
            Object value = method.invoke(minecartItem);
            if (value instanceof EntityType<?> type) {
                return type;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (MINECART_ENTITY_TYPE == null) {
                Field field = null;
                // Candidate names are tried in order and the first field found is kept.
                for (String name : new String[] {"entityType", "type", "minecartType"}) {
                    try {
                        field = MinecartItem.class.getDeclaredField(name);
                        field.setAccessible(true);
                        break;
                    } catch (NoSuchFieldException ignored) {
                        // try next
                    }
                }
                MINECART_ENTITY_TYPE = field;
                if (MINECART_ENTITY_TYPE == null) {
                    return null;
                }
                MINECART_ENTITY_TYPE.setAccessible(true);
            }
            // Returns null when the field's value is not an EntityType.
            Object value = MINECART_ENTITY_TYPE.get(minecartItem);
            return value instanceof EntityType<?> type ? type : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Builds a fresh ChestBlockEntity at the origin on every call and lets the chest's block
     * entity renderer fill a render state for it.
     */
    private static void renderChestInMinecart(InteractionHand hand, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState camera, Minecraft client, int light) {
        if (client == null || client.level == null) {
            return;
        }
        BlockEntityRenderDispatcher dispatcher = client.getBlockEntityRenderDispatcher();
        if (dispatcher == null) {
            return;
        }
        BlockState state = Blocks.CHEST.defaultBlockState();
        BlockEntity blockEntity = new ChestBlockEntity(BlockPos.ZERO, state);
        // Gives the detached block entity the client level before its render state is extracted.
        blockEntity.setLevel(client.level);
        BlockEntityRenderState blockRenderState = null;
        try {
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = dispatcher.getRenderer(blockEntity);
            if (renderer != null) {
                blockRenderState = renderer.createRenderState();
                if (blockRenderState != null) {
                    // Extracted at partial tick 0 with a zero camera position.
                    renderer.extractRenderState(blockEntity, blockRenderState, 0.0F, Vec3.ZERO, null);
                }
            }
        } catch (Throwable ignored) {
        }
        // Gives up without drawing if there is no renderer, extraction threw, or the state is not
        // a chest state.
        if (!(blockRenderState instanceof ChestRenderState chestState)) {
            return;
        }
        chestState.lightCoords = light;
        boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.CHEST);
        float open;
        // When the compat layer disables proxy physics, the lid is forced closed and the per-hand
        // lid maps are not touched.
        if (disablePhysics) {
            open = 0.0F;
        } else {
            // The target comes from the player's fall, and the stored per-hand value is updated
            // toward it.
            float target = InHandLidPhysics.computeFallTarget(client.player);
            open = InHandLidPhysics.updateLid(CHEST_LID_OPEN, CHEST_LID_LAST_UPDATE, hand, target);
        }
        ((ChestRenderStateAccessor) chestState).punchy$setOpen(open);

        ChestProxyTuning.Profile profile = ChestProxyTuning.get(ChestProxyTuning.Kind.MINECART);
        // A missing profile skips the chest draw, even though the lid state has already been
        // updated this frame.
        if (profile == null) {
            return;
        }

        matrices.pushPose();
        // PoseStack applies these to the model in reverse order: scale first, then the Z, Y and X
        // rotations, then the offset.
        matrices.translate(profile.offX, profile.offY, profile.offZ);
        matrices.mulPose(Axis.XP.rotationDegrees(profile.rotX));
        matrices.mulPose(Axis.YP.rotationDegrees(profile.rotY));
        matrices.mulPose(Axis.ZP.rotationDegrees(profile.rotZ));
        matrices.scale(profile.scale, profile.scale, profile.scale);
        dispatcher.submit(blockRenderState, matrices, queue, camera);
        matrices.popPose();
    }

    /**
     * renderState is typed as Object and must be a MinecartRenderState. The cart's renderer must
     * implement the accessor mixin interface, or nothing is drawn.
     */
    private static void renderTntInMinecart(PoseStack matrices, SubmitNodeCollector queue, Object renderState, AbstractMinecart renderCart, Minecraft client, int light) {
        if (client == null) {
            return;
        }
        if (!(renderState instanceof MinecartRenderState minecartState)) {
            return;
        }
        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        if (dispatcher == null) {
            return;
        }
        EntityRenderer<? super AbstractMinecart, ?> renderer = dispatcher.getRenderer(renderCart);
        if (!(renderer instanceof AbstractMinecartRendererAccessor accessor)) {
            return;
        }
        ChestProxyTuning.Profile profile = ChestProxyTuning.get(ChestProxyTuning.Kind.MINECART);
        if (profile == null) {
            return;
        }
        matrices.pushPose();
        matrices.translate(profile.offX, profile.offY, profile.offZ);
        matrices.mulPose(Axis.XP.rotationDegrees(profile.rotX));
        matrices.mulPose(Axis.YP.rotationDegrees(profile.rotY));
        matrices.mulPose(Axis.ZP.rotationDegrees(profile.rotZ));
        matrices.scale(profile.scale, profile.scale, profile.scale);
        // A TNT block model is resolved fresh on each call with the minecart block display
        // context. It is submitted as the cart's contents through the accessor.
        BlockModelRenderState tntModel = new BlockModelRenderState();
        BlockModelResolver blockModelResolver = new BlockModelResolver(client.getModelManager());
        blockModelResolver.update(
            tntModel,
            Blocks.TNT.defaultBlockState(),
            AbstractMinecartRenderer.BLOCK_DISPLAY_CONTEXT
        );
        accessor.punchy$submitMinecartContents(minecartState, tntModel, matrices, queue, light);
        matrices.popPose();
    }

    /**
     * Returns the given camera unchanged when it is non-null. Otherwise it builds a snapshot of
     * the main camera's initialized flag, block position, position and rotation.
     */
    private static CameraRenderState ensureCameraState(CameraRenderState camera, Minecraft client) {
        if (camera != null) {
            return camera;
        }
        if (client == null) {
            return null;
        }
        Camera main = client.gameRenderer.getMainCamera();
        if (main == null) {
            return null;
        }
        CameraRenderState state = new CameraRenderState();
        state.initialized = main.isInitialized();
        state.blockPos = main.blockPosition();
        state.pos = main.position();
        // Copying the quaternion keeps later changes to the camera's rotation out of this state.
        state.orientation = new Quaternionf(main.rotation());
        return state;
    }

    /**
     * Holds the last item and the entities built for it, so entities are recreated only when
     * needed.
     */
    private static final class MinecartCache {
        private Item lastItem;
        private AbstractMinecart minecart;
        private AbstractMinecart renderCart;

        AbstractMinecart resolve(MinecartItem minecartItem, ItemStack stack, Minecraft client) {
            Item item = stack.getItem();
            // Rebuilds when there is no cart yet, when the held item changed, or when the cached
            // entity belongs to a different level than the client's current one.
            if (minecart == null || lastItem != item || minecart.level() != client.level) {
                lastItem = item;
                // Entity type lookup order: first reflection on the item, then an entity type
                // registered under the item's own id, then the plain minecart.
                EntityType<?> type = resolveEntityType(minecartItem);
                if (type == null) {
                    Identifier id = BuiltInRegistries.ITEM.getKey(item);
                    if (id != null) {
                        type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
                    }
                }
                if (type == null) {
                    type = EntityType.MINECART;
                }
                if (type == null) {
                    minecart = null;
                    renderCart = null;
                    return null;
                }
                // The entity is created with the COMMAND spawn reason. If the result is not an
                // AbstractMinecart, minecart becomes null and tryRender returns false.
                minecart = type.create(client.level, EntitySpawnReason.COMMAND) instanceof AbstractMinecart cart ? cart : null;
                if (minecart != null) {
                    // Placed at the origin and turned to yaw 180 so its extracted state is
                    // position-independent.
                    minecart.setPos(0.0D, 0.0D, 0.0D);
                    minecart.setYRot(180.0F);
                }
                // renderCart is recomputed on every rebuild, so it always matches the current
                // item.
                renderCart = resolveRenderCart(client, stack, minecart);
            }
            return minecart;
        }

        /**
         * Falls back to minecart when the separate base cart could not be created.
         */
        AbstractMinecart getRenderCart() {
            return renderCart != null ? renderCart : minecart;
        }

        /**
         * For chest and TNT items, returns a new plain minecart so the entity renderer draws only
         * the body; the contents are submitted separately. Other items reuse source.
         */
        private AbstractMinecart resolveRenderCart(Minecraft client, ItemStack stack, AbstractMinecart source) {
            if (!isChestMinecart(stack) && !isTntMinecart(stack)) {
                return source;
            }
            AbstractMinecart base = EntityType.MINECART.create(client.level, EntitySpawnReason.COMMAND) instanceof AbstractMinecart cart
                ? cart
                : null;
            if (base != null) {
                base.setPos(0.0D, 0.0D, 0.0D);
                base.setYRot(180.0F);
            }
            return base;
        }
    }
}
