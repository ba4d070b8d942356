package punchy.client.render;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;

/**
 * The heavy mace lags behind the view: turning and vertical motion push the arm holding it
 * the other way, and the lag eases back to rest. Other arms are left alone.
 */
public final class MacePhysics {
    private static final MacePhysics INSTANCE = new MacePhysics();

    /** Arm offset (model pixels) per degree of turn in one tick. */
    private static final float TURN_TO_OFFSET = 0.05F;
    /** Arm offset (model pixels) per block per tick of vertical speed. */
    private static final float FALL_TO_OFFSET = 4.0F;
    private static final float MAX_OFFSET = 2.0F;
    /** Share of the way to the target covered each tick. */
    private static final float FOLLOW = 0.35F;

    private float offX;
    private float offY;
    private float prevOffX;
    private float prevOffY;
    private float lastYRot;
    private float lastXRot;
    private boolean tracking;

    public static MacePhysics get() {
        return INSTANCE;
    }

    private MacePhysics() {
    }

    public void tick(LocalPlayer player) {
        if (player == null || (!isMace(player.getMainHandItem()) && !isMace(player.getOffhandItem()))) {
            this.offX = this.offY = this.prevOffX = this.prevOffY = 0.0F;
            this.tracking = false;
            return;
        }
        float yRot = player.getYRot();
        float xRot = player.getXRot();
        if (!this.tracking) {
            this.lastYRot = yRot;
            this.lastXRot = xRot;
            this.tracking = true;
        }
        float dYaw = Mth.wrapDegrees(yRot - this.lastYRot);
        float dPitch = xRot - this.lastXRot;
        this.lastYRot = yRot;
        this.lastXRot = xRot;

        float vy = player.onGround() ? 0.0F : (float) player.getDeltaMovement().y;
        float targetX = Mth.clamp(-dYaw * TURN_TO_OFFSET, -MAX_OFFSET, MAX_OFFSET);
        float targetY = Mth.clamp(dPitch * TURN_TO_OFFSET - vy * FALL_TO_OFFSET, -MAX_OFFSET, MAX_OFFSET);
        this.prevOffX = this.offX;
        this.prevOffY = this.offY;
        this.offX += (targetX - this.offX) * FOLLOW;
        this.offY += (targetY - this.offY) * FOLLOW;
    }

    public void applyTo(Matrix4f world, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (isMace(player.getItemInHand(hand))) {
            world.translateLocal(Mth.lerp(partialTicks, this.prevOffX, this.offX), Mth.lerp(partialTicks, this.prevOffY, this.offY), 0.0F);
        }
    }

    private static boolean isMace(ItemStack stack) {
        return stack.is(Items.MACE);
    }
}
