/*
 * Lets a player live-tune the position, rotation, scale and grip pivot of the arms and held items
 * by writing straight into static fields of PunchyDebug. register() must run once before anything
 * else: it creates and registers the key mappings and hooks handleTick to the end of every client
 * tick. On each tick, handleTick drains queued presses that change the selected axis, mode or
 * target, and it applies a step to the chosen value for every tick that increase or decrease is
 * held. The three static selections (mode, axis, target) are shared state read by every getter and
 * adder. Feedback goes to the player as system messages, mostly built by formatOffset.
 */
package punchy.client.input;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.lwjgl.glfw.GLFW;

import punchy.client.debug.PunchyDebug;
import punchy.client.debug.PunchyTuningIO;
import punchy.platform.Services;

public class PunchyKeybinds {
    /**
     * Registered when the class initialises, so every mapping below is grouped under this one
     * category in the controls screen.
     */
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("punchy", "tuning"));

    /**
     * These stay null until register() assigns them; handleTick dereferences all of them, so it is
     * only safe because it is hooked at the end of register().
     */
    private static KeyMapping axisXKey;
    private static KeyMapping axisYKey;
    private static KeyMapping axisZKey;
    private static KeyMapping toggleModeKey;
    private static KeyMapping targetArmRightKey;
    private static KeyMapping targetArmLeftKey;
    private static KeyMapping targetItemRightKey;
    private static KeyMapping targetItemLeftKey;
    private static KeyMapping increaseKey;
    private static KeyMapping decreaseKey;
    private static KeyMapping resetKey;
    private static KeyMapping printKey;
    private static KeyMapping saveKey;
    private static KeyMapping togglePivotKey;

    /**
     * The current selections persist across ticks and are read by every getter and adder. They
     * start at TRANSLATE, X and ARM_RIGHT.
     */
    private static Mode mode = Mode.TRANSLATE;
    private static Axis axis = Axis.X;
    private static Target target = Target.ARM_RIGHT;

    /**
     * The declared order matches the cycle used by the toggle key: TRANSLATE, ROTATE, SCALE,
     * PIVOT, then back to TRANSLATE.
     */
    private enum Mode {
        TRANSLATE,
        ROTATE,
        SCALE,
        PIVOT
    }

    /**
     * TRANSLATE, ROTATE and PIVOT apply the step along the selected axis; SCALE ignores it and
     * scales uniformly.
     */
    private enum Axis {
        X,
        Y,
        Z
    }

    /**
     * Only the two ITEM targets have pivot fields; pivot edits on arm targets do nothing and read
     * back as zero.
     */
    private enum Target {
        ARM_RIGHT,
        ARM_LEFT,
        ITEM_RIGHT,
        ITEM_LEFT
    }

    /**
     * Each mapping gets a default GLFW key and can be rebound by the player; the translation keys
     * name it in the controls screen.
     */
    public static void register() {
        axisXKey = new KeyMapping("key.punchy.tuning.axis_x", GLFW.GLFW_KEY_KP_4, CATEGORY);
        axisYKey = new KeyMapping("key.punchy.tuning.axis_y", GLFW.GLFW_KEY_KP_5, CATEGORY);
        axisZKey = new KeyMapping("key.punchy.tuning.axis_z", GLFW.GLFW_KEY_KP_6, CATEGORY);
        toggleModeKey = new KeyMapping("key.punchy.tuning.toggle_mode", GLFW.GLFW_KEY_DELETE, CATEGORY);
        targetArmRightKey = new KeyMapping("key.punchy.tuning.target_arm_right", GLFW.GLFW_KEY_KP_7, CATEGORY);
        targetArmLeftKey = new KeyMapping("key.punchy.tuning.target_arm_left", GLFW.GLFW_KEY_KP_8, CATEGORY);
        targetItemRightKey = new KeyMapping("key.punchy.tuning.target_item_right", GLFW.GLFW_KEY_KP_9, CATEGORY);
        targetItemLeftKey = new KeyMapping("key.punchy.tuning.target_item_left", GLFW.GLFW_KEY_KP_0, CATEGORY);
        increaseKey = new KeyMapping("key.punchy.tuning.increase", GLFW.GLFW_KEY_UP, CATEGORY);
        decreaseKey = new KeyMapping("key.punchy.tuning.decrease", GLFW.GLFW_KEY_DOWN, CATEGORY);
        resetKey = new KeyMapping("key.punchy.tuning.reset", GLFW.GLFW_KEY_R, CATEGORY);
        printKey = new KeyMapping("key.punchy.tuning.print", GLFW.GLFW_KEY_KP_ENTER, CATEGORY);
        saveKey = new KeyMapping("key.punchy.tuning.save_session", GLFW.GLFW_KEY_F6, CATEGORY);
        togglePivotKey = new KeyMapping("key.punchy.tuning.toggle_pivot", GLFW.GLFW_KEY_F7, CATEGORY);

        Services.CLIENT.registerKeyMapping(axisXKey);
        Services.CLIENT.registerKeyMapping(axisYKey);
        Services.CLIENT.registerKeyMapping(axisZKey);
        Services.CLIENT.registerKeyMapping(toggleModeKey);
        Services.CLIENT.registerKeyMapping(targetArmRightKey);
        Services.CLIENT.registerKeyMapping(targetArmLeftKey);
        Services.CLIENT.registerKeyMapping(targetItemRightKey);
        Services.CLIENT.registerKeyMapping(targetItemLeftKey);
        Services.CLIENT.registerKeyMapping(increaseKey);
        Services.CLIENT.registerKeyMapping(decreaseKey);
        Services.CLIENT.registerKeyMapping(resetKey);
        Services.CLIENT.registerKeyMapping(printKey);
        Services.CLIENT.registerKeyMapping(saveKey);
        Services.CLIENT.registerKeyMapping(togglePivotKey);
        // The tick hook is registered only after every mapping field is assigned, so handleTick
        // never sees a null mapping.
        Services.CLIENT.registerClientTickEnd(PunchyKeybinds::handleTick);
    }

    private static void handleTick(Minecraft client) {
        // All three guards return before any consumeClick or isDown call, so nothing is changed or
        // reported when there is no player, the debug flag is off, or a screen is open.
        if (client == null || client.player == null) {
            return;
        }
        if (!PunchyDebug.DEBUG_POSITION_ENABLED) {
            return;
        }
        if (client.screen != null) {
            return;
        }

        var player = client.player;

        // consumeClick is drained in a loop, so several presses queued within one tick each set
        // the axis again and each send a message.
        while (axisXKey.consumeClick()) {
            axis = Axis.X;
            toast(player, Component.translatable("punchy.tuning.toast.axis", axisLabel(axis)));
        }
        while (axisYKey.consumeClick()) {
            axis = Axis.Y;
            toast(player, Component.translatable("punchy.tuning.toast.axis", axisLabel(axis)));
        }
        while (axisZKey.consumeClick()) {
            axis = Axis.Z;
            toast(player, Component.translatable("punchy.tuning.toast.axis", axisLabel(axis)));
        }
        // Each press moves one step through the cycle; for example, two presses starting from
        // TRANSLATE leave the mode on SCALE.
        while (toggleModeKey.consumeClick()) {
            mode = switch (mode) {
                case TRANSLATE -> Mode.ROTATE;
                case ROTATE -> Mode.SCALE;
                case SCALE -> Mode.PIVOT;
                case PIVOT -> Mode.TRANSLATE;
            };
            toast(player, Component.translatable("punchy.tuning.toast.mode", modeLabel(mode)));
        }

        // The target keys pick a target directly rather than cycling. If several are pressed in
        // one tick, the last block to run wins, which is ITEM_LEFT.
        while (targetArmRightKey.consumeClick()) {
            target = Target.ARM_RIGHT;
            toast(player, Component.translatable("punchy.tuning.toast.target", targetLabel(target)));
        }
        while (targetArmLeftKey.consumeClick()) {
            target = Target.ARM_LEFT;
            toast(player, Component.translatable("punchy.tuning.toast.target", targetLabel(target)));
        }
        while (targetItemRightKey.consumeClick()) {
            target = Target.ITEM_RIGHT;
            toast(player, Component.translatable("punchy.tuning.toast.target", targetLabel(target)));
        }
        while (targetItemLeftKey.consumeClick()) {
            target = Target.ITEM_LEFT;
            toast(player, Component.translatable("punchy.tuning.toast.target", targetLabel(target)));
        }

        // The reset affects only the current target. The status line sent afterwards shows the
        // restored defaults.
        while (resetKey.consumeClick()) {
            resetTarget();
            toast(player, formatOffset());
        }

        // Increase and decrease use isDown rather than clicks, so holding a key applies one step
        // on every tick. Holding both makes inc and dec both false, so nothing changes.
        boolean inc = increaseKey.isDown() && !decreaseKey.isDown();
        boolean dec = decreaseKey.isDown() && !increaseKey.isDown();
        if (inc || dec) {
            // A positive step comes from computeStep and is negated for decrease. For example,
            // decrease in ROTATE with sprint held gives 1.0 × 5 = 5, then −5 degrees per tick.
            float delta = computeStep(client, mode);
            if (dec) {
                delta *= -1.0f;
            }
            applyDelta(delta, mode);
            // The status is sent on every tick the key is held, so a long hold produces a message
            // per tick.
            toast(player, formatOffset());
        }

        // The print key only reports the current values and changes nothing.
        while (printKey.consumeClick()) {
            player.sendSystemMessage(formatOffset());
        }

        // The confirmation message includes the path returned by PunchyTuningIO.getSessionPath().
        while (saveKey.consumeClick()) {
            PunchyTuningIO.saveSession();
            player.sendSystemMessage(Component.translatable("punchy.tuning.toast.saved_session",
                PunchyTuningIO.getSessionPath()));
        }

        // This flips a global debug flag, independent of target and mode.
        while (togglePivotKey.consumeClick()) {
            PunchyDebug.SHOW_GRIP_PIVOT = !PunchyDebug.SHOW_GRIP_PIVOT;
            toast(player, Component.translatable("punchy.tuning.toast.grip_pivot",
                PunchyDebug.SHOW_GRIP_PIVOT ? Component.translatable("punchy.toggle.on") : Component.translatable("punchy.toggle.off")));
        }
    }

    /**
     * The base is 1.0 for ROTATE and 0.05 for the other modes. The sprint key multiplies it by 5
     * and the sneak key by 0.2, and both can apply: TRANSLATE with both held gives 0.05 × 5 × 0.2
     * = 0.05.
     */
    private static float computeStep(Minecraft client, Mode mode) {
        float base = mode == Mode.ROTATE ? 1.0f : 0.05f;
        if (mode == Mode.SCALE || mode == Mode.PIVOT) {
            base = 0.05f;
        }
        // If options is null, the step is simply the unmodified base.
        if (client.options != null) {
            if (client.options.keySprint.isDown()) {
                base *= 5.0f;
            }
            if (client.options.keyShift.isDown()) {
                base *= 0.2f;
            }
        }
        return base;
    }

    /**
     * SCALE and PIVOT return early so they never reach the axis switch below. SCALE is uniform,
     * and PIVOT dispatches on axis itself through addPivot.
     */
    private static void applyDelta(float delta, Mode mode) {
        if (mode == Mode.SCALE) {
            addScale(delta);
            return;
        }
        if (mode == Mode.PIVOT) {
            addPivot(delta);
            return;
        }

        // Only TRANSLATE and ROTATE reach here, so anything other than ROTATE is treated as a
        // position change.
        switch (axis) {
            case X -> {
                if (mode == Mode.ROTATE) {
                    addRotX(delta);
                } else {
                    addPosX(delta);
                }
            }
            case Y -> {
                if (mode == Mode.ROTATE) {
                    addRotY(delta);
                } else {
                    addPosY(delta);
                }
            }
            case Z -> {
                if (mode == Mode.ROTATE) {
                    addRotZ(delta);
                } else {
                    addPosZ(delta);
                }
            }
        }
    }

    /**
     * Reads all ten values for the current target and formats them with Locale.ROOT. That keeps
     * the decimal separator a dot whatever the system locale is.
     */
    private static Component formatOffset() {
        float posX = getPosX();
        float posY = getPosY();
        float posZ = getPosZ();
        float rotX = getRotX();
        float rotY = getRotY();
        float rotZ = getRotZ();
        float scale = getScale();
        float pivotX = getPivotX();
        float pivotY = getPivotY();
        float pivotZ = getPivotZ();

        // Positions, scale and pivots show three decimals and rotations show one. For example, a
        // position of 0.0125 appears as 0.013 and a rotation of 12.34 as 12.3.
        String posXStr = String.format(Locale.ROOT, "%.3f", posX);
        String posYStr = String.format(Locale.ROOT, "%.3f", posY);
        String posZStr = String.format(Locale.ROOT, "%.3f", posZ);
        String rotXStr = String.format(Locale.ROOT, "%.1f", rotX);
        String rotYStr = String.format(Locale.ROOT, "%.1f", rotY);
        String rotZStr = String.format(Locale.ROOT, "%.1f", rotZ);
        String scaleStr = String.format(Locale.ROOT, "%.3f", scale);
        String pivotXStr = String.format(Locale.ROOT, "%.3f", pivotX);
        String pivotYStr = String.format(Locale.ROOT, "%.3f", pivotY);
        String pivotZStr = String.format(Locale.ROOT, "%.3f", pivotZ);

        // The argument order must match the placeholders in the offset_status translation: target,
        // mode and axis labels, then position, rotation, scale and pivot.
        return Component.translatable("punchy.tuning.offset_status",
            targetLabel(target),
            modeLabel(mode),
            axisLabel(axis),
            posXStr,
            posYStr,
            posZStr,
            rotXStr,
            rotYStr,
            rotZStr,
            scaleStr,
            pivotXStr,
            pivotYStr,
            pivotZStr);
    }

    /**
     * Positions and rotations go back to 0 and all three scale components to 1. Pivots exist and
     * are reset only for the two item targets.
     */
    private static void resetTarget() {
        switch (target) {
            case ARM_RIGHT -> {
                PunchyDebug.ARM_R_POS_X = 0.0f;
                PunchyDebug.ARM_R_POS_Y = 0.0f;
                PunchyDebug.ARM_R_POS_Z = 0.0f;
                PunchyDebug.ARM_R_ROT_X = 0.0f;
                PunchyDebug.ARM_R_ROT_Y = 0.0f;
                PunchyDebug.ARM_R_ROT_Z = 0.0f;
                PunchyDebug.ARM_R_SCALE_X = 1.0f;
                PunchyDebug.ARM_R_SCALE_Y = 1.0f;
                PunchyDebug.ARM_R_SCALE_Z = 1.0f;
            }
            case ARM_LEFT -> {
                PunchyDebug.ARM_L_POS_X = 0.0f;
                PunchyDebug.ARM_L_POS_Y = 0.0f;
                PunchyDebug.ARM_L_POS_Z = 0.0f;
                PunchyDebug.ARM_L_ROT_X = 0.0f;
                PunchyDebug.ARM_L_ROT_Y = 0.0f;
                PunchyDebug.ARM_L_ROT_Z = 0.0f;
                PunchyDebug.ARM_L_SCALE_X = 1.0f;
                PunchyDebug.ARM_L_SCALE_Y = 1.0f;
                PunchyDebug.ARM_L_SCALE_Z = 1.0f;
            }
            case ITEM_RIGHT -> {
                PunchyDebug.ITEM_R_POS_X = 0.0f;
                PunchyDebug.ITEM_R_POS_Y = 0.0f;
                PunchyDebug.ITEM_R_POS_Z = 0.0f;
                PunchyDebug.ITEM_R_ROT_X = 0.0f;
                PunchyDebug.ITEM_R_ROT_Y = 0.0f;
                PunchyDebug.ITEM_R_ROT_Z = 0.0f;
                PunchyDebug.ITEM_R_SCALE_X = 1.0f;
                PunchyDebug.ITEM_R_SCALE_Y = 1.0f;
                PunchyDebug.ITEM_R_SCALE_Z = 1.0f;
                PunchyDebug.ITEM_R_PIVOT_X = 0.0f;
                PunchyDebug.ITEM_R_PIVOT_Y = 0.0f;
                PunchyDebug.ITEM_R_PIVOT_Z = 0.0f;
            }
            case ITEM_LEFT -> {
                PunchyDebug.ITEM_L_POS_X = 0.0f;
                PunchyDebug.ITEM_L_POS_Y = 0.0f;
                PunchyDebug.ITEM_L_POS_Z = 0.0f;
                PunchyDebug.ITEM_L_ROT_X = 0.0f;
                PunchyDebug.ITEM_L_ROT_Y = 0.0f;
                PunchyDebug.ITEM_L_ROT_Z = 0.0f;
                PunchyDebug.ITEM_L_SCALE_X = 1.0f;
                PunchyDebug.ITEM_L_SCALE_Y = 1.0f;
                PunchyDebug.ITEM_L_SCALE_Z = 1.0f;
                PunchyDebug.ITEM_L_PIVOT_X = 0.0f;
                PunchyDebug.ITEM_L_PIVOT_Y = 0.0f;
                PunchyDebug.ITEM_L_PIVOT_Z = 0.0f;
            }
        }
    }

    /**
     * Each getter dispatches on the current target, so formatOffset always reports the target the
     * player has selected.
     */
    private static float getPosX() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_X;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_X;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_X;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_X;
        };
    }

    private static float getPosY() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_Y;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_Y;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_Y;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_Y;
        };
    }

    private static float getPosZ() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_Z;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_Z;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_Z;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_Z;
        };
    }

    private static float getRotX() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_X;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_X;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_X;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_X;
        };
    }

    private static float getRotY() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_Y;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_Y;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_Y;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_Y;
        };
    }

    private static float getRotZ() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_Z;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_Z;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_Z;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_Z;
        };
    }

    /**
     * Only the X component is read. addScale writes the same clamped value to X, Y and Z, so after
     * any keyboard scale change the three are equal.
     */
    private static float getScale() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_SCALE_X;
            case ARM_LEFT -> PunchyDebug.ARM_L_SCALE_X;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_SCALE_X;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_SCALE_X;
        };
    }

    /**
     * Arm targets have no pivot fields, so the pivot getters report 0 for them.
     */
    private static float getPivotX() {
        return switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_X;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_X;
            default -> 0.0f;
        };
    }

    private static float getPivotY() {
        return switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_Y;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_Y;
            default -> 0.0f;
        };
    }

    private static float getPivotZ() {
        return switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_Z;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_Z;
            default -> 0.0f;
        };
    }

    /**
     * Each adder adds the signed step to the field of the current target. No bound or wrapping is
     * applied, so a rotation held long enough can exceed 360.
     */
    private static void addPosX(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_X += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_X += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_X += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_X += delta;
        }
    }

    private static void addPosY(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_Y += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_Y += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_Y += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_Y += delta;
        }
    }

    private static void addPosZ(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_Z += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_Z += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_Z += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_Z += delta;
        }
    }

    private static void addRotX(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_X += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_X += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_X += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_X += delta;
        }
    }

    private static void addRotY(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_Y += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_Y += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_Y += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_Y += delta;
        }
    }

    private static void addRotZ(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_Z += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_Z += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_Z += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_Z += delta;
        }
    }

    /**
     * The new scale is derived from the X component plus delta and clamped, then written to all
     * three axes. For example, 0.05 minus a step of 0.05 gives 0.0, which is clamped to 0.01.
     */
    private static void addScale(float delta) {
        switch (target) {
            case ARM_RIGHT -> {
                float next = clampScale(PunchyDebug.ARM_R_SCALE_X + delta);
                PunchyDebug.ARM_R_SCALE_X = next;
                PunchyDebug.ARM_R_SCALE_Y = next;
                PunchyDebug.ARM_R_SCALE_Z = next;
            }
            case ARM_LEFT -> {
                float next = clampScale(PunchyDebug.ARM_L_SCALE_X + delta);
                PunchyDebug.ARM_L_SCALE_X = next;
                PunchyDebug.ARM_L_SCALE_Y = next;
                PunchyDebug.ARM_L_SCALE_Z = next;
            }
            case ITEM_RIGHT -> {
                float next = clampScale(PunchyDebug.ITEM_R_SCALE_X + delta);
                PunchyDebug.ITEM_R_SCALE_X = next;
                PunchyDebug.ITEM_R_SCALE_Y = next;
                PunchyDebug.ITEM_R_SCALE_Z = next;
            }
            case ITEM_LEFT -> {
                float next = clampScale(PunchyDebug.ITEM_L_SCALE_X + delta);
                PunchyDebug.ITEM_L_SCALE_X = next;
                PunchyDebug.ITEM_L_SCALE_Y = next;
                PunchyDebug.ITEM_L_SCALE_Z = next;
            }
        }
    }

    /**
     * Pivot edits follow the selected axis, just as translate and rotate edits do.
     */
    private static void addPivot(float delta) {
        switch (axis) {
            case X -> addPivotX(delta);
            case Y -> addPivotY(delta);
            case Z -> addPivotZ(delta);
        }
    }

    /**
     * Arm targets fall to the empty default, so the value is ignored, yet handleTick still sends
     * the status line.
     */
    private static void addPivotX(float delta) {
        switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_X += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_X += delta;
            default -> {
            }
        }
    }

    private static void addPivotY(float delta) {
        switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_Y += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_Y += delta;
            default -> {
            }
        }
    }

    private static void addPivotZ(float delta) {
        switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_Z += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_Z += delta;
            default -> {
            }
        }
    }

    /**
     * Sets a lower bound of 0.01 so a uniform scale can never reach zero or go negative; there is
     * no upper bound.
     */
    private static float clampScale(float value) {
        return Math.max(0.01f, value);
    }

    /**
     * All feedback, including the frequent status updates while a key is held, goes to the player
     * as a system chat message.
     */
    private static void toast(Player player, Component message) {
        player.sendSystemMessage(message);
    }

    /**
     * The label methods return translatable components, so the wording comes from the client's
     * language files rather than from these keys.
     */
    private static Component axisLabel(Axis axis) {
        return switch (axis) {
            case X -> Component.translatable("punchy.tuning.axis.x");
            case Y -> Component.translatable("punchy.tuning.axis.y");
            case Z -> Component.translatable("punchy.tuning.axis.z");
        };
    }

    private static Component modeLabel(Mode mode) {
        return switch (mode) {
            case TRANSLATE -> Component.translatable("punchy.tuning.mode.translate");
            case ROTATE -> Component.translatable("punchy.tuning.mode.rotate");
            case SCALE -> Component.translatable("punchy.tuning.mode.scale");
            case PIVOT -> Component.translatable("punchy.tuning.mode.pivot");
        };
    }

    private static Component targetLabel(Target target) {
        return switch (target) {
            case ARM_RIGHT -> Component.translatable("punchy.tuning.target.arm_right");
            case ARM_LEFT -> Component.translatable("punchy.tuning.target.arm_left");
            case ITEM_RIGHT -> Component.translatable("punchy.tuning.target.item_right");
            case ITEM_LEFT -> Component.translatable("punchy.tuning.target.item_left");
        };
    }
}
