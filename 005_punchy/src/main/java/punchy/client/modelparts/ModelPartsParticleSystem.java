/*
 * Runs the particle scripts of held items, keeping separate state for each arm. Each frame, the
 * render path hands in the item's scripts and bone matrices. emitDefinitionForRenderBones stores
 * the scripts and, at most once per player tick, fires the condition-driven ones. onHandlerTick
 * queues the animation-timed scripts into pending, and emitPendingForRenderBones fires and drains
 * that queue. Scripts are re-parsed on every use, and positions are taken from view-space matrices
 * and turned into world coordinates through the camera.
 */
package punchy.client.modelparts;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.data.AnimationClip;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;

/**
 * Particle scripts of held pack items: `particle(type=<id>, k=v, ...)`. A script with `on_animation_name` (and
 * `on_animation_timecode`, seconds) fires when that clip reaches that time; the others fire once a tick while their
 * `trigger_*` conditions hold (one of them with `trigger_mode=any`; always, when they have none). Each particle goes into
 * the world at its bone (`bone=<name>`, else the item's root), placed from the hand's render space through the camera.
 */
public final class ModelPartsParticleSystem {
    /**
     * Holds one entry per arm, created on first use by state(). resetAll and resetArm drop
     * entries, which also resets their tick and ground tracking.
     */
    private static final EnumMap<HumanoidArm, ArmState> ARMS = new EnumMap<>(HumanoidArm.class);

    private static final class ArmState {
        /**
         * Used when a script names no bone or a bone missing from the map; set by setRenderRoot.
         */
        Matrix4f renderRoot;
        /**
         * The last script list handed in by a render call. onHandlerTick reads this list, so timed
         * scripts can fire only after a render has supplied them.
         */
        List<String> scripts = List.of();
        final List<Map<String, String>> pending = new ArrayList<>();
        /**
         * The clip name and time at the previous handler tick, used to find which time codes were
         * crossed since then.
         */
        String lastClip;
        float lastTime;
        /**
         * The player tickCount of the last condition-driven emission; MIN_VALUE lets the first
         * call emit.
         */
        int lastEmitTick = Integer.MIN_VALUE;
        /**
         * Starts true so that an arm first seen while standing on the ground does not count as a
         * landing.
         */
        boolean wasOnGround = true;
    }

    private ModelPartsParticleSystem() {
    }

    private static ArmState state(HumanoidArm arm) {
        return ARMS.computeIfAbsent(arm, key -> new ArmState());
    }

    public static void resetAll() {
        ARMS.clear();
    }

    public static void resetArm(HumanoidArm arm) {
        ARMS.remove(arm);
    }

    /**
     * Keeps the scripts and tick tracking but forgets queued particles and the clip position, so
     * the next handler tick treats its clip as new.
     */
    public static void clearArmAnimationState(HumanoidArm arm) {
        ArmState state = state(arm);
        state.pending.clear();
        state.lastClip = null;
        state.lastTime = 0.0f;
    }

    /** Queues the animation-timed scripts whose clip passed their time code since the last tick. */
    public static void onHandlerTick(Minecraft client, HumanoidArm arm, PoseHandler handler) {
        ArmState state = state(arm);
        AnimationClip clip = handler.getCurrentClip();
        String clipName = clip == null ? null : clip.getName();
        float time = handler.getCurrentTime();
        // When the same clip moves forward, only time codes in (lastTime, time] fire. A new clip,
        // or time going back as on a loop, fires every code up to the current time. For example,
        // lastTime 0.4 and time 0.6 fire a code of 0.5 but not one of 0.3.
        boolean sameClip = clipName != null && clipName.equals(state.lastClip) && time >= state.lastTime;
        for (String script : state.scripts) {
            Map<String, String> values = parse(script);
            String wanted = values.get("on_animation_name");
            if (wanted == null || !wanted.equals(clipName)) {
                continue;
            }
            // A missing or unparsable time code counts as 0, so the script fires as soon as its
            // clip is seen.
            float at = parseFloat(values.get("on_animation_timecode"), 0.0f);
            if (at <= time && (!sameClip || at > state.lastTime)) {
                state.pending.add(values);
            }
        }
        // Stored even when clipName is null, so a clip that stops and then plays again counts as
        // new.
        state.lastClip = clipName;
        state.lastTime = time;
    }

    public static void setRenderRoot(HumanoidArm arm, Matrix4f root) {
        // Copied so later changes to the caller's matrix do not move the stored root.
        state(arm).renderRoot = new Matrix4f(root);
    }

    /** Its callers set the same root as the render root just before, so there is nothing more to keep. */
    public static void setExactInHandGhostRoot(HumanoidArm arm, Matrix4f root) {
    }

    public static void emitDefinitionForRenderBones(Minecraft client, HumanoidArm arm, Map<String, Matrix4f> bones, List<String> scripts) {
        ArmState state = state(arm);
        // Stored before the early return, so the timed scripts read by onHandlerTick stay current
        // even on frames that emit nothing.
        state.scripts = scripts == null ? List.of() : List.copyOf(scripts);
        LocalPlayer player = client.player;
        // Repeated render calls within one tick emit once. With no player or level, landing
        // tracking is not updated either.
        if (player == null || client.level == null || state.lastEmitTick == player.tickCount) {
            return;
        }
        state.lastEmitTick = player.tickCount;
        // True only on the first tick back on the ground after a tick off it.
        boolean landing = player.onGround() && !state.wasOnGround;
        state.wasOnGround = player.onGround();
        for (String script : state.scripts) {
            Map<String, String> values = parse(script);
            // Timed scripts are skipped here whatever their triggers, since they go through the
            // pending queue instead.
            if (!values.containsKey("on_animation_name") && triggersHold(client, player, values, landing)) {
                emit(client, state, bones, values);
            }
        }
    }

