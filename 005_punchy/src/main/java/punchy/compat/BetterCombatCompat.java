/*
 * Connects Punchy to the Better Combat mod purely through reflection, so nothing here links
 * against that mod at compile time. initialize detects the mod, switches its first-person settings
 * through applyVanillaItemDisplay, and registers proxy listeners on its attack publishers. The
 * static available flag then gates every public entry point. Attack callbacks record the swing
 * with AttackActionTracker and then call the player's stopAttackAnimation, unless a first-person
 * model is rendering the player, third-person animations apply, or a hand is blacklisted.
 * suppressItemPoses also clears Better Combat's animation layers through the player animation API,
 * and isWeaponStack asks Better Combat's weapon registry whether an item has attributes.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import punchy.client.state.AttackActionTracker;
import punchy.config.PunchyConfig;

public final class BetterCombatCompat {
    /**
     * These names are resolved with Class.forName at run time, so a class that cannot be found
     * makes initialize or the affected helper back out quietly instead of failing to load this
     * class.
     */
    private static final String EVENTS_CLASS = "net.bettercombat.api.client.BetterCombatClientEvents";
    private static final String ATTACK_START_LISTENER = "net.bettercombat.api.client.BetterCombatClientEvents$PlayerAttackStart";
    private static final String ATTACK_HIT_LISTENER = "net.bettercombat.api.client.BetterCombatClientEvents$PlayerAttackHit";
    private static final String CLIENT_MOD_CLASS = "net.bettercombat.client.BetterCombatClientMod";
    private static final String PLAYER_ANIM_ACCESS = "com.zigythebird.playeranim.api.PlayerAnimationAccess";
    private static final String WEAPON_REGISTRY_CLASS = "net.bettercombat.logic.WeaponRegistry";

    /**
     * Stays false until initialize finds the events class and gets through registration; any
     * reflective failure resets it, which turns every public method into a no-op.
     */
    private static boolean available = false;
    /**
     * Makes initialize run at most once; later calls return even if the first call left available
     * false.
     */
    private static boolean initialized = false;
    /**
     * Better Combat settings captured on the first enable and restored, then cleared, on disable;
     * a non-null previousFirstPersonMode marks that a snapshot exists.
     */
    private static Object previousFirstPersonMode;
    private static Boolean previousShowArms;
    private static Boolean previousShowOtherHand;
    /**
     * Cached lookup of WeaponRegistry.getAttributes, resolved on the first isWeaponStack call that
     * gets past the guards.
     */
    private static Method weaponAttributesMethod;

    private BetterCombatCompat() {}

    public static void initialize() {
        if (initialized) {
            return;
        }
        // Set before any lookup so that a throwing lookup below is not retried on later calls.
        initialized = true;
        available = isClassPresent(EVENTS_CLASS);
        if (!available) {
            return;
        }
        // Runs before listener registration, so the config is switched even if registration fails
        // afterwards.
        applyVanillaItemDisplay(PunchyConfig.isBetterCombatCompatEnabled());
        try {
            Class<?> events = Class.forName(EVENTS_CLASS);
            Field attackStartField = events.getField("ATTACK_START");
            Object startPublisher = attackStartField.get(null);
            Class<?> startListenerType = Class.forName(ATTACK_START_LISTENER);
            Method startRegister = findRegisterMethod(startPublisher, startListenerType);
            if (startRegister == null) {
                available = false;
                return;
            }
            // A dynamic proxy implements the listener interface without compiling against it; the
            // handler forwards only a call named onPlayerAttackStart with at least two arguments,
            // passed on as player and attack hand, and returns null for everything else.
            Object startListener = Proxy.newProxyInstance(
                startListenerType.getClassLoader(),
                new Class[] { startListenerType },
                (proxy, method, args) -> {
                    if ("onPlayerAttackStart".equals(method.getName()) && args != null && args.length >= 2) {
                        handleAttackStart(args[0], args[1]);
                    }
                    return null;
                }
            );
            startRegister.invoke(startPublisher, startListener);

            Field attackHitField = events.getField("ATTACK_HIT");
            Object hitPublisher = attackHitField.get(null);
            Class<?> hitListenerType = Class.forName(ATTACK_HIT_LISTENER);
            Method hitRegister = findRegisterMethod(hitPublisher, hitListenerType);
            if (hitRegister == null) {
                available = false;
                return;
            }
            Object hitListener = Proxy.newProxyInstance(
                hitListenerType.getClassLoader(),
                new Class[] { hitListenerType },
                (proxy, method, args) -> {
                    if ("onPlayerAttackStart".equals(method.getName()) && args != null && args.length >= 2) {
                        handleAttackHit(args[0], args[1]);
                    }
                    return null;
                }
            );
            hitRegister.invoke(hitPublisher, hitListener);
        } catch (Exception ignored) {
            available = false;
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    public static boolean isWeaponStack(ItemStack stack) {
        if (!available || stack == null || stack.isEmpty()) {
            return false;
        }
        try {
            // Resolved lazily and kept for later calls; a failed lookup leaves it null, so the
            // lookup is retried next time.
            if (weaponAttributesMethod == null) {
                Class<?> registry = Class.forName(WEAPON_REGISTRY_CLASS);
                weaponAttributesMethod = registry.getMethod("getAttributes", ItemStack.class);
            }
            // getAttributes is static, hence the null receiver; a null result means Better Combat
            // has no weapon attributes for this stack.
            Object attrs = weaponAttributesMethod.invoke(null, stack);
            return attrs != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void forceStopAttackAnimation(LocalPlayer player) {
        if (!available || player == null) {
            return;
        }
        // The guards run in this order, and any one that fails leaves Better Combat's animation
        // running.
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(Minecraft.getInstance())) {
            return;
        }
        if (isPlayerBlacklisted(player)) {
            return;
        }
        stopBetterCombatAnimation(player);
    }

    public static void suppressItemPoses(LocalPlayer player) {
        if (!available || player == null) {
            return;
        }
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(Minecraft.getInstance())) {
            return;
        }
        if (isPlayerBlacklisted(player)) {
            return;
        }
        // Layers are addressed by identifiers in the bettercombat namespace; the attack layer has
        // its triggered animation stopped, and the four pose layers each get a null pose.
        try {
            Class<?> access = Class.forName(PLAYER_ANIM_ACCESS);
            // Matched by name and arity only, because the identifier parameter type differs
            // between mappings; createIdentifier reads that type from this method.
            Method getLayer = findMethod(access, "getPlayerAnimationLayer", 2);
            if (getLayer == null) {
                return;
            }
            Object attackLayer = getLayer.invoke(null, player, createIdentifier("bettercombat", "attack", getLayer));
            stopLayerAnimation(attackLayer);

            Object mainBody = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_main_hand_body", getLayer));
            Object mainItem = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_main_hand_item", getLayer));
            Object offBody = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_off_hand_body", getLayer));
            Object offItem = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_off_hand_item", getLayer));
            // Handed to setPose as its second argument for every pose layer.
            boolean leftHanded = player.getMainArm() == HumanoidArm.LEFT;
            clearPoseLayer(mainBody, leftHanded);
            clearPoseLayer(mainItem, leftHanded);
            clearPoseLayer(offBody, leftHanded);
            clearPoseLayer(offItem, leftHanded);
        } catch (Exception ignored) {
        }
    }

    /**
     * With enabled true, saves Better Combat's three first-person settings once, then sets
     * first-person animations to the enum constant named NO, arm display off and other-hand
     * display on. With false, restores the saved values only if a snapshot exists and then clears
     * it. Any reflective failure leaves the config partly or wholly unchanged.
     */
    public static void applyVanillaItemDisplay(boolean enabled) {
        if (!available) {
            return;
        }
        try {
            Class<?> clientMod = Class.forName(CLIENT_MOD_CLASS);
            Field configField = clientMod.getField("config");
            Object config = configField.get(null);
            if (config == null) {
                return;
            }
            Field firstPersonField = config.getClass().getField("firstPersonAnimations");
            Field showArmsField = config.getClass().getField("isShowingArmsInFirstPerson");
            Field showOtherHandField = config.getClass().getField("isShowingOtherHandFirstPerson");
            if (enabled) {
                // Only the first enable records the value; repeated enables keep it, so a later
                // disable does not restore the NO value set here.
                if (previousFirstPersonMode == null) {
                    previousFirstPersonMode = firstPersonField.get(config);
                }
                if (previousShowArms == null) {
                    Object current = showArmsField.get(config);
                    // A non-Boolean value leaves the snapshot null, and that setting is then not
                    // restored on disable.
                    previousShowArms = current instanceof Boolean value ? value : null;
                }
                if (previousShowOtherHand == null) {
                    Object current = showOtherHandField.get(config);
                    previousShowOtherHand = current instanceof Boolean value ? value : null;
                }
                // If no constant matches, the mode is left unchanged, but the two arm settings
                // below are still written.
                Object noValue = findEnumValue(firstPersonField.getType(), "NO");
                if (noValue != null) {
                    firstPersonField.set(config, noValue);
                }
                showArmsField.set(config, false);
                showOtherHandField.set(config, true);
            } else if (previousFirstPersonMode != null) {
                firstPersonField.set(config, previousFirstPersonMode);
                previousFirstPersonMode = null;
                if (previousShowArms != null) {
                    showArmsField.set(config, previousShowArms);
                }
                if (previousShowOtherHand != null) {
                    showOtherHandField.set(config, previousShowOtherHand);
                }
                previousShowArms = null;
                previousShowOtherHand = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Both arguments are unused; the checks and actions always use the client's own player.
     */
    private static void handleAttackStart(Object playerObj, Object attackHandObj) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return;
        }
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (isPlayerBlacklisted(client.player)) {
            return;
        }
        // Only first-person attacks are recorded or cut short.
        if (!client.options.getCameraType().isFirstPerson()) {
            return;
        }
        // Recorded before the model checks, so the candidate is logged even when the animation is
        // left running.
        AttackActionTracker.recordCriticalCandidate(client);
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client)) {
            return;
        }
        stopBetterCombatAnimation(client.player);
    }

    private static void handleAttackHit(Object playerObj, Object attackHandObj) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return;
        }
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (isPlayerBlacklisted(client.player)) {
            return;
        }
        if (!client.options.getCameraType().isFirstPerson()) {
            return;
        }
        // Anything but a confirmed true from isOffHand counts as the main hand.
        InteractionHand hand = readIsOffHand(attackHandObj)
            ? InteractionHand.OFF_HAND
            : InteractionHand.MAIN_HAND;
        // As in handleAttackStart, recording happens before the checks that can skip stopping the
        // animation.
        AttackActionTracker.recordAttack(hand);
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client)) {
            return;
        }
        stopBetterCombatAnimation(client.player);
    }

    /**
     * Calls the hand object's public no-argument isOffHand; a missing method, a failed call or a
     * non-Boolean result all give false.
     */
    private static boolean readIsOffHand(Object attackHandObj) {
        if (attackHandObj == null) {
            return false;
        }
        try {
            Method isOffHand = attackHandObj.getClass().getMethod("isOffHand");
            Object result = isOffHand.invoke(attackHandObj);
            return result instanceof Boolean value && value;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * stopAttackAnimation(float) is looked up on the runtime player class and called with 0.0f; if
     * the method is absent or throws, nothing happens.
     */
    private static void stopBetterCombatAnimation(LocalPlayer player) {
        try {
            Method stop = player.getClass().getMethod("stopAttackAnimation", float.class);
            stop.invoke(player, 0.0f);
        } catch (Exception ignored) {
        }
    }

    /**
     * A player counts as blacklisted when either hand is; every attack path and public entry point
     * uses this check.
     */
    private static boolean isPlayerBlacklisted(Player player) {
        if (player == null) {
            return false;
        }
        return PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
            || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
    }

    /**
     * Returns the first public one-argument method whose parameter type is assignable to or from
     * the listener type; getMethods has no fixed order, so with several candidates the match is
     * not guaranteed to be the same one.
     */
    private static Method findRegisterMethod(Object publisher, Class<?> listenerType) {
        if (publisher == null || listenerType == null) {
            return null;
        }
        for (Method method : publisher.getClass().getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            Class<?> param = method.getParameterTypes()[0];
            if (param.isAssignableFrom(listenerType) || listenerType.isAssignableFrom(param)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Catches only ClassNotFoundException; any other error from loading the class propagates to
     * the caller.
     */
    private static boolean isClassPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Builds an identifier of whatever type getLayer takes as its second parameter:
     * net.minecraft.resources.Identifier directly, or net.minecraft.util.Identifier through its
     * static of(String, String); any other type gives null.
     */
    private static Object createIdentifier(String namespace, String path, Method getLayer) {
        if (getLayer == null) {
            return null;
        }
        Class<?> idType = getLayer.getParameterTypes()[1];
        try {
            if ("net.minecraft.resources.Identifier".equals(idType.getName())) {
                return Identifier.fromNamespaceAndPath(namespace, path);
            }
        } catch (Exception ignored) {
        }
        try {
            if ("net.minecraft.util.Identifier".equals(idType.getName())) {
                Method of = idType.getMethod("of", String.class, String.class);
                return of.invoke(null, namespace, path);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Calls the layer's two-argument setPose with a null pose and the handedness flag; a null
     * layer or one without that method is skipped.
     */
    private static void clearPoseLayer(Object layer, boolean leftHanded) {
        if (layer == null) {
            return;
        }
        try {
            Method setPose = findMethod(layer.getClass(), "setPose", 2);
            if (setPose != null) {
                setPose.invoke(layer, null, leftHanded);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the layer's triggered animation through its no-argument stopTriggeredAnimation, if the
     * layer has one.
     */
    private static void stopLayerAnimation(Object layer) {
        if (layer == null) {
            return;
        }
        try {
            Method stop = findMethod(layer.getClass(), "stopTriggeredAnimation", 0);
            if (stop != null) {
                stop.invoke(layer);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first public method, inherited ones included, with this name and parameter
     * count; overloads with the same arity are not told apart.
     */
    private static Method findMethod(Class<?> type, String name, int paramCount) {
        if (type == null || name == null) {
            return null;
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == paramCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * Compares names case-insensitively against each constant's toString, so "no" finds a constant
     * that prints as NO; non-enum types give null.
     */
    private static Object findEnumValue(Class<?> type, String name) {
        if (type == null || name == null || name.isEmpty()) {
            return null;
        }
        if (!type.isEnum()) {
            return null;
        }
        Object[] constants = type.getEnumConstants();
        if (constants == null) {
            return null;
        }
        for (Object constant : constants) {
            if (constant != null && name.equalsIgnoreCase(constant.toString())) {
                return constant;
            }
        }
        return null;
    }
}
