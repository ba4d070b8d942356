/*
 * Draws the first-person arms, their chestplate sleeves, status overlays and held items from a
 * skeleton loaded through SimpleBedrockGeo. renderFirstPerson is the entry point: it settles arm
 * and item visibility for each side from animation and state-machine queries plus frame counters
 * kept in static fields, poses the skeleton through the pose and swim handlers, and folds the
 * camera and body bones into one root matrix. applyGeoArmToPlayer layers locomotion, physics and
 * tuning onto that root, stores the result as each first-person arm part's explicit transform, and
 * caches it per game tick for getCachedArmWorld. renderArm, renderArmArmor and renderItemInHand
 * all read those explicit transforms, so they must run after the arm pass. The item path builds
 * its pose from grip, pivot and tuning data, then tries several custom renderers before the
 * vanilla item renderer, which runs with two thread-local flags raised.
 */
package punchy.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.Easing;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.debug.PunchyDebug;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.client.tuning.TuningWorkbenchScreen;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SkinLayersCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.EquipmentLayerRendererAccessor;
import punchy.mixin.client.accessor.HumanoidArmorLayerAccessor;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;
import punchy.mixin.client.accessor.LivingEntityRendererAccessor;
import punchy.mixin.client.accessor.ModelPartAccessor;

public class PunchyArmRenderer {