    public static void emitPendingForRenderBones(Minecraft client, HumanoidArm arm, Map<String, Matrix4f> bones) {
        if (client.level == null) {
            return;
        }
        ArmState state = state(arm);
        // Every queued script fires once and the queue is then emptied; with no level the scripts
        // stay queued.
        for (Map<String, String> values : state.pending) {
            emit(client, state, bones, values);
        }
        state.pending.clear();
    }

    /** For a vanilla-rendered item: every particle starts at the item's root. */
    public static void emitDefinitionForItemRender(Minecraft client, HumanoidArm arm, Matrix4f root, List<String> scripts) {
        setRenderRoot(arm, root);
        emitDefinitionForRenderBones(client, arm, Map.of(), scripts);
        emitPendingForRenderBones(client, arm, Map.of());
    }

    /** The particles went into the world when emitted, so the hand has nothing of its own to draw. */
    public static void renderForArm(Minecraft client, HumanoidArm arm, SubmitNodeCollector collector, PoseStack poseStack, int packedLight) {
    }

    /**
     * In the default all-mode, the first condition that fails returns false; with
     * trigger_mode=any, the first condition that holds returns true. After the loop, no conditions
     * gives true, all-mode gives true, and any-mode gives false. For example, trigger_jump plus
     * trigger_sprinting while sprinting on the ground gives false by default and true with any.
     */
    private static boolean triggersHold(Minecraft client, LocalPlayer player, Map<String, String> values, boolean landing) {
        boolean anyMode = "any".equals(values.get("trigger_mode"));
        boolean any = false;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            // These two keys are parameters, not conditions. For every other condition only the
            // key is tested, and its value matters only for trigger_biomes.
            if (!key.startsWith("trigger_") || key.equals("trigger_falling_min_blocks") || key.equals("trigger_mode")) {
                continue;
            }
            any = true;
            boolean holds = switch (key) {
                case "trigger_jump" -> !player.onGround() && player.getDeltaMovement().y > 0.0;
                case "trigger_landing" -> landing;
                case "trigger_walking" -> player.onGround() && !player.isSprinting() && horizontalSpeed(player) > 0.01;
                case "trigger_sprinting" -> player.isSprinting();
                case "trigger_swimming" -> player.isSwimming() || player.isInWater();
                case "trigger_attacking" -> AttackActionTracker.peekHand() != null;
                case "trigger_use_item" -> player.isUsingItem();
                case "trigger_mining" -> MiningActionTracker.isMiningActive();
                // The threshold defaults to 0, so any recorded fall distance counts.
                case "trigger_falling" -> player.fallDistance > parseFloat(values.get("trigger_falling_min_blocks"), 0.0f);
                case "trigger_biomes" -> inBiome(client, player, entry.getValue());
                // An unknown trigger_ key never holds, so in all-mode it blocks the script.
                default -> false;
            };
            if (holds == anyMode) {
                return anyMode;
            }
        }
        return !any || !anyMode;
    }

    private static double horizontalSpeed(LocalPlayer player) {
        Vec3 motion = player.getDeltaMovement();
        return Math.sqrt(motion.x * motion.x + motion.z * motion.z);
    }

    private static boolean inBiome(Minecraft client, LocalPlayer player, String biomes) {
        // The list is pipe-separated, such as minecraft:plains|minecraft:desert, and names that do
        // not parse are skipped.
        for (String name : biomes.split("\\|")) {
            Identifier id = Identifier.tryParse(name.trim());
            if (id != null && client.level.getBiome(player.blockPosition()).is(ResourceKey.create(Registries.BIOME, id))) {
                return true;
            }
        }
        return false;
    }

    private static void emit(Minecraft client, ArmState state, Map<String, Matrix4f> bones, Map<String, String> values) {
        Identifier typeId = Identifier.tryParse(values.getOrDefault("type", ""));
        // Only types whose registry entry is itself a ParticleOptions can be spawned; unknown ids
        // and other types are skipped without effect.
        if (typeId == null || !(BuiltInRegistries.PARTICLE_TYPE.getValue(typeId) instanceof ParticleOptions options)) {
            return;
        }
        // A script with no bone, or a bone not in the map, falls back to the stored render root.
        Matrix4f at = bones.getOrDefault(values.getOrDefault("bone", ""), state.renderRoot);
        // Only the matrix translation is used, so the particle takes the point's position, not its
        // orientation, and is spawned with zero velocity.
        Vector3f inView = at.getTranslation(new Vector3f());
        Camera camera = client.gameRenderer.getMainCamera();
        // Rotating the view-space point by the camera orientation and adding the camera position
        // gives world coordinates.
        Vector3f offset = camera.rotation().transform(inView);
        Vec3 origin = camera.position();
        client.level.addParticle(options, origin.x + offset.x, origin.y + offset.y, origin.z + offset.z, 0.0, 0.0, 0.0);
    }

    /** `particle(a=1, b=x:y:z)` → {a=1, b=x:y:z}. */
    private static Map<String, String> parse(String script) {
        Map<String, String> values = new LinkedHashMap<>();
        if (script == null) {
            return values;
        }
        String body = script.trim();
        // The wrapper is optional, so a bare "a=1, b=2" parses the same way.
        if (body.startsWith("particle(") && body.endsWith(")")) {
            body = body.substring("particle(".length(), body.length() - 1);
        }
        // Splits on every comma, so a value cannot contain one. Tokens without '=' or with an
        // empty key are dropped, and a repeated key keeps its last value in its first position.
        for (String token : body.split(",")) {
            int eq = token.indexOf('=');
            if (eq > 0) {
                values.put(token.substring(0, eq).trim(), token.substring(eq + 1).trim());
            }
        }
        return values;
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return value == null ? fallback : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
