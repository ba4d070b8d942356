package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * Block-entity style proxies for blocks held in hand. No proxy model is drawn here yet: every stack falls through
 * to the normal item render, and nothing reads the held pivot.
 */
public final class InHandBlockEntityRenderer {
    private InHandBlockEntityRenderer() {
    }

    public static void updateHeldPivot(LocalPlayer player, HumanoidArm arm, PoseStack poseStack) {
    }

    /** Returns true when it drew the stack; false leaves the stack to the normal item render. */
    public static boolean renderIfSupported(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                            SubmitNodeCollector buffer, int light, float partialTicks) {
        return false;
    }
}
