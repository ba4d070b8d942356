/*
 * Hides the first-person arms while the FirstPersonModel mod is loaded, the camera is first
 * person, and the player looks down past a configured pitch (XRot grows when looking down). When
 * the player looks back up, the arms return through the "hand_in" pose clip. tick must run every
 * client tick: it resets state when the feature is off, chooses hide or show from the pitch,
 * advances the show transition, and then pushes the hidden flag to PunchyArmRenderer. All state is
 * static. Through reflection and a dynamic proxy, the class also registers an activation handler
 * with that mod, using the same pitch rule to decide whether the mod may draw the body. It also
 * forwards that mod's isRenderingPlayer query, with the lookup cached.
 */
package punchy.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.PunchyArmRenderer;
import punchy.config.PunchyConfig;
import punchy.platform.Services;

/**
 * Integration with the FirstPersonModel mod.
 *
 * We hide the first-person hand model whenever the player's pitch exceeds
 * the configured threshold, and play the hand-in clip when showing it again.
 */
public final class FirstPersonModelCompat {
    private static final String MOD_ID = "firstperson";
    private static final String FPM_API_CLASS = "dev.tr7zw.firstperson.api.FirstPersonAPI";
    private static final String FPM_ACTIVATION_HANDLER = "dev.tr7zw.firstperson.api.ActivationHandler";

    /**
     * Cached by isAvailable after its first call; that result is never rechecked.
     */
    private static boolean available;
    private static boolean checked;
    private static boolean active;
    private static boolean hidden;
    /**
     * Counts ticks spent in SHOWING and is reset whenever the state changes.
     */
    private static int transitionTicks;
    /**
     * A wanted direction, kept when it was requested but not yet started, so advanceTransitions
     * can act on it.
     */
    private static boolean pendingHide;
    private static boolean pendingShow;

    private static State state = State.VISIBLE;

    /**
     * The reflective lookup is tried once; on failure fpmIsRenderingPlayer stays null and
     * isRenderingPlayer keeps returning false.
     */
    private static boolean fpmLookupDone;
    private static Method fpmIsRenderingPlayer;
    private static boolean activationRegistered;
    private static boolean bodyRenderActive;

    private FirstPersonModelCompat() {
    }

