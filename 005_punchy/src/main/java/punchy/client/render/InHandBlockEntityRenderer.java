/*
 * Draws held pistons and enchanting tables by building a throwaway block entity at the origin for
 * the item's block and letting the game's block-entity renderer extract its render state. It then
 * overwrites the book's openness or the piston head's offset with a value from InHandLidPhysics.
 * updateHeldPivot must have stored the arm's pose before a table renders, because the particle
 * emitter reads that matrix. OPEN and LAST_UPDATE hold the physics state per hand, and
 * PARTICLE_TICK limits particles to one per game tick per arm.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.EnchantTableRenderState;
import net.minecraft.client.renderer.blockentity.state.PistonHeadRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.compat.EmfEtfCemCompat;
import punchy.config.PunchyConfig;

/**
 * Held pistons and enchanting tables drawn through the game's block-entity renderer: the piston head extends and the
 * book opens with the held-item physics of the chest lid, and a held table's book sends enchant particles into the world.
 */
public final class InHandBlockEntityRenderer {
    private static final EnumMap<InteractionHand, Float> OPEN = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Long> LAST_UPDATE = new EnumMap<>(InteractionHand.class);
    /**
     * A copy of each arm's current pose matrix, stored by updateHeldPivot and read when placing
     * book particles.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> PIVOT = new EnumMap<>(HumanoidArm.class);
    /**
     * The game time of the last book particle for each arm.
     */
    private static final EnumMap<HumanoidArm, Long> PARTICLE_TICK = new EnumMap<>(HumanoidArm.class);

    private InHandBlockEntityRenderer() {
    }

    public static void updateHeldPivot(LocalPlayer player, HumanoidArm arm, PoseStack poseStack) {
        PIVOT.put(arm, new Matrix4f(poseStack.last().pose()));
    }

    /** Returns true when it drew the stack; false leaves the stack to the normal item render. */
    public static boolean renderIfSupported(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                            SubmitNodeCollector buffer, int light, float partialTicks) {
        boolean table = stack.is(Items.ENCHANTING_TABLE);
        // Tables are gated by their own config toggle. Any other stack must be a piston or sticky
        // piston with piston models enabled, so a stick, for example, goes to the normal render.
        if (table ? PunchyConfig.disableEnchantingTableModels()
            : !stack.is(Items.PISTON) && !stack.is(Items.STICKY_PISTON) || PunchyConfig.disablePistonModels()) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        BlockState state = ((BlockItem) stack.getItem()).getBlock().defaultBlockState();
        BlockEntity blockEntity = table ? new EnchantingTableBlockEntity(BlockPos.ZERO, state)
            : new PistonMovingBlockEntity(BlockPos.ZERO, state, state, Direction.UP, true, true);
        blockEntity.setLevel(client.level);
        BlockEntityRenderDispatcher dispatcher = client.getBlockEntityRenderDispatcher();
        BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = dispatcher.getRenderer(blockEntity);
        // With no registered renderer, the stack falls back to the normal item render.
        if (renderer == null) {
            return false;
        }
        BlockEntityRenderState renderState = renderer.createRenderState();
        // After extraction, the light is replaced with the hand's packed light.
        renderer.extractRenderState(blockEntity, renderState, partialTicks, client.gameRenderer.getMainCamera().position(), null);
        renderState.lightCoords = light;

        // Stays 0 when compat turns proxy physics off, giving a book openness or head offset of 0.
        float moved = 0.0F;
        if (!EmfEtfCemCompat.disableProxyPhysics(table ? EmfEtfCemCompat.ProxyPhysicsTarget.ENCHANTING_TABLE : EmfEtfCemCompat.ProxyPhysicsTarget.PISTON)) {
            // The arm matching the player's main arm uses the main-hand physics slot, and the
            // other arm uses the off-hand slot.
            InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            moved = InHandLidPhysics.updateLid(OPEN, LAST_UPDATE, hand, InHandLidPhysics.computeFallTarget(player));
        }
        if (renderState instanceof EnchantTableRenderState book) {
            book.open = moved;
        } else if (renderState instanceof PistonHeadRenderState head) {
            head.yOffset = moved;
        }
        dispatcher.submit(renderState, poseStack, buffer, ChestInHandRenderer.ensureCameraState(null, client));
        if (table) {
            emitBookParticle(client, arm);
        }
        return true;
    }

    /** One enchant particle a tick per hand, flying into the held pivot moved by the hand's book tuning. */
    private static void emitBookParticle(Minecraft client, HumanoidArm arm) {
        Matrix4f pivot = PIVOT.get(arm);
        long tick = client.level.getGameTime();
        // put stores this tick and returns the previous one; if they are equal, a particle already
        // went out this tick. Without a stored pivot, no particle is emitted.
        if (pivot == null || Long.valueOf(tick).equals(PARTICLE_TICK.put(arm, tick))) {
            return;
        }
        EnchantParticleProxyTuning.Profile tuning = EnchantParticleProxyTuning.get(EnchantParticleProxyTuning.Kind.BOOK, arm == HumanoidArm.LEFT);
        // The tuning is applied in pivot space: translate, then rotate with degrees converted to
        // radians, then scale. The position depends only on the offset, while the rotation and
        // scale shape only the direction below.
        Matrix4f at = new Matrix4f(pivot).translate(tuning.offX, tuning.offY, tuning.offZ)
            .rotateXYZ((float) Math.toRadians(tuning.rotX), (float) Math.toRadians(tuning.rotY), (float) Math.toRadians(tuning.rotZ))
            .scale(tuning.scale);
        Camera camera = client.gameRenderer.getMainCamera();
        // The pivot translation is in view space; rotating it by the camera orientation and adding
        // the camera position gives world coordinates.
        Vector3f pos = camera.rotation().transform(at.getTranslation(new Vector3f()));
        RandomSource random = client.level.getRandom();
        // A random direction with x and z in [-0.5, 0.5) and y in [0.5, 1.5) is mapped through the
        // tuned matrix and the camera rotation, then passed as the particle's velocity.
        Vector3f from = camera.rotation().transform(at.transformDirection(
            new Vector3f(random.nextFloat() - 0.5F, random.nextFloat() + 0.5F, random.nextFloat() - 0.5F)));
        Vec3 origin = camera.position();
        client.level.addParticle(ParticleTypes.ENCHANT, origin.x + pos.x, origin.y + pos.y, origin.z + pos.z, from.x, from.y, from.z);
    }
}
