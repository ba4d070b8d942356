package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Block-entity style proxies for blocks held in hand. Keeps the held item's pivot pose per arm.
 * No proxy model is drawn here yet: every stack falls through to the normal item render.
 */
public final class InHandBlockEntityRenderer {
    private static final EnumMap<HumanoidArm, Matrix4f> HELD_PIVOT = new EnumMap<>(HumanoidArm.class);

    private InHandBlockEntityRenderer() {
    }

    public static void updateHeldPivot(LocalPlayer player, HumanoidArm arm, PoseStack poseStack) {
        if (player == null || arm == null || poseStack == null) {
            return;
        }
        HELD_PIVOT.put(arm, new Matrix4f(poseStack.last().pose()));
    }

    /** Returns true when it drew the stack; false leaves the stack to the normal item render. */
    public static boolean renderIfSupported(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                            SubmitNodeCollector buffer, int light, float partialTicks) {
        return false;
    }
}
