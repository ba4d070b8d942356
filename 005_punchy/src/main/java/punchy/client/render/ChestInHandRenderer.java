/*
 * Draws a chest item held in hand by building a throwaway chest block entity at the origin,
 * extracting its block entity render state and submitting that through the block entity
 * dispatcher. For chest render states the lid openness comes from InHandLidPhysics, tracked per
 * hand in two static maps, unless EmfEtfCemCompat disables physics for that chest, in which case
 * openness is 0. The submit runs between ChestInHandContext push and pop, so the flag is set for
 * anything reached during it. When the caller passes no camera state, one is built from the main
 * camera.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.TrappedChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.ChestRenderStateAccessor;

public final class ChestInHandRenderer {
    private static final BlockPos ORIGIN = BlockPos.ZERO;
    /**
     * Per-hand lid state handed to InHandLidPhysics.updateLid together with the hand, so the main
     * hand and off hand are tracked separately.
     */
    private static final EnumMap<InteractionHand, Float> LID_OPEN = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Long> LID_LAST_UPDATE = new EnumMap<>(InteractionHand.class);

    private ChestInHandRenderer() {
    }

    public static boolean isChestStack(ItemStack stack) {
        return isChest(stack);
    }

    /**
     * Returns false when the stack is not a chest, no block entity or render state could be made,
     * or no camera state is available; true means the chest was submitted.
     */
    public static boolean tryRender(ItemStack stack, InteractionHand hand, PoseStack matrices, SubmitNodeCollector queue, int light, CameraRenderState camera) {
        if (!isChest(stack)) {
            return false;
        }
        BlockState state = chestState(stack);
        if (state == null) {
            return false;
        }
        BlockEntity blockEntity = createBlockEntity(state);
        if (blockEntity == null) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return false;
        }
        Level level = client.level;
        // Without a level the block entity stays unattached, and rendering still goes on.
        if (level != null) {
            blockEntity.setLevel(level);
        }

        BlockEntityRenderDispatcher dispatcher = client.getBlockEntityRenderDispatcher();
        if (dispatcher == null) {
            return false;
        }

        BlockEntityRenderState renderState = null;
        // Any throwable from the renderer is swallowed and ends as a false return at the null
        // check below; extraction uses partial tick 0 and the main camera's position, or Vec3.ZERO
        // when there is no main camera.
        try {
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = dispatcher.getRenderer(blockEntity);
            if (renderer != null) {
                renderState = renderer.createRenderState();
                if (renderState != null) {
                    Vec3 camPos = Vec3.ZERO;
                    Camera main = client.gameRenderer.getMainCamera();
                    if (main != null) {
                        camPos = main.position();
                    }
                    renderer.extractRenderState(blockEntity, renderState, 0.0f, camPos, null);
                }
            }
        } catch (Throwable ignored) {
        }
        if (renderState == null) {
            return false;
        }

        if (renderState instanceof ChestRenderState chestState) {
            // The caller's light replaces whatever was extracted for the origin position.
            chestState.lightCoords = light;
            EmfEtfCemCompat.ProxyPhysicsTarget proxyTarget = EmfEtfCemCompat.resolveChestTarget(state.getBlock());
            // Physics is disabled only when the compat layer resolves a target for this block and
            // reports that target as disabled.
            boolean disablePhysics = proxyTarget != null && EmfEtfCemCompat.disableProxyPhysics(proxyTarget);
            float open;
            if (disablePhysics) {
                open = 0f;
            } else {
                // The lid moves toward a target computed from the local player, reading and
                // updating this hand's entries in the two maps.
                float target = InHandLidPhysics.computeFallTarget(client.player);
                open = InHandLidPhysics.updateLid(LID_OPEN, LID_LAST_UPDATE, hand, target);
            }
            ((ChestRenderStateAccessor) chestState).punchy$setOpen(open);
        }

        CameraRenderState resolvedCamera = ensureCameraState(camera, client);
        if (resolvedCamera == null) {
            return false;
        }
        // The flag is cleared in finally, so a submit that throws can't leave it set for later
        // draws.
        ChestInHandContext.push();
        try {
            dispatcher.submit(renderState, matrices, queue, resolvedCamera);
        } finally {
            ChestInHandContext.pop();
        }
        return true;
    }

    /**
     * Accepts only non-empty stacks of block items whose block is one of the three chest types
     * checked here.
     */
    private static boolean isChest(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (!(stack.getItem() instanceof BlockItem blockItem)) {
            return false;
        }
        Block block = blockItem.getBlock();
        return block instanceof AbstractChestBlock || block instanceof EnderChestBlock || block instanceof TrappedChestBlock;
    }

    /**
     * Repeats the chest check and returns the block's default state, so nothing from the stack
     * beyond its block is used.
     */
    private static BlockState chestState(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem blockItem)) {
            return null;
        }
        Block block = blockItem.getBlock();
        if (!(block instanceof AbstractChestBlock) && !(block instanceof EnderChestBlock) && !(block instanceof TrappedChestBlock)) {
            return null;
        }
        return block.defaultBlockState();
    }

    /**
     * The three vanilla chest blocks get their block entities directly; any other EntityBlock
     * builds its own, which may be null, and a block that is neither gives null, making tryRender
     * return false.
     */
    private static BlockEntity createBlockEntity(BlockState state) {
        Block block = state.getBlock();
        if (block == Blocks.ENDER_CHEST) {
            return new EnderChestBlockEntity(ORIGIN, state);
        }
        if (block == Blocks.TRAPPED_CHEST) {
            return new TrappedChestBlockEntity(ORIGIN, state);
        }
        if (block == Blocks.CHEST) {
            return new ChestBlockEntity(ORIGIN, state);
        }
        if (block instanceof EntityBlock entityBlock) {
            return entityBlock.newBlockEntity(ORIGIN, state);
        }
        return null;
    }

    /**
     * A caller-supplied camera state is returned unchanged; otherwise a new one is filled from the
     * main camera with its initialized flag, block position, position and a copy of its rotation,
     * or null when there is no client or main camera.
     */
    static CameraRenderState ensureCameraState(CameraRenderState camera, Minecraft client) {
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
        state.orientation = new Quaternionf(main.rotation());
        return state;
    }
}
