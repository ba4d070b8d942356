/*
 * Squashes and stretches a held slime ball or slime block with a spring-damper driven by the local
 * player's vertical motion. updateFrame, once per frame, snapshots the real elapsed time, ground
 * and gravity state, vertical speed, fall distance and jump key, and bumps frameId. Sampling a
 * hand then advances that hand's State at most once per frameId and interpolates its previous and
 * current value. A deform value v becomes vertical scale 1 + v and horizontal scale 1 − v/2,
 * applied along the camera's axes. A null player resets all state.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

import org.joml.Quaternionf;

public final class SlimeInHandPhysics {
  private static final SlimeInHandPhysics INSTANCE = new SlimeInHandPhysics();

  private static final float STIFFNESS = 192.375f;
  private static final float DAMPING = 32.90625f;

  private static final float JUMP_IMPULSE = -1.8f;
  private static final float LAND_IMPULSE = -9.6f;

  private static final float FALL_STRETCH_MAX = 0.6f;
  private static final float FALL_SPEED_MAX = 0.6f;
  private static final float FALL_DISTANCE_MAX = 6.0f;
  private static final float RISE_SQUASH_MAX = 0.45f;
  private static final float RISE_SPEED_MAX = 0.6f;
  private static final float MAX_DEFORM = 0.9f;
  private static final float XZ_COMP = 0.5f;

  private long lastUpdateTime = System.nanoTime();
  private float frameDt;
  private boolean frameOnGround;
  private boolean frameNoGravity;
  private float frameDeltaY;
  private float frameFallDistance;
  private boolean frameJumpPressed;
  private boolean frameValid;
  /**
   * Each State compares its lastFrameId with this, so sampling a hand several times in one frame
   * steps its spring only once.
   */
  private long frameId;

  private final EnumMap<InteractionHand, State> states = new EnumMap<>(InteractionHand.class);

  public static SlimeInHandPhysics get() {
    return INSTANCE;
  }

  private SlimeInHandPhysics() {
  }

  public void updateFrame(LocalPlayer player) {
    if (player == null) {
      reset();
      return;
    }

    long now = System.nanoTime();
    // The nanosecond delta becomes seconds. It is capped at 0.1 s so a long stall makes one
    // bounded step rather than a huge jump in the integration.
    float dt = (now - this.lastUpdateTime) / 1_000_000_000.0f;
    this.lastUpdateTime = now;
    // A non-positive delta leaves the snapshot and frameId unchanged, so no hand is stepped this
    // frame.
    if (dt <= 0.0f) {
      return;
    }
    if (dt > 0.1f) {
      dt = 0.1f;
    }

    this.frameDt = dt;
    this.frameOnGround = player.onGround();
    this.frameNoGravity = player.isNoGravity();
    this.frameDeltaY = (float) player.getDeltaMovement().y;
    this.frameFallDistance = (float) player.fallDistance;
    this.frameJumpPressed = Minecraft.getInstance().options.keyJump.isDown();
    this.frameValid = true;
    this.frameId += 1L;
  }

  public void applySlimeBall(PoseStack poseStack, InteractionHand hand, float partialTicks) {
    if (poseStack == null || hand == null) {
      return;
    }
    float value = sampleDeform(hand, partialTicks);
    // Near-zero deformation leaves the pose stack untouched.
    if (Math.abs(value) < 0.0001f) {
      return;
    }

    float scaleV = 1.0f + value;
    float scaleH = 1.0f - value * XZ_COMP;

    // The surrounding translations make the scale pivot about a point half a unit below the
    // current origin instead of at the origin.
    poseStack.translate(0.0f, -0.5f, 0.0f);
    applyCameraAlignedScale(poseStack, scaleH, scaleV);
    poseStack.translate(0.0f, 0.5f, 0.0f);
  }

  public void applySlimeBlock(PoseStack poseStack, InteractionHand hand, float partialTicks) {
    if (poseStack == null || hand == null) {
      return;
    }
    float value = sampleDeform(hand, partialTicks);
    if (Math.abs(value) < 0.0001f) {
      return;
    }

    float scaleV = 1.0f + value;
    float scaleH = 1.0f - value * XZ_COMP;
    // The block version scales about the current origin, with no offset.
    applyCameraAlignedScale(poseStack, scaleH, scaleV);
  }

  public float sampleSlimeBlockDeform(InteractionHand hand, float partialTicks) {
    return sampleDeform(hand, partialTicks);
  }

  public static float horizontalScaleForDeform(float value) {
    return 1.0f - value * XZ_COMP;
  }

  public static float verticalScaleForDeform(float value) {
    return 1.0f + value;
  }

  /**
   * Returns 0 until a valid frame has been recorded, and creates each hand's State on first use.
   * The value advances per frame, while partialTicks only blends between the last two frame
   * values.
   */
  private float sampleDeform(InteractionHand hand, float partialTicks) {
    if (hand == null || !this.frameValid) {
      return 0.0f;
    }
    State state = this.states.computeIfAbsent(hand, key -> new State());
    if (state.lastFrameId != this.frameId) {
      state.update(this.frameDt, this.frameOnGround, this.frameNoGravity, this.frameDeltaY,
          this.frameFallDistance, this.frameJumpPressed);
      state.lastFrameId = this.frameId;
    }
    return Mth.lerp(partialTicks, state.prevValue, state.value);
  }

  /**
   * Restarting the clock keeps the first delta after a reset from spanning the whole gap.
   */
  private void reset() {
    this.lastUpdateTime = System.nanoTime();
    this.frameValid = false;
    this.frameId = 0L;
    this.states.clear();
  }

  /**
   * Keeps the frame snapshot; setting lastFrameId to -1 makes the next sample step this hand at
   * once.
   */
  public void resetHand(InteractionHand hand) {
    if (hand == null) {
      return;
    }
    State state = this.states.get(hand);
    if (state != null) {
      state.reset();
    }
  }

  /**
   * value is the deform amount (positive stretches vertically, negative squashes) and velocity is
   * its rate of change in units per second.
   */
  private static final class State {
    float value;
    float velocity;
    float prevValue;
    float lastFallSpeed;
    float lastFallDistance;
    /**
     * Starting as grounded means a State created in mid-air receives the leave-ground impulse on
     * its first update.
     */
    boolean prevOnGround = true;
    long lastFrameId = -1L;

    void reset() {
      value = 0.0f;
      velocity = 0.0f;
      prevValue = 0.0f;
      lastFallSpeed = 0.0f;
      lastFallDistance = 0.0f;
      prevOnGround = true;
      lastFrameId = -1L;
    }

    void update(float dt, boolean onGround, boolean noGravity, float deltaY, float fallDistance,
        boolean jumpPressed) {
      this.prevValue = this.value;

      // Leaving the ground pushes toward a squash, harder when jump is held (-1.8 versus -1.17).
      if (this.prevOnGround && !onGround) {
        float impulse = jumpPressed ? JUMP_IMPULSE : -1.17f;
        this.velocity += impulse;
      } else if (!this.prevOnGround && onGround) {
        // The larger of the fall-distance and fall-speed ratios sets the landing kick, which
        // ranges from -5.76 to -12.48. Example: a 3-block fall at peak speed 0.3 gives ratios 0.5
        // and 0.5, so the kick is -9.6 × 0.95 = -9.12.
        float impactFactor = Math.max(Mth.clamp(this.lastFallDistance / FALL_DISTANCE_MAX, 0.0f, 1.0f),
            Mth.clamp(this.lastFallSpeed / FALL_SPEED_MAX, 0.0f, 1.0f));
        this.velocity += LAND_IMPULSE * (0.6f + 0.7f * impactFactor);
        this.lastFallSpeed = 0.0f;
        this.lastFallDistance = 0.0f;
      }
      this.prevOnGround = onGround;

      // The rest target is 0 on the ground or without gravity, up to +0.6 stretch while falling
      // and down to -0.45 squash while rising.
      float target = 0.0f;
      if (!onGround && !noGravity) {
        if (deltaY < -0.001f) {
          float fallSpeed = Mth.clamp(-deltaY, 0.0f, FALL_SPEED_MAX);
          float speedFactor = fallSpeed / FALL_SPEED_MAX;
          float distanceFactor = Mth.clamp(fallDistance / FALL_DISTANCE_MAX, 0.0f, 1.0f);
          target = FALL_STRETCH_MAX * Math.max(speedFactor, distanceFactor);
          this.lastFallSpeed = Math.max(this.lastFallSpeed, fallSpeed);
          this.lastFallDistance = Math.max(this.lastFallDistance, fallDistance);
        } else if (deltaY > 0.001f) {
          float riseSpeed = Mth.clamp(deltaY, 0.0f, RISE_SPEED_MAX);
          float speedFactor = riseSpeed / RISE_SPEED_MAX;
          target = -RISE_SQUASH_MAX * speedFactor;
        }
      }

      // The velocity is updated before the value, so the value step uses the new velocity
      // (semi-implicit Euler).
      float accel = (-STIFFNESS * (this.value - target)) - (DAMPING * this.velocity);
      this.velocity += accel * dt;
      this.value += this.velocity * dt;

      // With a limit of ±0.9, the vertical scale stays at 0.1 or above and the model never flips.
      this.value = Mth.clamp(this.value, -MAX_DEFORM, MAX_DEFORM);
      // Snaps a spring that has settled exactly to rest, but only when there is no pending target.
      if (Math.abs(this.value) < 0.0001f && Math.abs(this.velocity) < 0.0001f && target == 0.0f) {
        this.value = 0.0f;
        this.velocity = 0.0f;
      }
    }
  }

  /**
   * Wrapping the scale between the camera rotation and its inverse scales along the camera's axes
   * instead of the item's. Without a camera it falls back to a plain scale.
   */
  private static void applyCameraAlignedScale(PoseStack poseStack, float xzScale, float yScale) {
    Minecraft mc = Minecraft.getInstance();
    if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
      poseStack.scale(xzScale, yScale, xzScale);
      return;
    }
    Quaternionf camRot = mc.gameRenderer.getMainCamera().rotation();
    if (camRot == null) {
      poseStack.scale(xzScale, yScale, xzScale);
      return;
    }
    poseStack.mulPose(camRot);
    poseStack.scale(xzScale, yScale, xzScale);
    poseStack.mulPose(new Quaternionf(camRot).invert());
  }
}
