/*
 * Runs a client-side editor that, on each tick, changes the offsets, rotation, scale or pivot of
 * first-person render profiles for held items, arms, the arm mesh and several proxy renders.
 * handleClientTick is the only entry point. It passes several gates, refreshes the selection from
 * the held item and current vehicle, and drains queued presses of the keys that change target,
 * kind, hand, mode and axis. Then it applies one step to the selected profile on every tick that
 * exactly one of the increase and decrease keys is held. All selection state lives in static
 * fields, so there is one shared editing session, and register must have run before any tick is
 * acted on. Profiles are changed in place through the tuning classes, some edits are followed by
 * commit or attach/detach calls, and each action is reported as an action bar overlay message.
 */
package punchy.client.tuning;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import punchy.client.debug.PunchyDebug;
import punchy.client.input.PunchyKeybinds;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.SpearStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Optional tuning hotkeys used while calibrating item and arm offsets.
 */
public final class TuningKeybinds {
    private static final KeyMapping.Category CATEGORY = PunchyKeybinds.CATEGORY;

    /**
     * Master switch checked first in handleClientTick. While it is false, the tick handler returns
     * before reading any key or profile, whatever the config or debug flags say.
     */
    private static final boolean ENABLE_TUNING_HOTKEYS = false;

    /**
     * Selects what an adjustment edits. The ITEM and ARM groups each come in kind, specific (keyed
     * by item id) and global variants, and the arm group also has ARM_MESH. toggleContext moves
     * between groups and toggleSpecificity cycles inside the item or arm group. Each PROXY value
     * maps to one proxy tuning class and its own kind field.
     */
    private enum Target {ITEM_KIND, ITEM_SPECIFIC, ITEM_GLOBAL, ARM_KIND, ARM_SPECIFIC, ARM_GLOBAL, ARM_MESH, CHEST_PROXY, FLUID_PROXY, ENCHANT_PARTICLE_PROXY, PADDLE_PROXY, FISHING_LINE_PROXY}

    private enum Axis {X, Y, Z}

    /**
     * usesAxis tells whether the axis selection matters for a mode. SCALE edits one value, so
     * cycleAxis and setAxis refuse to change the axis while it is active, and describeState leaves
     * the axis out of the status text.
     */
    private enum Mode {
        TRANSLATE("offsets", true), ROTATE("rotation", true), SCALE("scale", false), PIVOT("pivot", true);

        final String label;
        final boolean usesAxis;

        Mode(String label, boolean usesAxis) {
            this.label = label;
            this.usesAxis = usesAxis;
        }
    }

    /**
     * Cached values() array. cycleKind uses its length to wrap the item kind index, and
     * currentKind starts at its first element.
     */
    private static final VanillaFirstPersonItemLayer.ToolKind[] ITEM_KINDS = VanillaFirstPersonItemLayer.ToolKind.values();

    /**
     * Keys polled by handleClientTick. Selection and action keys are read with consumeClick, which
     * takes one queued press per call. Increase and decrease are sampled with isDown, so holding
     * them repeats the step every tick.
     */
    private static KeyMapping toggleContextKey;
    private static KeyMapping cycleKindKey;
    private static KeyMapping toggleSpecificityKey;
    private static KeyMapping toggleHandKey;
    private static KeyMapping cycleModeKey;
    private static KeyMapping cycleAxisKey;
    private static KeyMapping setAxisXKey;
    private static KeyMapping setAxisYKey;
    private static KeyMapping setAxisZKey;
    private static KeyMapping increaseKey;
    private static KeyMapping decreaseKey;
    private static KeyMapping saveKey;
    private static KeyMapping resetKey;
    private static KeyMapping mirrorKey;

    /**
     * Set once by register. handleClientTick ignores every tick until it is true.
     */
    private static boolean registered = false;
    /**
     * Current editing selection. The fields are static, so they persist across ticks, and each
     * helper reads them directly instead of taking parameters.
     */
    private static Target target = Target.ITEM_KIND;
    private static Axis axis = Axis.X;
    private static Mode mode = Mode.TRANSLATE;
    private static InteractionHand hand = InteractionHand.MAIN_HAND;
    private static VanillaFirstPersonItemLayer.ToolKind currentKind = ITEM_KINDS[0];
    /**
     * Registry id of the item in the selected hand, refreshed by autoSelectCurrentItem and set to
     * null when that hand is empty. The specific item and arm targets check it before reading or
     * writing a per-item profile.
     */
    private static Identifier currentItemId = null;
    /**
     * Per-proxy kind selections. Chest, fluid and paddle kinds are picked automatically from the
     * held item or vehicle and can also be cycled. The enchant particle and fishing line kinds
     * keep these initial values, because no code in this class assigns them.
     */
    private static ChestProxyTuning.Kind chestProxyKind = ChestProxyTuning.Kind.BOAT;
    private static FluidProxyTuning.Kind fluidProxyKind = FluidProxyTuning.Kind.WATER;
    private static EnchantParticleProxyTuning.Kind enchantParticleKind = EnchantParticleProxyTuning.Kind.BOOK;
    private static PaddleProxyTuning.Kind paddleProxyKind = PaddleProxyTuning.Kind.BOAT;
    private static FishingLineProxyTuning.Kind fishingLineProxyKind = FishingLineProxyTuning.Kind.ROD;

    private TuningKeybinds() {
    }

