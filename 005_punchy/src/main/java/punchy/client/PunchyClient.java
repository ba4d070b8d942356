/*
 * Client entry point. It registers keybinds, loads config and starts the compat layers, then runs
 * a per-tick pipeline of animation state machines for the local player. Resource reloads, and any
 * tick before a reload has succeeded, refresh config, animations, tuning and model systems, and
 * set a ready flag. Each tick also watches the client level and clears per-session attack, use,
 * inspect and triggerable trackers when the level object changes or no level exists. The state
 * machines are static single instances, and their tick order matters: the intent coordinator opens
 * before them and flushes after the equip-transition check.
 */
package punchy.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.input.AnimationKeybinds;
import punchy.client.input.PunchyKeybinds;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.render.MacePhysics;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.AttackStateMachine;
import punchy.client.state.BoatPaddleStateMachine;
import punchy.client.state.BoatRowingStateMachine;
import punchy.client.state.BowStateMachine;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.CrawlStateMachine;
import punchy.client.state.CrossbowStateMachine;
import punchy.client.state.DryOutStateMachine;
import punchy.client.state.FallingStateMachine;
import punchy.client.state.FireStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.HorseRidingStateMachine;
import punchy.client.state.IdlePoseStateMachine;
import punchy.client.state.InspectActionTracker;
import punchy.client.state.InspectStateMachine;
import punchy.client.state.InterfaceDelayState;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MiningStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.ShieldStateMachine;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.client.state.SwimmingStateMachine;
import punchy.client.state.TridentStateMachine;
import punchy.client.state.TriggerableActionTracker;
import punchy.client.state.TriggerableKeybinds;
import punchy.client.state.TriggerableStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.client.state.WakeUpStateMachine;
import punchy.client.state.WalkOnWaterStateMachine;
import punchy.client.tuning.MixPackKeybinds;
import punchy.client.tuning.TuningEditorKeybinds;
import punchy.client.tuning.TuningKeybinds;
import punchy.compat.BetterCombatCompat;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SpellEngineCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.compat.entityculling.EntityCullingCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

public final class PunchyClient {

    /**
     * Compared with the length of the player's per-tick velocity during elytra flight. For
     * example, velocity (0.4, -0.3, 0.2) has length about 0.539, just under this value, so the
     * offhand is not kept visible for flight.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;
    /**
     * Each machine below is one static instance for the whole client. The tick listener built in
     * init advances it, and callers reach the same instance through the getters.
     */
    private static final MiningStateMachine MINING_STATE = new MiningStateMachine();
    /**
     * This one is public, so other code can reach it directly without a getter.
     */
    public static final MudStateMachine MUD_STATE = new MudStateMachine();
    private static final SweatStateMachine SWEAT_STATE = new SweatStateMachine();
    private static final UseItemStateMachine USE_STATE = new UseItemStateMachine();
    private static final AttackStateMachine ATTACK_STATE = new AttackStateMachine();
    private static final BowStateMachine BOW_STATE = new BowStateMachine();
    private static final CrossbowStateMachine CROSSBOW_STATE = new CrossbowStateMachine();
    private static final SpearStateMachine SPEAR_STATE = new SpearStateMachine();
    private static final ShieldStateMachine SHIELD_STATE = new ShieldStateMachine();
    private static final TridentStateMachine TRIDENT_STATE = new TridentStateMachine();
    private static final ConsumeStateMachine CONSUME_STATE = new ConsumeStateMachine();
    private static final SwimmingStateMachine SWIM_STATE = new SwimmingStateMachine();
    private static final WalkOnWaterStateMachine WALK_ON_WATER_STATE = new WalkOnWaterStateMachine();
    private static final DryOutStateMachine DRY_OUT_STATE = new DryOutStateMachine();
    private static final BoatRowingStateMachine ROW_STATE = new BoatRowingStateMachine();
    private static final HorseRidingStateMachine HORSE_RIDING_STATE = new HorseRidingStateMachine();
    private static final KeyframeLocomotionStateMachine KEYFRAME_LOCOMOTION_STATE = new KeyframeLocomotionStateMachine();
    private static final CrawlStateMachine CRAWL_STATE = new CrawlStateMachine();
    private static final ClimbStateMachine CLIMB_STATE = new ClimbStateMachine();
    private static final FireStateMachine FIRE_STATE = new FireStateMachine();
    /**
     * Taken from MovementStateMachine.get() rather than constructed, so this field and any other
     * caller of get() share the instance that get() returns.
     */
    private static final MovementStateMachine MOVEMENT_STATE = MovementStateMachine.get();
    private static final HandEquipStateMachine HAND_EQUIP_STATE = new HandEquipStateMachine();
    private static final FallingStateMachine FALLING_STATE = new FallingStateMachine();
    private static final InspectStateMachine INSPECT_STATE = new InspectStateMachine();
    private static final IdlePoseStateMachine IDLE_POSE_STATE = new IdlePoseStateMachine();
    private static final TriggerableStateMachine TRIGGERABLE_STATE = new TriggerableStateMachine();
    private static final BoatPaddleStateMachine BOAT_PADDLE_STATE = new BoatPaddleStateMachine();
    private static final WakeUpStateMachine WAKE_UP_STATE = new WakeUpStateMachine();
    /**
     * Stays false until onResourceReload finishes with a usable resource manager and client. While
     * false, the tick listener calls the reload itself on every tick.
     */
    private static boolean RESOURCES_READY = false;
    /**
     * The level the trackers were last reset for, compared by reference, so any new level object
     * triggers a reset. It is null while no level is loaded.
     */
    private static Object LAST_RESOURCE_REFRESH_LEVEL;