    /**
     * First-person models baked on first use in getFirstPersonModel, one per skin type. They are
     * separate instances from the entity renderer's model, so hiding the body parts and writing
     * explicit arm transforms here leaves that model untouched.
     */
    private static PlayerModel fpModelDefault;
    private static PlayerModel fpModelSlim;
    /**
     * Red concrete is drawn at the tuning pivot when debug positioning is on or the tuning
     * workbench asks for a pivot marker, scaled to a tenth of the geo item scale.
     */
    private static final ItemStack DEBUG_PIVOT_STACK = new ItemStack(Items.RED_CONCRETE);
    private static final ItemStack DEBUG_GRIP_STACK = new ItemStack(Items.BLUE_CONCRETE);
    /**
     * Added to the full tuning pivot in applyPivotMarkerTransform before translating to it.
     */
    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0f, 0f, 0.13f);
    /**
     * Base pivot offsets that getTuningPivot adds to a profile's own pivot. With the X offsets
     * below, the marker pivot of any profile is (∓0.04, -0.14, 0.11), because renderItemInHand
     * subtracts the raw profile pivot again.
     */
    private static final float PIVOT_BASE_OFFSET_Y = -0.14f;
    private static final float PIVOT_BASE_OFFSET_Z = 0.11f;

    /**
     * Matches PIVOT_BASE_OFFSET_Y in size with the opposite sign. applyItemTranslation adds it
     * together with ITEM_BASE_OFFSET_Y, so the net Y shift applied to an item is offY + 0.14 -
     * 0.17 = offY - 0.03.
     */
    private static final float PIVOT_ITEM_COMP_Y = 0.14f;

    /**
     * Item translation bases used by applyItemTranslation; Z comes out as offZ - 0.02.
     */
    private static final float ITEM_BASE_OFFSET_Y = -0.17f;
    private static final float ITEM_BASE_OFFSET_Z = -0.02f;

    /**
     * Per-side X bases: the right side moves -0.04 and the left +0.04, so the two hands mirror
     * each other. The item bases below use the same numbers.
     */
    private static final float PIVOT_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float PIVOT_BASE_OFFSET_X_LEFT = 0.04f;

    private static final float ITEM_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float ITEM_BASE_OFFSET_X_LEFT = 0.04f;

    /**
     * Overlay textures per stage. Freeze has three stages chosen by thirds of the delayed freeze
     * progress, mud three stages where any stage of 3 or more uses the third texture, and sweat
     * four stages where anything above 3 uses the fourth.
     */
    private static final Identifier FREEZE_ARM_STAGE_1 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_1.png");
    private static final Identifier FREEZE_ARM_STAGE_2 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_2.png");
    private static final Identifier FREEZE_ARM_STAGE_3 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_3.png");
    private static final Identifier MUD_ARM_STAGE_1 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_1.png");
    private static final Identifier MUD_ARM_STAGE_2 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_2.png");
    private static final Identifier MUD_ARM_STAGE_3 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_3.png");
    private static final Identifier SWEAT_ARM_STAGE_1 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_1.png");
    private static final Identifier SWEAT_ARM_STAGE_2 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_2.png");
    private static final Identifier SWEAT_ARM_STAGE_3 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_3.png");
    private static final Identifier SWEAT_ARM_STAGE_4 = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_4.png");
    /**
     * Burn overlay for the hand; the legacy variant is chosen when the player's skin texture is at
     * most 32 pixels tall.
     */
    private static final Identifier BURN_ARM_HAND_OVERLAY = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_burn_hand_overlay.png");
    private static final Identifier BURN_ARM_HAND_OVERLAY_LEGACY = Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_burn_hand_overlay_legacy.png");
    /**
     * Texel rectangle that getOverlayMask reads from a freeze or mud texture: right arm from (40,
     * 28), left arm from (32, 60), 16 texels wide and 4 rows tall. Each group of 4 columns becomes
     * one face of the arm in submitFreezeLayer3dWithMask.
     */
    private static final int FREEZE_TIP_RIGHT_U0 = 40;
    private static final int FREEZE_TIP_RIGHT_V0 = 28;
    private static final int FREEZE_TIP_LEFT_U0 = 32;
    private static final int FREEZE_TIP_LEFT_V0 = 60;
    private static final int FREEZE_TIP_W = 16;
    private static final int FREEZE_TIP_H = 4;
    /**
     * Sweat reads a 16 by 16 rectangle from (40, 28) for both arms, so both masks come from the
     * same texels but are cached under separate L and R keys.
     */
    private static final int SWEAT_TIP_RIGHT_U0 = 40;
    private static final int SWEAT_TIP_LEFT_U0 = 40;
    private static final int SWEAT_TIP_V0 = 28;
    private static final int SWEAT_TIP_W = 16;
    private static final int SWEAT_TIP_H = 16;
    /**
     * Voxel thickness in pixel units (the pose is scaled by 1/16 before drawing). Sweat voxels are
     * also shrunk to 0.65 of a texel across and 0.15 along the arm, which insets each edge by (1 -
     * 0.65) / 2 = 0.175 and (1 - 0.15) / 2 = 0.425.
     */
    private static final float FREEZE_VOXEL_THICKNESS = 0.45f;
    private static final float SWEAT_VOXEL_THICKNESS = 0.09f;
    private static final float SWEAT_PIXEL_SCALE_X = 0.65f;
    private static final float SWEAT_PIXEL_SCALE_Y = 0.15f;
    /**
     * Fade lengths in game ticks for updateBurnFade. Each update moves the value by dt / fadeTicks
     * of the remaining distance, so one tick while holding a hot item adds 1/30 of what is left
     * and one tick after dropping it removes 1/60.
     */
    private static final float BURN_FADE_IN_TICKS = 30.0f;
    private static final float BURN_FADE_OUT_TICKS = 60.0f;
    /**
     * Caches freeze, mud and sweat masks under "prefix:texture:L" or ":R" keys. A texture that is
     * missing or fails to read is not stored, so it is looked up again on the next call.
     */
    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();
    /**
     * Peak shake amplitudes at full freeze progress; applyFreezeShake scales both linearly by
     * progress.
     */
    private static final float FREEZE_SHAKE_TRANSLATION = 0.000765f;
    private static final float FREEZE_SHAKE_ROTATION_DEG = 0.1275f;
    /**
     * Skin texture heights read once per skin id by resolveBurnOverlayTexture to choose the burn
     * overlay.
     */
    private static final Map<Identifier, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();
    /**
     * Lowered offhand pose: every offset is zero, so applyLoweredOffhandPose only turns the arm 90
     * degrees about X around its own origin.
     */
    private static final float OFFHAND_LOWER_Y = 0.0f;
    private static final float OFFHAND_LOWER_Z = 0.0f;
    private static final float OFFHAND_LOWER_X = 0.0f;
    private static final float OFFHAND_LOWER_ROT_X = 90.0f;

    /**
     * Number of consecutive lowered calls after which an empty lowered offhand is hidden;
     * offhandHideAfterLowerFrames counts up to it.
     */
    private static final int OFFHAND_HIDE_AFTER_LOWER_FRAMES = 6;
    /**
     * Set to 3 while the base lowering condition holds and counted down only while no animation
     * plays, which keeps the lowered pose for two more calls after that condition ends.
     */
    private static int offhandLowerExitDelayFrames = 0;
    private static int offhandHideAfterLowerFrames = 0;

    /**
     * Edge detector for the offhand going from empty to filled; the edge arms
     * offhandAwaitHandInFrames with 5.
     */
    private static boolean lastOffhandEmptyForLower = true;
    private static int offhandAwaitHandInFrames = 0;

    /**
     * Edge detector for the offhand going from filled to empty; the edge arms
     * offhandAwaitHandOutFrames with 5.
     */
    private static boolean lastOffhandHasItemForLower = false;
    private static int offhandAwaitHandOutFrames = 0;

    /**
     * Latch for leaving dual-handed animations: when dual-handed work stops with an empty offhand,
     * the offhand side is hidden for the next few calls.
     */
    private static boolean lastDualHandedForHide = false;
    private static boolean hideOffhandAfterDualExit = false;
    private static int hideOffhandAfterDualFrames = 0;
    /**
     * Flight bookkeeping: the first flag keeps an empty offhand visible while flying or still
     * airborne after flight; the second records that a landing hide has already been requested so
     * it is sent only once per landing.
     */
    private static boolean keepEmptyOffhandVisibleForFlight = false;
    private static boolean flightOffhandLandingHideRequested = false;

    /**
     * Minimum elytra speed, as the length of the per-tick movement vector, for
     * isActualFlightActive to count as flying.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;

    /**
     * Arm world matrices from the most recent game tick, written by cacheArmWorld and cleared when
     * the tick changes. lastArmCacheTick starts at -1 so no lookup matches before the first write.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm smoothed water tuning blend, starting at 1 when absent.
     */
    private static final EnumMap<HumanoidArm, Float> DRY_OUT_ARM_TUNING_BLEND = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm sprint tuning blend for empty hands, advanced once per player tick.
     */
    private static final EnumMap<HumanoidArm, EmptyHandSprintTuningBlend> EMPTY_HAND_SPRINT_TUNING_BLEND =
        new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm progress from 0 to 1 of the arm rotation reset used while certain clips play.
     */
    private static final EnumMap<HumanoidArm, Float> ARM_ROTATION_RESET_PROGRESS = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm burn overlay strength and the time it was last updated.
     */
    private static final EnumMap<HumanoidArm, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(HumanoidArm.class);
    private static long lastArmCacheTick = -1;
    /**
     * Raised only around the vanilla renderItem call in renderItemInHand (for non-spear stacks)
     * and lowered in a finally block, so code reading shouldForceVanillaDisplay on this thread
     * sees true only during that call.
     */
    private static final ThreadLocal<Boolean> FORCE_VANILLA_DISPLAY = ThreadLocal.withInitial(() -> false);

    private static final float CRAWL_PITCH_START = 0.0f;
    private static final float CRAWL_PITCH_END = 0.0f;
    private static final float CLIMB_PITCH_START = 0.0f;
    private static final float CLIMB_PITCH_END = 0.0f;
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MIN = 0.1f;
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MAX = 0.16f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MIN = 0.08f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MAX = 0.13f;
    private static final float ARM_ROTATION_RESET_BACK_MIX = 0.45f;
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS = 0.12f;
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS = 0.35f;

    /**
     * Read by code outside this class while the vanilla item renderer runs.
     */
    public static boolean shouldForceVanillaDisplay() {
        return FORCE_VANILLA_DISPLAY.get();
    }

    private static void setForceVanillaDisplay(boolean value) {
        FORCE_VANILLA_DISPLAY.set(value);
    }

    /**
     * Set to whether the hand is using its item around the vanilla renderItem call and restored to
     * its previous value afterwards, so nested calls keep the outer value.
     */
    private static final ThreadLocal<Boolean> NEUTRALIZE_USE_TRANSFORMS = ThreadLocal.withInitial(() -> false);

    public static boolean shouldNeutralizeUseTransforms() {
        return NEUTRALIZE_USE_TRANSFORMS.get();
    }

    private static void setNeutralizeUseTransforms(boolean value) {
        NEUTRALIZE_USE_TRANSFORMS.set(value);
    }

    /**
     * Smooths the water tuning blend per call: the stored value moves a fraction lerpAlpha toward
     * the target and snaps when within 0.001. The target is 0 while the swim handler plays
     * SWIMING_CLIP, otherwise 1, lowered further by the walk-on-water factor. partialTicks stands
     * in for the step size, so alpha ranges 0.35 to 0.6 when rising and 0.5 to 0.8 when falling.
     * Example: blend 1, target 0, partial 0.5 gives alpha 0.65 and a new blend of 0.35, then
     * 0.1225 on the next call.
     */
    private static float updateWaterArmTuningBlend(HumanoidArm arm, float partialTicks) {
        float blend = DRY_OUT_ARM_TUNING_BLEND.getOrDefault(arm, 1.0f);
        float dt = net.minecraft.util.Mth.clamp(partialTicks, 0.0f, 1.0f);
        float target = 1.0f;
        float lerpAlpha = 0.35f + 0.25f * dt;
        boolean waterAnimationActive = false;

        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            waterAnimationActive = swimClip == PunchyAnimationManager.SWIMING_CLIP;
        }
        if (waterAnimationActive) {
            target = 0.0f;
            lerpAlpha = 0.50f + 0.30f * dt;
        }

        // The walk-on-water factor can only pull the target down, and when it does it also forces
        // the faster alpha, so either water source lowers the arm tuning quickly.
        float walkOnWaterFactor = PunchyClient.getWalkOnWaterStateMachine().getRenderArmTuningFactor(partialTicks, arm);
        if (walkOnWaterFactor < target) {
            target = walkOnWaterFactor;
            lerpAlpha = Math.max(lerpAlpha, 0.50f + 0.30f * dt);
        }

        blend = net.minecraft.util.Mth.lerp(net.minecraft.util.Mth.clamp(lerpAlpha, 0.0f, 1.0f), blend, target);
        // Snapping stops the exponential approach from leaving a tiny residue that would keep the
        // tuning slightly off its target forever.
        if (Math.abs(blend - target) < 0.001f) {
            blend = target;
        }
        DRY_OUT_ARM_TUNING_BLEND.put(arm, blend);
        return blend;
    }

    /**
     * Returns a tuning weight that falls toward 0 as sprinting rises: target = 1 - sprint weight,
     * approached at most maxStep per player tick and interpolated between the previous and current
     * tick value by partialTicks. Null player or arm gives full weight 1.
     */
    private static float updateEmptyHandSprintTuningBlend(LocalPlayer player, HumanoidArm arm, float partialTicks) {
        if (player == null || arm == null) {
            return 1.0f;
        }
        MovementStateMachine movement = MovementStateMachine.get();
        float sprintWeight = movement == null ? 0.0f : movement.getSprintBlendAlpha();
        float target = 1.0f - net.minecraft.util.Mth.clamp(sprintWeight, 0.0f, 1.0f);
        EmptyHandSprintTuningBlend blend = EMPTY_HAND_SPRINT_TUNING_BLEND.computeIfAbsent(arm,
            ignored -> new EmptyHandSprintTuningBlend());

        // The blend advances only when the player's tick count changes, so every call within one
        // tick shares the same previous/current pair and only the partial tick differs.
        int tick = player.tickCount;
        if (blend.lastTick != tick) {
            blend.previous = blend.current;
            // A target below the current value means sprint weight is rising, which uses the short
            // fade-in; releasing sprint uses the longer fade-out.
            float duration = target < blend.current
                ? EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS
                : EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS;
            // 0.05 is one tick in seconds at 20 ticks per second, so the step per tick is 0.05 /
            // 0.12 ≈ 0.42 going in (about 3 ticks for a full change) and 0.05 / 0.35 ≈ 0.14 going
            // out (about 7 ticks).
            float maxStep = 0.05f / Math.max(0.001f, duration);
            blend.current = net.minecraft.util.Mth.approach(blend.current, target, maxStep);
            blend.lastTick = tick;
        }

        return net.minecraft.util.Mth.lerp(
            net.minecraft.util.Mth.clamp(partialTicks, 0.0f, 1.0f),
            blend.previous,
            blend.current);
    }

    /**
     * previous and current hold consecutive tick values; lastTick starts at Integer.MIN_VALUE so
     * the first call always advances.
     */
    private static final class EmptyHandSprintTuningBlend {
        private float previous = 1.0f;
        private float current = 1.0f;
        private int lastTick = Integer.MIN_VALUE;
    }

    /**
     * Returns the multiplier for profile arm rotations: progress climbs 0.10 to 0.16 per call
     * while a zeroing clip plays and drops 0.08 to 0.13 otherwise, so entering takes about 7 to 10
     * calls and leaving about 8 to 13. The returned value is 1 minus an easing that mixes
     * smoothstep with a clamped ease-out-back curve at 45 percent.
     */
    private static float updateArmRotationResetBlend(HumanoidArm arm, float partialTicks) {
        float progress = ARM_ROTATION_RESET_PROGRESS.getOrDefault(arm, 0.0f);
        float clampedPartial = net.minecraft.util.Mth.clamp(partialTicks, 0.0f, 1.0f);
        if (shouldZeroArmRotationForActiveAnimation()) {
            float frameStep = net.minecraft.util.Mth.lerp(clampedPartial, ARM_ROTATION_RESET_ENTER_STEP_MIN, ARM_ROTATION_RESET_ENTER_STEP_MAX);
            progress = net.minecraft.util.Mth.clamp(progress + frameStep, 0.0f, 1.0f);
        } else {
            float frameStep = net.minecraft.util.Mth.lerp(clampedPartial, ARM_ROTATION_RESET_EXIT_STEP_MIN, ARM_ROTATION_RESET_EXIT_STEP_MAX);
            progress = net.minecraft.util.Mth.clamp(progress - frameStep, 0.0f, 1.0f);
        }
        ARM_ROTATION_RESET_PROGRESS.put(arm, progress);
        // Smoothstep of progress; at progress 0.5 it gives 0.5, at 0.25 it gives 0.15625.
        float smooth = progress * progress * (3.0f - 2.0f * progress);
        float back = net.minecraft.util.Mth.clamp(Easing.easeOutBack(progress), 0.0f, 1.0f);
        float eased = net.minecraft.util.Mth.lerp(ARM_ROTATION_RESET_BACK_MIX, smooth, back);
        return 1.0f - eased;
    }

    /**
     * True when either the pose or the swim handler is playing a clip that
     * shouldZeroArmRotationForClip accepts.
     */
    private static boolean shouldZeroArmRotationForActiveAnimation() {
        return shouldZeroArmRotationForClip(PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
            PunchyAnimationManager.POSE_HANDLER.isPlaying())
            || shouldZeroArmRotationForClip(PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(),
            PunchyAnimationManager.SWIM_HANDLER.isPlaying());
    }

    /**
     * Returns 1 when no flight pose is active; otherwise 1 minus a clamped ease-out-back of the
     * flight pose blend scaled by 1.12, so the factor bottoms out once the blend reaches about
     * 0.893.
     */
    private static float resolveGlobalHandFactorForFlightPose() {
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null || !movement.isFlightPoseActive()) {
            return 1.0f;
        }
        float easedProgress = net.minecraft.util.Mth.clamp(movement.getFlightPoseBlend() * 1.12f, 0.0f, 1.0f);
        float eased = net.minecraft.util.Mth.clamp(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
        return 1.0f - eased;
    }

    /**
     * The pose handler's per-arm tuning factor, reduced by the flight hand factor only when that
     * factor is below 0.999, so values at or near 1 leave it unchanged.
     */
    private static float resolveFlightPoseTuningFactor(float partialTicks, HumanoidArm arm) {
        float tuningFactor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            tuningFactor *= globalHandFactor;
        }
        return tuningFactor;
    }

    /**
     * Counts as flying only with the elytra flight animation enabled, off the ground, not swimming
     * or in water, fall-flying, and moving at least ELYTRA_OFFHAND_SHOW_SPEED_MIN per tick.
     */
    private static boolean isActualFlightActive(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return false;
        }
        if (player.onGround() || player.isSwimming() || player.isInWater() || !player.isFallFlying()) {
            return false;
        }
        Vec3 velocity = player.getDeltaMovement();
        float speed = velocity == null ? 0.0f : (float) velocity.length();
        return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
    }

    /**
     * True only when the chest slot holds an elytra item.
     */
    private static boolean hasEquippedElytra(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        return chest != null && chest.is(Items.ELYTRA);
    }

    /**
     * Clears both flight flags; called when the elytra is gone and not flying, when the offhand
     * holds something, and after a landing has finished.
     */
    private static void resetFlightOffhandState() {
        keepEmptyOffhandVisibleForFlight = false;
        flightOffhandLandingHideRequested = false;
    }

    /**
     * Clips that drive the arm rotation reset: falling into water, put_out_fire, crawl and climb,
     * counted only while their handler is playing.
     */
    private static boolean shouldZeroArmRotationForClip(AnimationClip clip, boolean playing) {
        if (!playing || clip == null) {
            return false;
        }
        return clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP
            || PunchyAnimationManager.isClipNamed(clip, "put_out_fire")
            || PunchyAnimationManager.isClipNamed(clip, "crawl")
            || PunchyAnimationManager.isClipNamed(clip, "climb");
    }

    /**
     * Vanilla third-person display transforms per item and display context. Both storing and
     * reading go through cloneTransform, so neither the caller's transform nor the cached one can
     * be changed through a returned reference.
     */
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> VANILLA_THIRD_PERSON_CACHE = new HashMap<>();

    /**
     * Returns a fresh copy of the cached transform, or null for a null or empty stack, a null
     * context, or an item/context pair never stored.
     */
    public static net.minecraft.client.resources.model.cuboid.ItemTransform getCachedVanillaThirdPersonTransform(
        ItemStack stack,
        net.minecraft.world.item.ItemDisplayContext context
    ) {
        if (stack == null || stack.isEmpty() || context == null) {
            return null;
        }
        net.minecraft.world.item.Item item = stack.getItem();
        if (item == null) {
            return null;
        }
        EnumMap<net.minecraft.world.item.ItemDisplayContext, net.minecraft.client.resources.model.cuboid.ItemTransform> perContext =
            VANILLA_THIRD_PERSON_CACHE.get(item);
        if (perContext == null) {
            return null;
        }
        net.minecraft.client.resources.model.cuboid.ItemTransform cached = perContext.get(context);
        return cached == null ? null : cloneTransform(cached);
    }

    /**
     * Ignores null or empty input; otherwise stores a copy keyed by item, so any later stack of
     * the same item overwrites it.
     */
    public static void cacheVanillaThirdPersonTransform(
        ItemStack stack,
        net.minecraft.world.item.ItemDisplayContext context,
        net.minecraft.client.resources.model.cuboid.ItemTransform transform
    ) {
        if (stack == null || stack.isEmpty() || context == null || transform == null) {
            return;
        }
        net.minecraft.world.item.Item item = stack.getItem();
        if (item == null) {
            return;
        }
        EnumMap<net.minecraft.world.item.ItemDisplayContext, net.minecraft.client.resources.model.cuboid.ItemTransform> perContext =
            VANILLA_THIRD_PERSON_CACHE.computeIfAbsent(item, key -> new EnumMap<>(net.minecraft.world.item.ItemDisplayContext.class));
        perContext.put(context, cloneTransform(transform));
    }

    /**
     * Copies the three vectors into new Vector3f instances; returns null if the transform or any
     * of its vectors is null.
     */
    private static net.minecraft.client.resources.model.cuboid.ItemTransform cloneTransform(
        net.minecraft.client.resources.model.cuboid.ItemTransform transform
    ) {
        if (transform == null) {
            return null;
        }
        Vector3fc rotation = transform.rotation();
        Vector3fc translation = transform.translation();
        Vector3fc scale = transform.scale();
        if (rotation == null || translation == null || scale == null) {
            return null;
        }
        return new net.minecraft.client.resources.model.cuboid.ItemTransform(
            new Vector3f(rotation),
            new Vector3f(translation),
            new Vector3f(scale)
        );
    }

    /**
     * Returns a copy of the arm's world matrix only when it was cached during the current game
     * tick; earlier ticks, an unseen arm or a missing level give null.
     */
    public static Matrix4f getCachedArmWorld(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return null;
        }
        if (player.level() == null) {
            return null;
        }
        if (lastArmCacheTick != player.level().getGameTime()) {
            return null;
        }
        Matrix4f cached = ARM_WORLD_CACHE.get(arm);
        return cached == null ? null : new Matrix4f(cached);
    }

    /**
     * Per-frame physics and landing updates run before the camera-type and hide checks, so they
     * keep advancing even on calls that draw no arm.
     */
    public static void renderFirstPerson(ItemInHandRenderer handRenderer, LocalPlayer player, float partialTicks, PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight) {
        if (player == null || handRenderer == null) {
            return;
        }
        if (!PunchyConfig.isModEnabled()) {
            return;
        }
        MovementStateMachine.get().updateLegacyJumpLandingFrame(player);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            PendulumPhysics.get().updateFrame(player, partialTicks);
            SlimeInHandPhysics.get().updateFrame(player);
        }
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        // Either the static hide flag or the first-person model compatibility check suppresses all
        // first-person hands.
        if (FIRSTPERSON_HIDE || FirstPersonModelCompat.shouldHideHands()) {
            return;
        }

        // A fresh render state is extracted on each call; it supplies the skin texture, the chest
        // equipment for armor sleeves and the pose for translateToHand.
        AvatarRenderer<AbstractClientPlayer> playerRenderer = mc.getEntityRenderDispatcher().getPlayerRenderer(player);
        AvatarRenderState renderState = playerRenderer.createRenderState();
        playerRenderer.extractRenderState(player, renderState, partialTicks);

        PlayerModel playerModel = getFirstPersonModel(player.getSkin().model());

        // Loads the player geometry whenever neither camera bone is present, so a load that still
        // yields no camera bone is tried again on the next call.
        if (SimpleBedrockGeo.loadedParts.isEmpty() || (
            !SimpleBedrockGeo.loadedParts.containsKey("camera_animation")
                && !SimpleBedrockGeo.loadedParts.containsKey("camera"))) {
            Identifier playerGeoId = Identifier.fromNamespaceAndPath("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }

        // Every transform below lives inside this pushed entry, which is rotated 180 degrees about
        // Z and popped once at the end of the method.
        poseStack.pushPose();
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        // Uses the camera animation state stored by the CameraAnimationState.update call near the
        // end of the previous call, since this call updates it only after posing the skeleton.
        applyCameraAnimationCompensation(poseStack);

        // Only arms and, later, sleeves remain visible; sleeves stay hidden until their explicit
        // transforms have been cleared further down.
        playerModel.resetPose();
        playerModel.body.visible = false;
        playerModel.head.visible = false;
        playerModel.hat.visible = false;
        playerModel.leftLeg.visible = false;
        playerModel.rightLeg.visible = false;
        playerModel.jacket.visible = false;
        playerModel.leftPants.visible = false;
        playerModel.rightPants.visible = false;

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        HumanoidArm offArm = mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        // The visual offhand stack can differ from the real offhand while an equip animation runs.
        ItemStack visualOffhandStack = HandEquipStateMachine.getVisualOffhandStack(player);
        boolean hasOffhandItem = !visualOffhandStack.isEmpty();
        boolean offhandOverrideActive = PunchyAnimationManager.isEquipOverrideActive(offArm);
        boolean offhandOverrideRenderable = PunchyAnimationManager.hasRenderableEquipOverride(offArm);
        boolean offhandEquipTransitionActive = HandEquipStateMachine.isOffhandEquipTransitionActive();
        // An active equip override or equip transition counts as a visible offhand, so
        // currentOffhandEmpty stays false during transitions even with nothing held.
        boolean effectiveOffhandVisualActive = hasOffhandItem || offhandOverrideActive || offhandEquipTransitionActive;
        boolean currentOffhandEmpty = !effectiveOffhandVisualActive;
        MovementStateMachine.get().isFlightPoseActive();
        boolean actualFlightActive = isActualFlightActive(player);
        boolean elytraEquipped = hasEquippedElytra(player);
        // Flight memory is dropped once there is neither an elytra nor real flight.
        if (!elytraEquipped && !actualFlightActive) {
            resetFlightOffhandState();
        }
        // Filled offhand clears flight memory; an empty offhand in real flight sets the keep flag;
        // the first grounded call after flight asks the equip state machine for a landing hide
        // exactly once and switches to the requested state.
        if (!currentOffhandEmpty) {
            resetFlightOffhandState();
        } else if (actualFlightActive) {
            keepEmptyOffhandVisibleForFlight = true;
            flightOffhandLandingHideRequested = false;
        } else if (keepEmptyOffhandVisibleForFlight && player.onGround() && !flightOffhandLandingHideRequested) {
            HandEquipStateMachine.requestFlightOffhandLandingHide(player);
            keepEmptyOffhandVisibleForFlight = false;
            flightOffhandLandingHideRequested = true;
        } else if (!keepEmptyOffhandVisibleForFlight) {
            flightOffhandLandingHideRequested = false;
        }
        // True while the pose handler plays "hand_out" or any clip whose name starts with
        // "hand_out_".
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean exactHandOutActive = PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && activeClip != null
            && (PunchyAnimationManager.isClipNamed(activeClip, "hand_out")
                || activeClip.getName() != null && activeClip.getName().startsWith("hand_out_"));
        boolean handInStateActive = "hand_in".equals(HandEquipStateMachine.getActiveType());
        boolean handOutActive = HandEquipStateMachine.shouldTreatHandOutActive();
        boolean offhandRemovalHandOutActive = HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds();
        boolean hideIncomingOffhandBeforeHandIn = HandEquipStateMachine.shouldHideIncomingOffhandUntilHandInStarts(player);
        // Dual-handed from any pose, item or Bedrock item animation, the swim handler, or horse
        // riding; dual-handed work cancels offhand suppression below.
        boolean dualEffectActive = PunchyAnimationManager.POSE_HANDLER.isCurrentDualHandedActive()
            || ItemAnimationManager.isAnyDualHandedActive()
            || BedrockItemAnimationManager.isAnyDualHandedActive();
        boolean ridingDualHanded = PunchyClient.getHorseRidingStateMachine().isDualHandedActive(partialTicks);
        boolean dualHanded = dualEffectActive || PunchyAnimationManager.isSwimDualHandedActive() || ridingDualHanded;
        boolean hideOffhandIfEmpty = PunchyAnimationManager.isOffhandHiddenIfEmptyActive(partialTicks);
        boolean suppressOffhand = PunchyClient.shouldSuppressOffhandRender(player);
        if (dualHanded) {
            suppressOffhand = false;
        }
        // After a landing request, an empty offhand stays visible while the equip state machine
        // still runs its hand-out or offhand transition.
        boolean keepEmptyOffhandVisibleAfterFlight = flightOffhandLandingHideRequested
            && (HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
            || HandEquipStateMachine.isOffhandEquipTransitionActive());
        // Hides the empty offhand once landed after a landing request.
        boolean hideEmptyOffhandForFlightLanding = flightOffhandLandingHideRequested
            && !actualFlightActive
            && player.onGround()
            && currentOffhandEmpty;
        // The flight keep applies during real flight or while still airborne with the keep flag,
        // unless the landing hide is already in force.
        boolean keepFlightPoseOffhandVisible = (actualFlightActive || (keepEmptyOffhandVisibleForFlight && !player.onGround()))
            && !hideEmptyOffhandForFlightLanding;
        // Once grounded with no transition left to wait for, flight memory is cleared; values
        // computed above still apply to this call.
        if (keepEmptyOffhandVisibleForFlight && !actualFlightActive && player.onGround() && !keepEmptyOffhandVisibleAfterFlight) {
            resetFlightOffhandState();
        }
        // Starting visibility of the offhand arm and item, before the lowering, vanilla-window,
        // blacklist and animation overrides below.
        boolean renderOffhandArm = (effectiveOffhandVisualActive || keepFlightPoseOffhandVisible || keepEmptyOffhandVisibleAfterFlight) && !suppressOffhand;
        boolean renderOffhandItem = (hasOffhandItem || offhandOverrideRenderable) && !suppressOffhand;
        // Suppression of an empty offhand with no renderable override means it should be shown
        // lowered rather than drawn with an item.
        boolean renderSuppressedOffhand = suppressOffhand && currentOffhandEmpty && !offhandOverrideRenderable;
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }
        // True only when the item being used is in the hand mapped to the off arm.
        boolean offhandInUse = player.isUsingItem() && player.getUsedItemHand() == resolveHand(player, offArm);
        boolean usingSpyglass = isUsingSpyglass(player);
        boolean anyAnimationPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying()
            || PunchyAnimationManager.SWIM_HANDLER.isPlaying();
        // While sprint swing is active, an empty offhand stays visible and unlowered unless any
        // equip, flight, dual-handed or use state claims it.
        boolean keepEmptyOffhandVisibleForSprint = currentOffhandEmpty
            && MovementStateMachine.get().isSprintSwingActive()
            && !dualHanded
            && !offhandInUse
            && !handOutActive
            && !handInStateActive
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !hideEmptyOffhandForFlightLanding;

        // Arms the dual-exit hide for 3 calls on the call where dual-handed work stops with an
        // empty offhand.
        if (lastDualHandedForHide && !dualHanded && currentOffhandEmpty) {
            hideOffhandAfterDualExit = true;
            hideOffhandAfterDualFrames = 3;
        }
        // Dual-handed work clears the latch; otherwise the counter runs down and the latch drops
        // when it reaches 0, so the hide covers the arming call and the next three.
        if (dualHanded) {
            hideOffhandAfterDualExit = false;
            hideOffhandAfterDualFrames = 0;
        } else if (hideOffhandAfterDualFrames > 0) {
            hideOffhandAfterDualFrames--;
        } else {
            hideOffhandAfterDualExit = false;
        }
        boolean hideOffhandOnDualExit = !dualHanded && (hideOffhandAfterDualExit || hideOffhandAfterDualFrames > 0);

        // Empty-to-filled edge: arms the hand-in wait. With no animation playing it is decremented
        // on the same call, so awaitingHandIn is true for 4 calls (counter 4, 3, 2, 1).
        if (lastOffhandEmptyForLower && !currentOffhandEmpty) {
            offhandAwaitHandInFrames = 5;
        }
        // The detector is updated right after the edge check so each edge arms the wait only once.
        lastOffhandEmptyForLower = currentOffhandEmpty;

        // Filled-to-empty edge: arms the hand-out wait with 5.
        if (lastOffhandHasItemForLower && currentOffhandEmpty) {
            offhandAwaitHandOutFrames = 5;
        }
        lastOffhandHasItemForLower = !currentOffhandEmpty;

        // Any playing animation cancels both waits. Otherwise only one wait counts down per call,
        // hand-in first, so a pending hand-in delays the hand-out countdown.
        if (anyAnimationPlaying) {
            offhandAwaitHandInFrames = 0;
            offhandAwaitHandOutFrames = 0;
        } else if (offhandAwaitHandInFrames > 0) {
            offhandAwaitHandInFrames--;
        } else if (offhandAwaitHandOutFrames > 0) {
            offhandAwaitHandOutFrames--;
        }
        // Base lowering: empty offhand, no dual-handed work, offhand not in use, and no pose or
        // swim animation playing.
        boolean baseLowerOffhand = currentOffhandEmpty && !dualHanded && !offhandInUse && !anyAnimationPlaying;
        // Holding an item clears the exit delay; base lowering re-arms it at 3 without
        // decrementing; after base lowering ends, with no animation, it falls 2, 1, 0, keeping
        // lowerOffhand true for two more calls.
        if (!currentOffhandEmpty) {
            offhandLowerExitDelayFrames = 0;
        } else if (baseLowerOffhand) {
            offhandLowerExitDelayFrames = 3;
        } else if (!anyAnimationPlaying && offhandLowerExitDelayFrames > 0) {
            offhandLowerExitDelayFrames--;
        }
        // The waits only count while the offhand state still matches the edge that armed them and
        // no animation plays.
        boolean awaitingHandIn = !currentOffhandEmpty && offhandAwaitHandInFrames > 0 && !anyAnimationPlaying;
        boolean awaitingHandOut = currentOffhandEmpty && offhandAwaitHandOutFrames > 0 && !anyAnimationPlaying;

        /*
         * While a hand-out animation is playing, the empty offhand stays
         * visible instead of being lowered or suppressed.
         */
        boolean keepEmptyOffhandVisibleForHandOut = currentOffhandEmpty
            && !dualHanded
            && (exactHandOutActive || offhandRemovalHandOutActive);
        // Suppression does not lower the offhand while a hand-out keeps it visible.
        boolean effectiveRenderSuppressedOffhand = renderSuppressedOffhand && !keepEmptyOffhandVisibleForHandOut;
        // Lowering applies only when no flight, sprint, equip, dual-handed or animation state
        // wants the offhand in its normal pose.
        boolean lowerOffhand = !hideEmptyOffhandForFlightLanding
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !keepEmptyOffhandVisibleForSprint
            && !handOutActive
            && !handInStateActive
            && !dualHanded
            && !anyAnimationPlaying
            && (baseLowerOffhand
            || offhandLowerExitDelayFrames > 0
            || awaitingHandIn
            || awaitingHandOut);
        // Lowering or suppression applies only to an empty offhand.
        boolean loweredOffhandActive = currentOffhandEmpty && (effectiveRenderSuppressedOffhand || lowerOffhand);
        /*
         * The lowered offhand is hidden right away on suppression, hand in/out
         * waits or dual-hand exit, and otherwise once it has stayed lowered for
         * OFFHAND_HIDE_AFTER_LOWER_FRAMES frames.
         */
        boolean hideLoweredOffhandTransiently = currentOffhandEmpty
            && !keepEmptyOffhandVisibleForHandOut
            && (effectiveRenderSuppressedOffhand || awaitingHandIn || awaitingHandOut || hideOffhandOnDualExit);

        // The hide counter resets when the offhand holds something, jumps to the limit on
        // transient hides, and otherwise climbs by one per lowered call. From 0, a continuously
        // lowered offhand is hidden on its sixth lowered call.
        if (!currentOffhandEmpty) {
            offhandHideAfterLowerFrames = 0;
        } else if (hideLoweredOffhandTransiently) {
            offhandHideAfterLowerFrames = OFFHAND_HIDE_AFTER_LOWER_FRAMES;
        } else if (loweredOffhandActive) {
            offhandHideAfterLowerFrames = Math.min(OFFHAND_HIDE_AFTER_LOWER_FRAMES, offhandHideAfterLowerFrames + 1);
        }
        boolean hideLoweredOffhandArm = loweredOffhandActive
            && (hideLoweredOffhandTransiently || offhandHideAfterLowerFrames >= OFFHAND_HIDE_AFTER_LOWER_FRAMES);
        // A lowered or suppressed offhand never draws its item; the arm is drawn unless hidden,
        // and a hand-out keep wins over hiding.
        if (effectiveRenderSuppressedOffhand || lowerOffhand) {
            renderOffhandArm = keepEmptyOffhandVisibleForHandOut || !hideLoweredOffhandArm;
            renderOffhandItem = false;
        }
        // Sprint swing keeps the empty offhand arm drawn without an item, overriding the lowering
        // result.
        if (keepEmptyOffhandVisibleForSprint) {
            renderOffhandArm = true;
            renderOffhandItem = false;
        }
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }

        // Side flags map main and off hand onto right and left; the main side is always on at this
        // point.
        boolean renderRightArm = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandArm);
        boolean renderLeftArm = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandArm);
        boolean renderRightItem = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandItem);
        boolean renderLeftItem = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandItem);
        // While the equip state machine allows a vanilla hand-out for a hand, that side's arm and
        // item are not drawn here.
        boolean vanillaMainWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.MAIN_HAND);
        boolean vanillaOffWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.OFF_HAND);
        if (vanillaMainWindow) {
            if (mainRight) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        if (vanillaOffWindow) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        // Blacklisted sides are hidden unless dual-handed work requires the opposite hand, and
        // then their item shows only when force-shown.
        boolean disableRightHand = isBlacklistedForArm(player, HumanoidArm.RIGHT);
        boolean disableLeftHand = isBlacklistedForArm(player, HumanoidArm.LEFT);

        boolean keepRightArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, resolveHand(player, HumanoidArm.RIGHT));
        boolean keepLeftArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, resolveHand(player, HumanoidArm.LEFT));

        boolean forceShowRightItem = PunchyAnimationManager.isItemForceShown(HumanoidArm.RIGHT);
        boolean forceShowLeftItem = PunchyAnimationManager.isItemForceShown(HumanoidArm.LEFT);

        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }
        // Using a spyglass or scoping hides every arm and item.
        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }

        // When the swim handler animates the off arm, the offhand arm and item are forced on and
        // the side flags rebuilt from scratch, which undoes the vanilla-window, blacklist and
        // spyglass decisions above; the later passes apply some of them again.
        boolean keepOffhandVisibleForSwim = false;
        if (!suppressOffhand && PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            HumanoidArm swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == offArm) {
                keepOffhandVisibleForSwim = true;
                renderOffhandArm = true;
                renderOffhandItem = true;

                renderRightArm = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandArm);
                renderLeftArm = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandArm);
                renderRightItem = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandItem);
                renderLeftItem = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandItem);
            }
        }

        // An active boat paddle on the off arm forces the offhand on in the same way.
        if (!suppressOffhand && BoatPaddleInHandRenderer.isActive(offArm)) {
            renderOffhandArm = true;
            renderOffhandItem = true;

            renderRightArm = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandArm);
            renderLeftArm = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandArm);
            renderRightItem = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandItem);
            renderLeftItem = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandItem);
        }

        // Dual-handed work forces both arms on; both items follow only when the offhand is not
        // suppressed.
        if (dualHanded) {
            renderRightArm = true;
            renderLeftArm = true;
            if (!suppressOffhand) {
                renderRightItem = true;
                renderLeftItem = true;
            }
        }
        // During the dual-exit hide, the offhand side falls back to the main-side rule, so it is
        // off unless it is the main arm.
        if (hideOffhandOnDualExit) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        /*
         * Hide the empty offhand unless swimming, flight, dual-handed work or
         * a hand-out animation keeps it visible.
         */
        if (currentOffhandEmpty
            && !keepOffhandVisibleForSwim
            && !hideEmptyOffhandForFlightLanding
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !dualHanded
            && !keepEmptyOffhandVisibleForHandOut) {
            // Setting the off side to mainRight (or !mainRight) turns it off, because the off side
            // is never the main side.
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // An incoming offhand stays hidden until its hand-in starts, unless flight or dual-handed
        // work keeps it on.
        if (!hideEmptyOffhandForFlightLanding
            && !keepFlightPoseOffhandVisible
            && !dualHanded
            && hideIncomingOffhandBeforeHandIn) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // The blacklist is applied again because the swim, boat and dual-handed overrides above
        // can turn blacklisted sides back on.
        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }
        // The landing hide and the empty-offhand-hidden animation flag are applied last among the
        // offhand rules, so nothing above can re-show the off side.
        if (hideEmptyOffhandForFlightLanding) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        if (hideOffhandIfEmpty) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // Update dual-hand exit latch after computing current dual-hand intent.
        lastDualHandedForHide = dualHanded;

        // Ensure final visibility still respects blacklist decisions.
        disableRightHand = isBlacklistedForArm(player, HumanoidArm.RIGHT);
        // Unlike the earlier blacklist passes, this one ignores the dual-handed keep rule and
        // force-shown items, so a blacklisted side never draws.
        disableLeftHand = isBlacklistedForArm(player, HumanoidArm.LEFT);

        if (disableRightHand) {
            renderRightArm = false;
            renderRightItem = false;
        }
        if (disableLeftHand) {
            renderLeftArm = false;
            renderLeftItem = false;
        }

        // Arm visibility comes from the final flags; sleeves stay hidden until their transforms
        // are cleared further down.
        playerModel.rightArm.visible = renderRightArm;
        playerModel.leftArm.visible = renderLeftArm;
        playerModel.rightSleeve.visible = false;
        playerModel.leftSleeve.visible = false;

        // camera_animation falls back to the camera bone, so both names can refer to the same
        // part.
        ModelPart cameraAnimPart = SimpleBedrockGeo.loadedParts.get("camera_animation");
        ModelPart cameraPart = SimpleBedrockGeo.loadedParts.get("camera");
        if (cameraAnimPart == null) cameraAnimPart = cameraPart;

        ModelPart bodyPart = SimpleBedrockGeo.loadedParts.get("body");
        ModelPart geoRightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        ModelPart geoLeftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        ModelPart geoRightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        ModelPart geoLeftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        ModelPart geoRightGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_right");
        ModelPart geoLeftGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_left");

        // Each bone is reset every call so the handlers pose from rest instead of stacking on the
        // previous call's pose.
        if (cameraAnimPart != null) cameraAnimPart.resetPose();
        if (cameraPart != null) cameraPart.resetPose();
        if (bodyPart != null) bodyPart.resetPose();
        if (geoRightArm != null) geoRightArm.resetPose();
        if (geoLeftArm != null) geoLeftArm.resetPose();
        if (geoRightItem != null) geoRightItem.resetPose();
        if (geoLeftItem != null) geoLeftItem.resetPose();
        if (geoRightGrip != null) geoRightGrip.resetPose();
        if (geoLeftGrip != null) geoLeftGrip.resetPose();

        // Only loaded bones are passed to the handlers; a missing bone is simply absent from the
        // map.
        Map<String, ModelPart> geoMap = new HashMap<>();
        if (cameraAnimPart != null) geoMap.put("camera_animation", cameraAnimPart);
        if (cameraPart != null) geoMap.put("camera", cameraPart);
        if (bodyPart != null) geoMap.put("body", bodyPart);
        if (geoRightArm != null) geoMap.put("right_arm", geoRightArm);
        if (geoLeftArm != null) geoMap.put("left_arm", geoLeftArm);
        if (geoRightItem != null) geoMap.put("item_right", geoRightItem);
        if (geoLeftItem != null) geoMap.put("item_left", geoLeftItem);
        if (geoRightGrip != null) geoMap.put("itemgrip_right", geoRightGrip);
        if (geoLeftGrip != null) geoMap.put("itemgrip_left", geoLeftGrip);

        // The pose handler runs first and the swim handler may then overwrite the same bones;
        // boat-paddle clearing and the mount camera come after both, so they win over animation
        // for their bones.
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTicks, false);
        }
        // Boat-paddle clearing resets the item and grip bones of a side that holds a paddle, so no
        // animated item offset reaches renderItemInHand for that side.
        clearBoatPaddleProxyItemSide(player, geoRightItem, geoRightGrip, HumanoidArm.RIGHT);
        clearBoatPaddleProxyItemSide(player, geoLeftItem, geoLeftGrip, HumanoidArm.LEFT);
        PunchyClient.getHorseRidingStateMachine().applyMountCameraToPart(cameraPart, partialTicks);

        // Stores the camera bone's animation for the compensation applied at the start of the next
        // call.
        CameraAnimationState.update(cameraPart);

        // rootWorld is camera local times body local, and stays identity when both bones are
        // missing.
        Matrix4f cameraLocal = getLocalMatrix(cameraPart);
        Matrix4f bodyLocal = getLocalMatrix(bodyPart);

        Matrix4f rootWorld = new Matrix4f();
        if (cameraLocal != null) {
            rootWorld.set(cameraLocal);
        }
        if (bodyLocal != null) {
            rootWorld.mul(bodyLocal);
        }
        // Both root adjustments run before the per-arm pass, so they move both arms alike.
        applyCrawlCameraDecouple(rootWorld, player);
        applyCameraLookOffset(rootWorld, partialTicks);
        // Writes each first-person arm's explicit transform; a missing geo arm or a blacklisted
        // side clears it, which makes the renderers below fall back to the part's own fields.
        applyGeoArmToPlayer(playerModel.rightArm, geoRightArm, rootWorld, player, HumanoidArm.RIGHT, partialTicks);
        applyGeoArmToPlayer(playerModel.leftArm, geoLeftArm, rootWorld, player, HumanoidArm.LEFT, partialTicks);
        // The lowered pose multiplies onto the explicit transform written just above, so it must
        // run after applyGeoArmToPlayer.
        if ((effectiveRenderSuppressedOffhand || lowerOffhand) && !hideLoweredOffhandArm) {
            applyLoweredOffhandPose(player, playerModel, offArm);
        }
        // Sleeves lose any explicit transform left from earlier calls before becoming visible with
        // their arms.
        clearExplicitTransform(playerModel.rightSleeve);
        clearExplicitTransform(playerModel.leftSleeve);
        playerModel.rightSleeve.visible = renderRightArm;
        playerModel.leftSleeve.visible = renderLeftArm;

        // Debug offsets are in pixels and converted to blocks by 1/16 before the debug rotations.
        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            poseStack.translate(PunchyDebug.POS_X * 0.0625f, PunchyDebug.POS_Y * 0.0625f, PunchyDebug.POS_Z * 0.0625f);
            poseStack.mulPose(Axis.XP.rotationDegrees(PunchyDebug.ROT_X));
            poseStack.mulPose(Axis.YP.rotationDegrees(PunchyDebug.ROT_Y));
            poseStack.mulPose(Axis.ZP.rotationDegrees(PunchyDebug.ROT_Z));
        }

        Identifier texture = playerRenderer.getTextureLocation(renderState);
        boolean slim = player.getSkin().model() == PlayerModelType.SLIM;
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, renderLeftArm, renderRightArm);
        // Submission order is left then right arm, then armor sleeves, then items; every pass
        // reads the arm explicit transforms set above.
        if (renderLeftArm) {
            renderArm(playerModel, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight, texture, slim, partialTicks);
        }
        if (renderRightArm) {
            renderArm(playerModel, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight, texture, slim, partialTicks);
        }
        if (PunchyConfig.renderArmorArmsFP()) {
            if (renderLeftArm) {
                renderArmArmor(playerRenderer, renderState, playerModel, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight);
            }
            if (renderRightArm) {
                renderArmArmor(playerRenderer, renderState, playerModel, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight);
            }
        }

        // Items receive the root and both item bones so they can follow grip animation.
        if (renderLeftItem) {
            renderItemInHand(handRenderer, playerModel, renderState, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight,
                rootWorld, geoLeftArm, geoLeftItem, geoLeftGrip, partialTicks);
        }

        if (renderRightItem) {
            renderItemInHand(handRenderer, playerModel, renderState, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight,
                rootWorld, geoRightArm, geoRightItem, geoRightGrip, partialTicks);
        }

        poseStack.popPose();
    }

    public static void render(
        AbstractClientPlayer player,
        float partialTicks,
        PoseStack poseStack,
        SubmitNodeCollector buffer,
        int combinedLight,
        HumanoidArm arm
    ) {}

    /**
     * Poses the entity renderer's own PlayerModel rather than the first-person copies, applying
     * pose and swim animation directly to right_arm and left_arm. Visibility and resetPose
     * therefore change that shared model, and only the requested side's arm and sleeve are
     * submitted.
     */
    public static void renderPlayerArm(AbstractClientPlayer player, float partialTicks, PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight, HumanoidArm arm) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderer<? super AbstractClientPlayer, ?> renderer = mc.getEntityRenderDispatcher().getRenderer(player);
        if (!(renderer instanceof LivingEntityRenderer<?, ?, ?> livingRenderer)) {
            return;
        }
        Object modelObj = livingRenderer.getModel();
        if (!(modelObj instanceof PlayerModel playerModel)) {
            return;
        }

        poseStack.pushPose();
        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            poseStack.translate(PunchyDebug.POS_X * 0.0625f, PunchyDebug.POS_Y * 0.0625f, PunchyDebug.POS_Z * 0.0625f);
        }

        playerModel.rightArm.resetPose();
        playerModel.leftArm.resetPose();
        playerModel.rightSleeve.resetPose();
        playerModel.leftSleeve.resetPose();

        playerModel.rightArm.visible = (arm == HumanoidArm.RIGHT);
        playerModel.leftArm.visible = (arm == HumanoidArm.LEFT);
        playerModel.rightSleeve.visible = (arm == HumanoidArm.RIGHT);
        playerModel.leftSleeve.visible = (arm == HumanoidArm.LEFT);

        Map<String, ModelPart> partsMap = new HashMap<>();
        partsMap.put("right_arm", playerModel.rightArm);
        partsMap.put("left_arm", playerModel.leftArm);

        PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);
        }

        // Each sleeve takes a copy of its arm's explicit transform so both render in the same
        // pose.
        copyMatrixToSleeve(playerModel.rightArm, playerModel.rightSleeve);
        copyMatrixToSleeve(playerModel.leftArm, playerModel.leftSleeve);

        boolean slim = player.getSkin().model() == PlayerModelType.SLIM;
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, arm == HumanoidArm.LEFT, arm == HumanoidArm.RIGHT);

        Identifier texture = getPlayerTexture(player);

        if (arm == HumanoidArm.RIGHT) {
            buffer.submitModelPart(playerModel.rightArm, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (TextureAtlasSprite) null);
            buffer.submitModelPart(playerModel.rightSleeve, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (TextureAtlasSprite) null);
        } else {
            buffer.submitModelPart(playerModel.leftArm, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (TextureAtlasSprite) null);
            buffer.submitModelPart(playerModel.leftSleeve, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (TextureAtlasSprite) null);
        }
        poseStack.popPose();
    }

    /**
     * Copies the arm's explicit transform into the sleeve, or clears the sleeve's when the arm has
     * none; parts that are not TransformablePart are left alone.
     */
    private static void copyMatrixToSleeve(ModelPart arm, ModelPart sleeve) {
        if (!(arm instanceof TransformablePart tArm) || !(sleeve instanceof TransformablePart tSleeve)) {
            return;
        }
        Matrix4f m = tArm.punchy$getExplicitTransform();
        if (m == null) {
            tSleeve.punchy$setExplicitTransform(null);
        } else {
            tSleeve.punchy$setExplicitTransform(new Matrix4f(m));
        }
    }

    /**
     * For a boat rider whose paddle is active on this side, resets the item and grip bones and
     * drops their explicit transforms; disabled boat animations skip this.
     */
    private static void clearBoatPaddleProxyItemSide(
        AbstractClientPlayer player,
        ModelPart itemPart,
        ModelPart gripPart,
        HumanoidArm arm
    ) {
        if (player == null || arm == null || PunchyConfig.disableBoatFirstPersonAnimations()) {
            return;
        }
        if (player.getVehicle() instanceof AbstractBoat
            && BoatPaddleInHandRenderer.isActive(arm)) {
            resetPartPose(itemPart);
            resetPartPose(gripPart);
        }
    }

    private static void resetPartPose(ModelPart part) {
        if (part == null) {
            return;
        }
        part.resetPose();
        clearExplicitTransform(part);
    }

    /**
     * Multiplying by -x, then -y, then -z about their axes is the inverse of the Z·Y·X rotation
     * used by getLocalMatrix, so the left arm's own rotation is removed from the pose. Zero angles
     * are skipped.
     */
    private static void cancelBoatPaddleLeftHandRotation(PlayerModel playerModel, PoseStack poseStack) {
        if (playerModel == null || poseStack == null) {
            return;
        }
        ModelPart armPart = playerModel.leftArm;
        if (armPart == null) {
            return;
        }
        if (armPart.xRot != 0.0f) {
            poseStack.mulPose(Axis.XP.rotation(-armPart.xRot));
        }
        if (armPart.yRot != 0.0f) {
            poseStack.mulPose(Axis.YP.rotation(-armPart.yRot));
        }
        if (armPart.zRot != 0.0f) {
            poseStack.mulPose(Axis.ZP.rotation(-armPart.zRot));
        }
    }

    /**
     * Swim transforms are skipped during a climb swap, during a dual-handed hand_in/hand_out pose,
     * and while a clip whose lowercased name starts with "use_", "set_fire" or "put_out_fire"
     * plays. Any other state, including a missing or blank name, allows them.
     */
    private static boolean shouldApplySwimTransforms() {
        if (ClimbStateMachine.shouldSuppressSwimForSwap()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return true;
        }
        if (isDualHandedEquipPoseActive(clip)) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return true;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (key.startsWith("use_") || key.startsWith("set_fire") || key.startsWith("put_out_fire")) {
            return false;
        }
        return true;
    }

    /**
     * Only hand_in/hand_out clips, or names with those prefixes, played with no active arm can
     * count, and then only if the clip is dual-handed at the handler's current time.
     */
    private static boolean isDualHandedEquipPoseActive(AnimationClip clip) {
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!(key.equals("hand_in") || key.equals("hand_out") || key.startsWith("hand_in_") || key.startsWith("hand_out_"))) {
            return false;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        return PunchyAnimationManager.isDualHandedActive(clip, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
    }

    /**
     * Draws only the chest slot: clones the armor model's arm so the shared armor model is not
     * changed, gives the clone a copy of the first-person arm's explicit transform, and applies
     * the same slim shift and mesh offsets as renderArm so armor follows the skin. Without an
     * explicit transform there is no pose to copy and nothing is drawn.
     */
    private static void renderArmArmor(
        AvatarRenderer<AbstractClientPlayer> playerRenderer,
        AvatarRenderState renderState,
        PlayerModel playerModel,
        AbstractClientPlayer player,
        HumanoidArm arm,
        PoseStack poseStack,
        SubmitNodeCollector buffer,
        int combinedLight
    ) {
        if (playerRenderer == null || renderState == null || playerModel == null || arm == null) {
            return;
        }
        if (!ensureArmorLayer(playerRenderer)) {
            return;
        }
        ItemStack chestStack = renderState.chestEquipment;
        if (!HumanoidArmorLayer.shouldRender(chestStack, EquipmentSlot.CHEST)) {
            return;
        }
        Equippable equippable = chestStack.get(DataComponents.EQUIPPABLE);
        if (equippable == null) {
            return;
        }
        ResourceKey<EquipmentAsset> assetKey = equippable.assetId().orElse(null);
        if (assetKey == null) {
            return;
        }
        // The baby set is chosen from the render state; a null set means the armor layer lookup
        // found none.
        ArmorModelSet<?> set = renderState.isBaby ? ARMOR_BABY_MODEL_SET : ARMOR_MODEL_SET;
        if (set == null) {
            return;
        }
        Object armorModelObj = set.get(EquipmentSlot.CHEST);
        if (!(armorModelObj instanceof HumanoidModel<?> armorModelRaw)) {
            return;
        }
        @SuppressWarnings("unchecked")
        HumanoidModel<HumanoidRenderState> armorModel = (HumanoidModel<HumanoidRenderState>) armorModelRaw;

        ModelPart sourceArm = arm == HumanoidArm.RIGHT ? armorModel.rightArm : armorModel.leftArm;
        ModelPart armPart = cloneModelPart(sourceArm);
        if (armPart == null) {
            return;
        }
        armPart.visible = true;

        ModelPart playerArm = arm == HumanoidArm.RIGHT ? playerModel.rightArm : playerModel.leftArm;
        Matrix4f playerMatrix = null;
        if (playerArm instanceof TransformablePart tArm) {
            Matrix4f explicit = tArm.punchy$getExplicitTransform();
            if (explicit != null) {
                playerMatrix = new Matrix4f(explicit);
            }
        }
        if (playerMatrix == null) {
            return;
        }
        if (armPart instanceof TransformablePart tArm) {
            tArm.punchy$setExplicitTransform(playerMatrix);
        }

        boolean isLeft = arm == HumanoidArm.LEFT;
        boolean slim = player.getSkin().model() == PlayerModelType.SLIM;
        poseStack.pushPose();
        if (slim) {
            // Slim arms are one pixel narrower, so the mesh moves half a pixel (0.5 / 16 = 0.03125
            // blocks) toward the body: +X for left, -X for right.
            poseStack.translate((isLeft ? 1.0f : -1.0f) * 0.5f / 16.0f, 0.0f, 0.0f);
        }
        applyArmMeshOffsets(poseStack, isLeft);
        renderArmorLayersOnPart(
            armPart,
            EquipmentClientInfo.LayerType.HUMANOID,
            assetKey,
            chestStack,
            playerRenderer.getTextureLocation(renderState),
            poseStack,
            buffer,
            combinedLight,
            renderState.outlineColor
        );
        poseStack.popPose();
    }

    /**
     * Submits each visible equipment layer, then at most one glint pass, then the trim, with an
     * increasing order index so they draw in that sequence. Layers whose colour comes back as
     * Integer.MIN_VALUE are skipped.
     */
    private static void renderArmorLayersOnPart(
        ModelPart armPart,
        EquipmentClientInfo.LayerType layerType,
        ResourceKey<EquipmentAsset> assetKey,
        ItemStack chestStack,
        Identifier playerTexture,
        PoseStack poseStack,
        SubmitNodeCollector buffer,
        int combinedLight,
        int outlineColor
    ) {
        if (armPart == null || ARMOR_EQUIPMENT_ASSETS == null) {
            return;
        }
        EquipmentClientInfo info = ARMOR_EQUIPMENT_ASSETS.get(assetKey);
        List<EquipmentClientInfo.Layer> layers = info.getLayers(layerType);
        if (layers.isEmpty()) {
            return;
        }

        // A dyed colour of 0 stands for undyed, matching the getOrDefault default.
        int dyedColor = DyedItemColor.getOrDefault(chestStack, 0);
        boolean foil = chestStack.hasFoil();
        int order = 0;
        for (EquipmentClientInfo.Layer layer : layers) {
            int color = getColorForLayer(layer, dyedColor);
            if (color == Integer.MIN_VALUE) {
                continue;
            }

            // Layers flagged to use the player texture use the skin; otherwise the layer's own
            // texture.
            Identifier texture = layer.usePlayerTexture() && playerTexture != null ? playerTexture : layer.getTextureLocation(layerType);
            RenderType renderType = RenderTypes.armorCutoutNoCull(texture);
            buffer.order(order++)
                .submitModelPart(
                    armPart,
                    poseStack,
                    renderType,
                    combinedLight,
                    OverlayTexture.NO_OVERLAY,
                    null,
                    false,
                    false,
                    color,
                    null,
                    outlineColor
                );

            // Glint is submitted once, right after the first drawn layer, because foil is cleared
            // afterwards.
            if (foil) {
                buffer.order(order++)
                    .submitModelPart(
                        armPart,
                        poseStack,
                        RenderTypes.armorEntityGlint(),
                        combinedLight,
                        OverlayTexture.NO_OVERLAY,
                        null,
                        false,
                        false,
                        color,
                        null,
                        outlineColor
                    );
                foil = false;
            }
        }

        // The trim sprite comes from the armor trim atlas and is drawn with colour -1 on the same
        // cloned arm.
        ArmorTrim trim = chestStack.get(DataComponents.TRIM);
        if (trim != null) {
            TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.ARMOR_TRIMS);
            Identifier spriteId = trim.layerAssetId(layerType.trimAssetPrefix(), assetKey);
            TextureAtlasSprite sprite = atlas.getSprite(spriteId);
            TrimPattern pattern = trim.pattern().value();
            RenderType trimType = Sheets.armorTrimsSheet(pattern.decal());
            buffer.order(order++)
                .submitModelPart(
                    armPart,
                    poseStack,
                    trimType,
                    combinedLight,
                    OverlayTexture.NO_OVERLAY,
                    sprite,
                    false,
                    false,
                    -1,
                    null,
                    outlineColor
                );
        }
    }

    /**
     * Returns Integer.MIN_VALUE to skip a null layer or a dyeable layer that is undyed and has no
     * undyed colour. A dyed colour wins, an undyed layer uses its fallback, and non-dyeable layers
     * get -1, which has every channel at full.
     */
    private static int getColorForLayer(EquipmentClientInfo.Layer layer, int dyedColor) {
        if (layer == null) {
            return Integer.MIN_VALUE;
        }
        Optional<EquipmentClientInfo.Dyeable> dyeable = layer.dyeable();
        if (dyeable.isPresent()) {
            EquipmentClientInfo.Dyeable dye = dyeable.get();
            if (dyedColor == 0 && dye.colorWhenUndyed().isEmpty()) {
                return Integer.MIN_VALUE;
            }
            int fallback = dye.colorWhenUndyed().orElse(0);
            return dyedColor != 0 ? dyedColor : fallback;
        }
        return -1;
    }

    /**
     * Armor lookup results tied to the renderer instance in ARMOR_LAYER_RENDERER; ensureArmorLayer
     * rebuilds them when that instance changes.
     */
    private static AvatarRenderer<AbstractClientPlayer> ARMOR_LAYER_RENDERER;
    private static HumanoidArmorLayer<?, ?, ?> ARMOR_LAYER;
    private static ArmorModelSet<?> ARMOR_MODEL_SET;
    private static ArmorModelSet<?> ARMOR_BABY_MODEL_SET;
    private static EquipmentLayerRenderer ARMOR_EQUIPMENT_RENDERER;
    private static EquipmentAssetManager ARMOR_EQUIPMENT_ASSETS;

    /**
     * Reuses the cached lookup for the same renderer; otherwise clears every field and scans the
     * renderer's layers for the first HumanoidArmorLayer, then reads its model sets and equipment
     * assets.
     */
    private static boolean ensureArmorLayer(AvatarRenderer<AbstractClientPlayer> playerRenderer) {
        if (playerRenderer == null) {
            return false;
        }
        if (ARMOR_LAYER_RENDERER == playerRenderer && ARMOR_LAYER != null && ARMOR_EQUIPMENT_ASSETS != null) {
            return true;
        }
        ARMOR_LAYER_RENDERER = playerRenderer;
        ARMOR_LAYER = null;
        ARMOR_MODEL_SET = null;
        ARMOR_BABY_MODEL_SET = null;
        ARMOR_EQUIPMENT_RENDERER = null;
        ARMOR_EQUIPMENT_ASSETS = null;

        if (!(playerRenderer instanceof LivingEntityRendererAccessor accessor)) {
            return false;
        }
        List<Object> layers = accessor.punchy$getLayers();
        if (layers != null) {
            for (Object layer : layers) {
                if (layer instanceof HumanoidArmorLayer<?, ?, ?> armorLayer) {
                    ARMOR_LAYER = armorLayer;
                    break;
                }
            }
        }
        if (ARMOR_LAYER == null) {
            return false;
        }
        HumanoidArmorLayerAccessor armorAccessor = (HumanoidArmorLayerAccessor) ARMOR_LAYER;
        ARMOR_MODEL_SET = armorAccessor.punchy$getModelSet();
        ARMOR_BABY_MODEL_SET = armorAccessor.punchy$getBabyModelSet();
        ARMOR_EQUIPMENT_RENDERER = armorAccessor.punchy$getEquipmentRenderer();
        if (ARMOR_EQUIPMENT_RENDERER instanceof EquipmentLayerRendererAccessor equipAccessor) {
            ARMOR_EQUIPMENT_ASSETS = equipAccessor.punchy$getEquipmentAssets();
        }
        // True only when the model set and equipment assets were both found; if not, the next call
        // scans again because the fast path also needs the assets.
        return ARMOR_MODEL_SET != null && ARMOR_EQUIPMENT_ASSETS != null;
    }

    /**
     * Copies the part tree recursively with its pose, scale and visibility fields. The cube list
     * is passed on as is, so clones share geometry but pose independently.
     */
    private static ModelPart cloneModelPart(ModelPart source) {
        if (source == null) {
            return null;
        }
        List<ModelPart.Cube> cubes = getModelPartCubes(source);
        Map<String, ModelPart> children = getModelPartChildren(source);
        Map<String, ModelPart> clonedChildren = new HashMap<>();
        for (Map.Entry<String, ModelPart> entry : children.entrySet()) {
            ModelPart child = cloneModelPart(entry.getValue());
            if (child != null) {
                clonedChildren.put(entry.getKey(), child);
            }
        }
        ModelPart clone = new ModelPart(cubes, clonedChildren);
        clone.x = source.x;
        clone.y = source.y;
        clone.z = source.z;
        clone.xRot = source.xRot;
        clone.yRot = source.yRot;
        clone.zRot = source.zRot;
        clone.xScale = source.xScale;
        clone.yScale = source.yScale;
        clone.zScale = source.zScale;
        clone.visible = source.visible;
        clone.skipDraw = source.skipDraw;
        return clone;
    }

    /**
     * Empty list when the accessor returns no cubes.
     */
    private static List<ModelPart.Cube> getModelPartCubes(ModelPart source) {
        if (source == null) {
            return Collections.emptyList();
        }
        ModelPartAccessor accessor = (ModelPartAccessor) source;
        List<ModelPart.Cube> cubes = accessor.punchy$getCubes();
        return cubes == null ? Collections.emptyList() : cubes;
    }

    private static Map<String, ModelPart> getModelPartChildren(ModelPart source) {
        if (source == null) {
            return Collections.emptyMap();
        }
        ModelPartAccessor accessor = (ModelPartAccessor) source;
        Map<String, ModelPart> children = accessor.punchy$getChildren();
        return children == null ? Collections.emptyMap() : children;
    }

    /**
     * Builds the arm's world matrix as root, then root-space motion, shield impact, horse and
     * keyframe locomotion about the geo arm pivot, then the arm's base pose, walk-on-water and
     * crawl in base space, then the animated delta, movement, tuning offsets and camera yaw lag.
     * The result is cached and becomes the first-person arm's explicit transform.
     */
    private static void applyGeoArmToPlayer(ModelPart playerArm, ModelPart geoArm, Matrix4f rootWorld, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        if (playerArm == null || !(playerArm instanceof TransformablePart tPlayer)) {
            return;
        }
        // A missing geo arm, a missing local matrix or a blacklisted side clears the explicit
        // transform instead.
        if (geoArm == null) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }

        Matrix4f armLocal = getLocalMatrix(geoArm);
        if (armLocal == null) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }

        if (isBlacklistedForArm(player, arm)) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }

        Matrix4f world = new Matrix4f(rootWorld);
        KeyframeLocomotionStateMachine keyframeLocomotion = PunchyClient.getKeyframeLocomotionStateMachine();
        // The procedural locomotion weight scales both root motion and the movement applied after
        // the delta.
        float proceduralLocomotionWeight = keyframeLocomotion.getProceduralWeight(partialTicks);
        if (!PunchyConfig.disableArmPhysics()) {
            MovementStateMachine.get().applyRootSpaceMotion(world, partialTicks, arm, proceduralLocomotionWeight);
            MovementStateMachine.get().applyShieldImpactToRoot(world, partialTicks, arm);
        }
        PunchyClient.getHorseRidingStateMachine().applyToMatrix(world, partialTicks, arm, new Vector3f(geoArm.x, geoArm.y, geoArm.z));
        keyframeLocomotion.applyToMatrix(world, partialTicks, arm, new Vector3f(geoArm.x, geoArm.y, geoArm.z));

        Matrix4f armBase = getArmBaseMatrix(geoArm);
        // actionDelta = base⁻¹ · local, so base · actionDelta = local. With no inserts between
        // them the arm ends at root · local; the base-space steps are wedged between the rest pose
        // and the animation.
        Matrix4f actionDelta = new Matrix4f(armBase).invert().mul(armLocal, new Matrix4f());

        world.mul(armBase);

        PunchyClient.getWalkOnWaterStateMachine().applyRenderLocomotionToMatrix(world, partialTicks, arm);
        PunchyClient.getCrawlStateMachine().applyToMatrix(world, partialTicks, arm);

        world.mul(actionDelta);

        if (MovementStateMachine.APPLY_TO_ARMS) {
            MovementStateMachine.get().applyToMatrix(world, partialTicks, arm, proceduralLocomotionWeight);
        }

        // Horse riding can turn off arm tuning through a timeline effect.
        if (!PunchyClient.getHorseRidingStateMachine().isTimelineEffectActive("disable_arm_tuning", partialTicks)) {
            applyArmOffsets(world, player, arm, partialTicks);
        }
        MovementStateMachine.get().applyCameraYawLagToArm(world, partialTicks);

        // Cached before setting the explicit transform; both receive the same matrix value, and
        // the cache keeps its own copy.
        cacheArmWorld(player, arm, world);
        tPlayer.punchy$setExplicitTransform(world);
    }

    /**
     * Clears the cache when the game tick changes, then stores a copy for this arm, so both arms
     * in the cache always come from one tick.
     */
    private static void cacheArmWorld(LocalPlayer player, HumanoidArm arm, Matrix4f world) {
        if (player == null || arm == null || world == null) {
            return;
        }
        if (player.level() == null) {
            return;
        }
        long tick = player.level().getGameTime();
        if (tick != lastArmCacheTick) {
            ARM_WORLD_CACHE.clear();
            lastArmCacheTick = tick;
        }
        ARM_WORLD_CACHE.put(arm, new Matrix4f(world));
    }

    /**
     * Blends the arm's tuning profile against the global one by a factor and applies it: offsets
     * are multiplied by 16 and translated in the parent frame, while rotations in degrees and a
     * uniform scale are multiplied in the arm frame. Example: global offX 0, profile offX 0.1,
     * factor 0.5 gives posX = 0.05 × 16 = 0.8.
     */
    private static void applyArmOffsets(Matrix4f world, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        if (player == null || arm == null) {
            return;
        }

        boolean leftArm = arm == HumanoidArm.LEFT;
        InteractionHand hand = resolveHand(player, arm);
        ItemStack baseStack = player.getItemInHand(hand);
        ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);

        // A paddle-holding arm is tuned as an empty hand with its rotations zeroed.
        boolean paddleArmActive = shouldZeroBoatPaddleArmRotation(player, arm);
        ItemStack armTuningStack = paddleArmActive ? ItemStack.EMPTY : stack;
        PlayerArmModelLayer.ToolKind armKind = paddleArmActive
            ? PlayerArmModelLayer.ToolKind.EMPTY_HAND
            : ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
        // Only a non-empty stack with its own profile for this side counts as a specific override.
        boolean hasSpecificArmOverride = !armTuningStack.isEmpty()
            && ArmToolTuning.hasSpecificProfile(armTuningStack, leftArm);
        ArmToolTuning.Profile profile = ArmToolTuning.resolveProfile(
            armTuningStack,
            armKind,
            leftArm
        );
        // A burning player's empty main hand keeps its tuning offsets but loses its rotations.
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            profile = zeroArmRotations(profile);
        }
        if (paddleArmActive) {
            profile = zeroArmRotations(profile);
        }
        ArmToolTuning.Profile globalProfile = ArmToolTuning.getGlobal(leftArm);
        // Without a global profile an identity profile is used: scale 1, no offsets, no rotations.
        if (globalProfile == null) {
            globalProfile = new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        if (profile == null) {
            profile = globalProfile;
        }

        // Bypassing arm tuning makes both sides of the blend the global profile, so the factor no
        // longer matters.
        boolean bypassArmTuning = PunchyAnimationManager.POSE_HANDLER.shouldBypassArmTuning(partialTicks, arm);
        if (bypassArmTuning) {
            profile = globalProfile;
            hasSpecificArmOverride = false;
        }

        // The flight hand factor scales global offsets and rotations (never scale), and also the
        // profile of an empty hand.
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            globalProfile = new ArmToolTuning.Profile(
                globalProfile.scale,
                globalProfile.offX * globalHandFactor,
                globalProfile.offY * globalHandFactor,
                globalProfile.offZ * globalHandFactor,
                globalProfile.rotX * globalHandFactor,
                globalProfile.rotY * globalHandFactor,
                globalProfile.rotZ * globalHandFactor
            );
        }

        if (globalHandFactor < 0.999f
            && armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND
            && profile != null) {
            profile = new ArmToolTuning.Profile(
                profile.scale,
                profile.offX * globalHandFactor,
                profile.offY * globalHandFactor,
                profile.offZ * globalHandFactor,
                profile.rotX * globalHandFactor,
                profile.rotY * globalHandFactor,
                profile.rotZ * globalHandFactor
            );
        }

        // Mace physics acts on the world matrix before tuning offsets are added.
        if (!PunchyConfig.disableNativeItemPhysics()) {
            MacePhysics.get().applyTo(world, player, arm, partialTicks);
        }

        // Factor = pose handler arm factor × flight factor × sprint blend (empty hand only) ×
        // water blend, clamped to 0..1. A specific override forces 1 unless the pose handler has a
        // visible pose for this arm.
        float tuningFactor = resolveFlightPoseTuningFactor(partialTicks, arm);
        if (armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND) {
            tuningFactor *= updateEmptyHandSprintTuningBlend(player, arm, partialTicks);
        }
        tuningFactor *= updateWaterArmTuningBlend(arm, partialTicks);

        float factor = net.minecraft.util.Mth.clamp(tuningFactor, 0.0f, 1.0f);
        if (hasSpecificArmOverride && !PunchyAnimationManager.POSE_HANDLER.hasVisiblePoseForArm(arm)) {
            factor = 1.0f;
        }
        // Only the profile's rotations are reduced by the reset blend; at blend 0 the rotations
        // collapse onto the global profile's values.
        float profileRotationFactor = net.minecraft.util.Mth.clamp(updateArmRotationResetBlend(arm, partialTicks), 0.0f, 1.0f);
        profile = blendArmRotations(profile, profileRotationFactor);
        float posX = (globalProfile.offX + (profile.offX - globalProfile.offX) * factor) * 16.0f;
        float posY = (globalProfile.offY + (profile.offY - globalProfile.offY) * factor) * 16.0f;
        float posZ = (globalProfile.offZ + (profile.offZ - globalProfile.offZ) * factor) * 16.0f;
        float rotX = globalProfile.rotX + (profile.rotX - globalProfile.rotX) * factor;
        float rotY = globalProfile.rotY + (profile.rotY - globalProfile.rotY) * factor;
        float rotZ = globalProfile.rotZ + (profile.rotZ - globalProfile.rotZ) * factor;
        float scale = globalProfile.scale + (profile.scale - globalProfile.scale) * factor;

        // translateLocal pre-multiplies, so the offset moves the arm in its parent frame rather
        // than along its own rotated axes.
        world.translateLocal(posX, posY, posZ);
        // Rotations apply X, then Y, then Z, then scale, all in the arm's own frame.
        Matrix4f debug = new Matrix4f()
            .rotateX((float) Math.toRadians(rotX))
            .rotateY((float) Math.toRadians(rotY))
            .rotateZ((float) Math.toRadians(rotZ))
            .scale(scale, scale, scale);
        world.mul(debug);
    }

    /**
     * True for a burning player with an empty stack in the hand mapped to the main hand.
     */
    private static boolean shouldResetBurningEmptyMainHandTuning(LocalPlayer player, HumanoidArm arm, ItemStack actualStack) {
        return player != null
            && arm != null
            && actualStack != null
            && actualStack.isEmpty()
            && player.isOnFire()
            && resolveHand(player, arm) == InteractionHand.MAIN_HAND;
    }

    /**
     * True while riding a boat with boat animations enabled and the paddle active for this arm.
     */
    private static boolean shouldZeroBoatPaddleArmRotation(LocalPlayer player, HumanoidArm arm) {
        return player != null
            && arm != null
            && !PunchyConfig.disableBoatFirstPersonAnimations()
            && player.getVehicle() instanceof AbstractBoat
            && BoatPaddleInHandRenderer.isActive(arm);
    }

    /**
     * Keeps scale and offsets and sets all rotations to 0; null stays null.
     */
    private static ArmToolTuning.Profile zeroArmRotations(ArmToolTuning.Profile profile) {
        if (profile == null) {
            return null;
        }
        return new ArmToolTuning.Profile(
            profile.scale,
            profile.offX,
            profile.offY,
            profile.offZ,
            0.0f,
            0.0f,
            0.0f
        );
    }

    /**
     * Scales the rotations by the factor clamped to 0..1, keeping scale and offsets.
     */
    private static ArmToolTuning.Profile blendArmRotations(ArmToolTuning.Profile profile, float factor) {
        if (profile == null) {
            return null;
        }
        float clamped = net.minecraft.util.Mth.clamp(factor, 0.0f, 1.0f);
        return new ArmToolTuning.Profile(
            profile.scale,
            profile.offX,
            profile.offY,
            profile.offZ,
            profile.rotX * clamped,
            profile.rotY * clamped,
            profile.rotZ * clamped
        );
    }

    /**
     * Zeroes only the item rotations and carries every other field over, copying physicsSettings
     * through copy() so the new profile does not share it.
     */
    private static ToolTuning.Profile zeroItemRotations(ToolTuning.Profile profile) {
        if (profile == null) {
            return null;
        }
        ToolTuning.Profile adjusted = new ToolTuning.Profile(
            profile.scale,
            profile.offX,
            profile.offY,
            profile.offZ,
            0.0f,
            0.0f,
            0.0f,
            profile.pivotX,
            profile.pivotY,
            profile.pivotZ,
            profile.physicsMode
        );
        adjusted.disableSprintLateralTilt = profile.disableSprintLateralTilt;
        adjusted.keepArmTuning = profile.keepArmTuning;
        adjusted.keepTriggerArmTuning = profile.keepTriggerArmTuning;
        if (profile.physicsSettings != null) {
            adjusted.physicsSettings = profile.physicsSettings.copy();
        }
        return adjusted;
    }

    /**
     * During crawl or climb clips, counter-rotates the root about X by the player's pitch, capped
     * at 75 degrees. With every pitch start and end at 0, t is 1 for any non-zero pitch: pitch 30
     * rotates by -30, pitch -80 by +75. Crawling while looking down also shifts the root 20 ×
     * pitch/90 along the rotated Y, so pitch 45 gives 10.
     */
    private static void applyCrawlCameraDecouple(Matrix4f world, LocalPlayer player) {
        if (world == null || player == null) {
            return;
        }
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return;
        }
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (clip == null) {
            return;
        }
        String clipName = clip.getName();
        boolean crawl = "crawl".equals(clipName);
        boolean climb = "climb".equals(clipName);
        if (!crawl && !climb) {
            return;
        }

        float pitch = player.getXRot();
        float absPitch = Math.abs(pitch);
        float start = crawl ? CRAWL_PITCH_START : CLIMB_PITCH_START;
        float end = crawl ? CRAWL_PITCH_END : CLIMB_PITCH_END;
        if (absPitch <= start) {
            return;
        }
        float t = end <= start ? 1.0f : (absPitch - start) / (end - start);
        t = net.minecraft.util.Mth.clamp(t, 0.0f, 1.0f);

        float rotLimit = 75.0f;
        float rotPitch = Math.min(absPitch, rotLimit) * Math.signum(pitch);
        float counter = -rotPitch * t;

        MovementStateMachine movement = MovementStateMachine.get();
        // Without a movement state machine the same rotation is applied but the crawl shift is
        // skipped.
        if (movement == null) {
            world.rotateX((float) Math.toRadians(counter));
            return;
        }

        world.rotate((float) Math.toRadians(counter), 1.0f, 0.0f, 0.0f);

        if (crawl && pitch > 0.0f) {
            float extra = net.minecraft.util.Mth.clamp(pitch / 90.0f, 0.0f, 1.0f);
            world.translate(0.0f, 20.0f * extra, 0.0f);
        }
    }

    private static void applyCameraLookOffset(Matrix4f world, float partialTicks) {
        if (world == null || PunchyConfig.disableArmPhysics()) {
            return;
        }
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) {
            return;
        }
        movement.applyCameraLookToRoot(world, partialTicks);
    }

    /**
     * Copy of the explicit transform when one is set; otherwise translation, Z·Y·X rotation and
     * scale rebuilt from the part's fields.
     */
    static Matrix4f getLocalMatrix(ModelPart part) {
        if (part == null) {
            return null;
        }
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }
        return new Matrix4f()
            .translate(part.x, part.y, part.z)
            .rotateZ(part.zRot)
            .rotateY(part.yRot)
            .rotateX(part.xRot)
            .scale(part.xScale, part.yScale, part.zScale);
    }

    /**
     * Rest pose of the arm: the direct pose base when present, otherwise the part's current
     * fields. With no base and no explicit transform this equals getLocalMatrix, so actionDelta
     * becomes identity.
     */
    private static Matrix4f getArmBaseMatrix(ModelPart arm) {
        if (arm instanceof TransformablePart transformable && transformable.punchy$hasDirectPoseBase()) {
            return new Matrix4f()
                .translate(
                    transformable.punchy$getDirectPoseBaseX(),
                    transformable.punchy$getDirectPoseBaseY(),
                    transformable.punchy$getDirectPoseBaseZ())
                .rotateZ(transformable.punchy$getDirectPoseBaseZRot())
                .rotateY(transformable.punchy$getDirectPoseBaseYRot())
                .rotateX(transformable.punchy$getDirectPoseBaseXRot())
                .scale(
                    transformable.punchy$getDirectPoseBaseXScale(),
                    transformable.punchy$getDirectPoseBaseYScale(),
                    transformable.punchy$getDirectPoseBaseZScale());
        }
        return new Matrix4f()
            .translate(arm.x, arm.y, arm.z)
            .rotateZ(arm.zRot)
            .rotateY(arm.yRot)
            .rotateX(arm.xRot)
            .scale(arm.xScale, arm.yScale, arm.zScale);
    }

    /**
     * Animated translation relative to rest. With an explicit transform it is the translation of
     * fields⁻¹ · explicit; with only a direct pose base it is field position minus base; otherwise
     * zero.
     */
    private static Vector3f getAnimatedTranslation(ModelPart part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return new Vector3f();
        }
        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null) {
            if (transformable.punchy$hasDirectPoseBase()) {
                return new Vector3f(
                    part.x - transformable.punchy$getDirectPoseBaseX(),
                    part.y - transformable.punchy$getDirectPoseBaseY(),
                    part.z - transformable.punchy$getDirectPoseBaseZ());
            }
            return new Vector3f();
        }
        Matrix4f base = new Matrix4f()
            .translate(part.x, part.y, part.z)
            .rotateZ(part.zRot)
            .rotateY(part.yRot)
            .rotateX(part.xRot)
            .scale(part.xScale, part.yScale, part.zScale);
        Matrix4f baseInv = new Matrix4f(base).invert();
        Matrix4f anim = baseInv.mul(explicit, new Matrix4f());
        return anim.getTranslation(new Vector3f());
    }

    /**
     * For a direct pose base without an explicit transform the position delta is remapped to (-x,
     * -z, -y); delta (1, 2, 3) becomes (-1, -3, -2). Other cases use getAnimatedTranslation.
     */
    private static Vector3f getAnimatedGripTranslation(ModelPart part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return new Vector3f();
        }
        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null && transformable.punchy$hasDirectPoseBase()) {
            Vector3f directDelta = new Vector3f(
                part.x - transformable.punchy$getDirectPoseBaseX(),
                part.y - transformable.punchy$getDirectPoseBaseY(),
                part.z - transformable.punchy$getDirectPoseBaseZ());
            return new Vector3f(-directDelta.x, -directDelta.z, -directDelta.y);
        }
        return getAnimatedTranslation(part);
    }

    /**
     * Undoes the grip bone's rotation about the given pivot by translating to it, rotating and
     * translating back. For a direct pose base without an explicit transform, the rotation deltas
     * from rest are negated with Y and Z swapped; otherwise the whole local rotation is inverted.
     */
    private static void applyGripLocalTransform(PoseStack poseStack, ModelPart geoGrip, Vector3f pivotOffset) {
        if (geoGrip == null) {
            return;
        }
        if (geoGrip instanceof TransformablePart transformable
            && transformable.punchy$getExplicitTransform() == null
            && transformable.punchy$hasDirectPoseBase()) {
            float deltaX = geoGrip.xRot - transformable.punchy$getDirectPoseBaseXRot();
            float deltaY = geoGrip.yRot - transformable.punchy$getDirectPoseBaseYRot();
            float deltaZ = geoGrip.zRot - transformable.punchy$getDirectPoseBaseZRot();
            float pivotX = pivotOffset != null ? pivotOffset.x : 0.0f;
            float pivotY = pivotOffset != null ? pivotOffset.y : 0.0f;
            float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0f;
            if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
                poseStack.translate(pivotX, pivotY, pivotZ);
            }
            poseStack.mulPose(Axis.XP.rotation(-deltaX));
            poseStack.mulPose(Axis.YP.rotation(-deltaZ));
            poseStack.mulPose(Axis.ZP.rotation(-deltaY));
            if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
                poseStack.translate(-pivotX, -pivotY, -pivotZ);
            }
            return;
        }
        Matrix4f gripLocal = getLocalMatrix(geoGrip);
        if (gripLocal == null) {
            return;
        }
        Quaternionf rot = new Quaternionf();
        gripLocal.getUnnormalizedRotation(rot);
        rot.invert();
        float pivotX = pivotOffset != null ? pivotOffset.x : 0.0f;
        float pivotY = pivotOffset != null ? pivotOffset.y : 0.0f;
        float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0f;
        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
            poseStack.translate(pivotX, pivotY, pivotZ);
        }
        poseStack.mulPose(rot);
        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
            poseStack.translate(-pivotX, -pivotY, -pivotZ);
        }
    }

    /**
     * Moves the item to the grip position; a null position leaves the pose unchanged.
     */
    private static void applyGripTranslation(PoseStack poseStack, Vector3f gripPos) {
        if (gripPos == null) {
            return;
        }
        poseStack.translate(gripPos.x, gripPos.y, gripPos.z);
    }

    /**
     * Rotates the item about the pivot in degrees, X then Y then Z, or Z then X then Y in legacy
     * order; a zero pivot skips the two translations.
     */
    private static void applyItemPreTransform(PoseStack poseStack, Vector3f pivot, ToolTuning.Profile tuning, boolean legacyOrder) {
        if (tuning == null) {
            return;
        }

        float rotX = tuning.rotX;
        float rotY = tuning.rotY;
        float rotZ = tuning.rotZ;

        float pivotX = pivot != null ? pivot.x : 0.0f;
        float pivotY = pivot != null ? pivot.y : 0.0f;
        float pivotZ = pivot != null ? pivot.z : 0.0f;

        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
            poseStack.translate(pivotX, pivotY, pivotZ);
        }

        if (legacyOrder) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(rotZ));
            poseStack.mulPose(Axis.XP.rotationDegrees(rotX));
            poseStack.mulPose(Axis.YP.rotationDegrees(rotY));
        } else {
            poseStack.mulPose(Axis.XP.rotationDegrees(rotX));
            poseStack.mulPose(Axis.YP.rotationDegrees(rotY));
            poseStack.mulPose(Axis.ZP.rotationDegrees(rotZ));
        }

        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
            poseStack.translate(-pivotX, -pivotY, -pivotZ);
        }
    }

    /**
     * Adds the profile offsets to the per-side base offsets; see the constants for the resulting Y
     * and Z shifts.
     */
    private static void applyItemTranslation(PoseStack poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) {
            return;
        }

        float itemBaseX = isLeft ? ITEM_BASE_OFFSET_X_LEFT : ITEM_BASE_OFFSET_X_RIGHT;
        poseStack.translate(
            tuning.offX + itemBaseX,
            tuning.offY + PIVOT_ITEM_COMP_Y + ITEM_BASE_OFFSET_Y,
            tuning.offZ + ITEM_BASE_OFFSET_Z
        );
    }

    /**
     * Scale of the grip bone, or of the item bone when there is no grip; (1, 1, 1) when neither
     * exists.
     */
    private static Vector3f getGeoItemScale(ModelPart geoGrip, ModelPart geoItem) {
        ModelPart source = geoGrip != null ? geoGrip : geoItem;
        if (source == null) {
            return new Vector3f(1.0f, 1.0f, 1.0f);
        }
        Matrix4f local = getLocalMatrix(source);
        if (local == null) {
            return new Vector3f(1.0f, 1.0f, 1.0f);
        }
        return getScaleFromMatrix(local);
    }

    private static void applyGeoItemScale(PoseStack poseStack, ModelPart geoGrip, ModelPart geoItem) {
        Vector3f scale = getGeoItemScale(geoGrip, geoItem);
        poseStack.scale(scale.x, scale.y, scale.z);
    }

    /**
     * The length of each basis column is that axis's scale whatever the rotation, so a part scaled
     * (2, 1, 1) and then rotated still yields (2, 1, 1).
     */
    private static Vector3f getScaleFromMatrix(Matrix4f matrix) {
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        return new Vector3f(x.length(), y.length(), z.length());
    }

    /**
     * (ticksFrozen + partialTicks) / required clamped to 0..1; 0 when not frozen or when required
     * is not positive.
     */
    private static float getFreezeProgress(AbstractClientPlayer player, float partialTicks) {
        if (player == null) {
            return 0.0f;
        }
        int ticksFrozen = player.getTicksFrozen();
        if (ticksFrozen <= 0) {
            return 0.0f;
        }
        int required = player.getTicksRequiredToFreeze();
        if (required <= 0) {
            return 0.0f;
        }
        float progress = (ticksFrozen + partialTicks) / required;
        return net.minecraft.util.Mth.clamp(progress, 0.0f, 1.0f);
    }

    private static float smoothStep(float edge0, float edge1, float x) {
        float t = net.minecraft.util.Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * The freeze overlay appears only after 24 frozen ticks and its progress is measured from that
     * point: with required 100 and 60 frozen ticks, (60 - 24) / 100 = 0.36, which is the second
     * stage. Stages change at 0.33 and 0.66.
     */
    private static void renderFreezeOverlay(
        ModelPart armPart,
        boolean isLeft,
        boolean slim,
        PoseStack poseStack,
        SubmitNodeCollector buffer,
        int combinedLight,
        AbstractClientPlayer player,
        float partialTicks
    ) {
        if (!PunchyConfig.enableFreezeArmOverlay()) {
            return;
        }
        float progress = getFreezeProgress(player, partialTicks);
        if (player != null) {
            float delayTicks = 24.0f;
            if (player.getTicksFrozen() + partialTicks < delayTicks) {
                return;
            }
            int required = player.getTicksRequiredToFreeze();
            if (required > 0) {
                float delayed = (player.getTicksFrozen() + partialTicks - delayTicks) / required;
                progress = net.minecraft.util.Mth.clamp(delayed, 0.0f, 1.0f);
            }
        }
        if (progress <= 0.0f) {
            return;
        }
        float a1;
        float a2;
        float a3;
        if (progress < 0.33f) {
            a1 = 1.0f;
            a2 = 0.0f;
            a3 = 0.0f;
        } else if (progress < 0.66f) {
            a1 = 0.0f;
            a2 = 1.0f;
            a3 = 0.0f;
        } else {
            a1 = 0.0f;
            a2 = 0.0f;
            a3 = 1.0f;
        }

        Identifier tex = a3 > 0.0f ? FREEZE_ARM_STAGE_3 : (a2 > 0.0f ? FREEZE_ARM_STAGE_2 : FREEZE_ARM_STAGE_1);
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    /**
     * Mud stage comes per arm; 0 or less draws nothing.
     */
    private static void renderMudOverlay(ModelPart armPart, boolean isLeft, boolean slim, PoseStack poseStack,
                                         SubmitNodeCollector buffer, int combinedLight) {
        if (!PunchyConfig.enableMud()) {
            return;
        }
        int stage = MudStateMachine.getStageForArm(isLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
        if (stage <= 0) {
            return;
        }
        Identifier tex = stage == 1 ? MUD_ARM_STAGE_1 : (stage == 2 ? MUD_ARM_STAGE_2 : MUD_ARM_STAGE_3);
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    /**
     * Sweat stage is shared by both arms; the fade alpha goes into the vertex colour, and an alpha
     * of 0 or less draws nothing.
     */
    private static void renderSweatOverlay(ModelPart armPart, boolean isLeft, boolean slim, PoseStack poseStack,
                                           SubmitNodeCollector buffer, int combinedLight) {
        if (!PunchyConfig.enableSweat()) {
            return;
        }
        int stage = SweatStateMachine.getStage();
        if (stage <= 0) {
            return;
        }
        Identifier tex;
        switch (stage) {
            case 1 -> tex = SWEAT_ARM_STAGE_1;
            case 2 -> tex = SWEAT_ARM_STAGE_2;
            case 3 -> tex = SWEAT_ARM_STAGE_3;
            default -> tex = SWEAT_ARM_STAGE_4;
        }
        float alpha = SweatStateMachine.getFadeAlpha();
        if (alpha <= 0.0f) {
            return;
        }
        FreezeVoxelMask mask = getSweatMask(tex, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, tex, mask, isLeft, slim,
            SWEAT_VOXEL_THICKNESS, SWEAT_PIXEL_SCALE_X, SWEAT_PIXEL_SCALE_Y, true, alpha);
    }

    /**
     * Tints the whole arm with the burn overlay at an alpha from updateBurnFade for the real stack
     * on that side, submitted with order 1 so it follows the base skin.
     */
    private static void renderLavaHandOverlay(ModelPart armPart, PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight, AbstractClientPlayer player, HumanoidArm arm, float partialTicks) {
        if (player == null || arm == null) {
            return;
        }
        if (!PunchyConfig.enableBurn()) {
            return;
        }
        ItemStack stack = getStackForArm(player, arm);
        float burnAmount = updateBurnFade(player, arm, stack, partialTicks);
        if (burnAmount <= 0.001f) {
            return;
        }
        // Alpha goes into the top byte with white RGB: burn amount 0.5 gives alpha 127 and colour
        // 0x7FFFFFFF.
        int alpha = net.minecraft.util.Mth.clamp((int) (burnAmount * 255.0f), 0, 255);
        int color = (alpha << 24) | 0xFFFFFF;
        Identifier burnTex = resolveBurnOverlayTexture(player);
        buffer.order(1).submitModelPart(armPart, poseStack, RenderTypes.entityTranslucent(burnTex), combinedLight, OverlayTexture.NO_OVERLAY, (TextureAtlasSprite) null, false, false, color, null, 0);
    }

    /**
     * Chooses the legacy overlay for skins at most 32 pixels tall; missing player, skin id or
     * height falls back to the standard overlay.
     */
    private static Identifier resolveBurnOverlayTexture(AbstractClientPlayer player) {
        if (player == null) {
            return BURN_ARM_HAND_OVERLAY;
        }
        Identifier skinId = getPlayerTexture(player);
        if (skinId == null) {
            return BURN_ARM_HAND_OVERLAY;
        }
        Integer cachedHeight = SKIN_HEIGHT_CACHE.get(skinId);
        if (cachedHeight == null) {
            cachedHeight = readTextureHeight(skinId);
            SKIN_HEIGHT_CACHE.put(skinId, cachedHeight);
        }
        if (cachedHeight != null && cachedHeight <= 32) {
            return BURN_ARM_HAND_OVERLAY_LEGACY;
        }
        return BURN_ARM_HAND_OVERLAY;
    }

    /**
     * Reads the image through the resource manager and returns its height, or null when the
     * resource is missing or unreadable.
     */
    private static Integer readTextureHeight(Identifier texture) {
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        Optional<Resource> res = manager.getResource(texture);
        if (res.isEmpty()) {
            return null;
        }
        try (InputStream stream = res.get().open()) {
            NativeImage image = NativeImage.read(stream);
            return image.getHeight();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Freeze and mud share this path: 0.45-pixel-thick voxels, full-size texels, cutout rendering
     * at full alpha.
     */
    private static void submitFreezeLayer3d(
        ModelPart armPart,
        PoseStack poseStack,
        SubmitNodeCollector buffer,
        int combinedLight,
        Identifier texture,
        boolean isLeft,
        boolean slim
    ) {
        FreezeVoxelMask mask = getFreezeMask(texture, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
            FREEZE_VOXEL_THICKNESS, 1.0f, 1.0f, false, 1.0f);
    }

    /**
     * Uses 6 as the first pixel row along the arm.
     */
    private static void submitFreezeLayer3dWithMask(
        ModelPart armPart,
        PoseStack poseStack,
        SubmitNodeCollector buffer,
        int combinedLight,
        Identifier texture,
        FreezeVoxelMask mask,
        boolean isLeft,
        boolean slim,
        float thickness,
        float pixelScaleX,
        float pixelScaleY,
        boolean translucent,
        float alpha
    ) {
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
            thickness, pixelScaleX, pixelScaleY, translucent, alpha, 6.0f);
    }

    /**
     * Turns each opaque mask texel into a small box on the outside of the arm. After
     * translateAndRotate and a 1/16 scale, the arm spans X xMin..xMin+4 (3 when slim) and Z -2..2.
     * Column x picks face x/4: 0 beyond +X, 1 before -Z, 2 beyond -X, 3 past +Z; x%4 places the
     * texel along that face, and row y sits at yBandMin + y.
     */
    private static void submitFreezeLayer3dWithMask(
        ModelPart armPart,
        PoseStack poseStack,
        SubmitNodeCollector buffer,
        int combinedLight,
        Identifier texture,
        FreezeVoxelMask mask,
        boolean isLeft,
        boolean slim,
        float thickness,
        float pixelScaleX,
        float pixelScaleY,
        boolean translucent,
        float alpha,
        float yBandMin
    ) {
        if (mask == null || mask.pixels.isEmpty()) {
            return;
        }

        float width = slim ? 3.0f : 4.0f;
        float xMin = isLeft ? -1.0f : (slim ? -2.0f : -3.0f);
        float xMax = xMin + width;
        float zMin = -2.0f;
        float zMax = 2.0f;
        final float fxMin = xMin;
        final float fxMax = xMax;
        final boolean fSlim = slim;
        final float yBandMinLocal = yBandMin;

        poseStack.pushPose();
        armPart.translateAndRotate(poseStack);
        poseStack.scale(1.0f / 16.0f, 1.0f / 16.0f, 1.0f / 16.0f);

        buffer.submitCustomGeometry(
            poseStack,
            translucent ? RenderTypes.entityTranslucent(texture) : RenderTypes.entityCutout(texture),
            (pose, consumer) -> {
                for (FreezeVoxelMask.Pixel p : mask.pixels) {
                    // Example: p.x = 5 gives seg 1 and segX 1, a box from xMin+1 to xMin+2 lying
                    // just outside the -Z side.
                    int seg = p.x / 4;
                    int segX = p.x % 4;
                    // Slim arms skip rows 0, 1 and 3 of the two faces that run across the arm's
                    // width.
                    if (fSlim && (seg == 1 || seg == 3) && (p.y == 0 || p.y == 3 || p.y == 1)) {
                        continue;
                    }
                    float y0 = yBandMinLocal + p.y * 1.0f;
                    float y1 = y0 + 1.0f;
                    float overlap = thickness;
                    float z0;
                    float z1;
                    float x0;
                    float x1;

                    if (seg == 0) {
                        z0 = zMin + segX;
                        z1 = z0 + 1.0f;
                        x0 = fxMax;
                        x1 = fxMax + thickness;
                        // The first and last texel of each face are stretched by the thickness so
                        // neighbouring faces meet at the corners.
                        if (segX == 0) {
                            z0 -= overlap;
                        }
                        if (segX == 3) {
                            z1 += overlap;
                        }
                    } else if (seg == 1) {
                        x0 = fxMin + segX;
                        x1 = x0 + 1.0f;
                        z0 = zMin - thickness;
                        z1 = zMin;
                        if (segX == 0) {
                            x0 -= overlap;
                        }
                        if (segX == 3) {
                            x1 += overlap;
                        }
                    } else if (seg == 2) {
                        z0 = zMin + segX;
                        z1 = z0 + 1.0f;
                        x0 = fxMin - thickness;
                        x1 = fxMin;
                        if (segX == 0) {
                            z0 -= overlap;
                        }
                        if (segX == 3) {
                            z1 += overlap;
                        }
                    } else {
                        x0 = fxMin + segX;
                        x1 = x0 + 1.0f;
                        z0 = zMax;
                        z1 = zMax + thickness;
                        if (segX == 0) {
                            x0 -= overlap;
                        }
                        if (segX == 3) {
                            x1 += overlap;
                        }
                    }

                    // Shrinks the box across the face and along the arm when the pixel scale is
                    // below 1, keeping it centred on its texel.
                    if (pixelScaleX < 1.0f || pixelScaleY < 1.0f) {
                        float insetX = (1.0f - pixelScaleX) * 0.5f;
                        float insetY = (1.0f - pixelScaleY) * 0.5f;
                        if (seg == 0 || seg == 2) {
                            z0 += insetX;
                            z1 -= insetX;
                            y0 += insetY;
                            y1 -= insetY;
                        } else {
                            x0 += insetX;
                            x1 -= insetX;
                            y0 += insetY;
                            y1 -= insetY;
                        }
                    }

                    renderVoxel(pose, consumer, x0, x1, y0, y1, z0, z1, p.u0, p.v0, p.u1, p.v1, combinedLight, alpha);
                }
            }
        );
        poseStack.popPose();
    }

    private static void renderVoxel(
        PoseStack.Pose pose,
        VertexConsumer consumer,
        float x0,
        float x1,
        float y0,
        float y1,
        float z0,
        float z1,
        float u0,
        float v0,
        float u1,
        float v1,
        int packedLight
    ) {

        addVertex(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0.0f, 1.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0.0f, 1.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 1.0f, 0.0f);
        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 1.0f, 0.0f);

        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0.0f, -1.0f, 0.0f);
        addVertex(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0.0f, -1.0f, 0.0f);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, -1.0f, 0.0f);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, -1.0f, 0.0f);

        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, 0.0f, -1.0f);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, 0.0f, -1.0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0.0f, 0.0f, -1.0f);
        addVertex(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0.0f, 0.0f, -1.0f);

        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1.0f, 0.0f, 0.0f);

        addVertex(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1.0f, 0.0f, 0.0f);
    }

    /**
     * Emits six quads of four vertices each with face normals. Every face maps the same texel
     * rectangle, so the box shows one texel's colour on all sides.
     */
    private static void renderVoxel(
        PoseStack.Pose pose,
        VertexConsumer consumer,
        float x0,
        float x1,
        float y0,
        float y1,
        float z0,
        float z1,
        float u0,
        float v0,
        float u1,
        float v1,
        int packedLight,
        float alpha
    ) {
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0.0f, 1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0.0f, 1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 1.0f, 0.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0.0f, -1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0.0f, -1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, -1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, -1.0f, 0.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, 0.0f, -1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, 0.0f, -1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0.0f, 0.0f, -1.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0.0f, 0.0f, -1.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1.0f, 0.0f, 0.0f, alpha);

        addVertexAlpha(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1.0f, 0.0f, 0.0f, alpha);
    }

    private static void addVertex(
        PoseStack.Pose pose,
        VertexConsumer consumer,
        float x,
        float y,
        float z,
        float u,
        float v,
        int packedLight,
        float nx,
        float ny,
        float nz
    ) {
        consumer.addVertex(pose.pose(), x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(pose, nx, ny, nz);
    }

    /**
     * Alpha is clamped to a byte: 0.5 gives 127.
     */
    private static void addVertexAlpha(
        PoseStack.Pose pose,
        VertexConsumer consumer,
        float x,
        float y,
        float z,
        float u,
        float v,
        int packedLight,
        float nx,
        float ny,
        float nz,
        float alpha
    ) {
        int a = net.minecraft.util.Mth.clamp((int) (alpha * 255.0f), 0, 255);
        consumer.addVertex(pose.pose(), x, y, z)
            .setColor(255, 255, 255, a)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(pose, nx, ny, nz);
    }

    /**
     * Mask over the freeze rectangle for the given side.
     */
    private static FreezeVoxelMask getFreezeMask(Identifier texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "freeze", FREEZE_TIP_RIGHT_U0, FREEZE_TIP_RIGHT_V0,
            FREEZE_TIP_LEFT_U0, FREEZE_TIP_LEFT_V0, FREEZE_TIP_W, FREEZE_TIP_H);
    }

    /**
     * Mask over the sweat rectangle for the given side.
     */
    private static FreezeVoxelMask getSweatMask(Identifier texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "sweat", SWEAT_TIP_RIGHT_U0, SWEAT_TIP_V0,
            SWEAT_TIP_LEFT_U0, SWEAT_TIP_V0, SWEAT_TIP_W, SWEAT_TIP_H);
    }

    /**
     * Keeps only texels with alpha above 0 and stores their UVs normalised by image size, so each
     * box samples exactly one texel: on a 64-wide image, column 40 gets u from 40/64 = 0.625 to
     * 41/64.
     */
    private static FreezeVoxelMask getOverlayMask(Identifier texture, boolean isLeft, String prefix, int rightU0, int rightV0,
                                                  int leftU0, int leftV0, int width, int height) {
        String key = prefix + ":" + texture + ":" + (isLeft ? "L" : "R");
        FreezeVoxelMask cached = FREEZE_MASK_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        Optional<Resource> res = manager.getResource(texture);
        if (res.isEmpty()) {
            return null;
        }
        try (InputStream stream = res.get().open()) {
            NativeImage image = NativeImage.read(stream);
            int w = image.getWidth();
            int h = image.getHeight();
            List<FreezeVoxelMask.Pixel> pixels = new ArrayList<>();
            int u0 = isLeft ? leftU0 : rightU0;
            int v0 = isLeft ? leftV0 : rightV0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getPixel(u0 + x, v0 + y);
                    int a = (argb >> 24) & 0xFF;
                    if (a <= 0) {
                        continue;
                    }
                    float uA = (float) (u0 + x) / w;
                    float vA = (float) (v0 + y) / h;
                    float uB = (float) (u0 + x + 1) / w;
                    float vB = (float) (v0 + y + 1) / h;
                    pixels.add(new FreezeVoxelMask.Pixel(x, y, uA, vA, uB, vB));
                }
            }
            FreezeVoxelMask mask = new FreezeVoxelMask(pixels);
            FREEZE_MASK_CACHE.put(key, mask);
            return mask;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * lastTime of -1 marks an arm that has not been updated yet.
     */
    private static final class BurnFadeState {
        private float value = 0.0f;
        private float lastTime = -1.0f;
    }

    /**
     * Opaque texels of a rectangle with their position inside it and UV bounds.
     */
    private record FreezeVoxelMask(List<Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {
        }
    }

    /**
     * Shakes the pose with sines of different frequencies and phases in ticks, scaled by freeze
     * progress; at full progress X and Z move at most 0.000765, Y 0.6 of that, and the X and Z
     * tilts at most 0.1275 degrees.
     */
    private static void applyFreezeShake(PoseStack poseStack, AbstractClientPlayer player, float partialTicks) {
        if (!PunchyConfig.enableFreezeShake()) {
            return;
        }
        float progress = getFreezeProgress(player, partialTicks);
        if (progress <= 0.0f) {
            return;
        }
        float time = player.tickCount + partialTicks;
        float translateAmp = FREEZE_SHAKE_TRANSLATION * progress;
        float rotAmp = FREEZE_SHAKE_ROTATION_DEG * progress;
        float offsetX = net.minecraft.util.Mth.sin(time * 3.2f) * translateAmp;
        float offsetY = net.minecraft.util.Mth.sin(time * 4.6f + 1.7f) * translateAmp * 0.6f;
        float offsetZ = net.minecraft.util.Mth.sin(time * 2.4f + 2.1f) * translateAmp;
        poseStack.translate(offsetX, offsetY, offsetZ);
        poseStack.mulPose(Axis.XP.rotationDegrees(net.minecraft.util.Mth.sin(time * 5.1f) * rotAmp));
        poseStack.mulPose(Axis.ZP.rotationDegrees(net.minecraft.util.Mth.sin(time * 4.3f + 0.5f) * rotAmp));
    }

    /**
     * Order inside the push: slim shift, mesh offsets, freeze shake, base skin, burn, freeze, mud
     * and sweat overlays, then flames. Every overlay shares the shaken pose, so it moves with the
     * skin.
     */
    private static void renderArm(PlayerModel playerModel, AbstractClientPlayer player, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight, Identifier texture, boolean slim, float partialTicks) {
        ModelPart armPart = (arm == HumanoidArm.LEFT) ? playerModel.leftArm : playerModel.rightArm;

        boolean isLeft = arm == HumanoidArm.LEFT;
        poseStack.pushPose();
        if (slim) {
            poseStack.translate((isLeft ? 1.0f : -1.0f) * 0.5f / 16.0f, 0.0f, 0.0f);
        }
        applyArmMeshOffsets(poseStack, isLeft);
        applyFreezeShake(poseStack, player, partialTicks);
        buffer.submitModelPart(armPart, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (TextureAtlasSprite) null);
        renderLavaHandOverlay(armPart, poseStack, buffer, combinedLight, player, isLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT, partialTicks);
        renderFreezeOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight, player, partialTicks);
        renderMudOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        renderSweatOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        // Flames are drawn in the arm's own space after translateAndRotate, in a nested push so
        // the overlays' pose is unaffected.
        if (player.isOnFire()) {
            poseStack.pushPose();
            armPart.translateAndRotate(poseStack);
            if (!PunchyConfig.disableEnhancedFireArmEffects()) {
                renderFlameOnArm(poseStack, buffer);
            }
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /**
     * Drops the explicit transform so the part falls back to its own fields.
     */
    private static void clearExplicitTransform(ModelPart part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return;
        }
        transformable.punchy$setExplicitTransform(null);
    }

    /**
     * Builds the item pose from the hand: hand anchor, shake and shield impact, a fixed turn into
     * item space, the grip position, the inverse grip rotation about the pivot, scales, pivot
     * rotation with pendulum and slime physics, and item offsets. It then tries the paddle, boat,
     * minecart, chest, block-entity, Bedrock and model-parts renderers, a map, and finally the
     * vanilla item. Each return pops the pose it pushed.
     */
    private static void renderItemInHand(ItemInHandRenderer handRenderer, PlayerModel playerModel, AvatarRenderState renderState, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                         SubmitNodeCollector buffer, int combinedLight,
                                         Matrix4f rootWorld, ModelPart geoArm, ModelPart geoItem,
                                         ModelPart geoGrip, float partialTicks
    ) {
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        InteractionHand interactionHand = resolveHand(player, arm);

        // The real offhand stack is used while it is being consumed; otherwise the visual offhand
        // stack, which can differ during equip animations.
        ItemStack baseStack;
        if (interactionHand == InteractionHand.OFF_HAND) {
            if (player.isUsingItem() && player.getUsedItemHand() == InteractionHand.OFF_HAND) {
                baseStack = player.getOffhandItem();
            } else {
                baseStack = HandEquipStateMachine.getVisualOffhandStack(player);
            }
        } else {
            baseStack = player.getMainHandItem();
        }

        ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        boolean isLeft = arm == HumanoidArm.LEFT;
        boolean isSlimeBlock = stack.is(Items.SLIME_BLOCK);
        boolean isSlimeBall = stack.is(Items.SLIME_BALL);

        // Items whose custom model is turned off in the config use block tuning.
        boolean forceBlockTuning = shouldForceBlockTuning(stack);
        VanillaFirstPersonItemLayer.ToolKind kind = forceBlockTuning
            ? VanillaFirstPersonItemLayer.ToolKind.BLOCK
            : ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        ToolTuning.Profile tuning = forceBlockTuning
            ? ToolTuning.get(VanillaFirstPersonItemLayer.ToolKind.BLOCK, isLeft)
            : ToolTuning.resolveProfile(stack, kind, isLeft);
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            tuning = zeroItemRotations(tuning);
        }
        ToolTuning.Profile effectiveTuning = tuning;

        // Every exit below pops this push exactly once.
        poseStack.pushPose();
        playerModel.translateToHand(renderState, arm, poseStack);
        applyFreezeShake(poseStack, player, partialTicks);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            ShieldImpactPhysics.get().applyTo(poseStack, arm, partialTicks);
        }
        // Turns from hand space into item space: -90 degrees about X, then 180 about Y.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0f));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
        // Slime physics for this hand is reset whenever it holds neither slime item nor a stack
        // with slime bone physics.
        boolean hasSlimeBonePhysics = BedrockItemSystem.get().hasSlimeBonePhysics(stack);
        if (!isSlimeBall && !isSlimeBlock && !hasSlimeBonePhysics && !PunchyConfig.disableNativeItemPhysics()) {
            SlimeInHandPhysics.get().resetHand(interactionHand);
        }

        float side = isLeft ? -1.0f : 1.0f;
        // Side offset of one pixel outward, 0.125 up and 0.625 forward, mirrored in X by side.
        poseStack.translate(side * 1.0f / 16.0f, 0.125f, -0.625f);

        // The paddle is checked before the empty-stack return, so a paddle can draw in an empty
        // hand.
        if (!PunchyConfig.disableBoatFirstPersonAnimations()
            && BoatPaddleInHandRenderer.isActive(arm)
            && player.getVehicle() instanceof AbstractBoat boat) {
            if (arm == HumanoidArm.LEFT) {
                cancelBoatPaddleLeftHandRotation(playerModel, poseStack);
            }
            if (BoatPaddleInHandRenderer.renderInHandSpace(player, boat, arm, poseStack, buffer, combinedLight, partialTicks)) {
                poseStack.popPose();
                return;
            }
        }

        if (stack.isEmpty()) {
            poseStack.popPose();
            return;
        }

        // Grip position in blocks from the Bedrock pivot, plus the grip bone's animated
        // translation divided by 16.
        Vector3f gripPos = geoGrip != null ? getGripPos(geoGrip, geoItem, isLeft) : null;
        if (geoGrip != null && gripPos != null) {
            Vector3f animPos = getAnimatedGripTranslation(geoGrip).mul(1.0f / 16.0f);
            gripPos = new Vector3f(gripPos).add(animPos);
        }
        applyGripTranslation(poseStack, gripPos);

        // pivotFull is the profile pivot plus the base offsets, so markerPivot = pivotFull -
        // tuningPivot is just the per-side base: (∓0.04, -0.14, 0.11).
        Vector3f tuningPivot = new Vector3f();
        Vector3f pivotFull = new Vector3f();
        if (effectiveTuning != null) {
            tuningPivot.set(effectiveTuning.pivotX, effectiveTuning.pivotY, effectiveTuning.pivotZ);
            pivotFull = getTuningPivot(effectiveTuning, isLeft);
        }
        // The grip rotation is undone about the full pivot before scaling, and the translation to
        // the profile pivot follows the scales, so it is scaled too.
        applyGripLocalTransform(poseStack, geoGrip, pivotFull);
        Vector3f geoScale = getGeoItemScale(geoGrip, geoItem);
        poseStack.scale(geoScale.x, geoScale.y, geoScale.z);
        if (effectiveTuning != null && effectiveTuning.scale != 1.0f) {
            poseStack.scale(
				effectiveTuning.scale,
				effectiveTuning.scale,
				effectiveTuning.scale
			);
        }
        if (tuningPivot.x != 0.0f || tuningPivot.y != 0.0f || tuningPivot.z != 0.0f) {
            poseStack.translate(tuningPivot.x, tuningPivot.y, tuningPivot.z);
        }
        Vector3f markerPivot = new Vector3f(pivotFull).sub(tuningPivot);

        // Inside its own push, records the held pivot for block entities and optionally draws the
        // debug stack and marker; none of this changes the item pose.
        if (effectiveTuning != null) {
            poseStack.pushPose();
            poseStack.translate(markerPivot.x, markerPivot.y, markerPivot.z);
            InHandBlockEntityRenderer.updateHeldPivot(player, arm, poseStack);

            boolean showWorkbenchPivot = TuningWorkbenchScreen.shouldRenderPivotMarker();
            if (PunchyDebug.DEBUG_POSITION_ENABLED || showWorkbenchPivot) {
                float pivotScale = 0.1f;
                poseStack.scale(geoScale.x * pivotScale, geoScale.y * pivotScale, geoScale.z * pivotScale);
                handRenderer.renderItem(player, DEBUG_PIVOT_STACK, ItemDisplayContext.FIXED, poseStack, buffer, combinedLight);
            }
            if (showWorkbenchPivot) {
                renderPivotMarker(buffer, poseStack);
            }
            poseStack.popPose();
        }

        // Chests and pistons rotate in Z, X, Y order.
        boolean legacyRotationOrder = ChestInHandRenderer.isChestStack(stack)
            || stack.is(Items.PISTON)
            || stack.is(Items.STICKY_PISTON);

        // With hand-space physics the pendulum is applied before the tuning rotation, so it swings
        // in hand space; otherwise it is applied after and swings in the rotated item frame.
        boolean pendulumHandSpace = effectiveTuning != null
            && effectiveTuning.physicsMode != null
            && effectiveTuning.physicsMode != ToolTuning.PhysicsMode.NONE
            && (effectiveTuning.physicsSettings == null || !Boolean.FALSE.equals(effectiveTuning.physicsSettings.handSpace));
        boolean disablePendulumByAnimation = PunchyAnimationManager.POSE_HANDLER.isPendulumDisabled(partialTicks, arm);
        // Snapshot before any item rotation or physics, used below to rebuild the pose without
        // physics.
        Matrix4f baseBeforeItem = new Matrix4f(poseStack.last().pose());
        Matrix4f finalPose = null;

        if (pendulumHandSpace) {
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot, effectiveTuning.physicsSettings, arm, partialTicks);
            }
            applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
        } else {
            applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot, effectiveTuning.physicsSettings, arm, partialTicks);
            }
        }

        applyItemTranslation(poseStack, effectiveTuning, isLeft);

        // Slime physics captures the final pose right after it runs; in every other case the final
        // pose is the current pose.
        if (isSlimeBall) {
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBall(poseStack, interactionHand, partialTicks);
                finalPose = new Matrix4f(poseStack.last().pose());
            }
        } else if (isSlimeBlock) {
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBlock(poseStack, interactionHand, partialTicks);
                finalPose = new Matrix4f(poseStack.last().pose());
            }
        }
        if (finalPose == null) {
            finalPose = new Matrix4f(poseStack.last().pose());
        }

        // Items are drawn with the third-person hand display context.
        ItemDisplayContext context = (arm == HumanoidArm.RIGHT)
            ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;

        // Special-case: custom boat/minecart renderers.
        if (!PunchyConfig.disableBoatMinecartRaftModels()) {
            // Each custom renderer that draws the stack pops the pose and ends the method.
            if (BoatInHandRenderer.isBoatStack(stack)) {
                if (BoatInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight, null)) {
                    poseStack.popPose();
                    return;
                }
            }
            if (MinecartInHandRenderer.isMinecartStack(stack)) {
                if (MinecartInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight, null)) {
                    poseStack.popPose();
                    return;
                }
            }
        }
        if (!PunchyConfig.disableChestModels() && ChestInHandRenderer.isChestStack(stack)) {
            if (ChestInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight, null)) {
                poseStack.popPose();
                return;
            }
        }
        if (InHandBlockEntityRenderer.renderIfSupported(stack, player, arm, poseStack, buffer, combinedLight, partialTicks)) {
            poseStack.popPose();
            return;
        }

        // Replays the item rotation and offsets on the snapshot without physics, then
        // physicsRemoval = finalPose⁻¹ · noPhysicsPose, so finalPose · physicsRemoval yields the
        // pose without physics. The Bedrock system gets this delta only during its own call and it
        // is cleared in finally.
        Matrix4f noPhysicsPose = new Matrix4f(baseBeforeItem);
        PoseStack tmp = new PoseStack();
        tmp.last().pose().set(noPhysicsPose);
        applyItemPreTransform(tmp, markerPivot, effectiveTuning, legacyRotationOrder);
        applyItemTranslation(tmp, effectiveTuning, isLeft);
        noPhysicsPose = new Matrix4f(tmp.last().pose());

        Matrix4f physicsRemoval = new Matrix4f(finalPose).invert().mul(noPhysicsPose);
        // Horn use that the use state machine masks does not count as using here.
        boolean usingItem = player.isUsingItem()
            && player.getUsedItemHand() == interactionHand
            && !UseItemStateMachine.shouldMaskVanillaHornUse(player, interactionHand);
        // While using, the Bedrock and model-parts renderers are bypassed unless the pack defines
        // a use or consume animation for the stack.
        boolean keepPackModelRenderersOnUse = usingItem
            && (BedrockItemSystem.get().hasConsumeModelPartsAnimation(stack)
                || BedrockItemSystem.get().hasUseModelPartsAnimation(stack));
        boolean bypassPackModelRenderers = usingItem && !keepPackModelRenderersOnUse;
        BedrockItemSystem.setCurrentPhysicsDelta(arm, physicsRemoval);
        try {
            boolean renderedByBedrock = !bypassPackModelRenderers && BedrockItemSystem.get().tryRenderItem(
                stack,
                player,
                arm,
                poseStack,
                buffer,
                combinedLight,
                partialTicks,
                true
            );
            if (renderedByBedrock) {
                poseStack.popPose();
                return;
            }
        } finally {
            BedrockItemSystem.clearCurrentPhysicsDelta(arm);
        }
        boolean renderedByModelParts = !bypassPackModelRenderers && ModelPartsSystem.get().tryRenderItem(
            stack,
            player,
            arm,
            poseStack,
            buffer,
            combinedLight,
            partialTicks,
            true
        );
        if (renderedByModelParts) {
            poseStack.popPose();
            return;
        }
        boolean prevNeutralize = shouldNeutralizeUseTransforms();
        // Only a stack with a map id whose saved data exists is drawn as a map; its particle roots
        // use the pose after the map is rendered.
        if (isFunctionalMap(player, stack)) {
            ((ItemInHandRendererInvoker) handRenderer).punchy$renderMap(poseStack, buffer, combinedLight, stack);
            Matrix4f particleRoot = new Matrix4f(poseStack.last().pose());
            ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
            ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRoot);
            ModelPartsParticleSystem.emitDefinitionForItemRender(Minecraft.getInstance(), arm, particleRoot,
                ToolTuning.getParticleEmitters(stack));
            ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, combinedLight);
            poseStack.popPose();
            return;
        }
        // Both flags are set only for this call and reset in finally, the neutralize flag to its
        // previous value, so an exception cannot leave them raised.
        setForceVanillaDisplay(!isSpearStack(stack));
        setNeutralizeUseTransforms(usingItem);
        Matrix4f particleBaseRoot = new Matrix4f(poseStack.last().pose());
        try {
            handRenderer.renderItem(player, stack, context, poseStack, buffer, combinedLight);
        } finally {
            setForceVanillaDisplay(false);
            setNeutralizeUseTransforms(prevNeutralize);
        }
        // Particles are rooted at the pose before rendering, carried through the vanilla display
        // transform.
        Matrix4f particleRoot = resolveVanillaItemParticleRoot(player, stack, context, particleBaseRoot, isLeft);
        ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
        ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRoot);
        ModelPartsParticleSystem.emitDefinitionForItemRender(Minecraft.getInstance(), arm, particleRoot,
            ToolTuning.getParticleEmitters(stack));
        ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, combinedLight);
        poseStack.popPose();
    }

    /**
     * Tridents and anything in the spears tag count as spears.
     */
    private static boolean isSpearStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (stack.getItem() instanceof TridentItem) {
            return true;
        }
        return stack.is(SPEAR_TAG);
    }

    /**
     * Applies the item's vanilla display transform, for this side, to a copy of the base root;
     * with no transform the copy is returned unchanged.
     */
    private static Matrix4f resolveVanillaItemParticleRoot(
        LocalPlayer player,
        ItemStack stack,
        ItemDisplayContext context,
        Matrix4f baseRoot,
        boolean isLeft
    ) {
        Matrix4f resolved = baseRoot == null ? new Matrix4f() : new Matrix4f(baseRoot);
        ItemTransform displayTransform = resolveVanillaDisplayTransform(player, stack, context);
        if (displayTransform == null) {
            return resolved;
        }

        PoseStack tmp = new PoseStack();
        tmp.last().pose().set(resolved);
        displayTransform.apply(isLeft, tmp.last());
        return new Matrix4f(tmp.last().pose());
    }

    /**
     * Resolves the item model with the use animation suppressor forced on and restores its
     * previous state in finally, then takes the transform of the first layer that has one.
     */
    private static ItemTransform resolveVanillaDisplayTransform(
        LocalPlayer player,
        ItemStack stack,
        ItemDisplayContext context
    ) {
        if (player == null || stack == null || stack.isEmpty() || context == null) {
            return null;
        }
        ItemModelResolver resolver = Minecraft.getInstance() == null
            ? null
            : Minecraft.getInstance().getItemModelResolver();
        if (resolver == null) {
            return null;
        }

        ItemStackRenderState baseline = new ItemStackRenderState();
        boolean prevForced = UseAnimationSuppressor.isForced();
        UseAnimationSuppressor.force(true);
        try {
            resolver.updateForLiving(baseline, stack, context, player);
        } finally {
            UseAnimationSuppressor.force(prevForced);
        }
        return resolveItemTransform(baseline);
    }

    /**
     * Scans only the active layers, bounded by the array length, and returns a copy of the first
     * non-null transform.
     */
    private static ItemTransform resolveItemTransform(ItemStackRenderState state) {
        if (state == null) {
            return null;
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return null;
        }
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            ItemTransform transform = ((ItemStackRenderStateLayerAccessor) layer).punchy$getItemTransform();
            if (transform != null) {
                return cloneTransform(transform);
            }
        }
        return null;
    }

    /**
     * True only when the stack has a map id with saved data in the player's level.
     */
    private static boolean isFunctionalMap(LocalPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return false;
        }
        MapId mapId = stack.get(DataComponents.MAP_ID);
        if (mapId == null) {
            return false;
        }
        return MapItem.getSavedData(mapId, player.level()) != null;
    }

    /**
     * Maps the arm to main or off hand by the player's main arm and asks the config whether that
     * hand is blacklisted.
     */
    private static boolean isBlacklistedForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return false;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        InteractionHand hand;
        if (arm == HumanoidArm.RIGHT) {
            hand = mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        } else {
            hand = mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        }
        return PunchyConfig.isHandBlacklisted(player, hand);
    }

    /**
     * Volatile, so a value set by setFirstPersonHidden on another thread is seen by the render
     * thread on its next call.
     */
    private static volatile boolean FIRSTPERSON_HIDE = false;

    public static void setFirstPersonHidden(boolean hidden) {
        FIRSTPERSON_HIDE = hidden;
    }

    /**
     * True while using a spyglass item or scoping.
     */
    private static boolean isUsingSpyglass(AbstractClientPlayer player) {
        if (player == null) {
            return false;
        }
        if (player.isUsingItem()) {
            ItemStack useStack = player.getUseItem();
            if (useStack != null && useStack.getItem() instanceof SpyglassItem) {
                return true;
            }
        }
        return player.isScoping();
    }

    private static final TagKey<Item> SPEAR_TAG =
        TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "spears")
        );

    /**
     * Forces block tuning only for item families whose custom model is turned off in the config.
     */
    private static boolean shouldForceBlockTuning(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (PunchyConfig.disableBoatMinecartRaftModels()
            && (BoatInHandRenderer.isBoatStack(stack) || MinecartInHandRenderer.isMinecartStack(stack))) {
            return true;
        }
        if (PunchyConfig.disableChestModels() && ChestInHandRenderer.isChestStack(stack)) {
            return true;
        }
        if (PunchyConfig.disablePistonModels()
            && (stack.is(Items.PISTON) || stack.is(Items.STICKY_PISTON))) {
            return true;
        }
        if (PunchyConfig.disableEnchantingTableModels() && stack.is(Items.ENCHANTING_TABLE)) {
            return true;
        }
        return false;
    }

    /**
     * Puts four rings of flames along the arm, each with four flames 0.06 out at quarter turns
     * plus one inner flame 0.02 behind the centre line, so 20 flames in all.
     */
    private static void renderFlameOnArm(PoseStack poseStack, SubmitNodeCollector buffer) {
        EntityRenderState state = new EntityRenderState();
        state.lightCoords = 15728880;

        float[] segments = { -0.02f, -0.22f, -0.42f, -0.62f };
        float outerRadius = 0.060f;
        float innerRadius = 0.02f;

        float forwardBias = 0.56f;
        float heightBias = 0.2f;
        float lateralBias = 0.004f;

        float[] angles = { 0.0f, (float) Math.PI / 2.0f, (float) Math.PI, (float) (3.0 * Math.PI / 2.0) };

        poseStack.pushPose();
        poseStack.translate(lateralBias, forwardBias, heightBias);

        Quaternionf baseRotation = new Quaternionf().rotateX(-((float) Math.PI / 2.0f));
        for (float y : segments) {
            for (float angle : angles) {
                float x = (float) Math.cos(angle) * outerRadius;
                float z = (float) Math.sin(angle) * outerRadius;
                state.boundingBoxWidth = 0.24f;
                state.boundingBoxHeight = 0.32f;
                Quaternionf rotation = new Quaternionf(baseRotation).rotateY(angle);
                poseStack.pushPose();
                poseStack.translate(x, y, z);
                buffer.submitFlame(poseStack, state, rotation);
                poseStack.popPose();
            }

            state.boundingBoxWidth = 0.18f;
            state.boundingBoxHeight = 0.28f;
            poseStack.pushPose();
            poseStack.translate(0.0f, y, -innerRadius);
            buffer.submitFlame(poseStack, state, new Quaternionf(baseRotation));
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Bedrock grip pivot converted to item space and divided by 16; without one, the grip bone's
     * position is used with X and Y negated. Pivot (1, 2, 3) becomes (-1, 3, 2) / 16.
     */
    private static Vector3f getGripPos(ModelPart geoGrip, ModelPart geoItem, boolean leftArm) {
        String gripName = leftArm ? "itemgrip_left" : "itemgrip_right";
        Vector3f bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(gripName);
        if (bbLocal != null) {
            return convertPivot(bbLocal).mul(1.0f / 16.0f);
        }
        return new Vector3f(-geoGrip.x, -geoGrip.y, geoGrip.z).mul(1.0f / 16.0f);
    }

    /**
     * Bedrock to item space: X negated, Y and Z swapped.
     */
    private static Vector3f convertPivot(Vector3f bb) {
        return new Vector3f(-bb.x, bb.z, bb.y);
    }

    /**
     * Profile pivot plus the per-side base offsets; zero for a null profile.
     */
    private static Vector3f getTuningPivot(ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) {
            return new Vector3f();
        }
        float pivotBaseX = isLeft ? PIVOT_BASE_OFFSET_X_LEFT : PIVOT_BASE_OFFSET_X_RIGHT;
        return new Vector3f(
            tuning.pivotX + pivotBaseX,
            tuning.pivotY + PIVOT_BASE_OFFSET_Y,
            tuning.pivotZ + PIVOT_BASE_OFFSET_Z
        );
    }

    private static void applyPivotMarkerTransform(PoseStack poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) {
            return;
        }
        poseStack.scale(tuning.scale, tuning.scale, tuning.scale);
        Vector3f pivot = getTuningPivot(tuning, isLeft);
        pivot.add(DEBUG_PIVOT_NUDGE);
        poseStack.translate(pivot.x, pivot.y, pivot.z);
    }

    /**
     * Right arm is the main hand for right-handed players; left arm is the main hand otherwise.
     */
    private static InteractionHand resolveHand(LocalPlayer player, HumanoidArm arm) {
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Real stack on the arm's side, ignoring visual offhand stacks; empty for null input.
     */
    private static ItemStack getStackForArm(AbstractClientPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return ItemStack.EMPTY;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? player.getMainHandItem() : player.getOffhandItem();
        }
        return mainRight ? player.getOffhandItem() : player.getMainHandItem();
    }

    /**
     * Lava bucket, magma block and cream, blaze rod and powder, fire charge and both campfires
     * count as hot.
     */
    private static boolean isHotItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (stack.is(Items.LAVA_BUCKET)) {
            return true;
        }
        if (stack.is(Items.MAGMA_BLOCK)) {
            return true;
        }
        if (stack.is(Items.MAGMA_CREAM)) {
            return true;
        }
        if (stack.is(Items.BLAZE_ROD)) {
            return true;
        }
        if (stack.is(Items.BLAZE_POWDER)) {
            return true;
        }
        if (stack.is(Items.FIRE_CHARGE)) {
            return true;
        }
        if (stack.is(Items.CAMPFIRE)) {
            return true;
        }
        return stack.is(Items.SOUL_CAMPFIRE);
    }

    /**
     * The first update seeds the time and returns 0. A hand_in of a hot item on this arm restarts
     * at 0, and a hand_out of a non-hot item holds the value. Otherwise the value moves dt /
     * fadeTicks of the way toward 1 (hot) or 0, with dt in game ticks since the last update: from
     * 0 with dt 3 while hot, step 0.1 gives 0.1.
     */
    private static float updateBurnFade(AbstractClientPlayer player, HumanoidArm arm, ItemStack stack, float partialTicks) {
        if (player == null || arm == null) {
            return 0.0f;
        }
        if (player.level() == null) {
            return 0.0f;
        }
        boolean target = isHotItem(stack);
        String equipType = HandEquipStateMachine.getActiveType();
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        boolean equipMatchesArm = equipArm != null && equipArm == arm;
        BurnFadeState state = BURN_FADE_STATE.computeIfAbsent(arm, key -> new BurnFadeState());
        float time = player.level().getGameTime() + partialTicks;
        if (state.lastTime < 0.0f) {
            state.lastTime = time;
            state.value = 0.0f;
            return state.value;
        }
        if (equipMatchesArm && target && "hand_in".equals(equipType)) {
            state.value = 0.0f;
            state.lastTime = time;
            return state.value;
        }
        if (equipMatchesArm && !target && "hand_out".equals(equipType)) {
            state.lastTime = time;
            return state.value;
        }
        float dt = time - state.lastTime;
        state.lastTime = time;
        float desired = target ? 1.0f : 0.0f;
        float fadeTicks = target ? BURN_FADE_IN_TICKS : BURN_FADE_OUT_TICKS;
        float step = fadeTicks <= 0.0f ? 1.0f : Mth.clamp(dt / fadeTicks, 0.0f, 1.0f);
        state.value = Mth.clamp(state.value + (desired - state.value) * step, 0.0f, 1.0f);
        return state.value;
    }

    /**
     * Global mesh offset, X/Y/Z rotation in degrees and uniform scale for the arm; a missing
     * profile leaves the pose unchanged.
     */
    private static void applyArmMeshOffsets(PoseStack poseStack, boolean leftArm) {
        ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftArm);
        if (profile == null) {
            return;
        }
        poseStack.translate(profile.offX, profile.offY, profile.offZ);
        poseStack.mulPose(Axis.XP.rotationDegrees(profile.rotX));
        poseStack.mulPose(Axis.YP.rotationDegrees(profile.rotY));
        poseStack.mulPose(Axis.ZP.rotationDegrees(profile.rotZ));
        poseStack.scale(profile.scale, profile.scale, profile.scale);
    }

    /**
     * Draws an opaque red box of side 0.25 centred on the current pose.
     */
    private static void renderPivotMarker(SubmitNodeCollector buffer, PoseStack poseStack) {
        buffer.submitCustomGeometry(
            poseStack,
            RenderTypes.debugFilledBox(),
            (pose, consumer) -> {
                float half = 0.125f;
                float min = -half;
                float max = half;
                renderFace(pose.pose(), consumer, Direction.NORTH, min, min, min, max, max, min, 1.0f, 0.0f, 0.0f, 1.0f);
                renderFace(pose.pose(), consumer, Direction.SOUTH, min, min, max, max, max, max, 1.0f, 0.0f, 0.0f, 1.0f);
                renderFace(pose.pose(), consumer, Direction.WEST, min, min, min, min, max, max, 1.0f, 0.0f, 0.0f, 1.0f);
                renderFace(pose.pose(), consumer, Direction.EAST, max, min, min, max, max, max, 1.0f, 0.0f, 0.0f, 1.0f);
                renderFace(pose.pose(), consumer, Direction.UP, min, max, min, max, max, max, 1.0f, 0.0f, 0.0f, 1.0f);
                renderFace(pose.pose(), consumer, Direction.DOWN, min, min, min, max, min, max, 1.0f, 0.0f, 0.0f, 1.0f);
            }
        );
    }

    /**
     * Adds one quad for the box face in the given direction, with the vertex order chosen per
     * face.
     */
    private static void renderFace(
        Matrix4f pose,
        VertexConsumer consumer,
        Direction direction,
        float x1, float y1, float z1,
        float x2, float y2, float z2,
        float red, float green, float blue, float alpha
    ) {
        switch (direction) {
            case DOWN -> {
                consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y1, z2).setColor(red, green, blue, alpha);
            }
            case UP -> {
                consumer.addVertex(pose, x1, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z1).setColor(red, green, blue, alpha);
            }
            case NORTH -> {
                consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z1).setColor(red, green, blue, alpha);
            }
            case SOUTH -> {
                consumer.addVertex(pose, x1, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z2).setColor(red, green, blue, alpha);
            }
            case WEST -> {
                consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z1).setColor(red, green, blue, alpha);
            }
            case EAST -> {
                consumer.addVertex(pose, x2, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z2).setColor(red, green, blue, alpha);
            }
        }
    }

    /**
     * The skin's body texture, falling back to the default texture when the skin or body is
     * missing or reading it throws.
     */
    private static Identifier getPlayerTexture(AbstractClientPlayer player) {
        Identifier texture = DefaultPlayerSkin.getDefaultTexture();
        try {
            PlayerSkin skin = player.getSkin();
            if (skin != null && skin.body() != null) {
                texture = skin.body().id();
            }
        } catch (Exception ignored) {
        }
        return texture;
    }

    /**
     * Bakes the slim or default player layer the first time each type is needed and reuses it
     * afterwards.
     */
    private static PlayerModel getFirstPersonModel(PlayerModelType modelType) {
        if (modelType == PlayerModelType.SLIM) {
            if (fpModelSlim == null) {
                ModelPart root = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM);
                fpModelSlim = new PlayerModel(root, true);
            }
            return fpModelSlim;
        } else {
            if (fpModelDefault == null) {
                ModelPart root = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER);
                fpModelDefault = new PlayerModel(root, false);
            }
            return fpModelDefault;
        }
    }

    /**
     * Counters the camera animation: a rotation that is not identity is inverted, its Z·Y·X X and
     * Y angles are negated and it is rebuilt, and the offset is applied with Z negated.
     */
    private static void applyCameraAnimationCompensation(PoseStack poseStack) {
        if (poseStack == null || !CameraAnimationState.isActive()) {
            return;
        }
        Vector3f offset = CameraAnimationState.offset();
        Quaternionf rotation = CameraAnimationState.rotation();
        if (Math.abs(rotation.w - 1.0f) > 0.0001f || rotation.x != 0.0f || rotation.y != 0.0f || rotation.z != 0.0f) {
            Quaternionf inverse = new Quaternionf(rotation).invert();
            Vector3f euler = inverse.getEulerAnglesZYX(new Vector3f());
            euler.x = -euler.x;
            euler.y = -euler.y;
            inverse.rotationZYX(euler.z, euler.y, euler.x);
            poseStack.mulPose(inverse);
        }
        if (offset.lengthSquared() > 0.0f) {
            poseStack.translate(offset.x, offset.y, -offset.z);
        }
    }

    /**
     * Post-multiplies the arm's explicit world matrix by the lowered pose, which is only a
     * 90-degree turn about X around the arm's origin since every offset is 0, then stores it back;
     * without an explicit transform nothing changes.
     */
    private static void applyLoweredOffhandPose(LocalPlayer player, PlayerModel model, HumanoidArm offArm) {
        if (player == null || model == null || offArm == null) {
            return;
        }
        ModelPart armPart = offArm == HumanoidArm.LEFT ? model.leftArm : model.rightArm;
        if (!(armPart instanceof TransformablePart tArm)) {
            return;
        }
        Matrix4f world = tArm.punchy$getExplicitTransform();
        if (world == null) {
            return;
        }
        float side = offArm == HumanoidArm.LEFT ? -1.0f : 1.0f;
        Matrix4f lowered = new Matrix4f()
            .translate(side * OFFHAND_LOWER_X, OFFHAND_LOWER_Y, OFFHAND_LOWER_Z)
            .rotateX((float) Math.toRadians(OFFHAND_LOWER_ROT_X));
        world.mul(lowered);
        tArm.punchy$setExplicitTransform(world);
    }
}
