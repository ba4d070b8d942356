/*
 * Draws a held axolotl bucket's baked quads with optional spring-driven sway. Submit falls back to
 * the main hand and a first-person context matching that hand when those fields are null. Without
 * physics it submits the quads as given. With physics, a per-hand AxolotlPhysics is advanced once
 * per submit call; its roll is scaled and its lift, plus a small roll-based lift, raises the item
 * before the roll is applied.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;

public final class AxolotlBucketRenderer implements SpecialModelRenderer<AxolotlBucketRenderer.LayerData> {
    static final AxolotlBucketRenderer INSTANCE = new AxolotlBucketRenderer();

    /**
     * One physics state per hand, created lazily and kept for the process lifetime, so each hand's
     * sway carries over between frames.
     */
    private static final EnumMap<InteractionHand, AxolotlPhysics> PHYSICS = new EnumMap<>(InteractionHand.class);
    private static final float AXOLOTL_ROLL_SCALE = 1.4f;

    private AxolotlBucketRenderer() {
    }

    @Override
    public void submit(@Nullable LayerData data, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, boolean foilActive, int outlineColor) {
        if (data == null || data.quads == null || data.quads.isEmpty()) {
            return;
        }
        // A null hand is treated as the main hand, matching stateFor.
        InteractionHand hand = data.hand == null ? InteractionHand.MAIN_HAND : data.hand;
        boolean left = hand == InteractionHand.OFF_HAND;
        ItemDisplayContext context = data.context == null
                ? (left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)
                : data.context;

        if (!data.enablePhysics) {
            collector.submitItem(
                    poseStack,
                    context,
                    light,
                    overlay,
                    outlineColor,
                    data.tintLayers,
                    data.quads,
                    data.foilType
            );
            return;
        }

        AxolotlPhysics physics = stateFor(hand);
        LocalPlayer player = Minecraft.getInstance().player;
        physics.update(player);
        // Example: physics roll 0.2 rad becomes 0.28 here, and rollLift adds 0.042 on top of lift,
        // so a stronger tilt also raises the bucket slightly.
        float roll = physics.getRoll() * AXOLOTL_ROLL_SCALE;
        float lift = physics.getLift();
        float rollLift = Math.abs(roll) * 0.15f;

        // Pushed so the translation and rotations apply only to this item and are removed from the
        // caller's pose stack at popPose.
        poseStack.pushPose();
        if (lift != 0f || rollLift != 0f) {
            poseStack.translate(0.0f, lift + rollLift, 0.0f);
        }
        // Rotating by π about Y, rolling about Z, then rotating back equals a roll of the opposite
        // sign, so the off-hand sways as a mirror of the main hand.
        if (left) {
            poseStack.mulPose(Axis.YP.rotation((float) Math.PI));
        }
        if (roll != 0f) {
            poseStack.mulPose(Axis.ZP.rotation(roll));
        }
        if (left) {
            poseStack.mulPose(Axis.YN.rotation((float) Math.PI));
        }

        collector.submitItem(
                poseStack,
                context,
                light,
                overlay,
                outlineColor,
                data.tintLayers,
                data.quads,
                data.foilType
        );
        poseStack.popPose();
    }

    public void getExtents(Consumer<Vector3fc> consumer) {
    }

    /**
     * Returns no argument; submit draws nothing when handed null data.
     */
    @Override
    @Nullable
    public LayerData extractArgument(ItemStack stack) {
        return null;
    }

    private static AxolotlPhysics stateFor(InteractionHand hand) {
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        return PHYSICS.computeIfAbsent(resolved, h -> new AxolotlPhysics());
    }

    public record LayerData(
            InteractionHand hand,
            ItemDisplayContext context,
            ItemStackRenderState.FoilType foilType,
            int[] tintLayers,
            List<BakedQuad> quads,
            boolean enablePhysics
    ) {
    }
}