    /**
     * Static-only holder; not instantiable.
     */
    private PunchyClient() {}

    public static WalkOnWaterStateMachine getWalkOnWaterStateMachine() {
        return WALK_ON_WATER_STATE;
    }

    public static HorseRidingStateMachine getHorseRidingStateMachine() {
        return HORSE_RIDING_STATE;
    }

    public static KeyframeLocomotionStateMachine getKeyframeLocomotionStateMachine() {
        return KEYFRAME_LOCOMOTION_STATE;
    }

    public static CrawlStateMachine getCrawlStateMachine() {
        return CRAWL_STATE;
    }

    /**
     * Checks are ordered so earlier rules win. Attack suppression hides the offhand first. Fast
     * elytra flight then keeps it shown unless the equip machine is suppressing or lowering it. A
     * force-shown item on the off arm shows it next. After that, the equip machine's suppression
     * flag decides.
     */
    public static boolean shouldSuppressOffhandRender(Player player) {
        // A null player yields false (shown), so render code needs no null check of its own.
        if (HAND_EQUIP_STATE == null || player == null) return false;
        if (PunchyAnimationManager.shouldSuppressOffhandForAttack()) {
            return true;
        }
        boolean keepVisibleForFlightPose = shouldKeepOffhandVisibleForFastFlight(player);
        // The flight exception is dropped only for the local player, and only when the equip state
        // wants the offhand hidden or lowered. That lets equip transitions still hide it
        // mid-flight.
        if (keepVisibleForFlightPose && player instanceof LocalPlayer localPlayer
            && (HAND_EQUIP_STATE.isOffhandRenderSuppressed() || HAND_EQUIP_STATE.shouldLowerOffhand(localPlayer))) {
            keepVisibleForFlightPose = false;
        }
        if (keepVisibleForFlightPose) {
            return false;
        }
        // The off arm is the side opposite the main arm; a left-handed player's off arm is RIGHT.
        HumanoidArm offArm = player.getMainArm() == HumanoidArm.RIGHT
            ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        if (PunchyAnimationManager.isItemForceShown(offArm)) {
            return false;
        }
        boolean suppressed = HAND_EQUIP_STATE.isOffhandRenderSuppressed();
        if (suppressed) return true;
        // During a swim animation every branch returns false, whether the active arm is null, the
        // off arm or the main arm. So past the suppression flag the offhand is always shown.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            HumanoidArm swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == null) {
                return false;
            }
            if (swimArm == offArm) {
                return false;
            }
        }
        return false;
    }

    /**
     * True only for a local player with the elytra flight animation enabled who is fall-flying,
     * not on the ground, not swimming and not in water. The player must also move at least
     * ELYTRA_OFFHAND_SHOW_SPEED_MIN; a null velocity counts as speed 0.
     */
    private static boolean shouldKeepOffhandVisibleForFastFlight(Player player) {
        if (!(player instanceof LocalPlayer localPlayer)) {
            return false;
        }
        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return false;
        }
        if (localPlayer.onGround() || localPlayer.isSwimming() || localPlayer.isInWater()
            || !localPlayer.isFallFlying()) {
            return false;
        }
        Vec3 velocity = localPlayer.getDeltaMovement();
        float speed = velocity == null ? 0.0f : (float) velocity.length();
        return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
    }

    /**
     * Delegates to the shared equip state machine, returning false for a null player.
     */
    public static boolean shouldLowerOffhand(LocalPlayer player) {
        if (HAND_EQUIP_STATE == null || player == null) return false;
        return HAND_EQUIP_STATE.shouldLowerOffhand(player);
    }

    /**
     * Must run once before any tick work, since it registers both the reload listener and the
     * tick-end listener. Config is loaded before the animation speed is read from it.
     */
    public static void init() {
        TuningEditorKeybinds.register();
        TuningKeybinds.register();
        MixPackKeybinds.register();
        AnimationKeybinds.register();
        PunchyKeybinds.register();

        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        BetterCombatCompat.initialize();
        SpellEngineCompat.initialize();
        SwordBlockingMechanicsCompat.initialize();

        // Registered under the id punchy:animation_loader, so resource pack reloads run the full
        // onResourceReload sequence.
        Services.CLIENT.registerReloadListener(Identifier.fromNamespaceAndPath("punchy", "animation_loader"), PunchyClient::onResourceReload);
        Services.CLIENT.registerClientTickEnd(client -> {
            // Runs before every early return below, so triggerable keybinds tick even with no
            // player, while paused or with the mod disabled.
            TriggerableKeybinds.tick();
            // Fallback in case the reload listener has not yet run or an earlier reload bailed
            // out. It retries each tick until RESOURCES_READY becomes true.
            if (!RESOURCES_READY && client.getResourceManager() != null) {
                onResourceReload(client.getResourceManager());
            }

            // With a player, level and resource manager present, trackers reset once per distinct
            // level object. When the player is null but a level exists, neither branch runs.
            if (client.player != null
                && client.level != null
                && client.getResourceManager() != null) {
                Object currentLevel = client.level;
                if (LAST_RESOURCE_REFRESH_LEVEL != currentLevel) {
                    resetTransientWorldState();
                    LAST_RESOURCE_REFRESH_LEVEL = currentLevel;
                }
            } else if (client.level == null) {
                resetTransientWorldState();
                LAST_RESOURCE_REFRESH_LEVEL = null;
            }

            // No player means nothing to animate. While paused or with the mod disabled, the whole
            // pipeline below is skipped, so no state machine advances.
            if (client.player == null) return;
            if (!client.isPaused()) {
                if (!PunchyConfig.isModEnabled()) return;
                // Opens the intent batch that the state machines below fill and that flush()
                // applies further down.
                AnimationIntentCoordinator.beginTick();
                PunchyAnimationManager.flushPendingMixReload(client);
                EntityCullingCompat.tick();
                LocalPlayer player = client.player;
                // Better Combat handling applies only in first person with the compat option on,
                // neither hand blacklisted and no first-person model rendering.
                // applyVanillaItemDisplay is called every tick with the result, so the vanilla
                // display switches back off when any condition fails.
                if (BetterCombatCompat.isAvailable()) {
                    boolean firstPerson = client.options.getCameraType().isFirstPerson();
                    boolean hasBlacklistedHand = PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                        || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
                    boolean firstPersonModelActive = FirstPersonModelCompat.isRenderingPlayer()
                        || FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client);
                    boolean compatActive =
                        PunchyConfig.isBetterCombatCompatEnabled() && firstPerson && !hasBlacklistedHand && !firstPersonModelActive;
                    BetterCombatCompat.applyVanillaItemDisplay(compatActive);
                    if (compatActive) {
                        BetterCombatCompat.forceStopAttackAnimation(player);
                        // Item poses are suppressed only when the animation manager reports no
                        // blacklisted hand.
                        if (!PunchyAnimationManager.isAnyHandBlacklisted()) {
                            BetterCombatCompat.suppressItemPoses(player);
                        }
                    }
                }

                // Spell Engine shares the Better Combat compat toggle but ignores the first-person
                // model state.
                if (SpellEngineCompat.isAvailable()) {
                    boolean firstPerson = client.options.getCameraType().isFirstPerson();
                    boolean hasBlacklistedHand = PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                        || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
                    boolean compatActive =
                        PunchyConfig.isBetterCombatCompatEnabled() && firstPerson && !hasBlacklistedHand;
                    SpellEngineCompat.applyFirstPersonAnimations(compatActive);
                }

                FirstPersonModelCompat.tick(client);

                PunchyAnimationManager.enforceBlacklist(client);
                // Speed is read once per tick and passed to the pose and swim handlers, which
                // advance by a fixed 0.05 seconds each, one tick at 20 ticks per second.
                float speed = PunchyAnimationManager.ANIMATION_SPEED;
                PunchyThirdPersonAnimationManager.tick(client);
                MINING_STATE.tick(client);
                MUD_STATE.tick(client);
                SweatStateMachine.stopWet();
                CONSUME_STATE.tick(client);
                USE_STATE.tick(client);
                BOW_STATE.tick(client);
                CROSSBOW_STATE.tick(client);
                SPEAR_STATE.tick(client);
                SHIELD_STATE.tick(client);
                TRIDENT_STATE.tick(client);
                FIRE_STATE.tick(client);
                ATTACK_STATE.tick(client);
                FALLING_STATE.tick(client);
                INSPECT_STATE.tick(client);
                TRIGGERABLE_STATE.tick(client);
                BedrockItemSystem.get().tick(client);
                SWIM_STATE.tick(client);
                DRY_OUT_STATE.tick(client);
                CRAWL_STATE.tick(client);
                CLIMB_STATE.tick(client);
                // Boat rowing, and the paddle tick further down, are skipped entirely when boat
                // first-person animations are disabled in config.
                if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
                    ROW_STATE.tick(client);
                }
                WAKE_UP_STATE.tick(client);
                HAND_EQUIP_STATE.tick(client);
                WALK_ON_WATER_STATE.tick(client);
                // Placed after the equip machine ticks and before the flush. An equip transition
                // discards queued intents, except when the offhand equip is detached for a
                // mainhand action or is a shield opposite-hand equip.
                if (HandEquipStateMachine.isEquipInProgress()
                    && !HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()
                    && !HandEquipStateMachine.isShieldOppositeEquipInProgress()) {
                    AnimationIntentCoordinator.discardPendingForEquipTransition();
                }
                if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
                    BOAT_PADDLE_STATE.tick(client);
                }
                // Applies the surviving intents. Horse riding and keyframe locomotion tick after
                // this, so they do not feed this tick's batch.
                AnimationIntentCoordinator.flush();
                HORSE_RIDING_STATE.tick(client);
                KEYFRAME_LOCOMOTION_STATE.tick(client);
                PunchyAnimationManager.POSE_HANDLER.tick(0.05f, speed);
                // Runs after the pose handler advances, so the source hand matches the clip now
                // playing.
                PunchyAnimationManager.syncSourceHandToActiveClip();
                PunchyAnimationManager.SWIM_HANDLER.tick(0.05f, speed);
                ModelPartsSystem.get().tick(client);
                IDLE_POSE_STATE.tick(client);
                MOVEMENT_STATE.tick(client);
                // Mace physics runs on the player directly and is skipped when native item physics
                // is disabled.
                if (!PunchyConfig.disableNativeItemPhysics()) {
                    MacePhysics.get().tick(player);
                }
                InterfaceDelayState.tick(client);
                // Mesh suppression, item overrides and sounds update last, after every state
                // machine has settled for this tick.
                PunchyAnimationManager.updateUseMeshSuppression(client);
                PunchyAnimationManager.updateItemOverrides(client);
                PunchyAnimationManager.updateSoundEffects(client);
            }
        });
    }

    /**
     * A null resource manager, client or game directory clears RESOURCES_READY and returns early,
     * so the tick listener retries. Otherwise config is reloaded before animations and tuning,
     * particles reset before model parts reload, and the ready flag is set only after every step.
     */
    private static void onResourceReload(ResourceManager resourceManager) {
        if (resourceManager == null) {
            RESOURCES_READY = false;
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameDirectory == null) {
            RESOURCES_READY = false;
            return;
        }
        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        PunchyAnimationManager.loadAnimations(resourceManager);
        PunchyThirdPersonAnimationManager.loadAnimations(resourceManager);
        PunchyTuningConfig.loadAndApply(resourceManager);
        TriggerableKeybinds.reload();
        ModelPartsParticleSystem.resetAll();
        ModelPartsSystem.get().onResourceReload(resourceManager);
        BedrockItemSystem.get().onResourceReload(resourceManager);
        EmfEtfCemCompat.onResourceReload(resourceManager);
        RESOURCES_READY = true;
    }

    /**
     * Clears session-scoped attack state and the action trackers. It runs on a level change and on
     * each tick while no level is loaded.
     */
    private static void resetTransientWorldState() {
        ATTACK_STATE.resetSessionState();
        AttackActionTracker.clear();
        UseActionTracker.clear();
        InspectActionTracker.clear();
        TriggerableActionTracker.clear();
    }
}