    /**
     * Idempotent: the first call sets registered, and later calls return at once without side
     * effects.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // No key mappings are registered here.
    }

    /**
     * Gates run in a fixed order: the hotkey switch, registration, client and player presence, the
     * tuning config flag, no open screen, and the debug positioning flag. Only then is the
     * selection refreshed and input read. Selection keys are drained in while loops so several
     * presses queued in one tick are all handled. The three direct axis keys use if, so at most
     * one press each is handled per tick and extra presses stay queued for later ticks.
     */
    public static void handleClientTick(Minecraft client) {
        if (!ENABLE_TUNING_HOTKEYS || !registered || client == null || client.player == null) {
            return;
        }

        // Tuning must also be enabled in the mod config, checked every tick so toggling it takes
        // effect without re-registering.
        if (!PunchyConfig.isTuningEnabled()) {
            return;
        }

        if (client.screen != null) {
            // Never consume or handle key clicks while a GUI is open.
            return;
        }

        // Hotkeys are only handled while debug positioning is enabled.
        if (!PunchyDebug.DEBUG_POSITION_ENABLED) {
            return;
        }

        // Runs before any key so that currentItemId, currentKind and the auto-selected proxy kinds
        // match the held item. While the selected hand holds an item, this overwrites currentKind
        // on every tick, replacing a kind chosen earlier with cycleKind.
        autoSelectCurrentItem(client);

        while (toggleContextKey.consumeClick()) toggleContext(client);
        while (cycleKindKey.consumeClick()) cycleKind(client);
        while (toggleSpecificityKey.consumeClick()) toggleSpecificity(client);
        // Flips between main and off hand. It then re-selects at once so the toast and any later
        // edit in this tick use the item in the newly selected hand.
        while (toggleHandKey.consumeClick()) {
            hand = (hand == InteractionHand.MAIN_HAND) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            autoSelectCurrentItem(client);
            toast(client, describeState());
        }
        while (cycleModeKey.consumeClick()) {
            // Advances by ordinal with wrap-around: TRANSLATE, ROTATE, SCALE, PIVOT, then back to
            // TRANSLATE. The axis is kept, so it applies again when an axis mode returns.
            mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
            toast(client, describeState());
        }
        while (cycleAxisKey.consumeClick()) cycleAxis(client);
        // if rather than while: a second queued press of the same key is left for the next tick,
        // where it sets the same axis again.
        if (setAxisXKey.consumeClick()) setAxis(client, Axis.X);
        if (setAxisYKey.consumeClick()) setAxis(client, Axis.Y);
        if (setAxisZKey.consumeClick()) setAxis(client, Axis.Z);
        // Writes the whole current tuning state through PunchyTuningConfig. The edits below only
        // change profiles in memory.
        while (saveKey.consumeClick()) {
            PunchyTuningConfig.saveCurrent();
            toast(client, Component.translatable("punchy.tuning.toast.saved_config"));
        }
        while (resetKey.consumeClick()) resetCurrentTarget(client);
        while (mirrorKey.consumeClick()) mirrorCurrentTarget(client);

        // Holding both keys cancels out and holding neither does nothing. Because isDown is
        // sampled every tick, a held key repeats the step. For example, a translate step of 0.01
        // over 20 client ticks moves an offset by 0.2 per second.
        boolean increased = increaseKey.isDown() && !decreaseKey.isDown();
        boolean decreased = decreaseKey.isDown() && !increaseKey.isDown();
        if (increased) {
            applyDelta(client, true);
        } else if (decreased) {
            applyDelta(client, false);
        }
    }

    /**
     * The paddle kind depends on the vehicle rather than the item, so it is chosen first and still
     * updates when the hand is empty. An empty hand clears currentItemId but leaves currentKind
     * and the chest and fluid kinds as they were.
     */
    private static void autoSelectCurrentItem(Minecraft client) {
        if (client.player == null) return;
        autoSelectPaddleProxyKind(client);
        ItemStack stack = client.player.getItemInHand(hand);
        if (stack.isEmpty()) {
            currentItemId = null;
            return;
        }
        // The resolved kind and the proxy kinds are derived from this id and stack.
        // autoSelectChestProxyKind reads currentItemId, so it must run after this assignment.
        currentItemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        currentKind = resolveTuningKind(stack);
        autoSelectChestProxyKind();
        autoSelectFluidProxyKind(stack);
    }

