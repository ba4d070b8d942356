/*
 * Adds a short first-person recoil to the arm holding a shield. trigger records the game tick, the
 * arm and a random wobble phase in a shared singleton. applyTo, called per arm with partial ticks,
 * then translates and rotates that arm's pose stack for IMPACT_TICKS ticks afterwards.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ShieldItem;

public class ShieldImpactPhysics {
  private static final ShieldImpactPhysics INSTANCE = new ShieldImpactPhysics();

  private static final int IMPACT_TICKS = 5;
  private static final float IMPACT_ROT_X = -18.0f;
  private static final float IMPACT_ROT_Z = 4.0f;
  private static final float IMPACT_OFF_Z = -0.12f;
  private static final float IMPACT_OFF_Y = -0.02f;

  /**
   * -1 means never triggered, so applyTo does nothing until the first trigger.
   */
  private long startTick = -1L;
  private HumanoidArm impactArm = HumanoidArm.RIGHT;
  private float jitterPhase = 0.0f;

  public static ShieldImpactPhysics get() {
    return INSTANCE;
  }

  public void trigger(LocalPlayer player) {
    HumanoidArm arm = resolveImpactArm(player);
    if (arm == null) {
      return;
    }
    trigger(arm);
  }

  public void trigger(HumanoidArm arm) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) {
      return;
    }
    this.startTick = mc.level.getGameTime();
    this.impactArm = arm;
    // A random phase keeps consecutive impacts from wobbling identically.
    this.jitterPhase = (float) (Math.random() * Math.PI * 2.0);
  }

  /**
   * The checks run in order: an offhand shield gives the arm opposite the main arm, a main-hand
   * shield gives the main arm, and a shield currently in use gives the arm of the using hand. With
   * no shield it returns null, and trigger(player) then does nothing.
   */
  public static HumanoidArm resolveImpactArm(LocalPlayer player) {
    if (player == null) {
      return null;
    }

    HumanoidArm arm = player.getMainArm();
    if (player.getOffhandItem().getItem() instanceof ShieldItem) {
      arm = (arm == HumanoidArm.RIGHT) ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    } else if (player.getMainHandItem().getItem() instanceof ShieldItem) {
      arm = player.getMainArm();
    } else if (player.isUsingItem() && player.getUseItem().getItem() instanceof ShieldItem) {
      InteractionHand hand = player.getUsedItemHand();
      boolean right = player.getMainArm() == HumanoidArm.RIGHT;
      if (hand == InteractionHand.MAIN_HAND) {
        arm = right ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
      } else {
        arm = right ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
      }
    } else {
      return null;
    }
    return arm;
  }

  public void applyTo(PoseStack poseStack, HumanoidArm arm, float partialTicks) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || this.startTick < 0L || arm != this.impactArm) {
      return;
    }
    long now = mc.level.getGameTime();
    long elapsed = now - this.startTick;
    // A game time earlier than the start counts as the first tick of the impact.
    if (elapsed < 0L) {
      elapsed = 0L;
    }
    if (elapsed >= IMPACT_TICKS) {
      return;
    }

    // The effect ramps up over the first 40% of the window and back down over the rest, smoothed
    // by smoothstep. Example: elapsed 1 tick with partialTicks 0.5 gives t = 0.3, raw 0.75,
    // smoothed 0.84375. The peak is at t = 0.4, which is two ticks in.
    float t = (elapsed + partialTicks) / (float) IMPACT_TICKS;
    if (t > 1.0f) {
      t = 1.0f;
    }

    float impact;
    if (t < 0.4f) {
      impact = t / 0.4f;
    } else {
      impact = 1.0f - (t - 0.4f) / 0.6f;
    }
    impact = impact * impact * (3.0f - 2.0f * impact);

    // Varies the strength by ±5% over one full cycle across the window.
    float wobble = 1.0f + 0.05f * (float) Math.sin(this.jitterPhase + t * (float) Math.PI * 2.0f);
    float strength = impact * wobble;

    // Mirrors the Z roll for the left arm; the pitch and offsets are the same for both arms.
    float sign = (arm == HumanoidArm.LEFT) ? -1.0f : 1.0f;
    float rotX = IMPACT_ROT_X * strength;
    float rotZ = IMPACT_ROT_Z * strength * sign;
    float offZ = IMPACT_OFF_Z * strength;
    float offY = IMPACT_OFF_Y * strength;

    poseStack.translate(0.0f, offY, offZ);
    poseStack.mulPose(Axis.XP.rotationDegrees(rotX));
    poseStack.mulPose(Axis.ZP.rotationDegrees(rotZ));
  }
}