    public static boolean isAvailable() {
        if (!checked) {
            checked = true;
            // If the platform service is still null on the first call, false is cached for good.
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    public static void tick(Minecraft client) {
        if (client == null || client.player == null) {
            deactivate();
            return;
        }

        // Leaving first person or losing the mod drops back to a visible, inactive state through
        // deactivate.
        boolean activeNow = isAvailable() && client.options.getCameraType().isFirstPerson();
        if (!activeNow) {
            deactivate();
            return;
        }

        // A failed registration leaves the flag false, so it is retried on each active tick.
        ensureActivationHandlerRegistered();
        active = true;

        LocalPlayer player = client.player;

        // With hiding turned off, the arms are forced visible and the body is not requested.
        if (!PunchyConfig.isFirstPersonModelHideEnabled()) {
            pendingHide = false;
            pendingShow = false;
            hidden = false;
            transitionTicks = 0;
            state = State.VISIBLE;
            bodyRenderActive = false;
            PunchyArmRenderer.setFirstPersonHidden(false);
            return;
        }
        // In "never" mode the arms stay visible while bodyRenderActive is set to true, unlike the
        // disabled case above.
        if (PunchyConfig.isFirstPersonModelHideNever()) {
            pendingHide = false;
            pendingShow = false;
            hidden = false;
            transitionTicks = 0;
            state = State.VISIBLE;
            bodyRenderActive = true;
            PunchyArmRenderer.setFirstPersonHidden(false);
            return;
        }

        float pitch = player.getXRot();
        float hidePitch = PunchyConfig.getFirstPersonModelHidePitch();
        // With a threshold of 60, a pitch of 75 asks to hide and a pitch of 45 asks to show;
        // exactly 60 counts as show.
        boolean wantsHide = pitch > hidePitch;

        if (wantsHide) {
            pendingHide = true;
            pendingShow = false;
            // A hide may interrupt an unfinished show, but a show only starts from a hidden state.
            if (state == State.VISIBLE || state == State.SHOWING) {
                if (beginHide(client)) {
                    pendingHide = false;
                }
            }
        } else {
            pendingShow = true;
            pendingHide = false;
            if (state == State.HIDDEN || state == State.HIDING) {
                if (beginShow(client)) {
                    pendingShow = false;
                }
            }
        }

        // Transitions advance after the request so a finished show can be followed by a pending
        // hide within the same tick.
        advanceTransitions();
        PunchyArmRenderer.setFirstPersonHidden(hidden);
    }

    public static boolean shouldHideHands() {
        return hidden && active;
    }

    public static boolean shouldApplyThirdPersonAnimations(Minecraft client) {
        if (client == null || client.player == null || client.options == null) {
            return false;
        }
        if (!isAvailable() || !client.options.getCameraType().isFirstPerson()) {
            return false;
        }
        // Third-person animations apply while the arms are hidden, read from state rather than
        // from hidden or active.
        return state == State.HIDDEN || state == State.HIDING;
    }

    public static boolean isRenderingPlayer() {
        if (!isAvailable()) {
            return false;
        }
        if (!fpmLookupDone) {
            fpmLookupDone = true;
            try {
                Class<?> api = Class.forName(FPM_API_CLASS);
                fpmIsRenderingPlayer = api.getMethod("isRenderingPlayer");
            } catch (Throwable ignored) {
                fpmIsRenderingPlayer = null;
            }
        }
        if (fpmIsRenderingPlayer == null) {
            return false;
        }
        try {
            Object value = fpmIsRenderingPlayer.invoke(null);
            // Anything other than a Boolean true, including an invocation failure, reads as false.
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void ensureActivationHandlerRegistered() {
        if (activationRegistered || !isAvailable()) {
            return;
        }
        try {
            Class<?> api = Class.forName(FPM_API_CLASS);
            Class<?> activationHandler = Class.forName(FPM_ACTIVATION_HANDLER);
            // The proxy answers preventFirstperson with the negation of shouldAllowBodyRender and
            // returns null for every other interface method.
            Object handler = Proxy.newProxyInstance(FirstPersonModelCompat.class.getClassLoader(),
                    new Class[]{activationHandler}, (proxy, method, args) -> {
                        if ("preventFirstperson".equals(method.getName())) {
                            return !shouldAllowBodyRender(Minecraft.getInstance());
                        }
                        return null;
                    });
            // registerPlayerHandler is looked up with an Object parameter type and called
            // statically.
            api.getMethod("registerPlayerHandler", Object.class).invoke(null, handler);
            activationRegistered = true;
        } catch (Throwable ignored) {
            activationRegistered = false;
        }
    }

    /**
     * Uses the same pitch rule as tick, so the body is allowed exactly when the arms are meant to
     * be hidden. It also refreshes bodyRenderActive on each call from the other mod.
     */
    private static boolean shouldAllowBodyRender(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        if (!PunchyConfig.isFirstPersonModelHideEnabled()) {
            bodyRenderActive = false;
            return false;
        }
        if (PunchyConfig.isFirstPersonModelHideNever()) {
            bodyRenderActive = true;
            return true;
        }
        float pitch = client.player.getXRot();
        float hidePitch = PunchyConfig.getFirstPersonModelHidePitch();
        boolean wantsBody = pitch > hidePitch;
        bodyRenderActive = wantsBody;
        return wantsBody;
    }

    private static void deactivate() {
        // Leaving while the arms are not fully visible forces hand_in on both hands, so they
        // animate back instead of popping in.
        if (active && state != State.VISIBLE) {
            ItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, "hand_in");
            ItemAnimationManager.forceTypeOnce(InteractionHand.OFF_HAND, "hand_in");
        }
        active = false;
        hidden = false;
        transitionTicks = 0;
        pendingHide = false;
        pendingShow = false;
        bodyRenderActive = false;
        state = State.VISIBLE;
        PunchyArmRenderer.setFirstPersonHidden(false);
    }

    /**
     * Hiding is immediate and cannot fail, so a pending hide is cleared right after the call.
     */
    private static boolean beginHide(Minecraft client) {
        hidden = true;
        state = State.HIDDEN;
        transitionTicks = 0;
        return true;
    }

    private static boolean beginShow(Minecraft client) {
        // If some other pose clip is playing, it is not interrupted; the arms simply reappear
        // without the equip clip.
        if (!canPlayEquipClip()) {
            hidden = false;
            state = State.VISIBLE;
            transitionTicks = 0;
            return true;
        }

        ItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, "hand_in");
        ItemAnimationManager.forceTypeOnce(InteractionHand.OFF_HAND, "hand_in");
        playEquipClip(client, "hand_in");
        state = State.SHOWING;
        transitionTicks = 0;
        hidden = false;
        return true;
    }

    /**
     * During SHOWING, the transition holds while hand_in is playing and for the first two ticks
     * regardless, so the clip has time to start. For example, if the clip stops at tick 12, the
     * arms become VISIBLE on that tick; if it never reports playing, they do so on tick 3.
     */
    private static void advanceTransitions() {
        if (state == State.SHOWING) {
            transitionTicks++;
            if (isPoseClipPlaying("hand_in")) {
                return;
            }
            if (transitionTicks <= 2) {
                return;
            }
            if (transitionTicks > 30 || !isPoseClipPlaying("hand_in")) {
                hidden = false;
                state = State.VISIBLE;
                transitionTicks = 0;
            }
        }

        // Acts on a direction recorded earlier that was not yet started, without waiting for the
        // next tick's request.
        if (state == State.VISIBLE && pendingHide) {
            Minecraft client = Minecraft.getInstance();
            if (beginHide(client)) {
                pendingHide = false;
            }
        } else if (state == State.HIDDEN && pendingShow) {
            Minecraft client = Minecraft.getInstance();
            if (beginShow(client)) {
                pendingShow = false;
            }
        }
    }

    /**
     * True when nothing is playing or the current clip is itself hand_in or hand_out, so only
     * equip clips are ever replaced.
     */
    private static boolean canPlayEquipClip() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || !handler.isPlaying()) {
            return true;
        }
        AnimationClip current = handler.getCurrentClip();
        if (current == null) {
            return true;
        }
        return PunchyAnimationManager.isClipNamed(current, "hand_in")
                || PunchyAnimationManager.isClipNamed(current, "hand_out");
    }

    private static void playEquipClip(Minecraft client, String name) {
        if (client == null || name == null || name.isBlank()) {
            return;
        }
        // A hand-specific clip is preferred; the shared default clip is used when none resolves.
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip(name, client, InteractionHand.MAIN_HAND);
        if (clip == null) {
            clip = "hand_in".equals(name)
                    ? PunchyAnimationManager.HAND_IN_CLIP
                    : PunchyAnimationManager.HAND_OUT_CLIP;
        }
        if (clip == null) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // Any arm restriction is cleared and looping is turned off before playing, so the clip
        // runs once.
        handler.setActiveArm(null);
        handler.setLooping(false);
        float speed = PunchyAnimationManager.clipSpeedMultiplier(clip);
        handler.play(clip, speed, true, false);
    }

    /**
     * False when no handler exists or nothing is playing, whatever the name.
     */
    private static boolean isPoseClipPlaying(String name) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || !handler.isPlaying()) {
            return false;
        }
        AnimationClip clip = handler.getCurrentClip();
        return PunchyAnimationManager.isClipNamed(clip, name);
    }

    private enum State {
        VISIBLE,
        HIDING,
        HIDDEN,
        SHOWING
    }
}