    /**
     * Spear stacks are checked first and always map to SPEAR. Every other stack is resolved by
     * ToolKindResolver, with AXE passed as its second argument.
     */
    private static VanillaFirstPersonItemLayer.ToolKind resolveTuningKind(ItemStack stack) {
        if (SpearStateMachine.isSpearStack(stack)) {
            return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        }
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.AXE);
    }

    /**
     * Only acts while the player rides an AbstractBoat. An entity type whose path contains "raft",
     * such as "bamboo_raft", selects RAFT and any other boat selects BOAT. When the player is not
     * in a boat, the previous selection is kept.
     */
    private static void autoSelectPaddleProxyKind(Minecraft client) {
        if (client == null || client.player == null) return;
        if (!(client.player.getVehicle() instanceof AbstractBoat boat)) return;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(boat.getType());
        if (id != null && id.getPath().contains("raft")) {
            paddleProxyKind = PaddleProxyTuning.Kind.RAFT;
        } else {
            paddleProxyKind = PaddleProxyTuning.Kind.BOAT;
        }
    }

    /**
     * Matches the item path by suffix: "oak_chest_boat" gives BOAT, "bamboo_chest_raft" gives
     * RAFT, and only the exact path "chest_minecart" gives MINECART. Any other item leaves the
     * last chest kind selected, so it survives switching to an unrelated item.
     */
    private static void autoSelectChestProxyKind() {
        if (currentItemId == null) return;
        String path = currentItemId.getPath();
        if (path.endsWith("_chest_boat")) {
            chestProxyKind = ChestProxyTuning.Kind.BOAT;
        } else if (path.endsWith("_chest_raft")) {
            chestProxyKind = ChestProxyTuning.Kind.RAFT;
        } else if ("chest_minecart".equals(path)) {
            chestProxyKind = ChestProxyTuning.Kind.MINECART;
        }
    }

    /**
     * Only the water, lava and milk buckets change the selection. Other items, including an empty
     * bucket, keep the previous fluid kind.
     */
    private static void autoSelectFluidProxyKind(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        if (stack.is(Items.WATER_BUCKET)) {
            fluidProxyKind = FluidProxyTuning.Kind.WATER;
        } else if (stack.is(Items.LAVA_BUCKET)) {
            fluidProxyKind = FluidProxyTuning.Kind.LAVA;
        } else if (stack.is(Items.MILK_BUCKET)) {
            fluidProxyKind = FluidProxyTuning.Kind.MILK;
        }
    }

    /**
     * Each item target moves to its arm counterpart. All four arm targets move to CHEST_PROXY,
     * then on through the proxies and back to ITEM_KIND. A full loop therefore always lands on
     * ITEM_KIND, whatever specificity was chosen before. The switch is exhaustive, so a new Target
     * constant must be placed in this cycle.
     */
    private static void toggleContext(Minecraft client) {
        target = switch (target) {
            case ITEM_KIND -> Target.ARM_KIND;
            case ITEM_SPECIFIC -> Target.ARM_SPECIFIC;
            case ITEM_GLOBAL -> Target.ARM_GLOBAL;
            case ARM_KIND, ARM_SPECIFIC, ARM_GLOBAL, ARM_MESH -> Target.CHEST_PROXY;
            case CHEST_PROXY -> Target.FLUID_PROXY;
            case FLUID_PROXY -> Target.ENCHANT_PARTICLE_PROXY;
            case ENCHANT_PARTICLE_PROXY -> Target.PADDLE_PROXY;
            case PADDLE_PROXY -> Target.FISHING_LINE_PROXY;
            case FISHING_LINE_PROXY -> Target.ITEM_KIND;
        };
        toast(client, describeState());
    }

    /**
     * Proxies have no specificity levels, so they keep the current target and only show a message.
     */
    private static void toggleSpecificity(Minecraft client) {
        if (target == Target.CHEST_PROXY || target == Target.FLUID_PROXY || target == Target.ENCHANT_PARTICLE_PROXY || target == Target.PADDLE_PROXY || target == Target.FISHING_LINE_PROXY) {
            toast(client, Component.translatable("punchy.tuning.toast.use_home_proxy"));
            return;
        }

        // Cycle the current specificity group (item or arm)
        target = switch (target) {
            // The item group cycles KIND, SPECIFIC, GLOBAL. The arm group cycles KIND, SPECIFIC,
            // GLOBAL, MESH, so ARM_MESH is reached only through this key.
            case ITEM_KIND -> Target.ITEM_SPECIFIC;
            case ITEM_SPECIFIC -> Target.ITEM_GLOBAL;
            case ITEM_GLOBAL -> Target.ITEM_KIND;
            case ARM_KIND -> Target.ARM_SPECIFIC;
            case ARM_SPECIFIC -> Target.ARM_GLOBAL;
            case ARM_GLOBAL -> Target.ARM_MESH;
            case ARM_MESH -> Target.ARM_KIND;
            // Not reached because of the guard above, but the switch expression must cover every
            // constant to compile.
            case CHEST_PROXY, FLUID_PROXY, ENCHANT_PARTICLE_PROXY, PADDLE_PROXY, FISHING_LINE_PROXY -> target;
        };
        toast(client, describeState());
    }

    /**
     * Behaviour depends on the target. Chest, fluid and paddle proxies step their own kind by
     * ordinal with wrap-around. The fishing line and enchant proxies only redisplay the state.
     * ARM_SPECIFIC steps the arm kind and re-applies the per-item arm profile. All other targets
     * step currentKind through ITEM_KINDS.
     */
    private static void cycleKind(Minecraft client) {
        if (target == Target.CHEST_PROXY) {
            ChestProxyTuning.Kind[] kinds = ChestProxyTuning.Kind.values();
            // Wraps at the end of the enum: from the last constant, idx equals kinds.length and
            // resets to 0.
            int idx = chestProxyKind.ordinal() + 1;
            if (idx >= kinds.length) idx = 0;
            chestProxyKind = kinds[idx];
            toast(client, describeState());
            return;
        }

        if (target == Target.FLUID_PROXY) {
            FluidProxyTuning.Kind[] kinds = FluidProxyTuning.Kind.values();
            int idx = fluidProxyKind.ordinal() + 1;
            if (idx >= kinds.length) idx = 0;
            fluidProxyKind = kinds[idx];
            toast(client, describeState());
            return;
        }

        if (target == Target.PADDLE_PROXY) {
            PaddleProxyTuning.Kind[] kinds = PaddleProxyTuning.Kind.values();
            int idx = paddleProxyKind.ordinal() + 1;
            if (idx >= kinds.length) idx = 0;
            paddleProxyKind = kinds[idx];
            toast(client, describeState());
            return;
        }

        if (target == Target.FISHING_LINE_PROXY) {
            // The fishing line proxy kind is not cycled.
            toast(client, describeState());
            return;
        }

        // The enchant particle kind is fixed here as well, so the key only refreshes the status
        // text.
        if (target == Target.ENCHANT_PARTICLE_PROXY) {
            toast(client, describeState());
            return;
        }

        // If we are targeting a specific ARM profile, cycle the arm kind (Axe, Pickaxe, etc.)
        if (target == Target.ARM_SPECIFIC) {
            // Per-item arm profiles are keyed by the held item's id, so nothing can change without
            // one.
            if (currentItemId == null) {
                toast(client, Component.translatable("punchy.tuning.toast.hold_item_change_arm_kind"));
                return;
            }
            PlayerArmModelLayer.ToolKind[] kinds = PlayerArmModelLayer.ToolKind.values();
            // The arm kind is derived from the item kind by enum name. When the item kind has no
            // arm counterpart, AXE is used as the starting point.
            PlayerArmModelLayer.ToolKind currentArmKind = toArmKind(currentKind);
            if (currentArmKind == null) currentArmKind = PlayerArmModelLayer.ToolKind.AXE;
            
            // Next arm kind, wrapping to the first constant after the last.
            int idx = currentArmKind.ordinal() + 1;
            if (idx >= kinds.length) idx = 0;
            PlayerArmModelLayer.ToolKind newKind = kinds[idx];
            
            // Update the item kind as well for consistent UI
            VanillaFirstPersonItemLayer.ToolKind newItemKind = findMatchingItemKind(newKind);
            // Arm kinds without an item kind of the same name leave currentKind unchanged.
            if (newItemKind != null) {
                currentKind = newItemKind;
            }

            // Apply the specific arm profile for the new kind to the current hand
            boolean leftHand = (hand == InteractionHand.OFF_HAND);
            // Reads the specific profile for the new kind and the current hand. It then passes it
            // in the slot for that hand (right for main, left for off) with null for the other
            // hand.
            ArmToolTuning.Profile profile = ArmToolTuning.getSpecificProfile(currentItemId, newKind, leftHand);
            ArmToolTuning.applySpecific(currentItemId, newKind, 
                leftHand ? null : profile, 
                leftHand ? profile : null);
            
            // Also apply both hands from the snapshot, if present, to keep them in sync
            ArmToolTuning.SpecificSnapshot fullSpec = ArmToolTuning.snapshotSpecifics().get(currentItemId);
            // When the item has a stored snapshot, both hands are re-applied under the new kind,
            // replacing the single-hand call above with the snapshot's right and left profiles.
            if (fullSpec != null) {
                ArmToolTuning.Profile right = fullSpec.right();
                ArmToolTuning.Profile left = fullSpec.left();
                ArmToolTuning.applySpecific(currentItemId, newKind, right, left);
            }

            toast(client, Component.translatable("punchy.tuning.toast.arm_kind_set", newKind.name()));
            return;
        }

        // Steps currentKind through ITEM_KINDS with wrap-around. Only the kind targets show the
        // full status. The others show which kind is now selected for the group, since their
        // edited profile is not chosen by kind alone.
        int idx = currentKind.ordinal() + 1;
        if (idx >= ITEM_KINDS.length) {
            idx = 0;
        }
        currentKind = ITEM_KINDS[idx];
        
        if (target == Target.ITEM_KIND || target == Target.ARM_KIND) {
            toast(client, describeState());
        } else {
            toast(client, Component.translatable("punchy.tuning.toast.kind_selected_group", currentKind.name()));
        }
    }

    /**
     * Matches by enum constant name. valueOf throws IllegalArgumentException for a name that is
     * not declared, and that becomes null for callers to check.
     */
    private static VanillaFirstPersonItemLayer.ToolKind findMatchingItemKind(PlayerArmModelLayer.ToolKind armKind) {
        try {
            return VanillaFirstPersonItemLayer.ToolKind.valueOf(armKind.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only the axis modes accept axis changes. Otherwise the message names the current mode and
     * the axis stays put. The order is X, Y, Z and then back to X.
     */
    private static void cycleAxis(Minecraft client) {
        if (!mode.usesAxis) {
            toast(client, Component.translatable("punchy.tuning.toast.axis_not_used", modeLabel(mode)));
            return;
        }
        axis = Axis.values()[(axis.ordinal() + 1) % Axis.values().length];
        toast(client, describeState());
    }

    /**
     * Same gate as cycleAxis, but jumps straight to the requested axis instead of stepping.
     */
    private static void setAxis(Minecraft client, Axis desired) {
        if (!mode.usesAxis) {
            toast(client, Component.translatable("punchy.tuning.toast.axis_not_used", modeLabel(mode)));
            return;
        }
        axis = desired;
        toast(client, describeState());
    }

    /**
     * Pivot edits are refused for every arm and proxy target, whose adjust methods throw
     * IllegalStateException for PIVOT, so this gate must list each such target. The signed step
     * then goes to the profile of the current target and hand, and the new value is reported.
     */
    private static void applyDelta(Minecraft client, boolean positive) {
        if (mode == Mode.PIVOT && (target == Target.ARM_GLOBAL || target == Target.ARM_MESH || target == Target.ARM_KIND || target == Target.ARM_SPECIFIC || target == Target.CHEST_PROXY || target == Target.FLUID_PROXY || target == Target.ENCHANT_PARTICLE_PROXY || target == Target.PADDLE_PROXY || target == Target.FISHING_LINE_PROXY)) {
            toast(client, Component.translatable("punchy.tuning.toast.pivot_item_only"));
            return;
        }
        // The step depends on mode and modifier keys. For example, ROTATE with sprint held gives
        // 5.0 and decrease makes it -5.0.
        float delta = computeStep(client);
        if (!positive) {
            delta = -delta;
        }
        boolean leftHand = (hand == InteractionHand.OFF_HAND);
        switch (target) {
            case ITEM_KIND -> {
                // After the edit, the kind profile is committed and marked detached for this hand.
                // Reset reverses the mark with markKindAttached.
                ToolTuning.Profile profile = ToolTuning.get(currentKind, leftHand);
                AdjustmentResult result = adjustToolProfile(profile, delta);
                if (result == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.apply_failed"));
                    return;
                }
                ToolTuning.commitKind(currentKind, leftHand);
                ToolTuning.markKindDetached(currentKind, leftHand);
                report(client, result);
            }
            case ITEM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.hold_item_edit_specific"));
                    return;
                }
                // Looked up by item id, item kind and hand, and edited in place. This branch makes
                // no commit call after the edit.
                ToolTuning.Profile profile = ToolTuning.getSpecificProfile(currentItemId, currentKind, leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.prepare_specific_failed"));
                    return;
                }
                AdjustmentResult result = adjustToolProfile(profile, delta);
                if (result == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.apply_specific_failed"));
                    return;
                }
                report(client, result);				}
            case ITEM_GLOBAL -> {
                // Edits the global item profile for this hand, then commits that hand only.
                ToolTuning.Profile profile = ToolTuning.getGlobal(leftHand);
                AdjustmentResult result = adjustToolProfile(profile, delta);
                if (result == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.apply_global_failed"));
                    return;
                }
                ToolTuning.commitGlobal(leftHand);
                report(client, result);
            }
            case ARM_KIND -> {
                // Arm kind profiles are keyed by the arm kind enum. An item kind without an arm
                // counterpart cannot be edited here, unlike ARM_SPECIFIC, which falls back to AXE.
                PlayerArmModelLayer.ToolKind armKind = toArmKind(currentKind);
                if (armKind == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.item_kind_no_arm_kind"));
                    return;
                }
                ArmToolTuning.Profile profile = ArmToolTuning.get(armKind, leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.arm_kind_profile_missing"));
                    return;
                }
                // Commits and then marks detached, following the same order as the ITEM_KIND
                // branch.
                AdjustmentResult result = adjustArmProfile(profile, delta);
                ArmToolTuning.commitKind(armKind, leftHand);
                ArmToolTuning.markKindDetached(armKind, leftHand);
                report(client, result);
            }
            case ARM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.hold_item_edit_arm_specific"));
                    return;
                }
                PlayerArmModelLayer.ToolKind armKind = toArmKind(currentKind);
                // The item kind is mapped to an arm kind by name, with AXE when there is no match,
                // the same fallback cycleKind uses.
                if (armKind == null) armKind = PlayerArmModelLayer.ToolKind.AXE;

                ArmToolTuning.Profile profile = ArmToolTuning.getSpecificProfile(currentItemId, armKind, leftHand);
                // The value is reported before commitSpecific runs, so the toast shows the
                // in-memory value at once.
                report(client, adjustArmProfile(profile, delta));
                ArmToolTuning.commitSpecific(currentItemId, leftHand);
			}
            case ARM_GLOBAL -> {
                ArmToolTuning.Profile profile = ArmToolTuning.getGlobal(leftHand);
                report(client, adjustArmProfile(profile, delta));
                ArmToolTuning.commitGlobal(leftHand);
            }
            case ARM_MESH -> {
                // The arm mesh profile is global per hand and is edited in place with no commit
                // call.
                ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftHand);
                report(client, adjustArmMeshProfile(profile, delta));
			}
            case CHEST_PROXY -> {
                // Each proxy profile is fetched for the selected proxy kind, with hand also part
                // of the lookup for enchant, paddle and fishing line. It is edited in place, and a
                // missing profile only shows a message.
                ChestProxyTuning.Profile profile = ChestProxyTuning.get(chestProxyKind);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.chest_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustChestProxyProfile(profile, delta);
                report(client, result);
            }
            case FLUID_PROXY -> {
                FluidProxyTuning.Profile profile = FluidProxyTuning.get(fluidProxyKind);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.fluid_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustFluidProxyProfile(profile, delta);
                report(client, result);
            }
            case ENCHANT_PARTICLE_PROXY -> {
                EnchantParticleProxyTuning.Profile profile = EnchantParticleProxyTuning.get(enchantParticleKind, leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.enchant_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustEnchantParticleProxyProfile(profile, delta);
                report(client, result);
            }
            case PADDLE_PROXY -> {
                PaddleProxyTuning.Profile profile = PaddleProxyTuning.get(paddleProxyKind, leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.paddle_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustPaddleProxyProfile(profile, delta);
                report(client, result);
            }
            case FISHING_LINE_PROXY -> {
                FishingLineProxyTuning.Profile profile = FishingLineProxyTuning.get(fishingLineProxyKind, leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.fishing_line_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustFishingLineProxyProfile(profile, delta);
                report(client, result);
            }
        }
    }

    /**
     * Maps by enum constant name. A name that PlayerArmModelLayer.ToolKind does not declare throws
     * IllegalArgumentException, which becomes null.
     */
    private static PlayerArmModelLayer.ToolKind toArmKind(VanillaFirstPersonItemLayer.ToolKind vk) {
        try {
            return PlayerArmModelLayer.ToolKind.valueOf(vk.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Restores the current target's profile for the selected hand. Item profiles get zeroed
     * offsets, rotation and pivot. Arm profiles are copied from a kind-dependent base. Proxies
     * delegate to their own reset methods. The ARM_KIND and ARM_SPECIFIC branches do nothing, and
     * show no message, when no arm kind or profile is found.
     */
    private static void resetCurrentTarget(Minecraft client) {
        boolean leftHand = (hand == InteractionHand.OFF_HAND);

        switch (target) {
            case ITEM_KIND -> {
                ToolTuning.Profile profile = ToolTuning.get(currentKind, leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.no_item_profile_loaded"));
                    return;
                }
                // Zeroes the fields, commits them, then clears the detached flag so the kind
                // profile counts as attached again.
                resetToolProfile(profile);
                ToolTuning.commitKind(currentKind, leftHand);
                // Re-attach: clear detached as part of explicit Reset.
                ToolTuning.markKindAttached(currentKind, leftHand);
                toast(client, Component.translatable("punchy.tuning.toast.offsets_reset_kind"));
            }
            case ITEM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.hold_item_reset_specific"));
                    return;
                }
                ToolTuning.Profile profile = ToolTuning.getSpecificProfile(currentItemId, currentKind, leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.specific_profile_missing"));
                    return;
                }
                // Reset in place by item id, kind and hand, with no commit call after it.
                resetToolProfile(profile);
                toast(client, Component.translatable("punchy.tuning.toast.offsets_reset_specific"));
            }
            case ITEM_GLOBAL -> {
                ToolTuning.Profile profile = ToolTuning.getGlobal(leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.no_global_item_profile"));
                    return;
                }
                resetToolProfile(profile);
                ToolTuning.commitGlobal(leftHand);
                toast(client, Component.translatable("punchy.tuning.toast.offsets_reset_global"));
            }
            case ARM_KIND -> {
                PlayerArmModelLayer.ToolKind armKind = toArmKind(currentKind);
                if (armKind != null) {
                    ArmToolTuning.Profile profile = ArmToolTuning.get(armKind, leftHand);
                    if (profile != null) {
                        // Passing the arm kind makes resetArmProfile pick the editor base for
                        // EMPTY_HAND and a unit profile for other kinds.
                        resetArmProfile(profile, armKind, leftHand);
                        ArmToolTuning.commitKind(armKind, leftHand);
                        ArmToolTuning.markKindAttached(armKind, leftHand);
                        toast(client, Component.translatable("punchy.tuning.toast.arm_reset_kind", armKind.name()));
                    }
                }
            }
            case ARM_SPECIFIC -> {
                if (currentItemId != null) {
                    PlayerArmModelLayer.ToolKind armKind = toArmKind(currentKind);
                    // Same AXE fallback as in applyDelta, so reset and edit address the same
                    // per-item profile.
                    if (armKind == null) armKind = PlayerArmModelLayer.ToolKind.AXE;
                    ArmToolTuning.Profile profile = ArmToolTuning.getSpecificProfile(currentItemId, armKind, leftHand);
                    if (profile != null) {
                        resetArmProfile(profile, armKind, leftHand);
                        ArmToolTuning.commitSpecific(currentItemId, leftHand);
                        toast(client, Component.translatable("punchy.tuning.toast.arm_reset_specific"));
                    }
				}
			}
            case ARM_GLOBAL -> {
                ArmToolTuning.Profile profile = ArmToolTuning.getGlobal(leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.arm_profile_missing"));
                    return;
                }
                // A null kind makes resetArmProfile use the config's default global arm base for
                // this hand.
                resetArmProfile(profile, null, leftHand);
                ArmToolTuning.commitGlobal(leftHand);
                toast(client, Component.translatable("punchy.tuning.toast.arm_offsets_reset"));
			}
            case ARM_MESH -> {
                ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftHand);
                if (profile == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.arm_profile_missing"));
                    return;
                }
                // Zeroes offsets and rotation in place, with no commit call.
                resetArmMeshProfile(profile);
                toast(client, Component.translatable("punchy.tuning.toast.arm_mesh_offsets_reset"));
			}
            case CHEST_PROXY -> {
                // Chest and fluid proxies reset by kind only, while the later proxies also take
                // the hand.
                ChestProxyTuning.reset(chestProxyKind);
                toast(client, Component.translatable("punchy.tuning.toast.chest_proxy_reset", chestProxyKind.name()));
            }
            case FLUID_PROXY -> {
                FluidProxyTuning.reset(fluidProxyKind);
                toast(client, Component.translatable("punchy.tuning.toast.fluid_proxy_reset", fluidProxyKind.name()));
            }
            case ENCHANT_PARTICLE_PROXY -> {
                EnchantParticleProxyTuning.reset(enchantParticleKind, leftHand);
                toast(client, Component.translatable("punchy.tuning.toast.enchant_proxy_reset", enchantParticleKind.name()));
            }
            case PADDLE_PROXY -> {
                PaddleProxyTuning.reset(paddleProxyKind, leftHand);
                toast(client, Component.translatable("punchy.tuning.toast.paddle_proxy_reset", paddleProxyKind.name()));
            }
            case FISHING_LINE_PROXY -> {
                FishingLineProxyTuning.reset(fishingLineProxyKind, leftHand);
                toast(client, Component.translatable("punchy.tuning.toast.fishing_line_proxy_reset", fishingLineProxyKind.name()));
            }
        }
    }

    /**
     * Copies the current hand's profile, mirrored, onto the other hand. Only the three item
     * targets support this, and every other target shows a message instead.
     */
    private static void mirrorCurrentTarget(Minecraft client) {
        boolean leftHand = hand == InteractionHand.OFF_HAND;
        boolean otherLeft = !leftHand;

        switch (target) {
            case ITEM_KIND -> {
                ToolTuning.Profile src = ToolTuning.get(currentKind, leftHand);
                if (src == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.item_profile_missing"));
                    return;
                }
                // The other hand's kind profile is replaced and marked detached, with no commit
                // call.
                ToolTuning.apply(currentKind, otherLeft, src.mirror());
                ToolTuning.markKindDetached(currentKind, otherLeft);
                toast(client, Component.translatable("punchy.tuning.toast.mirror_hand",
                    otherLeft ? Component.translatable("punchy.tuning.hand.off") : Component.translatable("punchy.tuning.hand.main")));
            }
            case ITEM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.hold_item_mirror"));
                    return;
                }
                ToolTuning.Profile src = ToolTuning.getSpecificProfile(currentItemId, currentKind, leftHand);
                if (src == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.specific_profile_missing_mirror"));
                    return;
                }
                ToolTuning.Profile mirrored = src.mirror();
                // The mirrored profile goes to the other hand; the current hand keeps its own profile
                ToolTuning.Profile right = leftHand ? mirrored : ToolTuning.getSpecificProfile(currentItemId, currentKind, false);
                ToolTuning.Profile left = leftHand ? ToolTuning.getSpecificProfile(currentItemId, currentKind, true) : mirrored;
                ToolTuning.applySpecific(currentItemId, currentKind, null, right, left);
                toast(client, Component.translatable("punchy.tuning.toast.mirror_hand_specific",
                    otherLeft ? Component.translatable("punchy.tuning.hand.off") : Component.translatable("punchy.tuning.hand.main")));
            }
            case ITEM_GLOBAL -> {
                ToolTuning.Profile src = ToolTuning.getGlobal(leftHand);
                if (src == null) {
                    toast(client, Component.translatable("punchy.tuning.toast.global_profile_missing"));
                    return;
                }
                // Writes the mirror to the other hand's global profile, then commits only that
                // hand.
                ToolTuning.applyGlobal(otherLeft, src.mirror());
                ToolTuning.commitGlobal(otherLeft);
                toast(client, Component.translatable("punchy.tuning.toast.global_mirror_hand",
                    otherLeft ? Component.translatable("punchy.tuning.hand.off") : Component.translatable("punchy.tuning.hand.main")));
            }
            default -> toast(client, Component.translatable("punchy.tuning.toast.mirror_item_only"));
        }
    }

    /**
     * Zeroes offsets, rotation and pivot but leaves scale as it was. recomputeRadians runs last,
     * after the rotation fields are zeroed.
     */
    private static void resetToolProfile(ToolTuning.Profile profile) {
        profile.offZ = profile.offY = profile.offX = 0.0F;
        profile.rotZ = profile.rotY = profile.rotX = 0.0F;
        profile.pivotZ = profile.pivotY = profile.pivotX = 0.0F;
        profile.recomputeRadians();
    }

    /**
     * Picks a base profile. A null kind, used by ARM_GLOBAL, takes the config's global arm base.
     * EMPTY_HAND takes the config's editor base for this hand. Any other kind takes a new Profile
     * built from 1.0 followed by six zeros. All seven fields, including scale, are then copied
     * into the caller's profile object, so anyone holding that reference sees the reset.
     */
    private static void resetArmProfile(ArmToolTuning.Profile profile, PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        ArmToolTuning.Profile base = kind == null
            ? PunchyTuningConfig.getDefaultGlobalArmBase(leftHand)
            : (kind == PlayerArmModelLayer.ToolKind.EMPTY_HAND
                ? PunchyTuningConfig.getDefaultArmEditorBase(kind, leftHand)
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        profile.offX = base.offX;
        profile.offY = base.offY;
        profile.offZ = base.offZ;
        profile.rotX = base.rotX;
        profile.rotY = base.rotY;
        profile.rotZ = base.rotZ;
        profile.scale = base.scale;
    }

    /**
     * Zeroes offsets and rotation only, so the arm mesh scale is kept across a reset.
     */
    private static void resetArmMeshProfile(ArmMeshTuning.Profile profile) {
        profile.offZ = profile.offY = profile.offX = 0.0F;
        profile.rotZ = profile.rotY = profile.rotX = 0.0F;
    }

    /**
     * A compound assignment such as profile.offX += delta evaluates to the updated value, so each
     * result carries the new number. Rotation is not simple addition: rotateProfileLocal turns the
     * profile about the chosen local axis using the rotation order for the current item. The
     * reported value is whatever the rotation field holds afterwards, which need not equal the old
     * value plus delta.
     */
    private static AdjustmentResult adjustToolProfile(ToolTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> {
                ToolTuning.RotationOrder order = ToolTuning.rotationOrderForItemId(currentItemId);
                char rotationAxis = switch (axis) {
                    case X -> 'X';
                    case Y -> 'Y';
                    case Z -> 'Z';
                };
                ToolTuning.rotateProfileLocal(profile, order, rotationAxis, delta);
                AdjustmentResult rotated = switch (axis) {
                    case X -> new AdjustmentResult("rotX", profile.rotX);
                    case Y -> new AdjustmentResult("rotY", profile.rotY);
                    case Z -> new AdjustmentResult("rotZ", profile.rotZ);
                };
                yield rotated;
            }
            // Scale has a floor of 0.01: at 0.015, a step of -0.01 gives 0.005, which is raised to
            // 0.01.
            case SCALE -> new AdjustmentResult("scale", profile.scale = Math.max(0.01F, profile.scale + delta));
            case PIVOT -> switch (axis) {
                case X -> new AdjustmentResult("pivotX", profile.pivotX += delta);
                case Y -> new AdjustmentResult("pivotY", profile.pivotY += delta);
                case Z -> new AdjustmentResult("pivotZ", profile.pivotZ += delta);
            };
        };
        return result;
    }

    /**
     * Arm rotation is plain addition to the chosen angle. Scale has a higher floor of 0.25: from
     * 0.27, a sprint step of -0.05 gives 0.22, stored as 0.25. PIVOT throws because applyDelta
     * already rejects pivot edits for every arm target.
     */
    private static AdjustmentResult adjustArmProfile(ArmToolTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> new AdjustmentResult("scale", profile.scale = Math.max(0.25F, profile.scale + delta));
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for arms");
        };
        return result;
    }

    /**
     * Same rules as the arm profile: additive offsets and rotation, scale floored at 0.25, and
     * PIVOT unreachable after the gate in applyDelta.
     */
    private static AdjustmentResult adjustArmMeshProfile(ArmMeshTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> new AdjustmentResult("scale", profile.scale = Math.max(0.25F, profile.scale + delta));
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for arms");
        };
        return result;
    }

    /**
     * Chest proxy edits add delta directly to offsets and rotation and floor scale at 0.01. PIVOT
     * throws since applyDelta filters it out first.
     */
    private static AdjustmentResult adjustChestProxyProfile(ChestProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> new AdjustmentResult("scale", profile.scale = Math.max(0.01F, profile.scale + delta));
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for chest proxy");
        };
        return result;
    }


    /**
     * Same additive pattern for the fluid proxy, with scale floored at 0.01.
     */
    private static AdjustmentResult adjustFluidProxyProfile(FluidProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> new AdjustmentResult("scale", profile.scale = Math.max(0.01F, profile.scale + delta));
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for fluid proxy");
        };
        return result;
    }

    /**
     * Same additive pattern for the enchant particle proxy, with scale floored at 0.01.
     */
    private static AdjustmentResult adjustEnchantParticleProxyProfile(EnchantParticleProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> new AdjustmentResult("scale", profile.scale = Math.max(0.01F, profile.scale + delta));
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for particle proxy");
        };
        return result;
    }

    /**
     * Same additive pattern for the paddle proxy, with scale floored at 0.01.
     */
    private static AdjustmentResult adjustPaddleProxyProfile(PaddleProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> new AdjustmentResult("scale", profile.scale = Math.max(0.01F, profile.scale + delta));
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for paddle proxy");
        };
        return result;
    }

    /**
     * Same additive pattern for the fishing line proxy, with scale floored at 0.01.
     */
    private static AdjustmentResult adjustFishingLineProxyProfile(FishingLineProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> new AdjustmentResult("scale", profile.scale = Math.max(0.01F, profile.scale + delta));
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for fishing line proxy");
        };
        return result;
    }

    /**
     * Base step is 0.01 for offsets, pivot and scale, and 1.0 for rotation. Sprint multiplies by 5
     * and sneak by 0.2, so holding both returns about the base step. For example, translate gives
     * 0.05 with sprint and 0.002 with sneak. Without options, the base step is returned unchanged.
     */
    private static float computeStep(Minecraft client) {
        float base = switch (mode) {
            case TRANSLATE, PIVOT -> 0.01F;
            case ROTATE -> 1.0F;
            case SCALE -> 0.01F;
        };
        if (client.options == null) {
            return base;
        }
        if (client.options.keySprint.isDown()) {
            base *= 5.0F;
        }
        if (client.options.keyShift.isDown()) {
            base *= 0.2F;
        }
        return base;
    }

        /**
         * A null result shows nothing. Otherwise the status is shown with the changed property and
         * its new value.
         */
        private static void report(Minecraft client, AdjustmentResult result) {
        if (result == null) return;
        toast(client, describeState(result));
    }

        private static Component describeState() {
            return describeState(null);
        }

        /**
         * Builds the status line from target, selection, hand, mode and axis labels. With a
         * change, it adds the property label and the value formatted to four decimals in
         * Locale.ROOT, so the separator is always a dot; for example, 0.05 shows as "0.0500". The
         * axis label is included only for axis modes, which gives four translation keys in all.
         */
        private static Component describeState(AdjustmentResult change) {
        Component targetLabel = targetLabel(target);
        Component selectionLabel  = selectionLabel();
        Component handLabel = handLabel(hand);
        Component modeLabel = modeLabel(mode);
        Component axisLabel = axisLabel(axis);

        if (change != null) {
            Component property = propertyLabel(change.property);
            String valueStr = String.format(Locale.ROOT, "%.4f", change.value);
            if (mode.usesAxis) {
                return Component.translatable("punchy.tuning.status.with_axis_change",
                    targetLabel, selectionLabel, handLabel, modeLabel, axisLabel, property, valueStr);
            }
            return Component.translatable("punchy.tuning.status.no_axis_change",
                targetLabel, selectionLabel, handLabel, modeLabel, property, valueStr);
        }

        if (mode.usesAxis) {
            return Component.translatable("punchy.tuning.status.with_axis",
                targetLabel, selectionLabel, handLabel, modeLabel, axisLabel);
        }
        return Component.translatable("punchy.tuning.status.no_axis",
            targetLabel, selectionLabel, handLabel, modeLabel);
        }

    /**
     * Shows the message as the overlay above the hotbar, replacing any previous one. It does
     * nothing without a player, matching the tick handler's own gate.
     */
    private static void toast(Minecraft client, Component message) {
        if (client == null || client.player == null) return;
        client.gui.setOverlayMessage(message, false);
    }

    /**
     * property is the field key that propertyLabel translates, and value is the field's content
     * after the edit and any clamping.
     */
    private record AdjustmentResult(String property, float value) {
    }

    private static Component targetLabel(Target target) {
        return switch (target) {
            case ITEM_KIND -> Component.translatable("punchy.tuning.target.item_kind");
            case ITEM_SPECIFIC -> Component.translatable("punchy.tuning.target.item_specific");
            case ITEM_GLOBAL -> Component.translatable("punchy.tuning.target.item_global");
            case ARM_KIND -> Component.translatable("punchy.tuning.target.arm_kind");
            case ARM_SPECIFIC -> Component.translatable("punchy.tuning.target.arm_specific");
            case ARM_GLOBAL -> Component.translatable("punchy.tuning.target.arm_global");
            case ARM_MESH -> Component.translatable("punchy.tuning.target.arm_mesh");
            case CHEST_PROXY -> Component.translatable("punchy.tuning.target.chest_proxy");
            case FLUID_PROXY -> Component.translatable("punchy.tuning.target.fluid_proxy");
            case ENCHANT_PARTICLE_PROXY -> Component.translatable("punchy.tuning.target.enchant_proxy");
            case PADDLE_PROXY -> Component.translatable("punchy.tuning.target.paddle_proxy");
            case FISHING_LINE_PROXY -> Component.translatable("punchy.tuning.target.fishing_line_proxy");
        };
    }

    /**
     * Kind targets show a readable form of currentKind. For ARM_KIND, that is the item kind the
     * arm kind is derived from. Specific targets show the full item id, or a placeholder when the
     * hand is empty. Proxies show their selected kind's constant name.
     */
    private static Component selectionLabel() {
            return switch (target) {
            case ITEM_KIND, ARM_KIND -> Component.literal(friendlyName(currentKind.name()));
                case ITEM_SPECIFIC, ARM_SPECIFIC -> currentItemId != null
                    ? Component.literal(currentItemId.toString())
                    : Component.translatable("punchy.tuning.selection.none_item");
            case ITEM_GLOBAL -> Component.translatable("punchy.tuning.selection.global_item");
            case ARM_GLOBAL -> Component.translatable("punchy.tuning.selection.global_arm");
            case ARM_MESH -> Component.translatable("punchy.tuning.selection.arm_mesh");
            case CHEST_PROXY -> Component.translatable("punchy.tuning.selection.chest_proxy", chestProxyKind.name());
            case FLUID_PROXY -> Component.translatable("punchy.tuning.selection.fluid_proxy", fluidProxyKind.name());
            case ENCHANT_PARTICLE_PROXY -> Component.translatable("punchy.tuning.selection.enchant_proxy", enchantParticleKind.name());
                case PADDLE_PROXY -> Component.translatable("punchy.tuning.selection.paddle_proxy", paddleProxyKind.name());
                case FISHING_LINE_PROXY -> Component.translatable("punchy.tuning.selection.fishing_line_proxy", fishingLineProxyKind.name());
            };
    }

    private static Component handLabel(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? Component.translatable("punchy.tuning.hand.main") : Component.translatable("punchy.tuning.hand.off");
    }

    private static Component modeLabel(Mode mode) {
        return switch (mode) {
            case TRANSLATE -> Component.translatable("punchy.tuning.mode.translate");
            case ROTATE -> Component.translatable("punchy.tuning.mode.rotate");
            case SCALE -> Component.translatable("punchy.tuning.mode.scale");
            case PIVOT -> Component.translatable("punchy.tuning.mode.pivot");
        };
    }

    private static Component axisLabel(Axis axis) {
        return switch (axis) {
            case X -> Component.translatable("punchy.tuning.axis.x");
            case Y -> Component.translatable("punchy.tuning.axis.y");
            case Z -> Component.translatable("punchy.tuning.axis.z");
        };
    }

    /**
     * Known keys map to translation keys. Any other property string is shown as literal text.
     */
    private static Component propertyLabel(String property) {
        return switch (property) {
            case "offX" -> Component.translatable("punchy.tuning.property.off_x");
            case "offY" -> Component.translatable("punchy.tuning.property.off_y");
            case "offZ" -> Component.translatable("punchy.tuning.property.off_z");
            case "rotX" -> Component.translatable("punchy.tuning.property.rot_x");
            case "rotY" -> Component.translatable("punchy.tuning.property.rot_y");
            case "rotZ" -> Component.translatable("punchy.tuning.property.rot_z");
            case "scale" -> Component.translatable("punchy.tuning.property.scale");
            case "pivotX" -> Component.translatable("punchy.tuning.property.pivot_x");
            case "pivotY" -> Component.translatable("punchy.tuning.property.pivot_y");
            case "pivotZ" -> Component.translatable("punchy.tuning.property.pivot_z");
            default -> Component.literal(property);
        };
    }

    /**
     * Lowercases, turns underscores into spaces and capitalises the first letter, so "EMPTY_HAND"
     * becomes "Empty hand". It expects a non-empty string, which enum constant names always are.
     */
    private static String friendlyName(String raw) {
        String lower = raw.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
