package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.awt.Desktop;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import punchy.Punchy;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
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
import punchy.client.tuning.TuningProfileManager;

/**
 * Unified JSON tuning system for tool/arm pose editing, bundled animations,
 * particle emission, and physics-bone settings.
 */
public final class PunchyTuningConfig {
    private static final boolean PERF_DEBUG = Boolean.getBoolean("punchy.perfDebug");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "punchy_tuning.json";
    private static final String MERGED_ANIMATION_SELECTION_FILE = "merged_animation_selection.json";
    private static final Identifier DEFAULTS_ID = Identifier.fromNamespaceAndPath("punchy", "default_tuning.json");
    private static final String COMPAT_DIR_NAME = "minecraft/punchy/compat";
    private static final float EPSILON = 1.0e-6f;
    private static final String[] BUNDLED_COMPAT_PROFILES = new String[]{"items_compat"};
    private static final String ARM_MESH_SIDE_KEY = "global";
    private static final String MIX_DEFAULT_OPTION_ID = "punchy_default";
    private static final String BUILTIN_PACK_OPTION_ID = "pack:punchy:punchy";
    private static final java.util.Set<String> MIX_HIDDEN_SPECIFIC_IDS = Set.of(
            "adorablehamsterpets:cheese");
    private static List<String> cachedSelectedResourcePackIdsHighToLow;
    private static ResourceManager cachedSelectedResourcePackResourceManager;
    private static String cachedActiveBuiltInPackId;
    private static ResourceManager cachedActiveBuiltInPackResourceManager;
    private static long selectedPackLookupWindowStartedNanos;
    private static int selectedPackLookupCount;
    private static int selectedPackCacheMissCount;
    private static int builtInPackLookupCount;
    private static Data BASELINE_STATE;
    private static Data INITIAL_STATE;
    private static Data DEFAULTS_RESOURCE_STATE;
    private static boolean APPLYING_COMPAT_OVERLAY;

    public static final class Pose {
        public float scale;
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float pivotX;
        public float pivotY;
        public float pivotZ;
        public String physics;
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;

        public Pose() {}

        public Pose(float s, float ox, float oy, float oz, float rx, float ry, float rz) {
            this(s, ox, oy, oz, rx, ry, rz, 0.0f, 0.0f, 0.0f, null);
        }

        public Pose(float s, float ox, float oy, float oz, float rx, float ry, float rz, float px, float py, float pz) {
            this(s, ox, oy, oz, rx, ry, rz, px, py, pz, null);
        }

        public Pose(float s, float ox, float oy, float oz, float rx, float ry, float rz, float px, float py, float pz, String physicsMode) {
            scale = s; offX = ox; offY = oy; offZ = oz; rotX = rx; rotY = ry; rotZ = rz; pivotX = px; pivotY = py; pivotZ = pz; physics = physicsMode;
        }

        public static Pose fromTool(ToolTuning.Profile p) {
            String phys = (p.physicsMode != null && p.physicsMode != ToolTuning.PhysicsMode.NONE) ? p.physicsMode.name() : null;
            Pose pose = new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ, p.pivotX, p.pivotY, p.pivotZ, phys);
            pose.disableSprintLateralTilt = p.disableSprintLateralTilt;
            pose.keepArmTuning = p.keepArmTuning;
            pose.keepTriggerArmTuning = p.keepTriggerArmTuning;
            return pose;
        }

        public static Pose fromArm(ArmToolTuning.Profile p) {
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public ToolTuning.Profile toTool() {
            ToolTuning.PhysicsMode mode = ToolTuning.PhysicsMode.NONE;
            if (physics != null && !physics.isBlank()) {
                // unknown physics names fall back to NONE
                try { mode = ToolTuning.PhysicsMode.valueOf(physics.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) {}
            }
            ToolTuning.Profile profile = new ToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, mode);
            profile.disableSprintLateralTilt = disableSprintLateralTilt;
            profile.keepArmTuning = keepArmTuning != null ? keepArmTuning : (keepArmTuningL != null ? keepArmTuningL : keepArmTuningR);
            profile.keepTriggerArmTuning = keepTriggerArmTuning;
            return profile;
        }

        public ArmToolTuning.Profile toArm() {
            return new ArmToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        public static Pose fromArmMesh(ArmMeshTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public ArmMeshTuning.Profile toArmMesh() {
            return new ArmMeshTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        public static Pose fromChestProxy(ChestProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public ChestProxyTuning.Profile toChestProxy() {
            return new ChestProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromFluidProxy(FluidProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public FluidProxyTuning.Profile toFluidProxy() {
            return new FluidProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromEnchantParticleProxy(EnchantParticleProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public EnchantParticleProxyTuning.Profile toEnchantParticleProxy() {
            return new EnchantParticleProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromPaddleProxy(PaddleProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public PaddleProxyTuning.Profile toPaddleProxy() {
            return new PaddleProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromFishingLineProxy(FishingLineProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public FishingLineProxyTuning.Profile toFishingLineProxy() {
            return new FishingLineProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class GroupEntry {
        @SerializedName(value = "pattern_matching", alternate = {"patternMatching"})
        public String patternMatching;
        public SideSet transforms;
        public SideSet armTransforms;
        public JsonElement physics;
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        public List<CustomAnimationEntry> customAnimation;
        public List<CustomAnimationEntry> customItemAnimations;
        @SerializedName(value = "disable_walk_on_water", alternate = {"disable_walkonwater", "disable_walk_on_water_v2", "disable_walk_on_water_animation"})
        public Boolean disableWalkOnWater;
        @SerializedName(value = "disable_dry_out", alternate = {"disable_dryout", "disable_dryout_animation"})
        public Boolean disableDryOut;
        @SerializedName(value = "disable_swiming", alternate = {"disable_swimming", "disable_swim", "disable_swim_animation"})
        public Boolean disableSwiming;
        @SerializedName(value = "particle_emitters", alternate = {"particleEmitters"})
        public JsonElement particleEmitters;
        public JsonElement particle;
        public JsonElement particles;
        @SerializedName(value = "particle_effects", alternate = {"particleEffects"})
        public JsonElement particleEffects;
        @SerializedName(value = "particle_emission", alternate = {"particleEmission"})
        public JsonElement particleEmission;
        public List<BetterCombatEntry> betterCombat;
        public Pose right;
        public Pose left;
    }

    public static final class EmptyHandEntry {
        public SideSet transforms;
        public JsonElement physics;
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        public SideSet armTransforms;
        public List<CustomAnimationEntry> customAnimation;
        public List<CustomAnimationEntry> customItemAnimations;
        public List<BetterCombatEntry> betterCombat;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = {"defaultAnimations"})
        public List<CustomAnimationEntry> default_animations;
        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        @SerializedName(value = "customGroups", alternate = {"custom_groups"})
        public List<CustomGroupDefinition> customGroups;
    }

    public static final class AnimationRef {
        public String type;
        public String name;
    }

    public static final class PhysicsEntry {
        public String name;
        public Float limitDeg;
        public Float limitDegUp;
        public Float limitDegDown;
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;
    }

    public static final class CustomAnimationEntry {
        public String type;
        public List<BetterCombatEntry> betterCombat;
        public String key;
        @SerializedName(value = "id", alternate = {"trigger_id", "triggerId"})
        public String id;
        @SerializedName(value = "title", alternate = {"display_name", "displayName", "friendly_name", "friendlyName"})
        public String title;
        @SerializedName(value = "min_blocks", alternate = {"minBlocks", "falling_min_blocks", "trigger_falling_min_blocks"})
        public Float min_blocks;
        public String var_1;
        public String var_2;
        public String var_3;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
        public String critical_hit;
        public String name;
        public String animation;
        public String start;
        public String looping;
        public String end;
        @SerializedName(value = "throw", alternate = {"throw_animation", "cast", "start_cast"})
        public String throw_animation;
        @SerializedName(value = "pull", alternate = {"pull_animation", "reel", "reel_in"})
        public String pull_animation;
        @SerializedName(value = "disable_walk_on_water", alternate = {"disable_walkonwater", "disable_walk_on_water_v2", "disable_walk_on_water_animation"})
        public Boolean disable_walk_on_water;
        @SerializedName(value = "disable_dry_out", alternate = {"disable_dryout", "disable_dryout_animation"})
        public Boolean disable_dry_out;
        @SerializedName(value = "stage_1", alternate = {"stage1"})
        public String stage_1;
        @SerializedName(value = "stage_2", alternate = {"stage2"})
        public String stage_2;
        @SerializedName(value = "stage_3", alternate = {"stage3"})
        public String stage_3;
        public String keep_looping;
        public List<String> items;
        public JsonObject blockState;
        public Boolean in_water;
        public Boolean inside_water;
        public BlockDetection block_detection;
        public WeatherDetection weather_detection;
        public TimeDetection time_detection;
        public BiomeDetection biome_detection;
        public Boolean skip_blend_in;
        public Boolean skip_blend_out;
        @SerializedName(value = "blend_from_current_origin", alternate = {"blendFromCurrentOrigin", "rebase_blend_in", "rebaseBlendIn"})
        public Boolean blend_from_current_origin;
        public Boolean disable_swim_animation;
        public Boolean disable_all_particles;
        @SerializedName(value = "disable_physics_bones", alternate = {"disable_pendulum_bones"})
        public List<String> disable_physics_bones;
        public Float interfaceDelay;
        public Boolean stop_immediate;
        @SerializedName(value = "skip_hand_equip", alternate = {"disable_hand_equip", "no_hand_equip"})
        public Boolean skip_hand_equip;
        public Float loop_speed_max;
        public Float loop_speed_ramp;
        public Boolean isJavaBlock;
        public transient String mix_pack_option;
        public CustomFlags customFlags;
    }

    public static final class CustomFlags {
        @SerializedName(value = "sync_procedural_arm_animations", alternate = {"syncProceduralArmAnimations"})
        public Boolean syncProceduralArmAnimations;
        @SerializedName(value = "walk_and_sprint_force", alternate = {"walkAndSprintForce"})
        public Integer walkAndSprintForce;
        @SerializedName(value = "remaining_procedural_animations_force", alternate = {"remainingProceduralAnimationsForce"})
        public Integer remainingProceduralAnimationsForce;
        @SerializedName(value = "movement_influence", alternate = {"movementInfluence"})
        public Integer movementInfluence;
    }

    public static final class BlockDetection {
        public String block;
        public List<String> blocks;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static final class WeatherDetection {
        public Boolean raining;
        public Boolean thundering;
        public Boolean clear;
    }

    public static final class TimeDetection {
        public Integer min;
        public Integer max;
        public List<Integer> range;
    }

    public static final class BiomeDetection {
        public String biome;
        public List<String> biomes;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static final class BetterCombatEntry {
        public String type;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
    }

    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items;
    }

    private enum MixSlotType {
        KIND,
        SPECIFIC
    }

    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        GroupEntry groupEntry;
        EmptyHandEntry emptyHandEntry;
        SpecificEntry specificEntry;
    }

    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        Identifier itemId;
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<>();
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<>();
        final LinkedHashSet<Identifier> mergedSpecificItems = new LinkedHashSet<>();
        final LinkedHashMap<String, LinkedHashMap<Identifier, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        final LinkedHashMap<String, LinkedHashSet<String>> optionClipNames = new LinkedHashMap<>();
        String resourceOrderOption;
    }

    private static final class MixCatalog {
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();
    }

    private static final class MixCatalogOrdering {
        final LinkedHashMap<String, Integer> optionPriorities = new LinkedHashMap<>();
        final ArrayList<String> selectedOptionIdsByPriority = new ArrayList<>();
    }

    private static final class CompatResourceEntry {
        final Identifier id;
        final String profile;
        final Resource resource;
        final int packPriority;
        final int discoveryOrder;
        final int stackOrder;

        CompatResourceEntry(Identifier id, String profile, Resource resource, int packPriority, int discoveryOrder,
                int stackOrder) {
            this.id = id;
            this.profile = profile;
            this.resource = resource;
            this.packPriority = packPriority;
            this.discoveryOrder = discoveryOrder;
            this.stackOrder = stackOrder;
        }
    }

    public static class SpecificEntry {
        public String kind;
        public String armKind;
        public String renamed;
        public JsonElement physics;
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        public String model;
        @SerializedName(value = "customModelData", alternate = {"custom_model_data", "custommodeldata"})
        public Integer customModelData;
        public List<AnimationRef> animation;
        public List<CustomAnimationEntry> customAnimation;
        public List<CustomAnimationEntry> customItemAnimations;
        @SerializedName(value = "disable_walk_on_water", alternate = {"disable_walkonwater", "disable_walk_on_water_v2", "disable_walk_on_water_animation"})
        public Boolean disableWalkOnWater;
        @SerializedName(value = "disable_dry_out", alternate = {"disable_dryout", "disable_dryout_animation"})
        public Boolean disableDryOut;
        @SerializedName(value = "disable_swiming", alternate = {"disable_swimming", "disable_swim", "disable_swim_animation"})
        public Boolean disableSwiming;
        @SerializedName(value = "particle_emitters", alternate = {"particleEmitters"})
        public JsonElement particleEmitters;
        public JsonElement particle;
        public JsonElement particles;
        @SerializedName(value = "particle_effects", alternate = {"particleEffects"})
        public JsonElement particleEffects;
        @SerializedName(value = "particle_emission", alternate = {"particleEmission"})
        public JsonElement particleEmission;
        @SerializedName(value = "bone_physics", alternate = {"bonePhysics"})
        public JsonElement bonePhysics;
        public List<BetterCombatEntry> betterCombat;
        @SerializedName(value = "enchantment_variants", alternate = {"enchantmentVariants"})
        public List<EnchantmentVariant> enchantmentVariants;
        public SideSet transforms;
        public SideSet armTransforms;
    }

    public static final class EnchantmentVariant extends SpecificEntry {
        public JsonElement enchantments;
        public String match;
        public Integer priority;
    }

    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();

    private static MixCatalog MIX_CATALOG = new MixCatalog();

    private static Set<String> MIX_COMPAT_OPTION_IDS = new LinkedHashSet<>();

    private static Set<String> MIX_PUNCHY_OPTION_IDS = new LinkedHashSet<>();

    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, ItemRuntimeFlags> GROUP_RUNTIME_FLAGS = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);

    private static final Map<Identifier, ItemRuntimeFlags> SPECIFIC_RUNTIME_FLAGS = new HashMap<>();

    private static final Set<String> SPEAR_MIX_CLIP_NAMES = Set.of(
            "attack_spear",
            "use_spear_pose_1",
            "use_spear_pose_2",
            "use_spear_pose_3",
            "use_spear_pose_3_left",
            "use_spear_pose_3_right"
    );

    private static final Set<String> SWORD_PASSIVE_CLIP_NAMES = Set.of(
            "attack",
            "attack_sword",
            "mining",
            "mining_foward",
            "mining_forward",
            "mining_sideways",
            "mining_digging",
            "mining_use_foward",
            "mining_use_forward",
            "mining_use_digging",
            "use_item",
            "useitem",
            "interaction",
            "interact",
            "inspect",
            "hand_in",
            "hand_out"
    );

    private static final Set<String> GENERIC_PASSIVE_CLIP_NAMES = Set.of(
            "attack",
            "use_item",
            "useitem",
            "interaction",
            "interact",
            "inspect",
            "hand_in",
            "hand_out"
    );

    private static final Map<String, List<String>> MIX_TYPE_CLIP_ALIASES = createMixTypeClipAliases();

    private PunchyTuningConfig() {
    }

    private static final class ItemRuntimeFlags {
        Boolean disableWalkOnWater;
        Boolean disableDryOut;
        Boolean disableSwiming;
    }

    private static void diag(String message) {
    }

    private static Map<String, List<String>> createMixTypeClipAliases() {
        Map<String, List<String>> aliases = new HashMap<>();
        aliases.put("attack", List.of("attack", "attack_sword", "attack_spear"));
        aliases.put("mining", List.of("mining", "mining_foward", "mining_forward", "mining_sideways", "mining_digging"));
        aliases.put("mining_v2", List.of("mining", "mining_foward", "mining_forward", "mining_sideways", "mining_digging"));
        aliases.put("useitem", List.of("use_item", "useitem", "interaction", "interact", "mining_use_foward", "mining_use_forward", "mining_use_digging"));
        aliases.put("interaction", List.of("interaction", "interact", "use_item", "useitem"));
        aliases.put("spear_charge", List.of("use_spear_pose_1", "use_spear_pose_1_left", "use_spear_pose_1_right", "use_spear_pose_2", "use_spear_pose_2_left", "use_spear_pose_2_right", "use_spear_pose_3", "use_spear_pose_3_left", "use_spear_pose_3_right"));
        aliases.put("inspect", List.of("inspect"));
        aliases.put("hand_in", List.of("hand_in", "handin"));
        aliases.put("hand_out", List.of("hand_out", "handout"));
        aliases.put("falling", List.of("falling"));
        aliases.put("triggerable", List.of("triggerable"));
        aliases.put("use_shield", List.of("use_shield"));
        aliases.put("use_bow", List.of("use_bow"));
        aliases.put("use_crossbow", List.of("use_crossbow"));
        aliases.put("use_crossbow_shot", List.of("use_crossbow_shot"));
        aliases.put("useeat", List.of("use_eat", "useeat"));
        aliases.put("usedrink", List.of("use_drink", "usedrink"));
        aliases.put("idle", List.of("idle"));
        return aliases;
    }

    private static boolean isMixThePacksEnabled() {
        // Resource-pack mixing is always enabled.
        return true;
    }

    public static List<String> getMixPackSlotIds() {
        if (!isMixThePacksEnabled()) {
            return List.of();
        }
        if (MIX_CATALOG.slots.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(MIX_CATALOG.slots.keySet());
    }

    public static String getMixPackSlotLabel(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return "";
        }
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return slotId;
        }
        if (slot.type == MixSlotType.SPECIFIC && !isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
            return slot.label + " (Inherit Kind)";
        }
        return slot.label;
    }

    public static List<String> getMixPackSlotOptionIds(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        Set<String> activeOptions = getActiveMixPackOptionIds();
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        List<String> ids = new ArrayList<>();
        ids.add("punchy_default");
        unique.add("punchy_default");
        if (slot.optionOrder == null || slot.optionOrder.isEmpty()) {
            return ids;
        }
        for (String optionId : slot.optionOrder) {
            if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
                continue;
            }
            if (!activeOptions.contains(optionId)) {
                continue;
            }
            if (!slotHasOptionPayload(slot, optionId)) {
                continue;
            }
            if (unique.add(optionId)) {
                ids.add(optionId);
            }
        }
        return ids;
    }

    private static boolean slotHasOptionPayload(MixSlotDef slot, String optionId) {
        if (slot == null || optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
            return false;
        }
        MixSlotPayload payload = slot.optionPayloads.get(optionId);
        if (payload != null) {
            return true;
        }
        Map<Identifier, MixSlotPayload> specificPayloads = slot.optionSpecificPayloads.get(optionId);
        return specificPayloads != null && !specificPayloads.isEmpty();
    }

    public static boolean isMixCompatOption(String optionId) {
        String normalized = normalizeMixOption(optionId);
        if (normalized == null || normalized.isBlank() || "punchy_default".equals(normalized)) {
            return false;
        }
        return MIX_COMPAT_OPTION_IDS.contains(normalized);
    }

    private static boolean isUserResourcePackId(String packId) {
        String normalized = normalizeMixOption(packId);
        return normalized != null && !normalized.isBlank() && !"punchy_default".equals(normalized);
    }

    public static String getMixPackSelectedOption(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return "punchy_default";
        }
        if (slot.type == MixSlotType.SPECIFIC && !isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
            String inherited = resolveInheritedKindOption(slot);
            return inherited == null ? "punchy_default" : inherited;
        }
        return resolveSelectedOption(slot);
    }

    public static boolean setMixPackSelection(String slotId, String optionId) {
        if (!isMixThePacksEnabled()) {
            return false;
        }
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return false;
        }
        String normalized = normalizeMixOption(optionId);
        if (normalized == null) {
            return false;
        }
        List<String> allowedOptions = getMixPackSlotOptionIds(slotId);
        if (!"punchy_default".equals(normalized) && !allowedOptions.contains(normalized)) {
            return false;
        }
        PunchyConfig.getAnimationPackSelection(slot.slotId);
        PunchyConfig.setAnimationPackSelection(slot.slotId, normalized);

        // Changing main selection should reset all per-type overrides for this slot.
        PunchyConfig.clearAnimationPackTypeSelections(slot.slotId);
        if (slot.type == MixSlotType.SPECIFIC) {
            boolean force = !"punchy_default".equals(normalized);
            PunchyConfig.setMixSpecificForceOverride(slot.slotId, force);
        }
        persistMixSelectionsToActiveProfile();
        return true;
    }

    public static List<String> getMixPackSlotEntryTypes(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        LinkedHashSet<String> types = new LinkedHashSet<>();
        MixSlotPayload baseline = baselinePayloadForSlot(slot);
        collectEntryTypes(types, payloadCustomAnimation(baseline));
        collectEntryTypes(types, payloadCustomItemAnimations(baseline));
        for (MixSlotPayload payload : slot.optionPayloads.values()) {
            collectEntryTypes(types, payloadCustomAnimation(payload));
            collectEntryTypes(types, payloadCustomItemAnimations(payload));
        }
        return new ArrayList<>(types);
    }

    public static List<String> getMixPackExpandableEntryTypes(String slotId) {
        List<String> types = getMixPackSlotEntryTypes(slotId);
        if (types.isEmpty()) {
            return List.of();
        }
        List<String> expandable = new ArrayList<>();
        for (String type : types) {
            if (getMixPackSlotEntryTypeOptionIds(slotId, type).size() > 1) {
                expandable.add(type);
            }
        }
        return expandable;
    }

    public static List<String> getMixPackSlotEntryTypeOptionIds(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return List.of();
        }
        Set<String> activeOptions = getActiveMixPackOptionIds();
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ids.add("punchy_default");
        for (String optionId : slot.optionOrder) {
            if (!activeOptions.contains(optionId)) {
                continue;
            }
            if (optionSupportsType(slot, optionId, normalizedType)) {
                ids.add(optionId);
            }
        }
        return new ArrayList<>(ids);
    }

    public static String getMixPackSelectedEntryTypeOption(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return "punchy_default";
        }
        String selectedMain = getMixPackSelectedOption(slotId);
        return resolveSelectedTypeOption(slot, normalizedType, selectedMain);
    }

    public static boolean hasMixPackEntryTypeOverride(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return false;
        }
        String selected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        return selected != null && !selected.isBlank();
    }

    public static boolean setMixPackEntryTypeSelection(String slotId, String entryType, String optionId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return false;
        }
        String normalizedOption = normalizeMixOption(optionId);
        if (normalizedOption == null) {
            return false;
        }
        List<String> allowed = getMixPackSlotEntryTypeOptionIds(slotId, normalizedType);
        String mainOption = getMixPackSelectedOption(slotId);
        if (!allowed.contains(normalizedOption) && (mainOption == null || mainOption.isBlank() || !mainOption.equals(normalizedOption))) {
            return false;
        }

        PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        if (normalizedOption.equals(mainOption)) {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
        } else if ("punchy_default".equals(normalizedOption)) {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
        } else {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, normalizedOption);
        }
        persistMixSelectionsToActiveProfile();
        PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        return true;
    }

    public static String getMixPreferredOptionForStack(ItemStack stack) {
        MixSlotDef slot = resolveMixSlotForStack(stack);
        if (slot == null) {
            return "punchy_default";
        }
        return resolveSelectedOption(slot);
    }

    public static String getGlobalMixPriorityOptionId() {
        for (String packId : getSelectedResourcePackIdsHighToLow()) {
            String optionId = normalizeMixOption(packId);
            if (optionId != null && !optionId.isBlank() && !"punchy_default".equals(optionId)) {
                return optionId;
            }
        }
        return "punchy_default";
    }

    public static String getMixPreferredOptionForType(ItemStack stack, String entryType) {
        MixSlotDef slot = resolveMixSlotForStack(stack);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return "punchy_default";
        }
        String selectedMain = resolveSelectedOption(slot);
        return resolveSelectedTypeOption(slot, normalizedType, selectedMain);
    }

    public static String getMixPreferredOptionForEntry(ItemStack stack, CustomAnimationEntry entry) {
        if (entry != null && entry.mix_pack_option != null && !entry.mix_pack_option.isBlank()) {
            String normalized = normalizeMixOption(entry.mix_pack_option);
            if (normalized != null && !normalized.isBlank()) {
                return normalized;
            }
        }
        MixSlotDef slot = resolveMixSlotForStack(stack);
        if (slot == null) {
            return "punchy_default";
        }
        return resolveSelectedOption(slot);
    }

    private static MixSlotDef resolveMixSlotForStack(ItemStack stack) {
        if (MIX_CATALOG == null || MIX_CATALOG.slots.isEmpty()) return null;
        if (stack == null || stack.isEmpty()) {
            return MIX_CATALOG.slots.get("kind:empty_hand");
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return null;
        }
        String specificSlotId = "specific:" + itemId;
        MixSlotDef specificSlot = MIX_CATALOG.slots.get(specificSlotId);
        if (specificSlot != null && (isSpecificSlotForced(specificSlot) || shouldAutoUseSpecificSlot(specificSlot))) {
            return specificSlot;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = resolveMixKindForStack(stack);
        if (kind == null) {
            return null;
        }
        String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
        return MIX_CATALOG.slots.get(kindSlotId);
    }

    public static void resetMixPackSelectionsToResourcepackOrder() {
        // Clears user/profile overrides so slot selectors fall back to resource-pack order.
        PunchyConfig.clearAnimationPackSelections();
        persistMixSelectionsToActiveProfile();
    }

    public static void clearGroupsRegistry() {
        REGISTRY_CUSTOM_GROUPS.clear();
    }

    public static boolean matchesItemList(ItemStack stack, List<String> items) {
        if (stack == null || items == null || items.isEmpty()) return false;
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String current = itemId == null ? null : itemId.toString();
        if (current == null || current.isBlank()) return false;
        for (String entry : items) {
            if (entry == null) continue;
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) continue;
            // Custom group reference
            List<String> groupItems = resolveCustomGroupItems(trimmed);
            if (groupItems != null && groupItems.contains(current)) return true;
            // Direct id match
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed != null && current.equals(parsed.toString())) return true;
        }
        return false;
    }

    private static List<String> resolveCustomGroupItems(String name) {
        if (name == null) return null;
        List<String> items = REGISTRY_CUSTOM_GROUPS.get(name);
        if (items != null) return items;
        for (Map.Entry<String, List<String>> entry : REGISTRY_CUSTOM_GROUPS.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static void applyItemLevelFishingRodFlags(List<CustomAnimationEntry> entries, Boolean disableWalkOnWater, Boolean disableDryOut, Boolean disableSwiming) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            String normalized = entry.type.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
            if (!"fishingrod".equals(normalized)) {
                continue;
            }
            if (entry.disable_walk_on_water == null && disableWalkOnWater != null) {
                entry.disable_walk_on_water = disableWalkOnWater;
            }
            if (entry.disable_dry_out == null && disableDryOut != null) {
                entry.disable_dry_out = disableDryOut;
            }
            if (entry.disable_swim_animation == null && disableSwiming != null) {
                entry.disable_swim_animation = disableSwiming;
            }
        }
    }

    private static void applyGroupRuntimeFlags(VanillaFirstPersonItemLayer.ToolKind kind, Boolean disableWalkOnWater, Boolean disableDryOut, Boolean disableSwiming) {
        if (kind == null) {
            return;
        }
        if (disableWalkOnWater == null && disableDryOut == null && disableSwiming == null) {
            return;
        }
        ItemRuntimeFlags flags = GROUP_RUNTIME_FLAGS.computeIfAbsent(kind, ignored -> new ItemRuntimeFlags());
        if (disableWalkOnWater != null) {
            flags.disableWalkOnWater = disableWalkOnWater;
        }
        if (disableDryOut != null) {
            flags.disableDryOut = disableDryOut;
        }
        if (disableSwiming != null) {
            flags.disableSwiming = disableSwiming;
        }
    }

    private static void applySpecificRuntimeFlags(Identifier itemId, Boolean disableWalkOnWater, Boolean disableDryOut, Boolean disableSwiming) {
        if (itemId == null) {
            return;
        }
        if (disableWalkOnWater == null && disableDryOut == null && disableSwiming == null) {
            return;
        }
        ItemRuntimeFlags flags = SPECIFIC_RUNTIME_FLAGS.computeIfAbsent(itemId, ignored -> new ItemRuntimeFlags());
        if (disableWalkOnWater != null) {
            flags.disableWalkOnWater = disableWalkOnWater;
        }
        if (disableDryOut != null) {
            flags.disableDryOut = disableDryOut;
        }
        if (disableSwiming != null) {
            flags.disableSwiming = disableSwiming;
        }
    }

    public static boolean isWalkOnWaterDisabledForStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        List<CustomAnimationEntry> customAnimations = ToolTuning.getCustomAnimation(stack);
        if (customAnimations != null) {
            for (CustomAnimationEntry animation : customAnimations) {
                if (animation != null && Boolean.TRUE.equals(animation.disable_walk_on_water)) {
                    return true;
                }
            }
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId != null) {
            ItemRuntimeFlags specific = SPECIFIC_RUNTIME_FLAGS.get(itemId);
            if (specific != null && Boolean.TRUE.equals(specific.disableWalkOnWater)) {
                return true;
            }
        }
        VanillaFirstPersonItemLayer.ToolKind kind = resolveMixKindForStack(stack);
        if (kind == null) {
            return false;
        }
        ItemRuntimeFlags group = GROUP_RUNTIME_FLAGS.get(kind);
        return group != null && Boolean.TRUE.equals(group.disableWalkOnWater);
    }

    public static boolean isDryOutDisabledForStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId != null) {
            ItemRuntimeFlags specific = SPECIFIC_RUNTIME_FLAGS.get(itemId);
            if (specific != null && Boolean.TRUE.equals(specific.disableDryOut)) {
                return true;
            }
        }
        VanillaFirstPersonItemLayer.ToolKind kind = resolveMixKindForStack(stack);
        if (kind == null) {
            return false;
        }
        ItemRuntimeFlags group = GROUP_RUNTIME_FLAGS.get(kind);
        return group != null && Boolean.TRUE.equals(group.disableDryOut);
    }

    public static boolean isSwimingDisabledForStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId != null) {
            ItemRuntimeFlags specific = SPECIFIC_RUNTIME_FLAGS.get(itemId);
            if (specific != null && Boolean.TRUE.equals(specific.disableSwiming)) {
                return true;
            }
        }
        VanillaFirstPersonItemLayer.ToolKind kind = resolveMixKindForStack(stack);
        if (kind == null) {
            return false;
        }
        ItemRuntimeFlags group = GROUP_RUNTIME_FLAGS.get(kind);
        return group != null && Boolean.TRUE.equals(group.disableSwiming);
    }

    private static List<String> readCompatParticleEffects(SpecificEntry entry) {
        if (entry == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        appendCompatParticleEffects(out, entry.particleEmitters);
        appendCompatParticleEffects(out, entry.particle);
        appendCompatParticleEffects(out, entry.particles);
        appendCompatParticleEffects(out, entry.particleEffects);
        appendCompatParticleEffects(out, entry.particleEmission);
        return out.isEmpty() ? null : out;
    }

    private static List<ToolTuning.EnchantmentParticleVariant> toRuntimeEnchantmentParticleVariants(SpecificEntry entry) {
        if (entry == null || entry.enchantmentVariants == null || entry.enchantmentVariants.isEmpty()) {
            return null;
        }
        List<ToolTuning.EnchantmentParticleVariant> out = new ArrayList<>();
        for (EnchantmentVariant variant : entry.enchantmentVariants) {
            if (variant == null) {
                continue;
            }
            ToolTuning.EnchantmentParticleVariant runtime = ToolTuning.createEnchantmentParticleVariant(
                    variant.enchantments,
                    variant.match,
                    variant.priority,
                    readCompatParticleEffects(variant)
            );
            if (runtime != null) {
                out.add(runtime);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static List<String> readCompatParticleEffects(GroupEntry entry) {
        if (entry == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        appendCompatParticleEffects(out, entry.particleEmitters);
        appendCompatParticleEffects(out, entry.particle);
        appendCompatParticleEffects(out, entry.particles);
        appendCompatParticleEffects(out, entry.particleEffects);
        appendCompatParticleEffects(out, entry.particleEmission);
        return out.isEmpty() ? null : out;
    }

    private static void appendCompatParticleEffects(List<String> out, JsonElement element) {
        if (out == null || element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                appendCompatParticleEffects(out, child);
            }
            return;
        }
        if (element.isJsonObject()) {
            String script = compatParticleObjectToScript(element.getAsJsonObject());
            if (script != null && !script.isBlank()) {
                out.add(script);
            }
            return;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String normalized = normalizeCompatParticleEffect(element.getAsString());
            if (normalized != null && !normalized.isBlank()) {
                out.add(normalized);
            }
        }
    }

    private static String normalizeCompatParticleEffect(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.startsWith("particle(") && trimmed.endsWith(")")) {
            return trimmed;
        }
        if (trimmed.contains("=")) {
            return "particle(" + trimmed + ")";
        }
        // A bare identifier is taken as the particle type.
        Identifier parsed = Identifier.tryParse(trimmed);
        if (parsed != null) {
            return "particle(type=" + parsed + ")";
        }
        return null;
    }

    private static String compatParticleObjectToScript(JsonObject object) {
        if (object == null) {
            return null;
        }
        if (object.has("enabled") && object.get("enabled").isJsonPrimitive() && !readCompatBoolean(object.get("enabled"), true)) {
            return null;
        }
        java.util.StringJoiner joiner = new java.util.StringJoiner(", ");
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            if ("enabled".equalsIgnoreCase(key) || isIgnoredCompatParticleRenderHint(key)) {
                continue;
            }
            if ("triggers".equalsIgnoreCase(key) && entry.getValue() != null && !entry.getValue().isJsonNull()) {
                appendCompatTriggerTokens(joiner, entry.getValue());
                continue;
            }
            if ("on_animation".equalsIgnoreCase(key) && entry.getValue() != null && entry.getValue().isJsonObject()) {
                appendCompatOnAnimationTokens(joiner, entry.getValue().getAsJsonObject());
                continue;
            }
            String value = compatParticleValueToToken(entry.getValue());
            if (value == null || value.isBlank()) {
                continue;
            }
            joiner.add(key.trim() + "=" + value);
        }
        String body = joiner.toString();
        return body.isBlank() ? null : "particle(" + body + ")";
    }

    private static boolean isIgnoredCompatParticleRenderHint(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        String normalized = key.trim().toLowerCase(java.util.Locale.ROOT);
        return "emissive_strength".equals(normalized)
                || "emission_strength".equals(normalized)
                || "emissive_blur".equals(normalized)
                || "emission_blur".equals(normalized)
                || "emissive_clamp".equals(normalized)
                || "emission_clamp".equals(normalized);
    }

    private static String compatParticleValueToToken(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        if (value.isJsonArray()) {
            JsonArray arr = value.getAsJsonArray();
            boolean allPrimitive = true;
            for (JsonElement part : arr) {
                if (part == null || !part.isJsonPrimitive()) {
                    allPrimitive = false;
                    break;
                }
            }
            if (!allPrimitive) {
                return null;
            }
            // Three values form a vector "x:y:z"; any other count becomes a "|" list.
            if (arr.size() == 3) {
                java.util.StringJoiner vecJoiner = new java.util.StringJoiner(":");
                for (JsonElement part : arr) {
                    vecJoiner.add(part.getAsString());
                }
                return vecJoiner.toString();
            }
            java.util.StringJoiner listJoiner = new java.util.StringJoiner("|");
            for (JsonElement part : arr) {
                listJoiner.add(part.getAsString());
            }
            return listJoiner.toString();
        }
        if (value.isJsonObject()) {
            JsonObject obj = value.getAsJsonObject();
            if (obj.has("x") && obj.has("y") && obj.has("z")
                    && obj.get("x").isJsonPrimitive()
                    && obj.get("y").isJsonPrimitive()
                    && obj.get("z").isJsonPrimitive()) {
                return obj.get("x").getAsString() + ":" + obj.get("y").getAsString() + ":" + obj.get("z").getAsString();
            }
        }
        return null;
    }

    private static void appendCompatOnAnimationTokens(java.util.StringJoiner joiner, JsonObject onAnimation) {
        if (joiner == null || onAnimation == null) {
            return;
        }
        JsonElement name = onAnimation.get("name");
        JsonElement timecode = onAnimation.get("timecode");
        if (name != null && name.isJsonPrimitive()) {
            String n = name.getAsString();
            if (n != null && !n.isBlank()) {
                joiner.add("on_animation_name=" + n.trim());
            }
        }
        if (timecode != null && timecode.isJsonPrimitive()) {
            joiner.add("on_animation_timecode=" + timecode.getAsString());
        }
    }

    private static void appendCompatTriggerTokens(java.util.StringJoiner joiner, JsonElement triggersElement) {
        if (joiner == null || triggersElement == null || triggersElement.isJsonNull()) {
            return;
        }
        if (triggersElement.isJsonObject()) {
            appendCompatTriggerTokens(joiner, triggersElement.getAsJsonObject());
            return;
        }
        if (triggersElement.isJsonArray()) {
            appendCompatTriggerList(joiner, triggersElement.getAsJsonArray());
            return;
        }
        if (triggersElement.isJsonPrimitive()) {
            appendCompatNamedTrigger(joiner, triggersElement.getAsString());
        }
    }

    private static void appendCompatTriggerTokens(java.util.StringJoiner joiner, JsonObject triggers) {
        if (joiner == null || triggers == null) {
            return;
        }
        appendCompatTrueTrigger(joiner, triggers, "trigger_jump", "jump", "trigger_jump", "triggerJump");
        appendCompatTrueTrigger(joiner, triggers, "trigger_landing", "landing", "trigger_landing", "triggerLanding");
        appendCompatTrueTrigger(joiner, triggers, "trigger_walking", "walking", "walkgin", "trigger_walking", "triggerWalking");
        appendCompatTrueTrigger(joiner, triggers, "trigger_sprinting", "sprinting", "trigger_sprinting", "triggerSprinting");
        appendCompatTrueTrigger(joiner, triggers, "trigger_swimming", "swimming", "swiming", "trigger_swimming", "triggerSwimming");
        appendCompatTrueTrigger(joiner, triggers, "trigger_attacking", "attacking", "attack", "trigger_attacking", "triggerAttacking");
        appendCompatTrueTrigger(joiner, triggers, "trigger_use_item", "use_item", "useitem", "useItem", "trigger_use_item", "triggerUseItem", "trigger_useitem", "triggerUseitem");
        appendCompatTrueTrigger(joiner, triggers, "trigger_mining", "mining", "trigger_mining", "triggerMining");

        JsonElement falling = triggers.get("falling");
        if (falling != null && !falling.isJsonNull()) {
            if (falling.isJsonPrimitive()) {
                if (readCompatBoolean(falling, false)) {
                    joiner.add("trigger_falling=true");
                }
            } else if (falling.isJsonObject()) {
                joiner.add("trigger_falling=true");
                Float minBlocks = readCompatFallingMinBlocks(falling.getAsJsonObject());
                if (minBlocks != null) {
                    joiner.add("trigger_falling_min_blocks=" + minBlocks);
                }
            }
        }
        List<String> biomes = readCompatTriggerBiomeNames(triggers.get("biome"));
        if (!biomes.isEmpty()) {
            joiner.add("trigger_biomes=" + String.join("|", biomes));
        }
    }

    private static void appendCompatTriggerList(java.util.StringJoiner joiner, JsonArray triggers) {
        if (joiner == null || triggers == null) {
            return;
        }
        joiner.add("trigger_mode=any");
        for (JsonElement element : triggers) {
            if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
                continue;
            }
            appendCompatNamedTrigger(joiner, element.getAsString());
        }
    }

    private static void appendCompatNamedTrigger(java.util.StringJoiner joiner, String name) {
        if (joiner == null || name == null || name.isBlank()) {
            return;
        }
        String normalized = name.trim().toLowerCase(java.util.Locale.ROOT);
        switch (normalized) {
            case "jump", "trigger_jump", "triggerjump" -> joiner.add("trigger_jump=true");
            case "landing", "trigger_landing", "triggerlanding" -> joiner.add("trigger_landing=true");
            case "walking", "walkgin", "trigger_walking", "triggerwalking" -> joiner.add("trigger_walking=true");
            case "sprinting", "trigger_sprinting", "triggersprinting" -> joiner.add("trigger_sprinting=true");
            case "swimming", "swiming", "trigger_swimming", "triggerswimming" -> joiner.add("trigger_swimming=true");
            case "attacking", "attack", "trigger_attacking", "triggerattacking" -> joiner.add("trigger_attacking=true");
            case "use_item", "useitem", "trigger_use_item", "triggeruseitem" -> joiner.add("trigger_use_item=true");
            case "mining", "trigger_mining", "triggermining" -> joiner.add("trigger_mining=true");
            case "falling", "trigger_falling", "triggerfalling" -> joiner.add("trigger_falling=true");
            default -> {
            }
        }
    }

    private static void appendCompatTrueTrigger(java.util.StringJoiner joiner, JsonObject triggers, String tokenKey, String... keys) {
        if (joiner == null || triggers == null || tokenKey == null || keys == null) {
            return;
        }
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            if (readCompatBoolean(triggers.get(key), false)) {
                joiner.add(tokenKey + "=true");
                return;
            }
        }
    }

    private static boolean readCompatBoolean(JsonElement element, boolean fallback) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean();
            }
            if (element.getAsJsonPrimitive().isNumber()) {
                return element.getAsInt() != 0;
            }
            String value = element.getAsString();
            if (value == null) {
                return fallback;
            }
            String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
            if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
                return true;
            }
            if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
                return false;
            }
        } catch (Exception ex) {
            return fallback;
        }
        return fallback;
    }

    private static Float readCompatFallingMinBlocks(JsonObject obj) {
        if (obj == null) {
            return null;
        }
        String[] keys = {"min_blocks", "minBlocks", "min_height", "minHeight", "min"};
        for (String key : keys) {
            JsonElement element = obj.get(key);
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                continue;
            }
            float value = element.getAsFloat();
            return Math.max(0.0f, value);
        }
        return null;
    }

    private static List<String> readCompatTriggerBiomeNames(JsonElement biome) {
        if (biome == null || biome.isJsonNull()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        if (biome.isJsonPrimitive() && biome.getAsJsonPrimitive().isString()) {
            String value = biome.getAsString();
            if (value != null && !value.isBlank()) {
                out.add(value.trim());
            }
            return out;
        }
        if (biome.isJsonArray()) {
            for (JsonElement el : biome.getAsJsonArray()) {
                if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
                    continue;
                }
                String value = el.getAsString();
                if (value != null && !value.isBlank()) {
                    out.add(value.trim());
                }
            }
            return out;
        }
        if (!biome.isJsonObject()) {
            return out;
        }
        JsonObject obj = biome.getAsJsonObject();
        JsonElement names = obj.has("names") ? obj.get("names") : obj.get("biomes");
        if (names != null) {
            out.addAll(readCompatTriggerBiomeNames(names));
            return out;
        }
        JsonElement one = obj.has("name") ? obj.get("name") : obj.get("biome");
        if (one != null) {
            out.addAll(readCompatTriggerBiomeNames(one));
        }
        return out;
    }

    private static File getFile() {
        Path configDir = getConfigDirectory();
        try {
            Files.createDirectories(configDir);
        } catch (Exception ignored) {
        }
        return configDir.resolve("punchy").resolve("punchy_tuning.json").toFile();
    }

    public static void loadAndApply() {
        loadAndApply(Minecraft.getInstance() != null ? Minecraft.getInstance().getResourceManager() : null);
    }

    public static void loadAndApply(ResourceManager resourceManager) {
        try {
            // Глобальная инвалидация кэша: сработает при смене профиля/режима/рел.паков
            invalidateSelectedResourcePackCache();
            clearGroupsRegistry();
            resetAllTunings();
            DEFAULTS_RESOURCE_STATE = null;

            JsonObject activeProfileJson = null;
            Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
            if (activeProfile != null && Files.isRegularFile(activeProfile)) {
                try (FileReader reader = new FileReader(activeProfile.toFile())) {
                    JsonElement el = GSON.fromJson(reader, JsonElement.class);
                    if (el != null && el.isJsonObject()) activeProfileJson = el.getAsJsonObject();
                }
            }

            Map<Identifier, String> compatResources = discoverCompatResourceIds(resourceManager);
            List<CompatResourceEntry> compatEntries = collectCompatResourceEntries(resourceManager, compatResources);
            Set<Identifier> compatIds = compatResources.keySet();
            Set<String> compatOptionIds = resolveMixCompatOptionIds(compatEntries);
            Data baseData = buildBaseDefaults(resourceManager, compatEntries);
            DEFAULTS_RESOURCE_STATE = copyData(baseData);
            if (baseData != null) {
                if (baseData.customGroups != null) {
                    for (CustomGroupDefinition g : baseData.customGroups) {
                        if (g != null && g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(copyData(baseData));
            }

            Data activeProfileData = parseData(activeProfileJson);
            if (activeProfileData != null) {
                if (activeProfileData.customGroups != null) {
                    for (CustomGroupDefinition g : activeProfileData.customGroups) {
                        if (g != null && g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(copyData(activeProfileData));
                saveData(activeProfileData);
            }

            MIX_COMPAT_OPTION_IDS = compatOptionIds;
            MIX_PUNCHY_OPTION_IDS = discoverPunchyOptionIds(resourceManager, compatIds);
            MIX_CATALOG = buildMixCatalog(resourceManager, discoverCompatProfilesFromResourcePacks(resourceManager));
            applyMixSelections();
            reapplyActiveProfileSpecificTransforms(activeProfileData);
            rememberBaseline();
            INITIAL_STATE = captureCurrent();

        } catch (Exception ignored) {
        }
    }

    /**
     * Быстрое применение базовых дефолтов без опроса Mix-совместимости.
     */
    public static void applyLoadedDefaultsOnly() {
        try {
            clearGroupsRegistry();
            resetAllTunings();
            if (DEFAULTS_RESOURCE_STATE != null) {
                Data defaults = copyData(DEFAULTS_RESOURCE_STATE);
                if (defaults != null && defaults.customGroups != null) {
                    for (CustomGroupDefinition g : defaults.customGroups) {
                        if (g != null && g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(defaults);
            }
            // Применяем выбор Mix (в том числе "disabled") даже в fast-path.
            applyMixSelections();
            rememberBaseline();
            INITIAL_STATE = captureCurrent();
        } catch (Exception ignored) {
        }
    }

    /**
     * Быстрое переключение профиля без полного resource-oriented reload.
     * Применяет только защищённые resource-defaults и активный JSON-профиль + Mix-selection.
     */
    public static boolean applyProfileFromFileLight(Path profileFile) {
        if (profileFile == null || !Files.isRegularFile(profileFile)) return false;
        try {
            applyLoadedDefaultsOnly();
            Data activeProfileData = readDataFile(profileFile);
            if (activeProfileData != null) {
                if (activeProfileData.customGroups != null) {
                    for (CustomGroupDefinition g : activeProfileData.customGroups) {
                        if (g != null && g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(copyData(activeProfileData));
                reapplyActiveProfileSpecificTransforms(activeProfileData);
            }
            rememberBaseline();
            INITIAL_STATE = captureCurrent();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Применяет только Mix совместимость поверх уже загруженных данных.
     */
    public static void applyMixSelectionsOnly() {
        try {
            applyMixSelections();
        } catch (Exception ignored) {
        }
    }

    private static JsonObject loadDefaultsJsonFromResource(ResourceManager resourceManager) {
        if (resourceManager == null) return null;
        try {
            Resource resource = resourceManager.getResourceOrThrow(DEFAULTS_ID);
            try (InputStream input = resource.open();
                 InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonElement el = GSON.fromJson(reader, JsonElement.class);
                if (el != null && el.isJsonObject()) return el.getAsJsonObject();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static Data buildBaseDefaults(ResourceManager resourceManager, List<CompatResourceEntry> compatEntries) {
        Data resourceDefaults = parseData(loadDefaultsJsonFromResource(resourceManager));
        Data mergedCompat = buildMergedCompatOverlay(compatEntries);
        return mergeData(copyData(resourceDefaults), copyData(mergedCompat));
    }

    private static boolean isPunchyDefaultPackId(String packId) {
        if (packId == null || packId.isBlank()) return false;
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        return "punchy".equals(normalized)
                || normalized.startsWith("punchy:")
                || normalized.endsWith(":punchy")
                || normalized.endsWith("/punchy")
                || normalized.endsWith("\\punchy")
                || "builtin/punchy".equals(normalized)
                || "builtin\\punchy".equals(normalized);
    }

    private static Data parseData(JsonObject json) {
        return json == null ? null : GSON.fromJson(json, Data.class);
    }

    private static JsonObject deepMergeJson(JsonObject base, JsonObject overlay) {
        if (base == null) return overlay == null ? null : overlay.deepCopy();
        JsonObject merged = base.deepCopy();
        if (overlay == null) return merged;

        for (Map.Entry<String, JsonElement> entry : overlay.entrySet()) {
            JsonElement overlayValue = entry.getValue();
            if (overlayValue == null || overlayValue.isJsonNull()) {
                merged.add(entry.getKey(), JsonNull.INSTANCE);
                continue;
            }

            JsonElement baseValue = merged.get(entry.getKey());
            if (baseValue != null && baseValue.isJsonObject() && overlayValue.isJsonObject()) {
                merged.add(entry.getKey(), deepMergeJson(baseValue.getAsJsonObject(), overlayValue.getAsJsonObject()));
            } else {
                merged.add(entry.getKey(), overlayValue.deepCopy());
            }
        }

        return merged;
    }

    private static PhysicsEntry resolvePhysicsEntry(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                final String name = element.getAsString();
                if (name == null || name.isBlank()) return null;
                PhysicsEntry entry = new PhysicsEntry();
                entry.name = name;
                return entry;
            }
            if (element.isJsonObject()) {
                PhysicsEntry entry = GSON.fromJson(element, PhysicsEntry.class);
                if (entry != null && entry.name != null && entry.name.isBlank()) {
                    entry.name = null;
                }
                return entry;
            }
            if (element.isJsonArray()) {
                // First element that resolves to a named entry wins.
                for (JsonElement entryElement : element.getAsJsonArray()) {
                    PhysicsEntry resolved = resolvePhysicsEntry(entryElement);
                    if (resolved != null && resolved.name != null && !resolved.name.isBlank()) {
                        return resolved;
                    }
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    private static ToolTuning.PhysicsMode resolvePhysicsMode(PhysicsEntry entry) {
        if (entry == null || entry.name == null || entry.name.isBlank()) {
            return null;
        }
        try {
            return ToolTuning.PhysicsMode.valueOf(entry.name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ToolTuning.PhysicsSettings resolvePhysicsSettings(PhysicsEntry entry) {
        if (entry == null) return null;
        ToolTuning.PhysicsSettings settings = new ToolTuning.PhysicsSettings();
        boolean hasValue = false;

        if (entry.limitDeg != null) {
            settings.limitDeg = entry.limitDeg;
            hasValue = true;
        }
        if (entry.limitDegUp != null) {
            settings.limitDegUp = entry.limitDegUp;
            hasValue = true;
        }
        if (entry.limitDegDown != null) {
            settings.limitDegDown = entry.limitDegDown;
            hasValue = true;
        }
        if (entry.force != null) {
            settings.force = entry.force;
            hasValue = true;
        }
        if (entry.speed != null) {
            settings.speed = entry.speed;
            hasValue = true;
        }
        if (entry.cameraSens != null) {
            settings.cameraSens = entry.cameraSens;
            hasValue = true;
        }
        if (entry.gravity != null) {
            settings.gravity = entry.gravity;
            hasValue = true;
        }
        if (entry.motionSens != null) {
            settings.motionSens = entry.motionSens;
            hasValue = true;
        }
        if (entry.invert != null) {
            settings.invert = entry.invert;
            hasValue = true;
        }
        if (entry.handSpace != null) {
            settings.handSpace = entry.handSpace;
            hasValue = true;
        }
        if (entry.enableCreaturePhysics != null) {
            settings.enableCreaturePhysics = entry.enableCreaturePhysics;
            hasValue = true;
        }

        return hasValue ? settings : null;
    }

    private static void applyData(Data data) {
        applyData(data, true);
    }

	private static void applyData(Data data, boolean resetRuntimeFlags) {
		if (data == null)
			return;
		if (data.item == null)
			data.item = new HashMap<>();
		expandPatternMatchingEntries(data);

		if (resetRuntimeFlags) {
			GROUP_RUNTIME_FLAGS.clear();
			SPECIFIC_RUNTIME_FLAGS.clear();
		}

		for (Map.Entry<String, GroupEntry> e : data.item.entrySet()) {
			String key = e.getKey();
			GroupEntry gconf = e.getValue();
			if (gconf == null)
				continue;

			List<String> itemIds = REGISTRY_CUSTOM_GROUPS.get(key);
			if (itemIds == null)
				continue;

			if (gconf.transforms == null && (gconf.right != null || gconf.left != null)) {
				gconf.transforms = new SideSet();
				gconf.transforms.right = gconf.right;
				gconf.transforms.left = gconf.left;
			}

			applyItemLevelFishingRodFlags(gconf.customAnimation, gconf.disableWalkOnWater, gconf.disableDryOut, gconf.disableSwiming);

			for (String itemId : itemIds) {
				Identifier id = Identifier.tryParse(itemId);
				if (id == null)
					continue;
				Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
				if (item == Items.AIR)
					continue;

				ItemStack dummyStack = new ItemStack(item);
				VanillaFirstPersonItemLayer.ToolKind resolvedKind = ToolKindResolver.resolveItemKind(dummyStack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);

				applySpecificRuntimeFlags(id, gconf.disableWalkOnWater, gconf.disableDryOut, gconf.disableSwiming);
				applyGroupRuntimeFlags(resolvedKind, gconf.disableWalkOnWater, gconf.disableDryOut, gconf.disableSwiming);

				ToolTuning.Profile pr = gconf.transforms != null && gconf.transforms.right != null
						? gconf.transforms.right.toTool() : null;
				ToolTuning.Profile pl = gconf.transforms != null && gconf.transforms.left != null
						? gconf.transforms.left.toTool() : null;

				PhysicsEntry pe = resolvePhysicsEntry(gconf.physics);
				ToolTuning.PhysicsMode physMode = resolvePhysicsMode(pe);
				ToolTuning.PhysicsSettings physSettings = resolvePhysicsSettings(pe);
				if (physMode != null) {
					if (pr != null) {
						pr.physicsMode = physMode;
						if (physSettings != null) pr.physicsSettings = physSettings.copy();
					}
					if (pl != null) {
						pl.physicsMode = physMode;
						if (physSettings != null) pl.physicsSettings = physSettings.copy();
					}
				}

				ToolTuning.applySpecific(
						id,
						resolvedKind,
						null,
						gconf.customAnimation,
						gconf.customItemAnimations,
						readCompatParticleEffects(gconf),
						gconf.betterCombat,
						pr,
						pl
				);

				if (physMode != null) {
					if (pr == null) {
						ToolTuning.Profile existing = ToolTuning.getSpecificProfile(id, resolvedKind, false);
						if (existing != null) {
							existing.physicsMode = physMode;
							if (physSettings != null) existing.physicsSettings = physSettings.copy();
						}
					}
					if (pl == null) {
						ToolTuning.Profile existing = ToolTuning.getSpecificProfile(id, resolvedKind, true);
						if (existing != null) {
							existing.physicsMode = physMode;
							if (physSettings != null) existing.physicsSettings = physSettings.copy();
						}
					}
				}

				if (gconf.armTransforms != null) {
					PlayerArmModelLayer.ToolKind armKind = ToolKindResolver.resolveArmKind(dummyStack, PlayerArmModelLayer.ToolKind.AXE);
					ArmToolTuning.Profile apr = gconf.armTransforms.right != null
							? deserializeSpecificArmProfileForRuntime(armKind, false, gconf.armTransforms.right.toArm()) : null;
					ArmToolTuning.Profile apl = gconf.armTransforms.left != null
							? deserializeSpecificArmProfileForRuntime(armKind, true, gconf.armTransforms.left.toArm()) : null;
					ArmToolTuning.applySpecific(id, armKind, apr, apl);
				}
			}
		}

		SideSet globalItem = resolveGlobalItem(data);
		if (globalItem != null) {
			if (globalItem.right != null)
				ToolTuning.applyGlobal(false, globalItem.right.toTool());
			if (globalItem.left != null)
				ToolTuning.applyGlobal(true, globalItem.left.toTool());
		}

		if (data.default_animations != null && !data.default_animations.isEmpty()) {
			List<BetterCombatEntry> defaultBetterCombat = extractDefaultBetterCombatFromDefaultAnimations(data.default_animations);
			List<CustomAnimationEntry> filteredAnimations = stripBetterCombatFromDefaultAnimations(data.default_animations);
			ToolTuning.setDefaultAnimations(filteredAnimations);
			ToolTuning.setDefaultBetterCombat(defaultBetterCombat);
		}

		// Apply per-group data (including custom_animation and physics)
		for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
			GroupEntry g = data.item.get(kind.name());
			if (g != null) {
				applyGroupRuntimeFlags(kind, g.disableWalkOnWater, g.disableDryOut, g.disableSwiming);
				// Fold top-level right/left into the canonical SideSet.
				if (g.transforms == null && (g.right != null || g.left != null)) {
					g.transforms = new SideSet();
					g.transforms.right = g.right;
					g.transforms.left = g.left;
				}
				if (g.customAnimation != null) {
					applyItemLevelFishingRodFlags(g.customAnimation, g.disableWalkOnWater, g.disableDryOut, g.disableSwiming);
					ToolTuning.applyGroupAnimation(kind, g.customAnimation);
				}
				if (g.customItemAnimations != null) {
					ToolTuning.applyGroupItemAnimation(kind, g.customItemAnimations);
				}
				List<String> groupParticles = readCompatParticleEffects(g);
				if (groupParticles != null) {
					ToolTuning.applyGroupParticleEmitters(kind, groupParticles);
				}
				if (g.betterCombat != null) {
					ToolTuning.applyGroupBetterCombat(kind, g.betterCombat);
				}

				SideSet gts = g.transforms;

				// Apply group-level physics to each side that doesn't already have
				// side-specific physics.
				PhysicsEntry pe = resolvePhysicsEntry(g.physics);
				ToolTuning.PhysicsMode groupPhysics = resolvePhysicsMode(pe);
				ToolTuning.PhysicsSettings groupPhysicsSettings = resolvePhysicsSettings(pe);
				Boolean groupDisableSprintLateralTilt = g.disableSprintLateralTilt;
				Boolean groupKeepTriggerArmTuning = g.keepTriggerArmTuning;
				Boolean groupKeepArmTuningRight = resolveSideKeepArmTuning(g.keepArmTuning, g.keepArmTuningR);
				Boolean groupKeepArmTuningLeft = resolveSideKeepArmTuning(g.keepArmTuning, g.keepArmTuningL);
				if (groupPhysics != null) {
					if (gts != null) {
						if (gts.right != null && (gts.right.physics == null || gts.right.physics.isBlank()))
							gts.right.physics = groupPhysics.name();
						if (gts.left != null && (gts.left.physics == null || gts.left.physics.isBlank()))
							gts.left.physics = groupPhysics.name();
					}
					if (gts == null || gts.right == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, false);
						if (p != null) {
							p.physicsMode = groupPhysics;
							if (groupPhysicsSettings != null) p.physicsSettings = groupPhysicsSettings.copy();
							ToolTuning.commitKind(kind, false);
						}
					}
					if (gts == null || gts.left == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, true);
						if (p != null) {
							p.physicsMode = groupPhysics;
							if (groupPhysicsSettings != null) p.physicsSettings = groupPhysicsSettings.copy();
							ToolTuning.commitKind(kind, true);
						}
					}
				}
				if (groupDisableSprintLateralTilt != null) {
					if (gts != null) {
						if (gts.right != null && gts.right.disableSprintLateralTilt == null)
							gts.right.disableSprintLateralTilt = groupDisableSprintLateralTilt;
						if (gts.left != null && gts.left.disableSprintLateralTilt == null)
							gts.left.disableSprintLateralTilt = groupDisableSprintLateralTilt;
					}
					if (gts == null || gts.right == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, false);
						if (p != null) {
							p.disableSprintLateralTilt = groupDisableSprintLateralTilt;
							ToolTuning.commitKind(kind, false);
						}
					}
					if (gts == null || gts.left == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, true);
						if (p != null) {
							p.disableSprintLateralTilt = groupDisableSprintLateralTilt;
							ToolTuning.commitKind(kind, true);
						}
					}
				}
				if (groupKeepArmTuningRight != null || groupKeepArmTuningLeft != null) {
					if (gts != null) {
						if (gts.right != null && gts.right.keepArmTuning == null && groupKeepArmTuningRight != null)
							gts.right.keepArmTuning = groupKeepArmTuningRight;
						if (gts.left != null && gts.left.keepArmTuning == null && groupKeepArmTuningLeft != null)
							gts.left.keepArmTuning = groupKeepArmTuningLeft;
					}
					if ((gts == null || gts.right == null) && groupKeepArmTuningRight != null) {
						ToolTuning.Profile p = ToolTuning.get(kind, false);
						if (p != null) {
							p.keepArmTuning = groupKeepArmTuningRight;
							ToolTuning.commitKind(kind, false);
						}
					}
					if ((gts == null || gts.left == null) && groupKeepArmTuningLeft != null) {
						ToolTuning.Profile p = ToolTuning.get(kind, true);
						if (p != null) {
							p.keepArmTuning = groupKeepArmTuningLeft;
							ToolTuning.commitKind(kind, true);
						}
					}
				}
				if (groupKeepTriggerArmTuning != null) {
					if (gts != null) {
						if (gts.right != null && gts.right.keepTriggerArmTuning == null)
							gts.right.keepTriggerArmTuning = groupKeepTriggerArmTuning;
						if (gts.left != null && gts.left.keepTriggerArmTuning == null)
							gts.left.keepTriggerArmTuning = groupKeepTriggerArmTuning;
					}
					if (gts == null || gts.right == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, false);
						if (p != null) {
							p.keepTriggerArmTuning = groupKeepTriggerArmTuning;
							ToolTuning.commitKind(kind, false);
						}
					}
					if (gts == null || gts.left == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, true);
						if (p != null) {
							p.keepTriggerArmTuning = groupKeepTriggerArmTuning;
							ToolTuning.commitKind(kind, true);
						}
					}
				}

				if (gts != null) {
					if (gts.right != null) {
						ToolTuning.Profile pr = gts.right.toTool();
						if (groupDisableSprintLateralTilt != null && gts.right.disableSprintLateralTilt == null) {
							pr.disableSprintLateralTilt = groupDisableSprintLateralTilt;
						}
						if (groupKeepArmTuningRight != null && gts.right.keepArmTuning == null) {
							pr.keepArmTuning = groupKeepArmTuningRight;
						}
						if (groupKeepTriggerArmTuning != null && gts.right.keepTriggerArmTuning == null) {
							pr.keepTriggerArmTuning = groupKeepTriggerArmTuning;
						}
						if (groupPhysics != null && (gts.right.physics == null || gts.right.physics.isBlank())) {
							pr.physicsMode = groupPhysics;
						}
						if (groupPhysicsSettings != null && groupPhysics != null && pr.physicsMode == groupPhysics) {
							pr.physicsSettings = groupPhysicsSettings.copy();
						}
						ToolTuning.apply(kind, false, pr);
						ToolTuning.markKindDetached(kind, false);
					}
					if (gts.left != null) {
						ToolTuning.Profile pl = gts.left.toTool();
						if (groupDisableSprintLateralTilt != null && gts.left.disableSprintLateralTilt == null) {
							pl.disableSprintLateralTilt = groupDisableSprintLateralTilt;
						}
						if (groupKeepArmTuningLeft != null && gts.left.keepArmTuning == null) {
							pl.keepArmTuning = groupKeepArmTuningLeft;
						}
						if (groupKeepTriggerArmTuning != null && gts.left.keepTriggerArmTuning == null) {
							pl.keepTriggerArmTuning = groupKeepTriggerArmTuning;
						}
						if (groupPhysics != null && (gts.left.physics == null || gts.left.physics.isBlank())) {
							pl.physicsMode = groupPhysics;
						}
						if (groupPhysicsSettings != null && groupPhysics != null && pl.physicsMode == groupPhysics) {
							pl.physicsSettings = groupPhysicsSettings.copy();
						}
						ToolTuning.apply(kind, true, pl);
						ToolTuning.markKindDetached(kind, true);
					}
				}

				// Apply group-level arm transforms (right/left)
				SideSet gas = g.armTransforms;
				if (gas != null) {
					PlayerArmModelLayer.ToolKind armKind = null;
					try {
						armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name());
					} catch (IllegalArgumentException ignored) {
					}
					if (armKind != null) {
						if (gas.right != null) {
							ArmToolTuning.apply(armKind, false,
									deserializeKindArmProfileForRuntime(false, gas.right.toArm()));
							ArmToolTuning.markKindDetached(armKind, false);
						}
						if (gas.left != null) {
							ArmToolTuning.apply(armKind, true,
									deserializeKindArmProfileForRuntime(true, gas.left.toArm()));
							ArmToolTuning.markKindDetached(armKind, true);
						}
					}
				}
			}
		}

		// Apply empty hand override
		if (data.emptyHand != null) {
			if (data.emptyHand.customAnimation != null) {
				ToolTuning.applyGroupAnimation(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND,
						data.emptyHand.customAnimation);
			}
			if (data.emptyHand.customItemAnimations != null) {
				ToolTuning.applyGroupItemAnimation(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND,
						data.emptyHand.customItemAnimations);
			}
			if (data.emptyHand.betterCombat != null) {
				ToolTuning.applyGroupBetterCombat(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND,
						data.emptyHand.betterCombat);
			}

			if (data.emptyHand.transforms != null || data.emptyHand.physics != null) {
				VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
				SideSet gs = data.emptyHand.transforms;

				// Apply physics
				PhysicsEntry pe = resolvePhysicsEntry(data.emptyHand.physics);
				ToolTuning.PhysicsMode groupPhysics = resolvePhysicsMode(pe);
				ToolTuning.PhysicsSettings groupPhysicsSettings = resolvePhysicsSettings(pe);
				Boolean groupDisableSprintLateralTilt = data.emptyHand.disableSprintLateralTilt;
				Boolean groupKeepTriggerArmTuning = data.emptyHand.keepTriggerArmTuning;
				Boolean groupKeepArmTuningRight = resolveSideKeepArmTuning(data.emptyHand.keepArmTuning, data.emptyHand.keepArmTuningR);
				Boolean groupKeepArmTuningLeft = resolveSideKeepArmTuning(data.emptyHand.keepArmTuning, data.emptyHand.keepArmTuningL);
				if (groupPhysics != null) {
					if (gs != null) {
						if (gs.right != null && (gs.right.physics == null || gs.right.physics.isBlank()))
							gs.right.physics = groupPhysics.name();
						if (gs.left != null && (gs.left.physics == null || gs.left.physics.isBlank()))
							gs.left.physics = groupPhysics.name();
					}
					if (gs == null || gs.right == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, false);
						if (p != null) {
							p.physicsMode = groupPhysics;
							if (groupPhysicsSettings != null) p.physicsSettings = groupPhysicsSettings.copy();
							ToolTuning.commitKind(kind, false);
						}
					}
					if (gs == null || gs.left == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, true);
						if (p != null) {
							p.physicsMode = groupPhysics;
							if (groupPhysicsSettings != null) p.physicsSettings = groupPhysicsSettings.copy();
							ToolTuning.commitKind(kind, true);
						}
					}
				}
				if (groupDisableSprintLateralTilt != null) {
					if (gs != null) {
						if (gs.right != null && gs.right.disableSprintLateralTilt == null)
							gs.right.disableSprintLateralTilt = groupDisableSprintLateralTilt;
						if (gs.left != null && gs.left.disableSprintLateralTilt == null)
							gs.left.disableSprintLateralTilt = groupDisableSprintLateralTilt;
					}
					if (gs == null || gs.right == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, false);
						if (p != null) {
							p.disableSprintLateralTilt = groupDisableSprintLateralTilt;
							ToolTuning.commitKind(kind, false);
						}
					}
					if (gs == null || gs.left == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, true);
						if (p != null) {
							p.disableSprintLateralTilt = groupDisableSprintLateralTilt;
							ToolTuning.commitKind(kind, true);
						}
					}
				}
				if (groupKeepArmTuningRight != null || groupKeepArmTuningLeft != null) {
					if (gs != null) {
						if (gs.right != null && gs.right.keepArmTuning == null && groupKeepArmTuningRight != null)
							gs.right.keepArmTuning = groupKeepArmTuningRight;
						if (gs.left != null && gs.left.keepArmTuning == null && groupKeepArmTuningLeft != null)
							gs.left.keepArmTuning = groupKeepArmTuningLeft;
					}
					if ((gs == null || gs.right == null) && groupKeepArmTuningRight != null) {
						ToolTuning.Profile p = ToolTuning.get(kind, false);
						if (p != null) {
							p.keepArmTuning = groupKeepArmTuningRight;
							ToolTuning.commitKind(kind, false);
						}
					}
					if ((gs == null || gs.left == null) && groupKeepArmTuningLeft != null) {
						ToolTuning.Profile p = ToolTuning.get(kind, true);
						if (p != null) {
							p.keepArmTuning = groupKeepArmTuningLeft;
							ToolTuning.commitKind(kind, true);
						}
					}
				}
				if (groupKeepTriggerArmTuning != null) {
					if (gs != null) {
						if (gs.right != null && gs.right.keepTriggerArmTuning == null)
							gs.right.keepTriggerArmTuning = groupKeepTriggerArmTuning;
						if (gs.left != null && gs.left.keepTriggerArmTuning == null)
							gs.left.keepTriggerArmTuning = groupKeepTriggerArmTuning;
					}
					if (gs == null || gs.right == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, false);
						if (p != null) {
							p.keepTriggerArmTuning = groupKeepTriggerArmTuning;
							ToolTuning.commitKind(kind, false);
						}
					}
					if (gs == null || gs.left == null) {
						ToolTuning.Profile p = ToolTuning.get(kind, true);
						if (p != null) {
							p.keepTriggerArmTuning = groupKeepTriggerArmTuning;
							ToolTuning.commitKind(kind, true);
						}
					}
				}

				if (gs != null) {
					if (gs.right != null) {
						ToolTuning.Profile pr = gs.right.toTool();
						if (groupDisableSprintLateralTilt != null && gs.right.disableSprintLateralTilt == null) {
							pr.disableSprintLateralTilt = groupDisableSprintLateralTilt;
						}
						if (groupKeepArmTuningRight != null && gs.right.keepArmTuning == null) {
							pr.keepArmTuning = groupKeepArmTuningRight;
						}
						if (groupKeepTriggerArmTuning != null && gs.right.keepTriggerArmTuning == null) {
							pr.keepTriggerArmTuning = groupKeepTriggerArmTuning;
						}
						if (groupPhysics != null && (gs.right.physics == null || gs.right.physics.isBlank())) {
							pr.physicsMode = groupPhysics;
						}
						if (groupPhysicsSettings != null && groupPhysics != null && pr.physicsMode == groupPhysics) {
							pr.physicsSettings = groupPhysicsSettings.copy();
						}
						ToolTuning.apply(kind, false, pr);
						ToolTuning.markKindDetached(kind, false);
					}
					if (gs.left != null) {
						ToolTuning.Profile pl = gs.left.toTool();
						if (groupDisableSprintLateralTilt != null && gs.left.disableSprintLateralTilt == null) {
							pl.disableSprintLateralTilt = groupDisableSprintLateralTilt;
						}
						if (groupKeepArmTuningLeft != null && gs.left.keepArmTuning == null) {
							pl.keepArmTuning = groupKeepArmTuningLeft;
						}
						if (groupKeepTriggerArmTuning != null && gs.left.keepTriggerArmTuning == null) {
							pl.keepTriggerArmTuning = groupKeepTriggerArmTuning;
						}
						if (groupPhysics != null && (gs.left.physics == null || gs.left.physics.isBlank())) {
							pl.physicsMode = groupPhysics;
						}
						if (groupPhysicsSettings != null && groupPhysics != null && pl.physicsMode == groupPhysics) {
							pl.physicsSettings = groupPhysicsSettings.copy();
						}
						ToolTuning.apply(kind, true, pl);
						ToolTuning.markKindDetached(kind, true);
					}
				}
			}

			if (data.emptyHand.armTransforms != null) {
				SideSet gas = data.emptyHand.armTransforms;
				PlayerArmModelLayer.ToolKind armKind = PlayerArmModelLayer.ToolKind.EMPTY_HAND;
				if (gas.right != null) {
					ArmToolTuning.apply(armKind, false,
							deserializeKindArmProfileForRuntime(false, gas.right.toArm()));
					ArmToolTuning.markKindDetached(armKind, false);
				}
				if (gas.left != null) {
					ArmToolTuning.apply(armKind, true,
							deserializeKindArmProfileForRuntime(true, gas.left.toArm()));
					ArmToolTuning.markKindDetached(armKind, true);
				}
			}
		}

		SideSet globalArm = resolveGlobalArm(data);
		if (globalArm != null) {
			if (globalArm.right != null)
				ArmToolTuning.applyGlobal(false, globalArm.right.toArm());
			if (globalArm.left != null)
				ArmToolTuning.applyGlobal(true, globalArm.left.toArm());
			// Reset global arm mesh tuning once global arm transforms are applied.
			ArmMeshTuning.resetGlobal(false);
			ArmMeshTuning.resetGlobal(true);
		}

		if (data.armMesh != null) {
			SideSet g = data.armMesh.get("global");
			if (g != null) {
				if (g.right != null)
					ArmMeshTuning.applyGlobal(false, g.right.toArmMesh());
				if (g.left != null)
					ArmMeshTuning.applyGlobal(true, g.left.toArmMesh());
			}
		}

		if (data.chestProxy != null) {
			applyChestProxy(data.chestProxy);
		}
		if (data.fluidProxy != null) {
			applyFluidProxy(data.fluidProxy);
		}
		if (data.enchantParticleProxy != null) {
			applyEnchantParticleProxy(data.enchantParticleProxy);
		}
		if (data.paddleProxy != null) {
			applyPaddleProxy(data.paddleProxy);
		}
		if (data.fishingLineProxy != null) {
			applyFishingLineProxy(data.fishingLineProxy);
		}

		// Apply item-specific entries (highest priority)
		if (data.itemSpecific != null) {
			for (Map.Entry<String, SpecificEntry> e : data.itemSpecific.entrySet()) {
				if (e == null || e.getValue() == null)
					continue;
				Identifier id = resolveSpecificItemId(e.getKey());
				if (id == null)
					continue;

				VanillaFirstPersonItemLayer.ToolKind kind = null;
				if (e.getValue().kind != null) {
					try {
						kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(e.getValue().kind);
					} catch (IllegalArgumentException ignored) {
					}
				}
				if (kind == null) {
					Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
					if (item != Items.AIR) {
						ItemStack dummyStack = new ItemStack(item);
						kind = ToolKindResolver.resolveItemKind(dummyStack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
					}
				}

				SideSet sts = e.getValue().transforms;
				ToolTuning.Profile pr = sts != null && sts.right != null ? sts.right.toTool() : null;
				ToolTuning.Profile pl = sts != null && sts.left != null ? sts.left.toTool() : null;
				Boolean specificDisableSprintLateralTilt = e.getValue().disableSprintLateralTilt;
				Boolean specificKeepTriggerArmTuning = e.getValue().keepTriggerArmTuning;
				Boolean specificKeepArmTuningRight = resolveSideKeepArmTuning(e.getValue().keepArmTuning, e.getValue().keepArmTuningR);
				Boolean specificKeepArmTuningLeft = resolveSideKeepArmTuning(e.getValue().keepArmTuning, e.getValue().keepArmTuningL);
				if (specificDisableSprintLateralTilt != null) {
					if (sts != null) {
						if (sts.right != null && sts.right.disableSprintLateralTilt == null && pr != null) {
							pr.disableSprintLateralTilt = specificDisableSprintLateralTilt;
						}
						if (sts.left != null && sts.left.disableSprintLateralTilt == null && pl != null) {
							pl.disableSprintLateralTilt = specificDisableSprintLateralTilt;
						}
					}
					if ((sts == null || sts.right == null) && kind != null) {
						ToolTuning.Profile p = ToolTuning.getSpecificProfile(id, kind, false);
						if (p != null)
							p.disableSprintLateralTilt = specificDisableSprintLateralTilt;
					}
					if ((sts == null || sts.left == null) && kind != null) {
						ToolTuning.Profile p = ToolTuning.getSpecificProfile(id, kind, true);
						if (p != null)
							p.disableSprintLateralTilt = specificDisableSprintLateralTilt;
					}
				}
				if (specificKeepArmTuningRight != null || specificKeepArmTuningLeft != null) {
					if (sts != null) {
						if (sts.right != null && sts.right.keepArmTuning == null && pr != null && specificKeepArmTuningRight != null) {
							pr.keepArmTuning = specificKeepArmTuningRight;
						}
						if (sts.left != null && sts.left.keepArmTuning == null && pl != null && specificKeepArmTuningLeft != null) {
							pl.keepArmTuning = specificKeepArmTuningLeft;
						}
					}
					if ((sts == null || sts.right == null) && specificKeepArmTuningRight != null && kind != null) {
						ToolTuning.Profile p = ToolTuning.getSpecificProfile(id, kind, false);
						if (p != null)
							p.keepArmTuning = specificKeepArmTuningRight;
					}
					if ((sts == null || sts.left == null) && specificKeepArmTuningLeft != null && kind != null) {
						ToolTuning.Profile p = ToolTuning.getSpecificProfile(id, kind, true);
						if (p != null)
							p.keepArmTuning = specificKeepArmTuningLeft;
					}
				}
				if (specificKeepTriggerArmTuning != null) {
					if (sts != null) {
						if (sts.right != null && sts.right.keepTriggerArmTuning == null && pr != null)
							pr.keepTriggerArmTuning = specificKeepTriggerArmTuning;
						if (sts.left != null && sts.left.keepTriggerArmTuning == null && pl != null)
							pl.keepTriggerArmTuning = specificKeepTriggerArmTuning;
					}
					if ((sts == null || sts.right == null) && kind != null) {
						ToolTuning.Profile p = ToolTuning.getSpecificProfile(id, kind, false);
						if (p != null)
							p.keepTriggerArmTuning = specificKeepTriggerArmTuning;
					}
					if ((sts == null || sts.left == null) && kind != null) {
						ToolTuning.Profile p = ToolTuning.getSpecificProfile(id, kind, true);
						if (p != null)
							p.keepTriggerArmTuning = specificKeepTriggerArmTuning;
					}
				}
				PhysicsEntry pe = resolvePhysicsEntry(e.getValue().physics);
				ToolTuning.PhysicsMode specificPhysics = resolvePhysicsMode(pe);
				ToolTuning.PhysicsSettings specificPhysicsSettings = resolvePhysicsSettings(pe);
				if (specificPhysics != null) {
					if (pr != null && (sts.right == null || sts.right.physics == null))
						pr.physicsMode = specificPhysics;
					if (pl != null && (sts.left == null || sts.left.physics == null))
						pl.physicsMode = specificPhysics;
					if (kind != null) {
						if (sts == null || sts.right == null) {
							ToolTuning.Profile p = ToolTuning.getSpecificProfile(id, kind, false);
							if (p != null) {
								p.physicsMode = specificPhysics;
								if (specificPhysicsSettings != null) p.physicsSettings = specificPhysicsSettings.copy();
							}
						}
						if (sts == null || sts.left == null) {
							ToolTuning.Profile p = ToolTuning.getSpecificProfile(id, kind, true);
							if (p != null) {
								p.physicsMode = specificPhysics;
								if (specificPhysicsSettings != null) p.physicsSettings = specificPhysicsSettings.copy();
							}
						}
					}
				}
				if (specificPhysicsSettings != null && specificPhysics != null) {
					if (pr != null && pr.physicsMode == specificPhysics)
						pr.physicsSettings = specificPhysicsSettings.copy();
					if (pl != null && pl.physicsMode == specificPhysics)
						pl.physicsSettings = specificPhysicsSettings.copy();
				}
				if (kind != null) {
					applySpecificRuntimeFlags(id, e.getValue().disableWalkOnWater,
							e.getValue().disableDryOut, e.getValue().disableSwiming);
					applyGroupRuntimeFlags(kind, e.getValue().disableWalkOnWater,
							e.getValue().disableDryOut, e.getValue().disableSwiming);
					applyItemLevelFishingRodFlags(e.getValue().customAnimation, e.getValue().disableWalkOnWater, e.getValue().disableDryOut, e.getValue().disableSwiming);
					ToolTuning.applySpecific(
							id,
							e.getValue().customModelData,
							kind,
							e.getValue().renamed,
							e.getValue().model,
							e.getValue().customAnimation,
							e.getValue().customItemAnimations,
							readCompatParticleEffects(e.getValue()),
							e.getValue().betterCombat,
							e.getValue().bonePhysics,
							pr,
							pl
					);
					ToolTuning.setSpecificEnchantmentParticleVariants(
							id,
							e.getValue().customModelData,
							e.getValue().renamed,
							toRuntimeEnchantmentParticleVariants(e.getValue())
					);
				}

				SideSet gas = e.getValue().armTransforms;
				if (gas != null) {
					PlayerArmModelLayer.ToolKind armKind = null;
					if (e.getValue().armKind != null) {
						try {
							armKind = PlayerArmModelLayer.ToolKind.valueOf(e.getValue().armKind);
						} catch (IllegalArgumentException ignored) {
						}
					}
					if (armKind == null && e.getValue().kind != null) {
						try {
							armKind = PlayerArmModelLayer.ToolKind.valueOf(e.getValue().kind);
						} catch (IllegalArgumentException ignored) {
							armKind = PlayerArmModelLayer.ToolKind.AXE;
						}
					}
					if (armKind == null) {
						armKind = PlayerArmModelLayer.ToolKind.AXE;
					}

					ArmToolTuning.Profile apr = gas.right != null
							? deserializeSpecificArmProfileFromSource(armKind, false, gas.right.toArm())
							: null;
					ArmToolTuning.Profile apl = gas.left != null
							? deserializeSpecificArmProfileFromSource(armKind, true, gas.left.toArm())
							: null;
					ArmToolTuning.applySpecific(id, armKind, apr, apl);
				}
			}
		}

		ToolTuning.refreshAll();
	}

    private static void expandPatternMatchingEntries(Data data) {
        if (data == null || data.item == null || data.item.isEmpty()) return;
        if (data.itemSpecific == null) data.itemSpecific = new LinkedHashMap<>();

        List<Map.Entry<String, GroupEntry>> patterns = new ArrayList<>();
        for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
            GroupEntry group = entry.getValue();
            if (group == null) continue;
            if (group.patternMatching == null || group.patternMatching.isBlank()) continue;
            patterns.add(entry);
        }

        patterns.sort(Comparator
                .comparingInt((Map.Entry<String, GroupEntry> e) -> e.getValue().patternMatching.trim().length()).reversed()
                .thenComparing(Map.Entry::getKey, String.CASE_INSENSITIVE_ORDER));

        for (Map.Entry<String, GroupEntry> patternEntry : patterns) {
            String pattern = patternEntry.getValue().patternMatching.trim().toLowerCase(java.util.Locale.ROOT);
            VanillaFirstPersonItemLayer.ToolKind kind = resolvePatternKind(patternEntry.getKey());
            for (Item item : BuiltInRegistries.ITEM) {
                Identifier itemId = BuiltInRegistries.ITEM.getKey(item);
                if (itemId == null || item == null) continue;
                if (!patternMatchesItem(pattern, itemId, item)) continue;
                String itemKey = itemId.toString();
                if (data.itemSpecific.containsKey(itemKey)) continue; // Specific entries take precedence.
                data.itemSpecific.put(itemKey, patternEntryToSpecific(patternEntry.getValue(), kind));
            }
        }
    }

    private static VanillaFirstPersonItemLayer.ToolKind resolvePatternKind(String key) {
        if (key != null) {
            try {
                return VanillaFirstPersonItemLayer.ToolKind.valueOf(key.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
    }

    private static boolean patternMatchesItem(String pattern, Identifier itemId, Item item) {
        if (pattern == null || pattern.isBlank() || itemId == null || item == null) return false;
        String id = itemId.toString().toLowerCase(java.util.Locale.ROOT);
        String path = itemId.getPath().toLowerCase(java.util.Locale.ROOT);
        String translationKey = item.getDescriptionId().toLowerCase(java.util.Locale.ROOT);
        String displayName = new ItemStack(item).getHoverName().getString().toLowerCase(java.util.Locale.ROOT);
        return id.contains(pattern)
                || path.contains(pattern)
                || translationKey.contains(pattern)
                || displayName.contains(pattern);
    }

    private static SpecificEntry patternEntryToSpecific(GroupEntry group, VanillaFirstPersonItemLayer.ToolKind kind) {
        SpecificEntry specific = new SpecificEntry();
        specific.kind = kind == null ? null : kind.name();
        specific.physics = group.physics;
        specific.disableSprintLateralTilt = group.disableSprintLateralTilt;
        specific.keepArmTuning = group.keepArmTuning;
        specific.keepTriggerArmTuning = group.keepTriggerArmTuning;
        specific.keepArmTuningL = group.keepArmTuningL;
        specific.keepArmTuningR = group.keepArmTuningR;
        specific.transforms = group.transforms;
        specific.armTransforms = group.armTransforms;
        specific.customAnimation = group.customAnimation;
        specific.customItemAnimations = group.customItemAnimations;
        specific.disableWalkOnWater = group.disableWalkOnWater;
        specific.disableDryOut = group.disableDryOut;
        specific.disableSwiming = group.disableSwiming;
        specific.particleEmitters = group.particleEmitters;
        specific.particle = group.particle;
        specific.particles = group.particles;
        specific.particleEffects = group.particleEffects;
        specific.particleEmission = group.particleEmission;
        specific.betterCombat = group.betterCombat;
        return specific;
    }

    private static void applyChestProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            ChestProxyTuning.Kind kind = parseChestProxyKind(entry.getKey());
            if (kind == null) continue;
            ChestProxyTuning.Profile profile = entry.getValue().toChestProxy();
            ChestProxyTuning.apply(kind, profile);
        }
    }

    private static void applyFluidProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            FluidProxyTuning.Kind kind = parseFluidProxyKind(entry.getKey());
            if (kind == null) continue;
            FluidProxyTuning.Profile profile = entry.getValue().toFluidProxy();
            FluidProxyTuning.apply(kind, profile);
        }
    }

    private static void applyEnchantParticleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            EnchantParticleProxySide side = parseEnchantParticleProxySide(entry.getKey());
            EnchantParticleProxyTuning.Kind kind = parseEnchantParticleProxyKind(entry.getKey());
            if (kind == null) continue;
            EnchantParticleProxyTuning.Profile profile = entry.getValue().toEnchantParticleProxy();
            if (side == EnchantParticleProxySide.LEFT) {
                EnchantParticleProxyTuning.apply(kind, true, profile);
            } else if (side == EnchantParticleProxySide.RIGHT) {
                EnchantParticleProxyTuning.apply(kind, false, profile);
            } else {
                EnchantParticleProxyTuning.apply(kind, false, profile);
                EnchantParticleProxyTuning.apply(kind, true, profile);
            }
        }
    }

    private static void applyPaddleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            PaddleProxySide side = parsePaddleProxySide(entry.getKey());
            PaddleProxyTuning.Kind kind = parsePaddleProxyKind(entry.getKey());
            if (kind == null) continue;
            PaddleProxyTuning.Profile profile = entry.getValue().toPaddleProxy();
            if (side == PaddleProxySide.LEFT) {
                PaddleProxyTuning.apply(kind, true, profile);
            } else if (side == PaddleProxySide.RIGHT) {
                PaddleProxyTuning.apply(kind, false, profile);
            } else {
                PaddleProxyTuning.apply(kind, false, profile);
                PaddleProxyTuning.apply(kind, true, profile);
            }
        }
    }

    private static void applyFishingLineProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            FishingLineProxySide side = parseFishingLineProxySide(entry.getKey());
            FishingLineProxyTuning.Kind kind = parseFishingLineProxyKind(entry.getKey());
            if (kind == null) continue;
            FishingLineProxyTuning.Profile profile = entry.getValue().toFishingLineProxy();
            if (side == FishingLineProxySide.LEFT) {
                FishingLineProxyTuning.apply(kind, true, profile);
            } else if (side == FishingLineProxySide.RIGHT) {
                FishingLineProxyTuning.apply(kind, false, profile);
            } else {
                FishingLineProxyTuning.apply(kind, false, profile);
                FishingLineProxyTuning.apply(kind, true, profile);
            }
        }
    }

    private static Map<String, Pose> captureChestProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.Profile profile = ChestProxyTuning.get(kind);
            if (profile == null) continue;
            out.put(kind.name().toLowerCase(java.util.Locale.ROOT), Pose.fromChestProxy(profile));
        }
        return out;
    }

    private static Map<String, Pose> captureFluidProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.Profile profile = FluidProxyTuning.get(kind);
            if (profile == null) continue;
            out.put(kind.name().toLowerCase(java.util.Locale.ROOT), Pose.fromFluidProxy(profile));
        }
        return out;
    }

    private static Map<String, Pose> captureEnchantParticleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.Profile right = EnchantParticleProxyTuning.get(kind, false);
            EnchantParticleProxyTuning.Profile left = EnchantParticleProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_right", Pose.fromEnchantParticleProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_left", Pose.fromEnchantParticleProxy(left));
        }
        return out;
    }

    private static Map<String, Pose> capturePaddleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.Profile right = PaddleProxyTuning.get(kind, false);
            PaddleProxyTuning.Profile left = PaddleProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_right", Pose.fromPaddleProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_left", Pose.fromPaddleProxy(left));
        }
        return out;
    }

    private static Map<String, Pose> captureFishingLineProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.Profile right = FishingLineProxyTuning.get(kind, false);
            FishingLineProxyTuning.Profile left = FishingLineProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_right", Pose.fromFishingLineProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_left", Pose.fromFishingLineProxy(left));
        }
        return out;
    }

    private static ChestProxyTuning.Kind parseChestProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        return switch (key) {
            case "boat" -> ChestProxyTuning.Kind.BOAT;
            case "raft" -> ChestProxyTuning.Kind.RAFT;
            case "minecart" -> ChestProxyTuning.Kind.MINECART;
            default -> null;
        };
    }

    private static FluidProxyTuning.Kind parseFluidProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        return switch (key) {
            case "water" -> FluidProxyTuning.Kind.WATER;
            case "lava" -> FluidProxyTuning.Kind.LAVA;
            case "milk" -> FluidProxyTuning.Kind.MILK;
            default -> null;
        };
    }

    private static EnchantParticleProxyTuning.Kind parseEnchantParticleProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "book" -> EnchantParticleProxyTuning.Kind.BOOK;
            default -> null;
        };
    }

    private static PaddleProxyTuning.Kind parsePaddleProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "boat" -> PaddleProxyTuning.Kind.BOAT;
            case "raft" -> PaddleProxyTuning.Kind.RAFT;
            default -> null;
        };
    }

    private static FishingLineProxyTuning.Kind parseFishingLineProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "rod", "fishing_rod" -> FishingLineProxyTuning.Kind.ROD;
            default -> null;
        };
    }

    private enum PaddleProxySide {
        LEFT, RIGHT, BOTH
    }

    private static PaddleProxySide parsePaddleProxySide(String raw) {
        if (raw == null) return PaddleProxySide.BOTH;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_left")) return PaddleProxySide.LEFT;
        if (key.endsWith("_right")) return PaddleProxySide.RIGHT;
        return PaddleProxySide.BOTH;
    }

    private enum FishingLineProxySide {
        LEFT, RIGHT, BOTH
    }

    private static FishingLineProxySide parseFishingLineProxySide(String raw) {
        if (raw == null) return FishingLineProxySide.BOTH;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_left")) return FishingLineProxySide.LEFT;
        if (key.endsWith("_right")) return FishingLineProxySide.RIGHT;
        return FishingLineProxySide.BOTH;
    }

    private enum EnchantParticleProxySide {
        LEFT, RIGHT, BOTH
    }

    private static EnchantParticleProxySide parseEnchantParticleProxySide(String raw) {
        if (raw == null) return EnchantParticleProxySide.BOTH;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_left")) return EnchantParticleProxySide.LEFT;
        if (key.endsWith("_right")) return EnchantParticleProxySide.RIGHT;
        return EnchantParticleProxySide.BOTH;
    }

    public static void saveCurrent() {
        try {
            Data data = captureCurrent();

            // Session helper contains only the changes since the initial state.
            if (INITIAL_STATE != null) {
                Data sessionDelta = computeDelta(INITIAL_STATE, data);
                sessionDelta.globalItem = null;
                sessionDelta.globalArm = null;
                sessionDelta.armMesh = null;
                saveHelperData(sessionDelta);
            }

            String compatTarget = Punchy.ACTIVE_COMPAT_EDIT_TARGET;
            if (compatTarget == null || compatTarget.isBlank()) {
                Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
                if (activeProfile != null) {
                    saveCurrentProfileDeltaToFile(activeProfile);
                } else {
                    // Fallback when no profile file is available.
                    Data toSave = INITIAL_STATE != null ? computeDelta(INITIAL_STATE, data) : data;
                    saveData(toSave);
                }
                BASELINE_STATE = data;
            } else {
                // Compat mode saves the delta against the baseline.
                Data toSave = BASELINE_STATE != null ? computeDelta(BASELINE_STATE, data) : data;
                saveCompatData(compatTarget, toSave);
            }
        } catch (Exception ignore) {
        }
    }

    public static boolean saveCurrentDeltaToFile(Path targetFile) {
        if (targetFile == null) return false;
        try {
            Data current = captureCurrent();
            Data toSave = BASELINE_STATE != null ? computeDelta(BASELINE_STATE, current) : current;
            if (toSave == null) toSave = new Data();
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            try (FileWriter writer = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, writer);
            }
            INITIAL_STATE = copyData(current);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean saveCurrentProfileDeltaToFile(Path targetFile) {
        if (targetFile == null) return false;
        try {
            Data current = captureCurrent();
            Data toSave = buildProfileSaveData(targetFile, current);
            if (toSave == null) toSave = new Data();
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            try (FileWriter writer = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, writer);
            }
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static Data buildProfileSaveData(Path targetFile, Data current) {
        Data sessionDelta = INITIAL_STATE != null ? computeDelta(INITIAL_STATE, current) : copyData(current);
        if (sessionDelta == null) sessionDelta = new Data();

        Data mergedProfile = mergeData(readDataFile(targetFile), copyData(sessionDelta));
        if (mergedProfile == null) mergedProfile = new Data();

        // Without a defaults resource, the merged profile is stored as is.
        if (DEFAULTS_RESOURCE_STATE == null) {
            pruneEmptyCollections(mergedProfile);
            return mergedProfile;
        }

        Data effective = mergeData(copyData(DEFAULTS_RESOURCE_STATE), copyData(mergedProfile));
        Data canonical = computeDelta(DEFAULTS_RESOURCE_STATE, effective);
        if (canonical == null) canonical = new Data();

        // Item-specific entries of the merged profile are kept whole rather than diffed.
        if (mergedProfile.itemSpecific != null && !mergedProfile.itemSpecific.isEmpty()) {
            canonical.itemSpecific = copySpecificMapForProfile(mergedProfile.itemSpecific);
        }

        pruneEmptyCollections(canonical);
        return canonical;
    }

    private static Map<String, SpecificEntry> copySpecificMapForProfile(Map<String, SpecificEntry> source) {
        if (source == null || source.isEmpty()) return null;
        Map<String, SpecificEntry> copy = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> entry : source.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            copy.put(entry.getKey(), copySpecificEntryForProfile(entry.getValue()));
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Data readDataFile(Path file) {
        if (file == null || !Files.isRegularFile(file)) return null;
        try (FileReader reader = new FileReader(file.toFile())) {
            return GSON.fromJson(reader, Data.class);
        } catch (Exception ignore) {
            return null;
        }
    }

    private static void applyMixSelectionsFromActiveProfile(JsonObject activeProfileJson) {
    }

    private static void persistMixSelectionsToActiveProfile() {
    }

    private static JsonObject readJsonObjectFile(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try (FileReader reader = new FileReader(file.toFile())) {
            JsonElement element = GSON.fromJson(reader, JsonElement.class);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void injectMixSelectionsIntoProfileJson(JsonObject root, PunchyConfig.Data snapshot) {
        if (root == null) {
            return;
        }
        if (snapshot == null) {
            root.remove("animationPackSelections");
            root.remove("animationPackTypeSelections");
            root.remove("mixSpecificForceOverride");
            return;
        }
        writeStringMap(root, "animationPackSelections", snapshot.animationPackSelections);
        writeStringMap(root, "animationPackTypeSelections", snapshot.animationPackTypeSelections);
        writeBooleanMap(root, "mixSpecificForceOverride", snapshot.mixSpecificForceOverride);
    }

    private static LinkedHashMap<String, String> readStringMap(JsonObject root, String key) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (root == null || key == null || !root.has(key) || !root.get(key).isJsonObject()) {
            return result;
        }
        JsonObject obj = root.getAsJsonObject(key);
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().isJsonNull()) {
                continue;
            }
            try {
                String value = entry.getValue().getAsString();
                if (value != null && !value.isBlank()) {
                    result.put(entry.getKey(), value);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private static LinkedHashMap<String, Boolean> readBooleanMap(JsonObject root, String key) {
        LinkedHashMap<String, Boolean> result = new LinkedHashMap<>();
        if (root == null || key == null || !root.has(key) || !root.get(key).isJsonObject()) {
            return result;
        }
        JsonObject obj = root.getAsJsonObject(key);
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().isJsonNull()) {
                continue;
            }
            try {
                result.put(entry.getKey(), entry.getValue().getAsBoolean());
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private static void writeStringMap(JsonObject root, String key, Map<String, String> values) {
        if (root == null || key == null) {
            return;
        }
        if (values == null || values.isEmpty()) {
            root.remove(key);
            return;
        }
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().isBlank()) {
                continue;
            }
            obj.addProperty(entry.getKey(), entry.getValue());
        }
        if (obj.size() == 0) {
            root.remove(key);
        } else {
            root.add(key, obj);
        }
    }

    private static void writeBooleanMap(JsonObject root, String key, Map<String, Boolean> values) {
        if (root == null || key == null) {
            return;
        }
        if (values == null || values.isEmpty()) {
            root.remove(key);
            return;
        }
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, Boolean> entry : values.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            obj.addProperty(entry.getKey(), entry.getValue());
        }
        if (obj.size() == 0) {
            root.remove(key);
        } else {
            root.add(key, obj);
        }
    }

    public static boolean exportTuningHelperDevAndOpen() {
        try {
            Path exportDir = getConfigDirectory().resolve("punchy").resolve("dev_tuning_helper");
            Files.createDirectories(exportDir);
            Path target = exportDir.resolve("tuning_helper_dev.json");
            if (!saveCurrentDeltaToFile(target)) {
                return false;
            }
            Util.getPlatform().openPath(exportDir);
            return true;
        } catch (Exception ignored) {}
        // Fall back to the AWT desktop when the platform opener fails
        try {
            Path exportDir = getConfigDirectory().resolve("punchy").resolve("dev_tuning_helper");
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop.getDesktop().open(exportDir.toFile());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void saveHelperData(Data data) {
        Path configDir = getConfigDirectory();
        try {
            Files.createDirectories(configDir.resolve("punchy"));
            File file = configDir.resolve("punchy").resolve("creator_tuning_helper.json").toFile();

            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception ignored) {}
    }

    private static Data captureCurrent() {
        Data d = new Data();
        for (VanillaFirstPersonItemLayer.ToolKind k : VanillaFirstPersonItemLayer.ToolKind.values()) {
            GroupEntry e = new GroupEntry();
            boolean hasData = false;


            SideSet ss = null;
            if (!ToolTuning.isKindAttached(k, false)) {
                ss = new SideSet();
                ss.right = Pose.fromTool(ToolTuning.snapshot(k, false));
            }
            if (!ToolTuning.isKindAttached(k, true)) {
                if (ss == null) ss = new SideSet();
                ss.left = Pose.fromTool(ToolTuning.snapshot(k, true));
            }
            if (ss != null) {
                e.transforms = ss;
                hasData = true;
            }



            PlayerArmModelLayer.ToolKind armKind = null;
            try {
                armKind = PlayerArmModelLayer.ToolKind.valueOf(k.name());
            } catch (IllegalArgumentException ignored) {
            }
            if (armKind != null) {
                SideSet as = null;
                if (!ArmToolTuning.isKindAttached(armKind, false)) {
                    ArmToolTuning.Profile right = ArmToolTuning.snapshot(armKind, false);
                    if (!isImplicitEmptyHandArmProfile(armKind, false, right)) {
                        as = new SideSet();
                        as.right = Pose.fromArm(normalizeKindArmProfileForSerialization(armKind, false, right));
                    }
                }
                if (!ArmToolTuning.isKindAttached(armKind, true)) {
                    ArmToolTuning.Profile left = ArmToolTuning.snapshot(armKind, true);
                    if (!isImplicitEmptyHandArmProfile(armKind, true, left)) {
                        if (as == null) as = new SideSet();
                        as.left = Pose.fromArm(normalizeKindArmProfileForSerialization(armKind, true, left));
                    }
                }
                if (as != null) {
                    e.armTransforms = as;
                    hasData = true;
                }
            }

            if (hasData) {
                d.item.put(k.name(), e);
            }
        }


        SideSet gi = new SideSet();
        gi.right = Pose.fromTool(ToolTuning.snapshotGlobal(false));
        gi.left = Pose.fromTool(ToolTuning.snapshotGlobal(true));
        d.globalItem = gi;


        SideSet ga = new SideSet();
        ga.right = Pose.fromArm(ArmToolTuning.snapshotGlobal(false));
        ga.left = Pose.fromArm(ArmToolTuning.snapshotGlobal(true));
        d.globalArm = ga;


        SideSet mesh = new SideSet();
        mesh.right = Pose.fromArmMesh(ArmMeshTuning.snapshotGlobal(false));
        mesh.left = Pose.fromArmMesh(ArmMeshTuning.snapshotGlobal(true));
        d.armMesh.put("global", mesh);

        d.itemSpecific = captureSpecificCurrent();
        d.chestProxy = captureChestProxy();
        d.fluidProxy = captureFluidProxy();
        d.enchantParticleProxy = captureEnchantParticleProxy();
        d.paddleProxy = capturePaddleProxy();
        d.fishingLineProxy = captureFishingLineProxy();
        return d;
    }

    private static void rememberBaseline() {
        BASELINE_STATE = captureCurrent();
    }

    // True when the empty-hand arm profile only follows the global arm offset from the defaults
    private static boolean isImplicitEmptyHandArmProfile(PlayerArmModelLayer.ToolKind kind, boolean left,
            ArmToolTuning.Profile current) {
        if (kind != PlayerArmModelLayer.ToolKind.EMPTY_HAND || current == null) {
            return false;
        }

        ArmToolTuning.Profile defaultEmpty = getDefaultArmEditorBase(kind, left);
        ArmToolTuning.Profile defaultGlobal = getDefaultGlobalArmBase(left);
        ArmToolTuning.Profile currentGlobal = ArmToolTuning.snapshotGlobal(left);
        if (defaultEmpty == null || defaultGlobal == null || currentGlobal == null) {
            return false;
        }

        return nearlyEqual(current.scale, currentGlobal.scale + (defaultEmpty.scale - defaultGlobal.scale))
                && nearlyEqual(current.offX, currentGlobal.offX + (defaultEmpty.offX - defaultGlobal.offX))
                && nearlyEqual(current.offY, currentGlobal.offY + (defaultEmpty.offY - defaultGlobal.offY))
                && nearlyEqual(current.offZ, currentGlobal.offZ + (defaultEmpty.offZ - defaultGlobal.offZ))
                && nearlyEqual(current.rotX, defaultEmpty.rotX)
                && nearlyEqual(current.rotY, defaultEmpty.rotY)
                && nearlyEqual(current.rotZ, defaultEmpty.rotZ);
    }

    public static ArmToolTuning.Profile getDefaultArmEditorBase(PlayerArmModelLayer.ToolKind kind, boolean left) {
        Data defaults = DEFAULTS_RESOURCE_STATE;
        if (defaults == null || kind == null) {
            return new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }

        SideSet direct = null;
        if (kind == PlayerArmModelLayer.ToolKind.EMPTY_HAND && defaults.emptyHand != null) {
            direct = defaults.emptyHand.armTransforms;
        }
        if (direct == null && defaults.item != null) {
            GroupEntry entry = defaults.item.get(kind.name());
            direct = entry != null ? entry.armTransforms : null;
        }
        Pose pose = direct != null ? (left ? direct.left : direct.right) : null;
        if (pose != null) {
            return pose.toArm();
        }

        SideSet global = defaults.globalArm;
        Pose globalPose = global != null ? (left ? global.left : global.right) : null;
        return globalPose != null ? globalPose.toArm() : new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    public static ArmToolTuning.Profile getDefaultGlobalArmBase(boolean left) {
        Data defaults = DEFAULTS_RESOURCE_STATE;
        if (defaults == null || defaults.globalArm == null) {
            return new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        Pose pose = left ? defaults.globalArm.left : defaults.globalArm.right;
        return pose != null ? pose.toArm() : new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    private static Map<String, SpecificEntry> captureSpecificCurrent() {
        Map<String, SpecificEntry> out = new HashMap<>();
        List<ToolTuning.SpecificSnapshotDetailed> itemSnapshotDetailed = ToolTuning.snapshotSpecificsDetailed();
        Map<Identifier, ArmToolTuning.SpecificSnapshot> armSnapshot =
                ArmToolTuning.snapshotSpecifics();

        Set<String> capturedSpecificKeys = new HashSet<>();
        Set<Identifier> capturedItemIds = new HashSet<>();
        for (ToolTuning.SpecificSnapshotDetailed itemSpec : itemSnapshotDetailed) {
            if (itemSpec == null || itemSpec.itemId() == null) {
                continue;
            }
            Identifier id = itemSpec.itemId();
            SpecificEntry entry = new SpecificEntry();

            VanillaFirstPersonItemLayer.ToolKind resolvedItemKind = itemSpec != null && itemSpec.kind() != null
                    ? itemSpec.kind()
                    : resolveCurrentItemKind(id);
            if (resolvedItemKind != null) {
                entry.kind = resolvedItemKind.name();
            }
            ToolTuning.Profile itemRight = resolveEffectiveSpecificItemProfile(itemSpec.right(),
                    resolvedItemKind, false);
            ToolTuning.Profile itemLeft = resolveEffectiveSpecificItemProfile(itemSpec.left(),
                    resolvedItemKind, true);
            entry.transforms = captureSpecificItemTransforms(itemRight, itemLeft);
            applySpecificToolMetadata(entry, entry.transforms, itemRight, itemLeft);
            entry.customModelData = itemSpec.customModelData();
            entry.renamed = itemSpec.renamed();
            if (itemSpec.model() != null && !itemSpec.model().isBlank()) {
                entry.model = itemSpec.model();
            }

            ArmToolTuning.SpecificSnapshot armSpec = armSnapshot.get(id);
            PlayerArmModelLayer.ToolKind resolvedArmKind = armSpec != null && armSpec.kind() != null
                    ? armSpec.kind()
                    : resolveCurrentArmKind(id);
            if (resolvedArmKind != null) {
                entry.armKind = resolvedArmKind.name();
            }
            ArmToolTuning.Profile armRight = resolveEffectiveSpecificArmProfile(
                    armSpec != null ? armSpec.right() : null, resolvedArmKind, false);
            ArmToolTuning.Profile armLeft = resolveEffectiveSpecificArmProfile(
                    armSpec != null ? armSpec.left() : null, resolvedArmKind, true);
            entry.armTransforms = captureSpecificArmTransforms(resolvedArmKind, armRight, armLeft);

            if (entry.transforms == null && entry.armTransforms == null && entry.kind == null && entry.armKind == null) {
                continue;
            }

            String key = specificStorageKey(id, entry.customModelData, entry.renamed);
            if (key == null || key.isBlank()) {
                continue;
            }
            out.put(key, entry);
            capturedSpecificKeys.add(key);
            capturedItemIds.add(id);
        }

        // Arm-only specifics for items without an item-specific entry
        for (Map.Entry<Identifier, ArmToolTuning.SpecificSnapshot> armEntry : armSnapshot.entrySet()) {
            Identifier id = armEntry.getKey();
            ArmToolTuning.SpecificSnapshot armSpec = armEntry.getValue();
            if (id == null || armSpec == null) {
                continue;
            }
            if (capturedItemIds.contains(id)) {
                continue;
            }
            String armKey = id.toString();
            SpecificEntry entry = out.getOrDefault(armKey, new SpecificEntry());
            PlayerArmModelLayer.ToolKind resolvedArmKind = armSpec.kind() != null
                    ? armSpec.kind()
                    : resolveCurrentArmKind(id);
            if (resolvedArmKind != null) {
                entry.armKind = resolvedArmKind.name();
            }
            ArmToolTuning.Profile armRight = resolveEffectiveSpecificArmProfile(
                    armSpec.right(), resolvedArmKind, false);
            ArmToolTuning.Profile armLeft = resolveEffectiveSpecificArmProfile(
                    armSpec.left(), resolvedArmKind, true);
            entry.armTransforms = captureSpecificArmTransforms(resolvedArmKind, armRight, armLeft);
            if (entry.transforms == null && entry.armTransforms == null && entry.kind == null && entry.armKind == null) {
                continue;
            }
            out.put(armKey, entry);
            capturedSpecificKeys.add(armKey);
            capturedItemIds.add(id);
        }


        return out;
    }

    // Key format: itemId[#customModelData][|renamed]
    private static String specificStorageKey(Identifier itemId, Integer customModelData, String renamed) {
        if (itemId == null) return null;
        StringBuilder key = new StringBuilder(itemId.toString());
        if (customModelData != null) {
            key.append('#').append(customModelData.intValue());
        }
        if (renamed != null && !renamed.isBlank()) {
            key.append('|').append(renamed);
        }
        return key.toString();
    }

    private static VanillaFirstPersonItemLayer.ToolKind resolveCurrentItemKind(Identifier id) {
        if (id == null) return null;
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        if (item == Items.AIR) return null;
        ItemStack stack = new ItemStack(item);
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    }

    private static PlayerArmModelLayer.ToolKind resolveCurrentArmKind(Identifier id) {
        if (id == null) return null;
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        if (item == Items.AIR) return null;
        ItemStack stack = new ItemStack(item);
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    private static SideSet captureCurrentItemKindTransforms(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) {
            return null;
        }

        SideSet set = new SideSet();
        if (shouldCaptureCurrentItemKindSide(kind, false)) {
            set.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
        }
        if (shouldCaptureCurrentItemKindSide(kind, true)) {
            set.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
        }
        return set.right == null && set.left == null ? null : set;
    }

    private static SideSet captureCurrentArmKindTransforms(PlayerArmModelLayer.ToolKind kind) {
        if (kind == null) {
            return null;
        }

        SideSet set = new SideSet();
        if (!ArmToolTuning.isKindAttached(kind, false)) {
            set.right = Pose.fromArm(ArmToolTuning.snapshot(kind, false));
        }
        if (!ArmToolTuning.isKindAttached(kind, true)) {
            set.left = Pose.fromArm(ArmToolTuning.snapshot(kind, true));
        }
        return set.right == null && set.left == null ? null : set;
    }

    private static boolean shouldCaptureCurrentItemKindSide(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (kind == null) {
            return false;
        }
        if (!ToolTuning.isKindAttached(kind, left)) {
            return true;
        }
        return hasSerializableToolMetadata(ToolTuning.get(kind, left));
    }

    private static boolean hasSerializableToolMetadata(ToolTuning.Profile profile) {
        if (profile == null) {
            return false;
        }
        return profile.disableSprintLateralTilt != null
                || profile.keepArmTuning != null
                || profile.keepTriggerArmTuning != null
                || (profile.physicsMode != null && profile.physicsMode != ToolTuning.PhysicsMode.NONE)
                || profile.physicsSettings != null;
    }

    private static ToolTuning.Profile resolveEffectiveSpecificItemProfile(ToolTuning.Profile specific,
            VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        ToolTuning.Profile fallback = null;
        if (kind != null && shouldCaptureCurrentItemKindSide(kind, left)) {
            fallback = ToolTuning.snapshot(kind, left);
        }
        if (specific == null) {
            return fallback;
        }

        ToolTuning.Profile merged = copyToolProfile(specific);
        if (fallback == null) {
            return merged;
        }

        if (merged.disableSprintLateralTilt == null) {
            merged.disableSprintLateralTilt = fallback.disableSprintLateralTilt;
        }
        if (merged.keepArmTuning == null) {
            merged.keepArmTuning = fallback.keepArmTuning;
        }
        if (merged.keepTriggerArmTuning == null) {
            merged.keepTriggerArmTuning = fallback.keepTriggerArmTuning;
        }
        return merged;
    }

    private static ArmToolTuning.Profile resolveEffectiveSpecificArmProfile(
            ArmToolTuning.Profile specific,
            PlayerArmModelLayer.ToolKind kind,
            boolean left
    ) {
        ArmToolTuning.Profile fallback = kind != null ? ArmToolTuning.snapshot(kind, left) : null;
        if (specific == null) {
            return fallback;
        }
        return specific;
    }

    private static SideSet captureSpecificItemTransforms(ToolTuning.Profile right, ToolTuning.Profile left) {
        if (right == null && left == null) {
            return null;
        }
        SideSet set = new SideSet();
        if (right != null) {
            set.right = Pose.fromTool(right);
        }
        if (left != null) {
            set.left = Pose.fromTool(left);
        }
        return set;
    }

    private static SideSet captureSpecificArmTransforms(
            PlayerArmModelLayer.ToolKind kind,
            ArmToolTuning.Profile right,
            ArmToolTuning.Profile left
    ) {
        if (right == null && left == null) {
            return null;
        }
        SideSet set = new SideSet();
        if (right != null) {
            set.right = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, false, right));
        }
        if (left != null) {
            set.left = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, true, left));
        }
        return set;
    }

    private static ArmToolTuning.Profile normalizeKindArmProfileForSerialization(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile current
    ) {
        return rebaseArmProfileWithGlobalOffsetsOnly(
                current,
                ArmToolTuning.getGlobal(left),
                getDefaultGlobalArmBase(left)
        );
    }

    private static ArmToolTuning.Profile normalizeSpecificArmProfileForSerialization(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile current
    ) {
        return stripGlobalOffsetsFromSpecificArmProfile(current, ArmToolTuning.getGlobal(left));
    }

    private static ArmToolTuning.Profile deserializeKindArmProfileForRuntime(
            boolean left,
            ArmToolTuning.Profile stored
    ) {
        return rebaseArmProfileWithGlobalOffsetsOnly(
                stored,
                getDefaultGlobalArmBase(left),
                ArmToolTuning.getGlobal(left)
        );
    }

    private static ArmToolTuning.Profile deserializeSpecificArmProfileForRuntime(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile stored
    ) {
        return applyGlobalOffsetsToSpecificArmProfile(stored, ArmToolTuning.getGlobal(left));
    }

    private static ArmToolTuning.Profile deserializeSpecificArmProfileFromSource(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile stored
    ) {
        if (stored == null) {
            return null;
        }
        return deserializeSpecificArmProfileForRuntime(kind, left, stored);
    }

    // Moves scale and offsets from one base to another; rotations are kept as they are.
    private static ArmToolTuning.Profile rebaseArmProfileWithGlobalOffsetsOnly(
            ArmToolTuning.Profile current,
            ArmToolTuning.Profile currentBase,
            ArmToolTuning.Profile targetBase
    ) {
        if (current == null) return null;
        ArmToolTuning.Profile sourceBase = currentBase != null
                ? currentBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ArmToolTuning.Profile destBase = targetBase != null
                ? targetBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return new ArmToolTuning.Profile(
                destBase.scale + (current.scale - sourceBase.scale),
                destBase.offX + (current.offX - sourceBase.offX),
                destBase.offY + (current.offY - sourceBase.offY),
                destBase.offZ + (current.offZ - sourceBase.offZ),
                current.rotX,
                current.rotY,
                current.rotZ
        );
    }

    private static ArmToolTuning.Profile stripGlobalOffsetsFromSpecificArmProfile(
            ArmToolTuning.Profile current,
            ArmToolTuning.Profile globalBase
    ) {
        if (current == null) return null;
        ArmToolTuning.Profile global = globalBase != null
                ? globalBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return new ArmToolTuning.Profile(
                1.0F + (current.scale - global.scale),
                current.offX - global.offX,
                current.offY - global.offY,
                current.offZ - global.offZ,
                current.rotX,
                current.rotY,
                current.rotZ
        );
    }

    private static ArmToolTuning.Profile applyGlobalOffsetsToSpecificArmProfile(
            ArmToolTuning.Profile stored,
            ArmToolTuning.Profile globalBase
    ) {
        if (stored == null) return null;
        ArmToolTuning.Profile global = globalBase != null
                ? globalBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return new ArmToolTuning.Profile(
                global.scale + (stored.scale - 1.0F),
                global.offX + stored.offX,
                global.offY + stored.offY,
                global.offZ + stored.offZ,
                stored.rotX,
                stored.rotY,
                stored.rotZ
        );
    }

    private static ArmToolTuning.Profile rebaseArmProfile(
            ArmToolTuning.Profile current,
            ArmToolTuning.Profile currentBase,
            ArmToolTuning.Profile targetBase
    ) {
        if (current == null) return null;
        ArmToolTuning.Profile sourceBase = currentBase != null
                ? currentBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ArmToolTuning.Profile destBase = targetBase != null
                ? targetBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return new ArmToolTuning.Profile(
                destBase.scale + (current.scale - sourceBase.scale),
                destBase.offX + (current.offX - sourceBase.offX),
                destBase.offY + (current.offY - sourceBase.offY),
                destBase.offZ + (current.offZ - sourceBase.offZ),
                destBase.rotX + (current.rotX - sourceBase.rotX),
                destBase.rotY + (current.rotY - sourceBase.rotY),
                destBase.rotZ + (current.rotZ - sourceBase.rotZ)
        );
    }

    private static void applySpecificToolMetadata(
            SpecificEntry entry,
            SideSet transforms,
            ToolTuning.Profile right,
            ToolTuning.Profile left
    ) {
        if (entry == null) {
            return;
        }
        Boolean rightDisable = right != null ? right.disableSprintLateralTilt : null;
        Boolean leftDisable = left != null ? left.disableSprintLateralTilt : null;
        if (right != null && left != null && Objects.equals(rightDisable, leftDisable) && rightDisable != null) {
            entry.disableSprintLateralTilt = rightDisable;
            clearPoseDisableSprint(transforms);
        }

        Boolean rightKeep = right != null ? right.keepArmTuning : null;
        Boolean leftKeep = left != null ? left.keepArmTuning : null;
        if (right != null && left != null) {
            if (Objects.equals(rightKeep, leftKeep) && rightKeep != null) {
                entry.keepArmTuning = rightKeep;
                clearPoseKeepArmTuning(transforms);
            } else {
                if (rightKeep != null) {
                    entry.keepArmTuningR = rightKeep;
                    if (transforms != null && transforms.right != null) {
                        transforms.right.keepArmTuning = null;
                    }
                }
                if (leftKeep != null) {
                    entry.keepArmTuningL = leftKeep;
                    if (transforms != null && transforms.left != null) {
                        transforms.left.keepArmTuning = null;
                    }
                }
            }
        }

        Boolean rightTrigger = right != null ? right.keepTriggerArmTuning : null;
        Boolean leftTrigger = left != null ? left.keepTriggerArmTuning : null;
        if (right != null && left != null && Objects.equals(rightTrigger, leftTrigger) && rightTrigger != null) {
            entry.keepTriggerArmTuning = rightTrigger;
            clearPoseKeepTriggerArmTuning(transforms);
        }

        JsonElement physics = buildSharedPhysicsDefinition(right, left);
        if (physics != null) {
            entry.physics = physics;
        }
    }

    private static void clearPoseDisableSprint(SideSet transforms) {
        if (transforms == null) {
            return;
        }
        if (transforms.right != null) {
            transforms.right.disableSprintLateralTilt = null;
        }
        if (transforms.left != null) {
            transforms.left.disableSprintLateralTilt = null;
        }
    }

    private static void clearPoseKeepArmTuning(SideSet transforms) {
        if (transforms == null) {
            return;
        }
        if (transforms.right != null) {
            transforms.right.keepArmTuning = null;
        }
        if (transforms.left != null) {
            transforms.left.keepArmTuning = null;
        }
    }

    private static void clearPoseKeepTriggerArmTuning(SideSet transforms) {
        if (transforms == null) {
            return;
        }
        if (transforms.right != null) {
            transforms.right.keepTriggerArmTuning = null;
        }
        if (transforms.left != null) {
            transforms.left.keepTriggerArmTuning = null;
        }
    }

    private static JsonElement buildSharedPhysicsDefinition(ToolTuning.Profile right, ToolTuning.Profile left) {
        ToolTuning.Profile source = right != null ? right : left;
        if (source == null) {
            return null;
        }
        if (right != null && left != null && !samePhysicsDefinition(right, left)) {
            return null;
        }
        boolean hasMode = source.physicsMode != null && source.physicsMode != ToolTuning.PhysicsMode.NONE;
        if (!hasMode && source.physicsSettings == null) {
            return null;
        }
        JsonObject obj = new JsonObject();
        if (hasMode) {
            obj.addProperty("name", source.physicsMode.name());
        }
        ToolTuning.PhysicsSettings settings = source.physicsSettings;
        if (settings != null) {
            if (settings.limitDeg != null) obj.addProperty("limitDeg", settings.limitDeg);
            if (settings.limitDegUp != null) obj.addProperty("limitDegUp", settings.limitDegUp);
            if (settings.limitDegDown != null) obj.addProperty("limitDegDown", settings.limitDegDown);
            if (settings.force != null) obj.addProperty("force", settings.force);
            if (settings.speed != null) obj.addProperty("speed", settings.speed);
            if (settings.cameraSens != null) obj.addProperty("cameraSens", settings.cameraSens);
            if (settings.gravity != null) obj.addProperty("gravity", settings.gravity);
            if (settings.motionSens != null) obj.addProperty("motionSens", settings.motionSens);
            if (settings.invert != null) obj.addProperty("invert", settings.invert);
            if (settings.handSpace != null) obj.addProperty("handSpace", settings.handSpace);
            if (settings.enableCreaturePhysics != null) obj.addProperty("enableCreaturePhysics", settings.enableCreaturePhysics);
        }
        if (obj.entrySet().isEmpty()) {
            return null;
        }
        JsonArray array = new JsonArray();
        array.add(obj);
        return array;
    }

    private static boolean samePhysicsDefinition(ToolTuning.Profile a, ToolTuning.Profile b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.physicsMode != b.physicsMode) {
            return false;
        }
        ToolTuning.PhysicsSettings as = a.physicsSettings;
        ToolTuning.PhysicsSettings bs = b.physicsSettings;
        if (as == bs) {
            return true;
        }
        if (as == null || bs == null) {
            return false;
        }
        return Objects.equals(as.limitDeg, bs.limitDeg)
                && Objects.equals(as.limitDegUp, bs.limitDegUp)
                && Objects.equals(as.limitDegDown, bs.limitDegDown)
                && Objects.equals(as.force, bs.force)
                && Objects.equals(as.speed, bs.speed)
                && Objects.equals(as.cameraSens, bs.cameraSens)
                && Objects.equals(as.gravity, bs.gravity)
                && Objects.equals(as.motionSens, bs.motionSens)
                && Objects.equals(as.invert, bs.invert)
                && Objects.equals(as.handSpace, bs.handSpace)
                && Objects.equals(as.enableCreaturePhysics, bs.enableCreaturePhysics);
    }

    // Builds a Data holding only what differs in current from base.
    private static Data computeDelta(Data base, Data current) {
        if (base == null) return current;
        Data delta = new Data();
        boolean hasData = false;
        delta.globalItem = diffSideSet(current.globalItem, base.globalItem);
        if (delta.globalItem != null) hasData = true;
        delta.globalArm = diffSideSet(current.globalArm, base.globalArm);
        if (delta.globalArm != null) hasData = true;

        Map<String, GroupEntry> itemDiff = new HashMap<>();
        if (current.item != null) {
            for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
                GroupEntry currentEntry = current.item.get(kind.name());
                GroupEntry baseEntry = base.item != null ? base.item.get(kind.name()) : null;
                SideSet diffTransforms = null;
                SideSet diffArmTransforms = null;
                if (currentEntry != null) {
                    diffTransforms = diffSideSet(currentEntry.transforms, baseEntry != null ? baseEntry.transforms : null);
                    diffArmTransforms = diffSideSet(currentEntry.armTransforms, baseEntry != null ? baseEntry.armTransforms : null);
                }
                if (diffTransforms != null || diffArmTransforms != null) {
                    GroupEntry diffEntry = new GroupEntry();
                    diffEntry.transforms = diffTransforms;
                    diffEntry.armTransforms = diffArmTransforms;
                    itemDiff.put(kind.name(), diffEntry);
                    hasData = true;
                }
            }
        }
        delta.item = itemDiff.isEmpty() ? null : itemDiff;

        Map<String, SideSet> meshDiff = new HashMap<>();
        if (current.armMesh != null) {
            SideSet currentSet = current.armMesh.get("global");
            SideSet baseSet = base.armMesh != null ? base.armMesh.get("global") : null;
            SideSet diff = diffSideSet(currentSet, baseSet);
            if (diff != null) {
                meshDiff.put("global", diff);
                hasData = true;
            }
        }
        delta.armMesh = meshDiff.isEmpty() ? null : meshDiff;
        Map<String, Pose> chestProxyDiff = diffPoseMap(current.chestProxy, base.chestProxy);
        delta.chestProxy = chestProxyDiff != null && !chestProxyDiff.isEmpty() ? chestProxyDiff : null;
        Map<String, Pose> fluidProxyDiff = diffPoseMap(current.fluidProxy, base.fluidProxy);
        delta.fluidProxy = fluidProxyDiff != null && !fluidProxyDiff.isEmpty() ? fluidProxyDiff : null;
        Map<String, Pose> enchantParticleProxyDiff = diffPoseMap(current.enchantParticleProxy, base.enchantParticleProxy);
        delta.enchantParticleProxy = enchantParticleProxyDiff != null && !enchantParticleProxyDiff.isEmpty() ? enchantParticleProxyDiff : null;
        Map<String, Pose> paddleProxyDiff = diffPoseMap(current.paddleProxy, base.paddleProxy);
        delta.paddleProxy = paddleProxyDiff != null && !paddleProxyDiff.isEmpty() ? paddleProxyDiff : null;
        Map<String, Pose> fishingLineProxyDiff = diffPoseMap(current.fishingLineProxy, base.fishingLineProxy);
        delta.fishingLineProxy = fishingLineProxyDiff != null && !fishingLineProxyDiff.isEmpty() ? fishingLineProxyDiff : null;
        if (delta.chestProxy != null || delta.fluidProxy != null || delta.enchantParticleProxy != null || delta.paddleProxy != null || delta.fishingLineProxy != null) {
            hasData = true;
        }

        Map<String, SpecificEntry> specificDiff = new HashMap<>();
        Map<String, SpecificEntry> currentSpecific = current.itemSpecific != null ? current.itemSpecific : Collections.emptyMap();
        Map<String, SpecificEntry> baseSpecific = base.itemSpecific != null ? base.itemSpecific : Collections.emptyMap();

        for (Map.Entry<String, SpecificEntry> entry : currentSpecific.entrySet()) {
            SpecificEntry currentEntry = entry.getValue();
            if (currentEntry == null) continue;
            SpecificEntry baseEntry = baseSpecific.get(entry.getKey());
            if (baseEntry == null && isRedundantResolvedSpecificEntry(entry.getKey(), currentEntry)) {
                continue;
            }
            JsonElement physics = baseEntry == null ? copyJson(currentEntry.physics) : diffJson(currentEntry.physics, baseEntry.physics);
            boolean physicsDiffers = physics != null;
            Boolean disableSprintLateralTilt = baseEntry == null
                    ? currentEntry.disableSprintLateralTilt
                    : diffNullable(currentEntry.disableSprintLateralTilt, baseEntry.disableSprintLateralTilt);
            Boolean keepArmTuning = baseEntry == null
                    ? currentEntry.keepArmTuning
                    : diffNullable(currentEntry.keepArmTuning, baseEntry.keepArmTuning);
            Boolean keepTriggerArmTuning = baseEntry == null
                    ? currentEntry.keepTriggerArmTuning
                    : diffNullable(currentEntry.keepTriggerArmTuning, baseEntry.keepTriggerArmTuning);
            Boolean keepArmTuningL = baseEntry == null
                    ? currentEntry.keepArmTuningL
                    : diffNullable(currentEntry.keepArmTuningL, baseEntry.keepArmTuningL);
            Boolean keepArmTuningR = baseEntry == null
                    ? currentEntry.keepArmTuningR
                    : diffNullable(currentEntry.keepArmTuningR, baseEntry.keepArmTuningR);
            SideSet transforms;
            if (baseEntry == null) {
                transforms = copySideSet(currentEntry.transforms);
            } else {
                transforms = diffSideSet(currentEntry.transforms, baseEntry.transforms);
            }
            boolean kindDiffers = baseEntry == null
                    ? currentEntry.kind != null
                    : !Objects.equals(currentEntry.kind, baseEntry.kind);
            SideSet armTransforms;
            if (baseEntry == null) {
                armTransforms = copySideSet(currentEntry.armTransforms);
            } else {
                armTransforms = diffSideSet(currentEntry.armTransforms, baseEntry.armTransforms);
            }
            boolean armKindDiffers = baseEntry == null
                    ? currentEntry.armKind != null
                    : !Objects.equals(currentEntry.armKind, baseEntry.armKind);
            if (transforms == null
                    && armTransforms == null
                    && !kindDiffers
                    && !armKindDiffers
                    && !physicsDiffers
                    && disableSprintLateralTilt == null
                    && keepArmTuning == null
                    && keepTriggerArmTuning == null
                    && keepArmTuningL == null
                    && keepArmTuningR == null) {
                continue;
            }
            SpecificEntry diffEntry = new SpecificEntry();
            if (kindDiffers) {
                diffEntry.kind = currentEntry.kind;
            }
            if (armKindDiffers) {
                diffEntry.armKind = currentEntry.armKind;
            }
            if (physicsDiffers) {
                diffEntry.physics = physics;
            }
            diffEntry.disableSprintLateralTilt = disableSprintLateralTilt;
            diffEntry.keepArmTuning = keepArmTuning;
            diffEntry.keepTriggerArmTuning = keepTriggerArmTuning;
            diffEntry.keepArmTuningL = keepArmTuningL;
            diffEntry.keepArmTuningR = keepArmTuningR;
            diffEntry.transforms = transforms;
            diffEntry.armTransforms = armTransforms;
            specificDiff.put(entry.getKey(), diffEntry);
            hasData = true;
        }
        delta.itemSpecific = specificDiff.isEmpty() ? null : specificDiff;

        pruneEmptyCollections(delta);
        if (!hasData && delta.itemSpecific == null && delta.item == null && delta.globalItem == null && delta.globalArm == null) {
            return new Data();
        }
        return delta;
    }

    /** True when a resolved specific entry carries no info beyond the current defaults for its kinds,
     *  so it can be pruned from the saved JSON. */
    private static boolean isRedundantResolvedSpecificEntry(String itemKey, SpecificEntry entry) {
        if (entry == null) return false;
        if (hasExplicitSpecificMetadata(entry)) return false;

        Identifier itemId = Identifier.tryParse(itemKey);

        // Stored kind names win; otherwise resolve from the item's current kinds
        VanillaFirstPersonItemLayer.ToolKind resolvedItemKind = entry.kind != null ? parseItemKind(entry.kind)
                : resolveCurrentItemKind(itemId);
        PlayerArmModelLayer.ToolKind resolvedArmKind = entry.armKind != null ? parseArmKind(entry.armKind)
                : resolveCurrentArmKind(itemId);
        String resolvedItemKindName = resolvedItemKind != null ? resolvedItemKind.name() : null;
        String resolvedArmKindName = resolvedArmKind != null ? resolvedArmKind.name() : null;

        if (!Objects.equals(entry.kind, resolvedItemKindName)) return false;
        if (!Objects.equals(entry.armKind, resolvedArmKindName)) return false;

        SideSet itemBase = captureResolvedSpecificItemBase(resolvedItemKind);
        if (!isSideSetEqual(entry.transforms, itemBase)) return false;

        SideSet armBase = captureResolvedSpecificArmBase(resolvedArmKind);
        return isSideSetEqual(entry.armTransforms, armBase);
    }

    /** Parse {@code VanillaFirstPersonItemLayer.ToolKind} name, or {@code null} when missing/invalid. */
    private static punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind parseItemKind(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Parse {@code PlayerArmModelLayer.ToolKind} name, or {@code null} when missing/invalid. */
    private static punchy.client.renderer.layer.PlayerArmModelLayer.ToolKind parseArmKind(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return punchy.client.renderer.layer.PlayerArmModelLayer.ToolKind.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Item side base built from the current tool tuning snapshots. */
    private static SideSet captureResolvedSpecificItemBase(punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet set = new SideSet();
        set.right = Pose.fromTool(punchy.client.render.ToolTuning.snapshot(kind, false));
        set.left = Pose.fromTool(punchy.client.render.ToolTuning.snapshot(kind, true));
        return (set.right == null && set.left == null) ? null : set;
    }

    /** Arm side base built from the current arm profiles, normalized as for serialization. */
    private static SideSet captureResolvedSpecificArmBase(punchy.client.renderer.layer.PlayerArmModelLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet set = new SideSet();

        ArmToolTuning.Profile right = ArmToolTuning.get(kind, false);
        ArmToolTuning.Profile left = ArmToolTuning.get(kind, true);

        if (right != null) {
            set.right = Pose.fromArm(
                    normalizeSpecificArmProfileForSerialization(kind, false, right)
            );
        }

        if (left != null) {
            set.left = Pose.fromArm(
                    normalizeSpecificArmProfileForSerialization(kind, true, left)
            );
        }

        return (set.right == null && set.left == null) ? null : set;
    }

    /** Metadata that makes a specific entry worth saving beyond plain transforms. */
    private static boolean hasExplicitSpecificMetadata(SpecificEntry entry) {
        return entry.renamed != null
                || entry.model != null
                || entry.customModelData != null
                || entry.animation != null
                || (entry.customAnimation != null && !entry.customAnimation.isEmpty())
                || (entry.customItemAnimations != null && !entry.customItemAnimations.isEmpty())
                || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
                || (entry.physics != null && !entry.physics.isJsonNull())
                || (entry.particleEmitters != null && !entry.particleEmitters.isJsonNull())
                || (entry.particle != null && !entry.particle.isJsonNull())
                || (entry.particles != null && !entry.particles.isJsonNull())
                || (entry.particleEffects != null && !entry.particleEffects.isJsonNull())
                || (entry.particleEmission != null && !entry.particleEmission.isJsonNull())
                || entry.disableSprintLateralTilt != null
                || entry.keepArmTuning != null
                || entry.keepTriggerArmTuning != null
                || entry.keepArmTuningL != null
                || entry.keepArmTuningR != null;
    }

    /** Store a side set only if any side differs from base; null result means omit whole key. */
    private static SideSet diffSideSet(SideSet current, SideSet base) {
        if (current == null) return null;

        SideSet diff = new SideSet();

        if (current.right != null) {
            diff.right = diffPose(current.right, base != null ? base.right : null);
        }

        if (current.left != null) {
            diff.left = diffPose(current.left, base != null ? base.left : null);
        }

        return (diff.right == null && diff.left == null) ? null : diff;
    }

    /** Diff a pose map; a key is kept only when its pose differs from the base at the same key. */
    private static Map<String, Pose> diffPoseMap(Map<String, Pose> current, Map<String, Pose> base) {
        if (current == null) return null;

        Map<String, Pose> diff = new HashMap<>();

        for (Map.Entry<String, Pose> entry : current.entrySet()) {
            if (entry == null) continue;

            Pose value = entry.getValue();
            if (value == null) continue;

            Pose baseValue = base != null ? base.get(entry.getKey()) : null;
            Pose delta = diffPose(value, baseValue);

            if (delta != null) {
                diff.put(entry.getKey(), delta);
            }
        }

        return diff.isEmpty() ? null : diff;
    }

    
    /** Deep copy of current when it differs from base (null base = always kept), else null. */
    private static JsonElement diffJson(JsonElement current, JsonElement base) {
        if (current == null || current.isJsonNull()) return null;
        
        if (base != null && !base.isJsonNull()) {
            if (current.equals(base)) {
                return null; // Values are identical, no diff
            }
        }
        
        // Values differ or base is null, include current (deep copy)
        return current.deepCopy();
    }

    /** Deep copy so saved Data holds its own tree. */
    private static JsonElement copyJson(JsonElement src) {
        return (src == null || src.isJsonNull()) ? null : src.deepCopy();
    }

    /** Current value when it differs from base, else null. */
    private static <T> T diffNullable(T current, T base) {
        return java.util.Objects.equals(current, base) ? null : current;
    }

    private static SpecificEntry copySpecificEntryForProfile(SpecificEntry src) {
        if (src == null) return null;

        SpecificEntry copy = new SpecificEntry();

        copy.kind = src.kind;
        copy.armKind = src.armKind;
        copy.renamed = src.renamed;
        copy.model = src.model;
        copy.customModelData = src.customModelData;

        copy.animation = src.animation;
        copy.customAnimation = src.customAnimation;
        copy.customItemAnimations = src.customItemAnimations;

        // JsonElements are cloned, never shared
        copy.particleEmitters = copyJson(src.particleEmitters);
        copy.particle = copyJson(src.particle);
        copy.particles = copyJson(src.particles);
        copy.particleEffects = copyJson(src.particleEffects);
        copy.particleEmission = copyJson(src.particleEmission);

        copy.betterCombat = src.betterCombat;
        copy.physics = copyJson(src.physics);

        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        copy.keepArmTuningL = src.keepArmTuningL;
        copy.keepArmTuningR = src.keepArmTuningR;

        copy.transforms = copySideSet(src.transforms);
        copy.armTransforms = copySideSet(src.armTransforms);

        return copy;
    }

    private static ToolTuning.Profile copyToolProfile(ToolTuning.Profile src) {
        if (src == null) return null;

        ToolTuning.Profile copy = new ToolTuning.Profile(
                src.scale, src.offX, src.offY, src.offZ,
                src.rotX, src.rotY, src.rotZ,
                src.pivotX, src.pivotY, src.pivotZ,
                src.physicsMode
        );

        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;

        if (src.physicsSettings != null) {
            copy.physicsSettings = src.physicsSettings.copy();
        }

        return copy;
    }

    /** Copy of the pose when it differs from base (null base = always kept), else null. */
    private static Pose diffPose(Pose current, Pose base) {
        if (current == null) return null;
        if (base != null && poseEquals(current, base)) {
            return null;
        }
        return copyPose(current);
    }

    private static Pose copyPose(Pose src) {
        if (src == null) return null;

        Pose copy = new Pose(
                src.scale,
                src.offX, src.offY, src.offZ,
                src.rotX, src.rotY, src.rotZ,
                src.pivotX, src.pivotY, src.pivotZ,
                src.physics
        );
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        copy.keepArmTuningL = src.keepArmTuningL;
        copy.keepArmTuningR = src.keepArmTuningR;
        return copy;
    }

    private static SideSet copySideSet(SideSet src) {
        if (src == null) return null;

        SideSet copy = new SideSet();
        copy.right = copyPose(src.right);
        copy.left = copyPose(src.left);

        return (copy.right == null && copy.left == null) ? null : copy;
    }

    private static boolean poseEquals(Pose a, Pose b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return nearlyEqual(a.scale, b.scale)
                && nearlyEqual(a.offX, b.offX)
                && nearlyEqual(a.offY, b.offY)
                && nearlyEqual(a.offZ, b.offZ)
                && nearlyEqual(a.rotX, b.rotX)
                && nearlyEqual(a.rotY, b.rotY)
                && nearlyEqual(a.rotZ, b.rotZ)
                && nearlyEqual(a.pivotX, b.pivotX)
                && nearlyEqual(a.pivotY, b.pivotY)
                && nearlyEqual(a.pivotZ, b.pivotZ)
                && java.util.Objects.equals(a.physics, b.physics)
                && java.util.Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
                && java.util.Objects.equals(a.keepArmTuning, b.keepArmTuning)
                && java.util.Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
                && java.util.Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
                && java.util.Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }

    private static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) <= 1.0e-6f;
    }

    private static Boolean resolveSideKeepArmTuning(Boolean shared, Boolean side) {
        return side != null ? side : shared;
    }

    private static void pruneEmptyCollections(Data d) {
        if (d.item != null && d.item.isEmpty()) {
            d.item = null;
        }

        if (d.armMesh != null && d.armMesh.isEmpty()) {
            d.armMesh = null;
        }

        if (d.chestProxy != null && d.chestProxy.isEmpty()) {
            d.chestProxy = null;
        }

        if (d.fluidProxy != null && d.fluidProxy.isEmpty()) {
            d.fluidProxy = null;
        }

        if (d.enchantParticleProxy != null && d.enchantParticleProxy.isEmpty()) {
            d.enchantParticleProxy = null;
        }

        if (d.paddleProxy != null && d.paddleProxy.isEmpty()) {
            d.paddleProxy = null;
        }

        if (d.fishingLineProxy != null && d.fishingLineProxy.isEmpty()) {
            d.fishingLineProxy = null;
        }

        if (d.itemSpecific != null && d.itemSpecific.isEmpty()) {
            d.itemSpecific = null;
        }
    }

    private static boolean isSideSetEqual(SideSet a, SideSet b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return poseEquals(a.right, b.right) && poseEquals(a.left, b.left);
    }

    private static boolean isGroupEntryEqual(GroupEntry a, GroupEntry b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return isSideSetEqual(a.transforms, b.transforms)
                && isSideSetEqual(a.armTransforms, b.armTransforms)
                && java.util.Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
                && java.util.Objects.equals(a.keepArmTuning, b.keepArmTuning)
                && java.util.Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
                && java.util.Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
                && java.util.Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }

    
    private static boolean isDataEmpty(Data d) {
        if (d == null) return true;
        
        boolean globalEmpty = (d.globalItem == null || (d.globalItem.right == null && d.globalItem.left == null))
                           && (d.globalArm == null || (d.globalArm.right == null && d.globalArm.left == null));
        
        boolean groupsEmpty = (d.item == null || d.item.isEmpty()) 
                           && (d.itemSpecific == null || d.itemSpecific.isEmpty())
                           && (d.chestProxy == null || d.chestProxy.isEmpty())
                           && (d.fluidProxy == null || d.fluidProxy.isEmpty())
                           && (d.enchantParticleProxy == null || d.enchantParticleProxy.isEmpty())
                           && (d.paddleProxy == null || d.paddleProxy.isEmpty())
                           && (d.fishingLineProxy == null || d.fishingLineProxy.isEmpty());
        
        return globalEmpty && groupsEmpty;
    }

    /** Remove every entry identical to BASELINE_STATE, prune maps left empty. */
    private static void stripRedundantEntries(Data d) {
        if (d == null || BASELINE_STATE == null) return;

        // Side sets equal to baseline = key removed
        if (isSideSetEqual(d.globalItem, BASELINE_STATE.globalItem)) {
            d.globalItem = null;
        }

        if (isSideSetEqual(d.globalArm, BASELINE_STATE.globalArm)) {
            d.globalArm = null;
        }

        // Per-key maps: purge entry whose value equals baseline at same key, else entry stays
        if (d.item != null) {
            Map<String, GroupEntry> base = BASELINE_STATE.item;
            d.item.entrySet().removeIf(e -> isGroupEntryEqual(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.item.isEmpty()) d.item = null;
        }

        if (d.armMesh != null) {
            Map<String, SideSet> base = BASELINE_STATE.armMesh;
            d.armMesh.entrySet().removeIf(e -> isSideSetEqual(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.armMesh.isEmpty()) d.armMesh = null;
        }

        if (d.chestProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.chestProxy;
            d.chestProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.chestProxy.isEmpty()) d.chestProxy = null;
        }

        if (d.fluidProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fluidProxy;
            d.fluidProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.fluidProxy.isEmpty()) d.fluidProxy = null;
        }

        if (d.enchantParticleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.enchantParticleProxy;
            d.enchantParticleProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.enchantParticleProxy.isEmpty()) d.enchantParticleProxy = null;
        }

        if (d.paddleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.paddleProxy;
            d.paddleProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.paddleProxy.isEmpty()) d.paddleProxy = null;
        }

        if (d.fishingLineProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fishingLineProxy;
            d.fishingLineProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.fishingLineProxy.isEmpty()) d.fishingLineProxy = null;
        }

        if (d.itemSpecific != null) {
            Map<String, SpecificEntry> base = BASELINE_STATE.itemSpecific;
            d.itemSpecific.entrySet().removeIf(e -> {
                SpecificEntry b = base != null ? base.get(e.getKey()) : null;
                boolean kindMatch = java.util.Objects.equals(e.getValue().kind, b != null ? b.kind : null);
                boolean armKindMatch = java.util.Objects.equals(e.getValue().armKind, b != null ? b.armKind : null);
                boolean renamedMatch = java.util.Objects.equals(e.getValue().renamed, b != null ? b.renamed : null);
                boolean disableSprintMatch = java.util.Objects.equals(e.getValue().disableSprintLateralTilt, b != null ? b.disableSprintLateralTilt : null);
                boolean keepMatch = java.util.Objects.equals(e.getValue().keepArmTuning, b != null ? b.keepArmTuning : null);
                boolean keepTriggerMatch = java.util.Objects.equals(e.getValue().keepTriggerArmTuning, b != null ? b.keepTriggerArmTuning : null);
                boolean keepLeftMatch = java.util.Objects.equals(e.getValue().keepArmTuningL, b != null ? b.keepArmTuningL : null);
                boolean keepRightMatch = java.util.Objects.equals(e.getValue().keepArmTuningR, b != null ? b.keepArmTuningR : null);
                boolean transformsMatch = isSideSetEqual(e.getValue().transforms, b != null ? b.transforms : null);
                boolean armTransformsMatch = isSideSetEqual(e.getValue().armTransforms, b != null ? b.armTransforms : null);
                return kindMatch && armKindMatch && renamedMatch && disableSprintMatch && keepMatch
                        && keepTriggerMatch && keepLeftMatch && keepRightMatch
                        && transformsMatch && armTransformsMatch;
            });
            if (d.itemSpecific.isEmpty()) d.itemSpecific = null;
        }

        // After stripping, remove any still-empty maps
        pruneEmptyCollections(d);
    }

    private static void saveData(Data d) {
        File file = getFile();

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        try (FileWriter w = new FileWriter(file)) {
            GSON.toJson(d, w);
        } catch (Exception ignored) {
            // Persisting is best-effort
        }
    }

    // Write a compat profile to the compat directory, then mirror it into dev resources
    private static void saveCompatData(String profileName, Data d) {
        Path target = getCompatDirectory();
        try {
            Files.createDirectories(target);
            Path targetFile = target.resolve(profileName + ".json");
            try (FileWriter w = new FileWriter(targetFile.toFile())) {
                GSON.toJson(d, w);
            }
            mirrorCompatResource(profileName, targetFile);
        } catch (Exception ignored) {}
    }

    private static void mirrorCompatResource(String profileName, Path configFile) {
        if (!"items_compat".equals(profileName)) return;
        if (configFile == null) return;
        try {
            Path root = Path.of("").toAbsolutePath();
            // Only runs where a src directory exists in the working directory (development workspace)
            Path srcRoot = root.resolve("src");
            if (!Files.exists(srcRoot)) return;
            Path resourcesDir = srcRoot.resolve("main").resolve("resources")
                    .resolve("assets").resolve("minecraft")
                    .resolve("punchy").resolve("compat");
            Files.createDirectories(resourcesDir);
            Path staticFile = resourcesDir.resolve(configFile.getFileName());
            Files.copy(configFile, staticFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    private static void applyCompatOverlays(ResourceManager resourceManager) {
        Map<Identifier, String> compatResources = discoverCompatResourceIds(resourceManager);
        List<CompatResourceEntry> compatEntries = collectCompatResourceEntries(resourceManager, compatResources);
        Set<Identifier> compatIds = compatResources.keySet();
        Set<String> compatOptionIds = resolveMixCompatOptionIds(compatEntries);

        Data baseData = buildBaseDefaults(resourceManager, compatEntries);
        DEFAULTS_RESOURCE_STATE = copyData(baseData);

        if (baseData != null) {
            applyData(copyData(baseData));
        }

        MIX_COMPAT_OPTION_IDS = compatOptionIds;
        MIX_PUNCHY_OPTION_IDS = discoverPunchyOptionIds(resourceManager, compatIds);

        MIX_CATALOG = buildMixCatalog(resourceManager, discoverCompatProfilesFromResourcePacks(resourceManager));
        applyMixSelections();

    }

    private static void reapplyActiveProfilePostCompatOverrides() {
        Data activeOverrides = readActiveProfilePostCompatOverrides();
        if (activeOverrides == null || isDataEmpty(activeOverrides)) {
            return;
        }

        try {
            applyData(activeOverrides, /* resetRuntimeFlags */ false);
        } catch (Exception ignored) {
        }
    }

    private static Data readActiveProfilePostCompatOverrides() {
        Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
        if (activeProfile == null || !Files.isRegularFile(activeProfile)) {
            return null;
        }

        Data active;
        try (FileReader reader = new FileReader(activeProfile.toFile())) {
            active = GSON.fromJson(reader, Data.class);
        } catch (Exception ignored) {
            return null;
        }

        if (active == null) {
            return null;
        }

        Data overrides = new Data();
        if (hasEmptyHandOverrideData(active.emptyHand)) {
            overrides.emptyHand = copyEmptyHandEntry(active.emptyHand);
        }
        if (active.item != null) {
            GroupEntry emptyGroup = active.item.get(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND.name());
            if (hasGroupOverrideData(emptyGroup)) {
                overrides.item = new HashMap<>();
                overrides.item.put(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND.name(), copyGroupEntry(emptyGroup));
            }
        }
        if (active.itemSpecific != null && !active.itemSpecific.isEmpty()) {
            for (Map.Entry<String, SpecificEntry> entry : active.itemSpecific.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                if (!hasMixPayload(entry.getValue())) {
                    continue;
                }
                if (overrides.itemSpecific == null) {
                    overrides.itemSpecific = new HashMap<>();
                }
                overrides.itemSpecific.put(entry.getKey(), copySpecificEntry(entry.getValue()));
            }
        }

        pruneEmptyCollections(overrides);
        return isDataEmpty(overrides) ? null : overrides;
    }

    private static boolean hasEmptyHandOverrideData(EmptyHandEntry entry) {
        return entry != null && (
                entry.transforms != null
                        || entry.armTransforms != null
                        || hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    private static boolean hasGroupOverrideData(GroupEntry entry) {
        return entry != null && (
                entry.transforms != null
                        || entry.armTransforms != null
                        || hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    private static Data buildMergedCompatOverlay(ResourceManager resourceManager) {
        List<CompatResourceEntry> entries = collectCompatResourceEntries(resourceManager);
        return buildMergedCompatOverlay(entries);
    }

    private static Data buildMergedCompatOverlay(List<CompatResourceEntry> entries) {
        if (entries.isEmpty()) {
            return null;
        }

        // When an external pack supplies default_tuning, the built-in tuning_template is skipped.
        boolean externalDefaultTuningPresent = hasExternalDefaultTuning(entries);

        Data merged = null;
        for (CompatResourceEntry entry : entries) {
            if (entry == null || entry.resource == null) {
                continue;
            }
            if (externalDefaultTuningPresent && isBuiltInTuningTemplate(entry)) {
                continue;
            }
            Data data = readCompatResource(entry.resource);
            if (data == null) {
                continue;
            }
            merged = mergeDataPreferBase(merged, copyData(data));
        }

        return finalizeCompatData("selected", merged);
    }

    private static boolean hasExternalDefaultTuning(List<CompatResourceEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (CompatResourceEntry entry : entries) {
            if (entry == null || entry.resource == null) {
                continue;
            }
            if (!"default_tuning".equals(entry.profile)) {
                continue;
            }
            if (!isPunchyDefaultPackId(entry.resource.sourcePackId())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBuiltInTuningTemplate(CompatResourceEntry entry) {
        return entry != null
                && entry.resource != null
                && "tuning_template".equals(entry.profile)
                && isPunchyDefaultPackId(entry.resource.sourcePackId());
    }

    private static List<CompatResourceEntry> collectCompatResourceEntries(ResourceManager resourceManager) {
        Map<Identifier, String> compatResources = discoverCompatResourceIds(resourceManager);
        return collectCompatResourceEntries(resourceManager, compatResources);
    }

    private static List<CompatResourceEntry> collectCompatResourceEntries(ResourceManager resourceManager, Map<Identifier, String> compatResources) {
        if (compatResources.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, Integer> packPriorities = resolveCompatPackPriorities(resourceManager, compatResources.keySet());
        List<CompatResourceEntry> entries = new ArrayList<>();
        AtomicInteger nextFallbackPriority = new AtomicInteger(
                packPriorities.values().stream().mapToInt(Integer::intValue).min().orElse(0) - 1
        );

        int discoveryOrder = 0;
        for (Map.Entry<Identifier, String> compatEntry : compatResources.entrySet()) {
            Identifier id = compatEntry.getKey();
            String profile = compatEntry.getValue();
            // Use stack access to recover all overlapping resources for the same ID when available.
            List<Resource> stack = tryGetResourceStack(resourceManager, id);
            if ((stack == null || stack.isEmpty()) && resourceManager != null) {
                String searchPath = id.getPath().contains("/")
                        ? id.getPath().substring(0, id.getPath().lastIndexOf('/'))
                        : id.getPath();
                Map<Identifier, List<Resource>> stacks = tryListResourceStacks(resourceManager, searchPath);
                if (stacks != null && !stacks.isEmpty()) {
                    stack = stacks.get(id);
                }
            }
            if (stack != null && !stack.isEmpty()) {
                int stackOrder = 0;
                // Walk the stack from its last entry to its first.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Resource resource = stack.get(i);
                    if (resource == null) {
                        continue;
                    }
                    int packPriority = getOrAllocatePackPriority(packPriorities, resource.sourcePackId(), nextFallbackPriority);
                    entries.add(new CompatResourceEntry(id, profile, resource, packPriority, discoveryOrder, stackOrder++));
                }
                discoveryOrder++;
            } else {
                // Fallback when stack lookup is unavailable.
                try {
                    Optional<Resource> resource = resourceManager.getResource(id);
                    if (resource.isPresent()) {
                        Resource resolved = resource.get();
                        int packPriority = getOrAllocatePackPriority(packPriorities, resolved.sourcePackId(), nextFallbackPriority);
                        entries.add(new CompatResourceEntry(id, profile, resolved, packPriority, discoveryOrder, 0));
                    }
                } catch (Exception ignored) {
                }
                discoveryOrder++;
            }
        }

        entries.sort(Comparator
                .comparingInt((CompatResourceEntry entry1) -> entry1.packPriority).reversed()
                .thenComparingInt(entry1 -> entry1.discoveryOrder)
                .thenComparingInt(entry1 -> entry1.stackOrder)
                .thenComparing(entry1 -> entry1.id.toString()));

        if (!entries.isEmpty()) {
            StringJoiner joiner = new StringJoiner(" | ");
            for (CompatResourceEntry entry : entries) {
                if (entry == null || entry.resource == null) {
                    continue;
                }
                joiner.add(entry.resource.sourcePackId()
                        + "#" + entry.id.getPath()
                        + "(p=" + entry.packPriority
                        + ",d=" + entry.discoveryOrder
                        + ",s=" + entry.stackOrder + ")");
            }
        }

        return entries;
    }

    private static int getOrAllocatePackPriority(Map<String, Integer> packPriorities, String packId, AtomicInteger nextFallbackPriority) {
        if (packId == null || packId.isBlank()) {
            return nextFallbackPriority.getAndDecrement();
        }
        Integer existing = packPriorities.get(packId);
        if (existing != null) {
            return existing;
        }
        int allocated = nextFallbackPriority.getAndDecrement();
        packPriorities.put(packId, allocated);
        return allocated;
    }

    private static Map<Identifier, String> discoverCompatResourceIds(ResourceManager resourceManager) {
        Map<Identifier, String> result = new LinkedHashMap<>();
        if (resourceManager == null) {
            return result;
        }

        // Accept both minecraft:punchy/compat/* and punchy:compat/*.
        collectCompatResourceIds(resourceManager, "punchy/compat", "minecraft", "punchy/compat/", result);
        collectCompatResourceIds(resourceManager, "compat", "punchy", "compat/", result);
        return result;
    }

    private static void collectCompatResourceIds(ResourceManager manager,
                                                 String searchPath,
                                                 String namespace,
                                                 String prefix,
                                                 Map<Identifier, String> result) {
        Map<Identifier, Resource> found = manager.listResources(searchPath,
                loc -> loc.getNamespace().equals(namespace)
                        && loc.getPath().startsWith(prefix)
                        && loc.getPath().endsWith(".json"));
        for (Identifier id : found.keySet()) {
            String path = id.getPath();
            String file = path.substring(prefix.length());
            if (file.endsWith(".json")) {
                file = file.substring(0, file.length() - 5);
            }
            if (!file.isBlank()) {
                result.putIfAbsent(id, file.toLowerCase(Locale.ROOT));
            }
        }
    }

    private static Map<String, Integer> resolveCompatPackPriorities(ResourceManager resourceManager, Set<Identifier> compatIds) {
        Map<String, Integer> priorities = new LinkedHashMap<>();
        // Selected pack IDs are high->low, so earlier entries get higher weights.
        List<String> selected = getSelectedResourcePackIdsHighToLow();
        int weight = selected.size();
        for (String packId : selected) {
            if (packId == null || packId.isBlank()) {
                continue;
            }
            priorities.putIfAbsent(packId, weight--);
        }
        return priorities;
    }

    private static Set<String> resolveMixCompatOptionIds(ResourceManager resourceManager, Set<Identifier> compatIds) {
        return resolveMixCompatOptionIds(collectCompatResourceEntries(resourceManager));
    }

    private static Set<String> resolveMixCompatOptionIds(List<CompatResourceEntry> compatEntries) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (CompatResourceEntry entry : compatEntries) {
            if (entry == null || entry.resource == null) {
                continue;
            }
            String optionId = normalizeMixOption(entry.resource.sourcePackId());
            if (optionId != null && !optionId.isBlank() && !"punchy_default".equals(optionId)) {
                result.add(optionId);
            }
        }
        return result;
    }

    private static Set<String> discoverPunchyOptionIds(ResourceManager resourceManager, Set<Identifier> compatIds) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String packId : getSelectedResourcePackIdsHighToLow()) {
            String optionId = normalizeMixOption(packId);
            if (optionId != null && !optionId.isBlank() && !"punchy_default".equals(optionId)) {
                result.add(optionId);
            }
        }
        result.addAll(resolveMixCompatOptionIds(resourceManager, compatIds));
        return result;
    }

    private static List<String> getSelectedResourcePackIds() {
        List<String> highToLow = getSelectedResourcePackIdsHighToLow();
        if (highToLow.isEmpty()) {
            return List.of();
        }

        List<String> lowToHigh = new ArrayList<>(highToLow);
        Collections.reverse(lowToHigh);
        return lowToHigh;
    }

    private static List<String> getSelectedResourcePackIdsHighToLow() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return List.of();
        }

        ResourceManager resourceManager = client.getResourceManager();
        if (cachedSelectedResourcePackIdsHighToLow != null
                && cachedSelectedResourcePackResourceManager == resourceManager) {
            recordSelectedPackLookup(false);
            return cachedSelectedResourcePackIdsHighToLow;
        }

        recordSelectedPackLookup(true);

        List<String> result = new ArrayList<>();
        try {
            PackRepository repository = client.getResourcePackRepository();
            if (repository != null) {
                // getSelectedIds() order is low -> high; reversed below to high -> low.
                for (String packId : repository.getSelectedIds()) {
                    if (packId == null || packId.isBlank()) {
                        continue;
                    }
                    result.add(packId);
                }
            }
        } catch (Exception ignored) {
        }

        Collections.reverse(result);

        String builtinPackId = resolveActiveBuiltInPackId(client);
        if (builtinPackId != null && !builtinPackId.isBlank() && !result.contains(builtinPackId)) {
            result.add(0, builtinPackId);
        }

        cachedSelectedResourcePackResourceManager = resourceManager;
        cachedSelectedResourcePackIdsHighToLow = List.copyOf(result);
        return cachedSelectedResourcePackIdsHighToLow;
    }

    private static Set<String> getActiveMixPackOptionIds() {
        LinkedHashSet<String> active = new LinkedHashSet<>();
        for (String packId : getSelectedResourcePackIdsHighToLow()) {
            String optionId = normalizeMixOption(packId);
            if (optionId != null && !optionId.isBlank() && !"punchy_default".equals(optionId)) {
                active.add(optionId);
            }
        }
        return active;
    }

    private static String resolveActiveBuiltInPackId(Minecraft client) {
        if (client == null || client.getResourceManager() == null) {
            return null;
        }

        ResourceManager resourceManager = client.getResourceManager();
        if (cachedActiveBuiltInPackResourceManager == resourceManager) {
            return cachedActiveBuiltInPackId;
        }

        builtInPackLookupCount++;
        try {
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", "punchy/compat/default_tuning.json");
            cachedActiveBuiltInPackResourceManager = resourceManager;
            cachedActiveBuiltInPackId = resourceManager.getResource(id)
                    .map(Resource::sourcePackId)
                    .filter(packId -> packId != null && !packId.isBlank())
                    .orElse(null);
            return cachedActiveBuiltInPackId;
        } catch (Exception ignored) {
            cachedActiveBuiltInPackResourceManager = resourceManager;
            cachedActiveBuiltInPackId = null;
            return null;
        }
    }

    /**
     * Drop cached resource-pack lookups.
     */
    private static void invalidateSelectedResourcePackCache() {
        if (cachedSelectedResourcePackIdsHighToLow == null
                && cachedActiveBuiltInPackResourceManager != null) {
        }
        cachedSelectedResourcePackIdsHighToLow = null;
        cachedSelectedResourcePackResourceManager = null;
        cachedActiveBuiltInPackId = null;
        cachedActiveBuiltInPackResourceManager = null;
    }

    private static void recordSelectedPackLookup(boolean cacheMiss) {
        long now = System.nanoTime();
        if (selectedPackLookupWindowStartedNanos == 0L) {
            selectedPackLookupWindowStartedNanos = now;
        }

        selectedPackLookupCount++;
        if (cacheMiss) {
            selectedPackCacheMissCount++;
        }

        long elapsedNanos = now - selectedPackLookupWindowStartedNanos;
        if (elapsedNanos < 1_000_000_000L) {
            return;
        }

        if (selectedPackLookupCount <= 120
                && selectedPackCacheMissCount <= 1
                && builtInPackLookupCount > 0) {
        }

        selectedPackLookupWindowStartedNanos = now;
        selectedPackLookupCount = 0;
        selectedPackCacheMissCount = 0;
        builtInPackLookupCount = 0;
    }

    private static String describeSelectedPackLookupCaller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (className.equals(PunchyTuningConfig.class.getName())
                    || className.equals(Thread.class.getName())) {
                continue;
            }
            return element.toString();
        }
        return "unknown";
    }

    private static Set<String> discoverCompatProfilesFromResourcePacks(ResourceManager resourceManager) {
        return new LinkedHashSet<>(discoverCompatResourceIds(resourceManager).values());
    }

    private static MixCatalog buildMixCatalog(ResourceManager resourceManager, Set<String> profiles) {
        MixCatalog catalog = new MixCatalog();

        // Register the baseline defaults under the built-in option ids.
        if (DEFAULTS_RESOURCE_STATE != null) {
            collectMixSlotsFromData(catalog, DEFAULTS_RESOURCE_STATE, "punchy_default");
            collectMixSlotsFromData(catalog, copyData(DEFAULTS_RESOURCE_STATE), "pack:punchy:punchy");
        }

        if (profiles != null) {
            for (String profile : profiles) {
                if (profile == null || profile.isBlank()) {
                    continue;
                }
                collectMixCatalogProfile(resourceManager, catalog, profile, "minecraft", "punchy/compat/" + profile + ".json");
                collectMixCatalogProfile(resourceManager, catalog, profile, "punchy", "compat/" + profile + ".json");
            }
        }

        finalizeMixCatalog(resourceManager, catalog);
        return catalog;
    }

	private static void collectMixCatalogProfile(ResourceManager resourceManager, MixCatalog catalog, String profile, String namespace, String path) {
		Identifier id = Identifier.fromNamespaceAndPath(namespace, path);
		List<Resource> stack = tryGetResourceStack(resourceManager, id);
		if (stack == null || stack.isEmpty()) {
			if (resourceManager != null) {
				String searchPath = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : path;
				Map<Identifier, List<Resource>> stacks = tryListResourceStacks(resourceManager, searchPath);
				if (stacks != null && !stacks.isEmpty()) {
					stack = stacks.get(id);
				}
			}
		}
		if (stack == null || stack.isEmpty()) {
			// Fall back to the single top-most resource when no stack is available
			try {
				Optional<Resource> resource = resourceManager.getResource(id);
				if (resource.isEmpty()) {
					return;
				}
				Data data = readCompatResource(resource.get());
				if (data == null) {
					return;
				}
				String optionId = normalizeMixOption(resource.get().sourcePackId());
				collectMixSlotsFromData(catalog, data, optionId);
				return;
			} catch (Exception e) {
				return;
			}
		}
		for (int i = 0; i < stack.size(); i++) {
			Resource resource = stack.get(i);
			if (resource == null) {
				continue;
			}
			Data data = readCompatResource(resource);
			if (data == null) {
				continue;
			}
			String optionId = normalizeMixOption(resource.sourcePackId());
			collectMixSlotsFromData(catalog, copyData(data), optionId);
		}
	}

	private static void collectMixSlotsFromData(MixCatalog catalog, Data data, String optionId) {
		if (catalog == null || data == null || optionId == null || optionId.isBlank()) {
			return;
		}
		if (data.item != null) {
			for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
				if (entry == null || entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				GroupEntry group = entry.getValue();
				if (!hasAnimationMixPayload(group)) {
					continue;
				}
				VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.getKey());
				if (kind == null) {
					continue;
				}
				String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
				MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
					MixSlotDef def = new MixSlotDef();
					def.slotId = key;
					def.type = MixSlotType.KIND;
					def.kind = kind;
					def.label = prettySlotLabel(kind.name());
					return def;
				});
				if (!"punchy_default".equals(optionId)) {
					registerMixSlotOption(slot, optionId);
					registerMixSlotPayload(slot, optionId, payloadFromGroup(group, kind, optionId));
				}
			}
		}
		if (data.emptyHand != null && hasAnimationMixPayload(data.emptyHand)) {
			VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
			String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
			MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
				MixSlotDef def = new MixSlotDef();
				def.slotId = key;
				def.type = MixSlotType.KIND;
				def.kind = kind;
				def.label = prettySlotLabel(kind.name());
				return def;
			});
			if (!"punchy_default".equals(optionId)) {
				registerMixSlotOption(slot, optionId);
				registerMixSlotPayload(slot, optionId, payloadFromEmptyHand(data.emptyHand, kind, optionId));
			}
		}
		if (data.itemSpecific == null) {
			return;
		}
		for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			SpecificEntry specific = entry.getValue();
			if (!hasAnimationMixPayload(specific)) {
				continue;
			}
			Identifier itemId = resolveSpecificItemId(entry.getKey());
			if (itemId == null || isMixSpecificHidden(itemId)) {
				continue;
			}
			VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(specific.kind);
			if (kind == null) {
				kind = resolveKindForItem(itemId);
			}
			if (kind != null) {
				// Specific items with a known kind are merged into that kind's slot
				final VanillaFirstPersonItemLayer.ToolKind resolvedKind = kind;
				String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
				MixSlotDef slot = catalog.slots.computeIfAbsent(kindSlotId, key -> {
					MixSlotDef def = new MixSlotDef();
					def.slotId = key;
					def.type = MixSlotType.KIND;
					def.kind = resolvedKind;
					def.label = prettySlotLabel(resolvedKind.name());
					return def;
				});
				slot.mergedSpecificItems.add(itemId);
				if (!"punchy_default".equals(optionId)) {
					registerMixSlotOption(slot, optionId);
					registerMixSlotSpecificPayload(slot, optionId, itemId, payloadFromSpecific(specific, resolvedKind, optionId));
				}
				continue;
			}
			String slotId = "specific:" + itemId;
			MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
				MixSlotDef def = new MixSlotDef();
				def.slotId = key;
				def.type = MixSlotType.SPECIFIC;
				def.itemId = itemId;
				def.label = "Item Specific: " + itemId;
				return def;
			});
			if (!"punchy_default".equals(optionId)) {
				registerMixSlotOption(slot, optionId);
				registerMixSlotPayload(slot, optionId, payloadFromSpecific(specific, null, optionId));
			}
		}
	}

	private static boolean isMixSpecificHidden(Identifier itemId) {
		if (itemId == null) {
			return false;
		}
		return MIX_HIDDEN_SPECIFIC_IDS.contains(itemId.toString().toLowerCase(Locale.ROOT));
	}

	private static void registerMixSlotOption(MixSlotDef slot, String optionId) {
		if (slot == null || optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
			return;
		}
		if (!slot.optionOrder.contains(optionId)) {
			slot.optionOrder.add(optionId);
		}
	}

	private static void finalizeMixCatalog(ResourceManager resourceManager, MixCatalog catalog) {
		if (catalog == null || catalog.slots.isEmpty()) {
			return;
		}
		MixCatalogOrdering ordering = resolveMixCatalogOrdering(resourceManager);
		registerAnimationOnlyOptions(catalog, ordering, resourceManager);
		for (MixSlotDef slot : catalog.slots.values()) {
			if (slot == null || slot.optionOrder.isEmpty()) {
				continue;
			}
			List<String> sortedOptions = new ArrayList<>(slot.optionOrder);
			// Higher priority first, then alphabetical
			sortedOptions.sort((left, right) -> {
				int leftPriority = ordering.optionPriorities.getOrDefault(left, Integer.MIN_VALUE);
				int rightPriority = ordering.optionPriorities.getOrDefault(right, Integer.MIN_VALUE);
				if (leftPriority != rightPriority) {
					return Integer.compare(rightPriority, leftPriority);
				}
				return left.compareTo(right);
			});
			slot.optionOrder.clear();
			slot.optionOrder.addAll(sortedOptions);
			slot.resourceOrderOption = resolveResourceOrderOption(sortedOptions, ordering);
		}
	}

	private static String resolveResourceOrderOption(List<String> sortedOptions, MixCatalogOrdering ordering) {
		if (sortedOptions == null || sortedOptions.isEmpty()) {
			return null;
		}
		if (ordering != null && !ordering.selectedOptionIdsByPriority.isEmpty()) {
			for (String optionId : ordering.selectedOptionIdsByPriority) {
				if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
					continue;
				}
				if (sortedOptions.contains(optionId)) {
					return optionId;
				}
			}
		}
		return sortedOptions.getFirst();
	}

	private static MixCatalogOrdering resolveMixCatalogOrdering(ResourceManager resourceManager) {
		MixCatalogOrdering ordering = new MixCatalogOrdering();
		List<String> selected = getSelectedResourcePackIdsHighToLow();
		int priority = selected.size();
		for (String packId : selected) {
			String optionId = normalizeMixOption(packId);
			if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
				continue;
			}
			ordering.selectedOptionIdsByPriority.add(optionId);
			ordering.optionPriorities.putIfAbsent(optionId, priority--);
		}
		return ordering;
	}

	private static void registerAnimationOnlyOptions(MixCatalog catalog, MixCatalogOrdering ordering, ResourceManager resourceManager) {
		if (catalog == null || ordering == null || resourceManager == null) {
			return;
		}
		Map<String, LinkedHashMap<String, AnimationClip>> variants = PunchyAnimationLoader.loadAllWithPackVariants(resourceManager);
		if (variants.isEmpty()) {
			return;
		}

		for (MixSlotDef slot : catalog.slots.values()) {
			if (slot == null) {
				continue;
			}
			Set<String> clipNames = collectReferencedClipNamesForSlot(slot);
			if (clipNames.isEmpty()) {
				continue;
			}
			for (String clipName : clipNames) {
				LinkedHashMap<String, AnimationClip> clipVariants = variants.get(clipName);
				if (clipVariants == null || clipVariants.isEmpty()) {
					continue;
				}
				for (String optionId : clipVariants.keySet()) {
					String normalizedOption = normalizeMixOption(optionId);
					if (normalizedOption == null || normalizedOption.isBlank()) {
						continue;
					}
					registerMixSlotClipVariant(slot, normalizedOption, clipName);
					if ("punchy_default".equals(normalizedOption)) {
						continue;
					}
					if (!MIX_PUNCHY_OPTION_IDS.isEmpty() && !MIX_PUNCHY_OPTION_IDS.contains(normalizedOption)) {
						continue;
					}
					registerMixSlotOption(slot, normalizedOption);
					ordering.optionPriorities.putIfAbsent(normalizedOption, ordering.optionPriorities.size());
				}
			}
		}
	}

	private static void registerMixSlotClipVariant(MixSlotDef slot, String optionId, String clipName) {
		if (slot == null || optionId == null || optionId.isBlank() || clipName == null) {
			return;
		}
		String normalizedClip = clipName.trim().toLowerCase(Locale.ROOT);
		if (normalizedClip.isBlank()) {
			return;
		}
		LinkedHashSet<String> names = slot.optionClipNames.computeIfAbsent(optionId, ignored -> new LinkedHashSet<>());
		names.add(normalizedClip);
	}

	private static Set<String> collectReferencedClipNamesForSlot(MixSlotDef slot) {
		if (slot == null) {
			return Set.of();
		}
		LinkedHashSet<String> names = new LinkedHashSet<>();
		collectPayloadClipNames(names, baselinePayloadForSlot(slot));
		for (MixSlotPayload payload : slot.optionPayloads.values()) {
			collectPayloadClipNames(names, payload);
		}
		if (slot.optionSpecificPayloads != null && !slot.optionSpecificPayloads.isEmpty()) {
			for (Map<Identifier, MixSlotPayload> specificMap : slot.optionSpecificPayloads.values()) {
				if (specificMap == null || specificMap.isEmpty()) {
					continue;
				}
				for (MixSlotPayload payload : specificMap.values()) {
					collectPayloadClipNames(names, payload);
				}
			}
		}
		collectPassiveDefaultClipNamesForSlot(slot, names);
		return names;
	}

	private static void collectPassiveDefaultClipNamesForSlot(MixSlotDef slot, Set<String> names) {
		if (slot == null || names == null) {
			return;
		}
		names.addAll(GENERIC_PASSIVE_CLIP_NAMES);
		if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR) {
			names.addAll(SPEAR_MIX_CLIP_NAMES);
			return;
		}
		if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.SWORD) {
			names.addAll(SWORD_PASSIVE_CLIP_NAMES);
		}
	}

	private static void collectPayloadClipNames(Set<String> out, MixSlotPayload payload) {
		if (out == null || payload == null) {
			return;
		}
		collectEntryClipNames(out, payloadCustomAnimation(payload));
		collectEntryClipNames(out, payloadCustomItemAnimations(payload));
	}

	private static void collectEntryClipNames(Set<String> out, List<CustomAnimationEntry> entries) {
		if (out == null || entries == null || entries.isEmpty()) {
			return;
		}
		for (CustomAnimationEntry entry : entries) {
			if (entry == null) {
				continue;
			}
			addClipName(out, entry.name);
			addClipName(out, entry.animation);
			addClipName(out, entry.start);
			addClipName(out, entry.looping);
			addClipName(out, entry.end);
			addClipName(out, entry.keep_looping);
			addClipName(out, entry.stage_1);
			addClipName(out, entry.stage_2);
			addClipName(out, entry.stage_3);
			addClipName(out, entry.var_1);
			addClipName(out, entry.var_2);
			addClipName(out, entry.var_3);
			addClipName(out, entry.critical_hit);
		}
	}

	private static void addClipName(Set<String> out, String clipName) {
		if (out == null || clipName == null) {
			return;
		}
		String normalized = clipName.trim();
		if (normalized.isBlank()) {
			return;
		}
		out.add(normalized);
	}

	private static void registerMixSlotPayload(MixSlotDef slot, String optionId, MixSlotPayload payload) {
		if (slot == null || optionId == null || optionId.isBlank() || payload == null) {
			return;
		}
		MixSlotPayload existing = slot.optionPayloads.get(optionId);
		slot.optionPayloads.put(optionId, mergeMixSlotPayload(existing, payload));
	}

	private static void registerMixSlotSpecificPayload(MixSlotDef slot, String optionId, Identifier itemId, MixSlotPayload payload) {
		if (slot == null || optionId == null || optionId.isBlank() || itemId == null || payload == null) {
			return;
		}
		LinkedHashMap<Identifier, MixSlotPayload> items = slot.optionSpecificPayloads.computeIfAbsent(optionId, key -> new LinkedHashMap<>());
		MixSlotPayload existing = items.get(itemId);
		items.put(itemId, mergeMixSlotPayload(existing, payload));
	}

	private static MixSlotPayload mergeMixSlotPayload(MixSlotPayload base, MixSlotPayload overlay) {
		if (overlay == null) {
			return base;
		}
		if (base == null) {
			MixSlotPayload copy = new MixSlotPayload();
			copy.kind = overlay.kind;
			copy.groupEntry = copyGroupEntry(overlay.groupEntry);
			copy.emptyHandEntry = copyEmptyHandEntry(overlay.emptyHandEntry);
			copy.specificEntry = copySpecificEntry(overlay.specificEntry);
			return copy;
		}

		MixSlotPayload merged = new MixSlotPayload();
		merged.kind = overlay.kind != null ? overlay.kind : base.kind;
		merged.groupEntry = mergeGroupEntry(copyGroupEntry(base.groupEntry), copyGroupEntry(overlay.groupEntry));
		merged.emptyHandEntry = mergeEmptyHand(copyEmptyHandEntry(base.emptyHandEntry), copyEmptyHandEntry(overlay.emptyHandEntry));
		merged.specificEntry = mergeSpecificEntry(copySpecificEntry(base.specificEntry), copySpecificEntry(overlay.specificEntry));
		return merged;
	}

	private static boolean hasAnimationPayload(List<CustomAnimationEntry> customAnimation, List<CustomAnimationEntry> customItemAnimations) {
		return (customAnimation != null && !customAnimation.isEmpty())
				|| (customItemAnimations != null && !customItemAnimations.isEmpty());
	}

	private static boolean hasMixPayload(GroupEntry entry) {
		return entry != null
				&& (hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
						|| entry.transforms != null
						|| entry.armTransforms != null
						|| (entry.physics != null && !entry.physics.isJsonNull())
						|| entry.disableSprintLateralTilt != null
						|| entry.keepArmTuning != null
						|| entry.keepTriggerArmTuning != null
						|| entry.keepArmTuningL != null
						|| entry.keepArmTuningR != null
						|| readCompatParticleEffects(entry) != null
						|| (entry.betterCombat != null && !entry.betterCombat.isEmpty()));
	}

	private static boolean hasAnimationMixPayload(GroupEntry entry) {
		return entry != null
				&& hasAnimationPayload(entry.customAnimation, entry.customItemAnimations);
	}

	private static boolean hasMixPayload(EmptyHandEntry entry) {
		return entry != null
				&& (hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
						|| entry.transforms != null
						|| entry.armTransforms != null
						|| (entry.physics != null && !entry.physics.isJsonNull())
						|| entry.disableSprintLateralTilt != null
						|| entry.keepArmTuning != null
						|| entry.keepTriggerArmTuning != null
						|| entry.keepArmTuningL != null
						|| entry.keepArmTuningR != null
						|| (entry.betterCombat != null && !entry.betterCombat.isEmpty()));
	}

	private static boolean hasAnimationMixPayload(EmptyHandEntry entry) {
		return entry != null
				&& hasAnimationPayload(entry.customAnimation, entry.customItemAnimations);
	}

	private static boolean hasMixPayload(SpecificEntry entry) {
		return entry != null
				&& (hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
						|| entry.kind != null
						|| entry.armKind != null
						|| entry.renamed != null
						|| entry.model != null
						|| entry.customModelData != null
						|| (entry.physics != null && !entry.physics.isJsonNull())
						|| entry.disableSprintLateralTilt != null
						|| entry.keepArmTuning != null
						|| entry.keepTriggerArmTuning != null
						|| entry.keepArmTuningL != null
						|| entry.keepArmTuningR != null
						|| (entry.animation != null && !entry.animation.isEmpty())
						|| entry.transforms != null
						|| entry.armTransforms != null
						|| readCompatParticleEffects(entry) != null
						|| (entry.betterCombat != null && !entry.betterCombat.isEmpty()));
	}

	private static boolean hasAnimationMixPayload(SpecificEntry entry) {
		return hasMixPayload(entry);
	}

	private static List<CustomAnimationEntry> payloadCustomAnimation(MixSlotPayload payload) {
		if (payload == null) {
			return null;
		}
		if (payload.groupEntry != null) {
			return payload.groupEntry.customAnimation;
		}
		if (payload.emptyHandEntry != null) {
			return payload.emptyHandEntry.customAnimation;
		}
		if (payload.specificEntry != null) {
			return payload.specificEntry.customAnimation;
		}
		return null;
	}

	private static List<CustomAnimationEntry> payloadCustomItemAnimations(MixSlotPayload payload) {
		if (payload == null) {
			return null;
		}
		if (payload.groupEntry != null) {
			return payload.groupEntry.customItemAnimations;
		}
		if (payload.emptyHandEntry != null) {
			return payload.emptyHandEntry.customItemAnimations;
		}
		if (payload.specificEntry != null) {
			return payload.specificEntry.customItemAnimations;
		}
		return null;
	}

	private static void setPayloadCustomAnimation(MixSlotPayload payload, List<CustomAnimationEntry> entries) {
		if (payload == null) {
			return;
		}
		if (payload.groupEntry != null) {
			payload.groupEntry.customAnimation = entries;
		} else if (payload.emptyHandEntry != null) {
			payload.emptyHandEntry.customAnimation = entries;
		} else if (payload.specificEntry != null) {
			payload.specificEntry.customAnimation = entries;
		}
	}

	private static void setPayloadCustomItemAnimations(MixSlotPayload payload, List<CustomAnimationEntry> entries) {
		if (payload == null) {
			return;
		}
		if (payload.groupEntry != null) {
			payload.groupEntry.customItemAnimations = entries;
		} else if (payload.emptyHandEntry != null) {
			payload.emptyHandEntry.customItemAnimations = entries;
		} else if (payload.specificEntry != null) {
			payload.specificEntry.customItemAnimations = entries;
		}
	}

	private static MixSlotPayload payloadFromGroup(GroupEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String mixPackOption) {
		MixSlotPayload payload = new MixSlotPayload();
		payload.kind = kind;
		payload.groupEntry = copyGroupEntry(entry);
		if (payload.groupEntry != null) {
			payload.groupEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, mixPackOption);
			payload.groupEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, mixPackOption);
		}
		return payload;
	}

	private static MixSlotPayload payloadFromEmptyHand(EmptyHandEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String mixPackOption) {
		MixSlotPayload payload = new MixSlotPayload();
		payload.kind = kind;
		payload.emptyHandEntry = copyEmptyHandEntry(entry);
		if (payload.emptyHandEntry != null) {
			payload.emptyHandEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, mixPackOption);
			payload.emptyHandEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, mixPackOption);
		}
		return payload;
	}

	private static MixSlotPayload payloadFromSpecific(SpecificEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String mixPackOption) {
		MixSlotPayload payload = new MixSlotPayload();
		payload.kind = kind;
		payload.specificEntry = copySpecificEntry(entry);
		if (payload.specificEntry != null) {
			payload.specificEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, mixPackOption);
			payload.specificEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, mixPackOption);
		}
		return payload;
	}

	private static List<CustomAnimationEntry> copyCustomAnimationList(List<CustomAnimationEntry> input, String mixPackOption) {
		if (input == null || input.isEmpty()) {
			return null;
		}
		List<CustomAnimationEntry> copy = new ArrayList<>(input.size());
		String normalizedOption = normalizeMixOption(mixPackOption);
		for (CustomAnimationEntry entry : input) {
			if (entry == null) {
				continue;
			}
			// Deep copy through a JSON round trip, then tag the copy with its pack option.
			CustomAnimationEntry cloned = GSON.fromJson(GSON.toJsonTree(entry), CustomAnimationEntry.class);
			cloned.mix_pack_option = normalizedOption;
			copy.add(cloned);
		}
		return copy.isEmpty() ? null : copy;
	}

	private static String summarizeEntryTypes(List<CustomAnimationEntry> entries) {
		if (entries == null || entries.isEmpty()) {
			return "[]";
		}
		LinkedHashSet<String> types = new LinkedHashSet<>();
		for (CustomAnimationEntry entry : entries) {
			String type = normalizeEntryType(entry == null ? null : entry.type);
			if (type != null) {
				types.add(type);
			}
		}
		return types.toString();
	}

	private static String summarizeSideSet(SideSet set) {
		if (set == null) {
			return "none";
		}
		return "R=" + (set.right != null) + ",L=" + (set.left != null);
	}

	private static String summarizeGroupEntry(GroupEntry entry) {
		if (entry == null) {
			return "null";
		}
		List<String> particles = readCompatParticleEffects(entry);
		return "transforms{" + summarizeSideSet(entry.transforms) + "}"
				+ " arm{" + summarizeSideSet(entry.armTransforms) + "}"
				+ " physics=" + (entry.physics != null && !entry.physics.isJsonNull())
				+ " anim=" + (entry.customAnimation == null ? 0 : entry.customAnimation.size()) + summarizeEntryTypes(entry.customAnimation)
				+ " itemAnim=" + (entry.customItemAnimations == null ? 0 : entry.customItemAnimations.size()) + summarizeEntryTypes(entry.customItemAnimations)
				+ " particles=" + (particles == null ? 0 : particles.size())
				+ " betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size())
				+ " flags={disable=" + entry.disableSprintLateralTilt
				+ ",keep=" + entry.keepArmTuning
				+ ",keepMain=" + entry.keepTriggerArmTuning
				+ ",keepL=" + entry.keepArmTuningL
				+ ",keepR=" + entry.keepArmTuningR + "}";
	}

	private static String summarizeEmptyHandEntry(EmptyHandEntry entry) {
		if (entry == null) {
			return "null";
		}
		return "transforms{" + summarizeSideSet(entry.transforms) + "}"
				+ " arm{" + summarizeSideSet(entry.armTransforms) + "}"
				+ " physics=" + (entry.physics != null && !entry.physics.isJsonNull())
				+ " anim=" + (entry.customAnimation == null ? 0 : entry.customAnimation.size()) + summarizeEntryTypes(entry.customAnimation)
				+ " itemAnim=" + (entry.customItemAnimations == null ? 0 : entry.customItemAnimations.size()) + summarizeEntryTypes(entry.customItemAnimations)
				+ " betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size())
				+ " flags={disable=" + entry.disableSprintLateralTilt
				+ ",keep=" + entry.keepArmTuning
				+ ",keepMain=" + entry.keepTriggerArmTuning
				+ ",keepL=" + entry.keepArmTuningL
				+ ",keepR=" + entry.keepArmTuningR + "}";
	}

	private static String summarizeSpecificEntry(SpecificEntry entry) {
		if (entry == null) {
			return "null";
		}
		List<String> particles = readCompatParticleEffects(entry);
		return "kind=" + entry.kind
				+ " armKind=" + entry.armKind
				+ " renamed=" + entry.renamed
				+ " model=" + entry.model
				+ " cmd=" + entry.customModelData
				+ " transforms{" + summarizeSideSet(entry.transforms) + "}"
				+ " arm{" + summarizeSideSet(entry.armTransforms) + "}"
				+ " physics=" + (entry.physics != null && !entry.physics.isJsonNull())
				+ " anim=" + (entry.customAnimation == null ? 0 : entry.customAnimation.size()) + summarizeEntryTypes(entry.customAnimation)
				+ " itemAnim=" + (entry.customItemAnimations == null ? 0 : entry.customItemAnimations.size()) + summarizeEntryTypes(entry.customItemAnimations)
				+ " particles=" + (particles == null ? 0 : particles.size())
				+ " betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size())
				+ " flags={disable=" + entry.disableSprintLateralTilt
				+ ",keep=" + entry.keepArmTuning
				+ ",keepMain=" + entry.keepTriggerArmTuning
				+ ",keepL=" + entry.keepArmTuningL
				+ ",keepR=" + entry.keepArmTuningR + "}";
	}

	private static String summarizePayload(MixSlotPayload payload) {
		if (payload == null) {
			return "null";
		}
		if (payload.groupEntry != null) {
			return "kind=" + payload.kind + " group{" + summarizeGroupEntry(payload.groupEntry) + "}";
		}
		if (payload.emptyHandEntry != null) {
			return "kind=" + payload.kind + " empty{" + summarizeEmptyHandEntry(payload.emptyHandEntry) + "}";
		}
		if (payload.specificEntry != null) {
			return "kind=" + payload.kind + " specific{" + summarizeSpecificEntry(payload.specificEntry) + "}";
		}
		return "kind=" + payload.kind + " emptyPayload=true";
	}

	private static String summarizeData(Data data) {
		if (data == null) {
			return "null";
		}
		StringJoiner joiner = new StringJoiner("; ");
		if (data.emptyHand != null) {
			joiner.add("emptyHand{" + summarizeEmptyHandEntry(data.emptyHand) + "}");
		}
		if (data.item != null && !data.item.isEmpty()) {
			int count = 0;
			StringJoiner items = new StringJoiner(", ", "items[", "]");
			for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
				if (entry == null || entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				items.add(entry.getKey() + "{" + summarizeGroupEntry(entry.getValue()) + "}");
				if (++count >= 6) {
					break;
				}
			}
			joiner.add(items.toString());
		}
		if (data.itemSpecific != null && !data.itemSpecific.isEmpty()) {
			int count = 0;
			StringJoiner specifics = new StringJoiner(", ", "specific[", "]");
			for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
				if (entry == null || entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				specifics.add(entry.getKey() + "{" + summarizeSpecificEntry(entry.getValue()) + "}");
				if (++count >= 6) {
					break;
				}
			}
			joiner.add(specifics.toString());
		}
		if (joiner.length() == 0) {
			return "empty";
		}
		return joiner.toString();
	}

	private static String prettySlotLabel(String raw) {
		if (raw == null || raw.isBlank()) {
			return "";
		}
		String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isBlank()) {
				continue;
			}
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1) {
				builder.append(part.substring(1));
			}
		}
		return builder.toString();
	}

	private static VanillaFirstPersonItemLayer.ToolKind parseToolKind(String raw) {
		if (raw == null || raw.isBlank()) {
			return null;
		}
		try {
			return VanillaFirstPersonItemLayer.ToolKind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
		} catch (Exception ignored) {
			return null;
		}
	}

	private static VanillaFirstPersonItemLayer.ToolKind resolveKindForItem(Identifier itemId) {
		if (itemId == null) {
			return null;
		}
		Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
		if (item == null) {
			return null;
		}
		return resolveMixKindForStack(new ItemStack(item));
	}

	private static VanillaFirstPersonItemLayer.ToolKind resolveMixKindForStack(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
		}
		if (SpearStateMachine.isSpearStack(stack)) {
			return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
		}
		return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
	}

	// Maps a raw pack id to a mix option id; vanilla and mod resources fall back to the default option.
	private static String normalizeMixOption(String packId) {
		if (packId == null || packId.isBlank()) {
			return "punchy_default";
		}
		String normalized = packId.trim().toLowerCase(Locale.ROOT);
		if ("punchy_default".equals(normalized)) {
			return "punchy_default";
		}
		if (normalized.startsWith("pack:")) {
			normalized = normalized.substring("pack:".length());
		}
		if (isPunchyDefaultPackId(normalized)) {
			return "pack:punchy:punchy";
		}
		if ("vanilla".equals(normalized) || "mod_resources".equals(normalized)) {
			return "punchy_default";
		}
		return "pack:" + normalized;
	}

	private static String resolveSelectedOption(MixSlotDef slot) {
		if (slot == null) {
			return "punchy_default";
		}
		List<String> allowedOptions = PunchyTuningConfig.getMixPackSlotOptionIds(slot.slotId);
		String rawSelected = PunchyConfig.getAnimationPackSelection(slot.slotId);
		if (rawSelected != null && !rawSelected.isBlank()) {
			String selected = normalizeMixOption(rawSelected);
			if ("punchy_default".equals(selected)) {
				if (slot.resourceOrderOption != null && allowedOptions.contains(slot.resourceOrderOption)) {
					return slot.resourceOrderOption;
				}
				for (String optionId : allowedOptions) {
					if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
						continue;
					}
					return optionId;
				}
				return "punchy_default";
			}
			if (selected != null && allowedOptions.contains(selected)) {
				return selected;
			}
			if (slot.resourceOrderOption != null && allowedOptions.contains(slot.resourceOrderOption)) {
				return slot.resourceOrderOption;
			}
			for (String optionId : allowedOptions) {
				if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
					continue;
				}
				return optionId;
			}
			return "punchy_default";
		}
		if (slot.resourceOrderOption != null && allowedOptions.contains(slot.resourceOrderOption)) {
			return slot.resourceOrderOption;
		}
		for (String optionId : allowedOptions) {
			if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
				continue;
			}
			return optionId;
		}
		return "punchy_default";
	}

	private static String resolveSelectedTypeOption(MixSlotDef slot, String normalizedType, String selectedMain) {
		if (slot == null || normalizedType == null) {
			return "punchy_default";
		}
		MixSlotPayload baselinePayload = baselinePayloadForSlot(slot);
		boolean baselineHasType = payloadHasType(baselinePayload, normalizedType);
		boolean enforceGlobalMain = isGlobalHandType(normalizedType);
		String rawSelected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
		String selected = rawSelected == null || rawSelected.isBlank() ? null : normalizeMixOption(rawSelected);
		if (enforceGlobalMain) {
			if (selected != null && !selected.isBlank()
					&& !"punchy_default".equals(selected)
					&& slot.optionOrder.contains(selected)
					&& optionDefinesTypeExactly(slot, selected, normalizedType)) {
				return selected;
			}
			if (selectedMain != null && !selectedMain.isBlank() && optionDefinesTypeExactly(slot, selectedMain, normalizedType)) {
				return selectedMain;
			}
			String globalOption = PunchyTuningConfig.getGlobalMixPriorityOptionId();
			if (globalOption != null && !globalOption.isBlank()) {
				return globalOption;
			}
			return "punchy_default";
		}
		if (selected != null && !selected.isBlank()) {
			if ("punchy_default".equals(selected)) {
				if (baselineHasType) {
					return "punchy_default";
				}
				return "punchy_default";
			}
			if (!slot.optionOrder.contains(selected) || !optionSupportsType(slot, selected, normalizedType)) {
				if (selectedMain != null && !selectedMain.isBlank() && !"punchy_default".equals(selectedMain)) {
					return selectedMain;
				}
				return baselineHasType ? "punchy_default" : "punchy_default";
			}
			return selected;
		}
		if (selectedMain != null && !selectedMain.isBlank() && !"punchy_default".equals(selectedMain) && optionSupportsType(slot, selectedMain, normalizedType)) {
			return selectedMain;
		}
		String fallback = resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionId -> null);
		if (fallback != null && !fallback.isBlank()) {
			return fallback;
		}
		if (selectedMain != null && !selectedMain.isBlank() && !"punchy_default".equals(selectedMain)) {
			return selectedMain;
		}
		return "punchy_default";
	}

	private static String resolveSelectedAnimationTypeOption(MixSlotDef slot, String normalizedType, String selectedMain,
			List<CustomAnimationEntry> baselineEntries, Function<String, List<CustomAnimationEntry>> entriesForOption) {
		if (slot == null || normalizedType == null || entriesForOption == null) {
			return "punchy_default";
		}
		boolean baselineHasType = listHasType(baselineEntries, normalizedType);
		boolean enforceGlobalMain = isGlobalHandType(normalizedType);
		boolean mainHasType = selectedMain != null && !selectedMain.isBlank()
				&& (listHasType(entriesForOption.apply(selectedMain), normalizedType)
				|| optionSupportsType(slot, selectedMain, normalizedType));
		String rawSelected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
		String selected = rawSelected == null || rawSelected.isBlank() ? null : normalizeMixOption(rawSelected);
		if (enforceGlobalMain) {
			if (selected != null && !selected.isBlank()
					&& !"punchy_default".equals(selected)
					&& slot.optionOrder.contains(selected)
					&& listHasExactType(entriesForOption.apply(selected), normalizedType)) {
				return selected;
			}
			if (selectedMain != null && !selectedMain.isBlank() && listHasExactType(entriesForOption.apply(selectedMain), normalizedType)) {
				return selectedMain;
			}
			String globalOption = PunchyTuningConfig.getGlobalMixPriorityOptionId();
			if (globalOption != null && !globalOption.isBlank()) {
				return globalOption;
			}
			return "punchy_default";
		}
		if (selected != null && !selected.isBlank()) {
			if ("punchy_default".equals(selected)) {
				if (baselineHasType) {
					return "punchy_default";
				}
				return "punchy_default";
			}
			if (slot.optionOrder.contains(selected)
					&& (listHasType(entriesForOption.apply(selected), normalizedType)
					|| optionSupportsType(slot, selected, normalizedType))) {
				return selected;
			}
			if (mainHasType && selectedMain != null && !selectedMain.isBlank()) {
				return selectedMain;
			}
			return baselineHasType ? "punchy_default" : "punchy_default";
		}
		if (mainHasType && selectedMain != null && !selectedMain.isBlank()) {
			return selectedMain;
		}
		return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, entriesForOption);
	}

    private static String resolveAnimationTypeFallbackOption(
            MixSlotDef slot,
            String normalizedType,
            String selectedMain,
            boolean baselineHasType,
            Function<String, List<CustomAnimationEntry>> entriesForOption
    ) {
        if (slot == null || normalizedType == null || entriesForOption == null) {
            return baselineHasType ? "punchy_default" : "punchy_default";
        }

        List<String> orderedOptions = new ArrayList<>(slot.optionOrder);
        for (int i = 0; i < orderedOptions.size(); i++) {
            String optionId = orderedOptions.get(i);
            if (optionId == null || optionId.isBlank() || optionId.equals(selectedMain)) {
                continue;
            }

            List<CustomAnimationEntry> candidateEntries = entriesForOption.apply(optionId);
            if (listHasType(candidateEntries, normalizedType)) {
                return optionId;
            }
        }

        for (int i = 0; i < orderedOptions.size(); i++) {
            String optionId = orderedOptions.get(i);
            if (optionId == null || optionId.isBlank() || optionId.equals(selectedMain)) {
                continue;
            }

            if (optionSupportsType(slot, optionId, normalizedType)) {
                return optionId;
            }
        }

        // Always stay vanilla/default baseline when no real custom animation exists
        return "punchy_default";
    }

    private static boolean optionSupportsType(MixSlotDef slot, String optionId, String normalizedType) {
        if (slot == null || optionId == null || optionId.isBlank() || normalizedType == null || normalizedType.isBlank()) {
            return false;
        }

        if ("punchy_default".equals(optionId)) {
            MixSlotPayload baseline = baselinePayloadForSlot(slot);
            return payloadHasType(baseline, normalizedType);
        }

        MixSlotPayload payload = slot.optionPayloads.get(optionId);
        if (payloadHasType(payload, normalizedType)) {
            return true;
        }

        return false;
    }

    private static boolean slotOptionHasTypeFallbackClip(MixSlotDef slot, String optionId, String normalizedType) {
        if (slot == null || optionId == null || optionId.isBlank() || normalizedType == null || normalizedType.isBlank()) {
            return false;
        }

        List<String> aliases = MIX_TYPE_CLIP_ALIASES.get(normalizedType);
        if (aliases == null || aliases.isEmpty()) {
            return false;
        }

        Set<String> names = slot.optionClipNames.get(optionId);
        if (names == null || names.isEmpty()) {
            return false;
        }

        for (String alias : aliases) {
            if (alias != null && !alias.isBlank() && names.contains(alias.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }

        return false;
    }

    private static String normalizeEntryType(String entryType) {
        if (entryType == null || entryType.isBlank()) {
            return null;
        }

        return entryType.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isGlobalHandType(String normalizedType) {
        return false;
    }

    private static String normalizeEntryTypeFamily(String entryType) {
        String normalized = normalizeEntryType(entryType);
        if (normalized == null || normalized.isBlank()) {
            return null;
        }

        String compact = normalized.replace("_", "").replace("-", "").replace(" ", "");
        if ("mining".equals(compact) || "miningv2".equals(compact)) {
            return "mining";
        }

        return compact;
    }

    private static boolean isSameEntryTypeFamily(String leftType, String rightType) {
        String leftFamily = normalizeEntryTypeFamily(leftType);
        String rightFamily = normalizeEntryTypeFamily(rightType);
        return leftFamily != null && leftFamily.equals(rightFamily);
    }

    private static void collectEntryTypes(Set<String> out, List<CustomAnimationEntry> entries) {
        if (out == null || entries == null || entries.isEmpty()) {
            return;
        }

        for (CustomAnimationEntry entry : entries) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (type != null) {
                out.add(type);
            }
        }
    }

    private static boolean payloadHasType(MixSlotPayload payload, String normalizedType) {
        if (payload == null || normalizedType == null) {
            return false;
        }

        return listHasType(payloadCustomAnimation(payload), normalizedType)
                || listHasType(payloadCustomItemAnimations(payload), normalizedType);
    }

    private static boolean listHasType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return false;
        }

        for (CustomAnimationEntry entry : entries) {
            if (isSameEntryTypeFamily(normalizedType, entry == null ? null : entry.type)) {
                return true;
            }
        }

        return false;
    }

    private static List<CustomAnimationEntry> composeCustomAnimationByType(
            MixSlotDef slot,
            String selectedMain,
            List<CustomAnimationEntry> base,
            Function<String, List<CustomAnimationEntry>> entriesForOption
    ) {
        if (slot == null || entriesForOption == null) {
            return null;
        }

        List<CustomAnimationEntry> safeBase = base == null ? List.of() : base;
        List<String> entryTypes = getMixPackSlotEntryTypes(slot.slotId);

        if (entryTypes.isEmpty()) {
            return safeBase.isEmpty() ? null : new ArrayList<>(safeBase);
        }

        LinkedHashMap<String, List<CustomAnimationEntry>> overrides = new LinkedHashMap<>();
        for (String type : entryTypes) {
            String normalizedType = normalizeEntryType(type);
            if (normalizedType == null) {
                continue;
            }

            String selectedForType = resolveSelectedAnimationTypeOption(slot, normalizedType, selectedMain, safeBase, entriesForOption);

            if (selectedForType == null || selectedForType.isBlank() || selectedForType.equals(selectedMain)) {
                continue;
            }

            List<CustomAnimationEntry> source = entriesForOption.apply(selectedForType);
            List<CustomAnimationEntry> entriesForType = filterCustomAnimationByType(source, normalizedType);
            if (entriesForType.isEmpty()) {
                continue;
            }

            overrides.put(normalizedType, entriesForType);
        }

        return mergeCustomAnimationByType(safeBase, overrides);
    }

    private static MixSlotPayload composePayloadByType(MixSlotDef slot, String selectedMain, MixSlotPayload payload) {
        if (slot == null || payload == null) {
            return payload;
        }

        MixSlotPayload composed = mergeMixSlotPayload(null, payload);
        setPayloadCustomAnimation(composed, composeCustomAnimationByType(
                slot,
                selectedMain,
                payloadCustomAnimation(payload),
                optionId -> {
                    MixSlotPayload source = "punchy_default".equals(optionId)
                            ? baselinePayloadForSlot(slot)
                            : slot.optionPayloads.get(optionId);
                    return payloadCustomAnimation(source);
                }
        ));
        setPayloadCustomItemAnimations(composed, composeCustomAnimationByType(
                slot,
                selectedMain,
                payloadCustomItemAnimations(payload),
                optionId -> {
                    MixSlotPayload source = "punchy_default".equals(optionId)
                            ? baselinePayloadForSlot(slot)
                            : slot.optionPayloads.get(optionId);
                    return payloadCustomItemAnimations(source);
                }
        ));
        logTypeComposition(slot, selectedMain, payloadCustomAnimation(composed), payloadCustomItemAnimations(composed));
        return composed;
    }

    private static MixSlotPayload composeMergedSpecificPayloadByType(
            MixSlotDef hostSlot,
            String selectedMain,
            Identifier itemId,
            MixSlotPayload payload
    ) {
        if (hostSlot == null || itemId == null || payload == null) {
            return payload;
        }

        MixSlotPayload composed = mergeMixSlotPayload(null, payload);
        setPayloadCustomAnimation(composed, composeCustomAnimationByType(
                hostSlot,
                selectedMain,
                payloadCustomAnimation(payload),
                optionId -> {
                    Map<Identifier, MixSlotPayload> optionPayloads = hostSlot.optionSpecificPayloads.get(optionId);
                    MixSlotPayload source = "punchy_default".equals(optionId)
                            ? baselineSpecificPayloadForItem(itemId, hostSlot.kind)
                            : (optionPayloads == null ? null : optionPayloads.get(itemId));
                    return payloadCustomAnimation(source);
                }
        ));
        setPayloadCustomItemAnimations(composed, composeCustomAnimationByType(
                hostSlot,
                selectedMain,
                payloadCustomItemAnimations(payload),
                optionId -> {
                    Map<Identifier, MixSlotPayload> optionPayloads = hostSlot.optionSpecificPayloads.get(optionId);
                    MixSlotPayload source = "punchy_default".equals(optionId)
                            ? baselineSpecificPayloadForItem(itemId, hostSlot.kind)
                            : (optionPayloads == null ? null : optionPayloads.get(itemId));
                    return payloadCustomItemAnimations(source);
                }
        ));
        logTypeComposition(hostSlot, selectedMain, payloadCustomAnimation(composed), payloadCustomItemAnimations(composed));
        return composed;
    }

    private static void logTypeComposition(
            MixSlotDef slot,
            String selectedMain,
            List<CustomAnimationEntry> customAnimation,
            List<CustomAnimationEntry> customItemAnimations
    ) {
        if (slot == null) {
            return;
        }

        for (String type : getMixPackSlotEntryTypes(slot.slotId)) {
            String normalizedType = normalizeEntryType(type);
            if (normalizedType == null) {
                continue;
            }

            String selectedType = resolveSelectedTypeOption(slot, normalizedType, selectedMain);
            if (selectedType == null || selectedType.isBlank() || selectedType.equals(selectedMain)) {
                continue;
            }

            filterCustomAnimationByType(customAnimation, normalizedType).size();
            filterCustomAnimationByType(customItemAnimations, normalizedType).size();
        }
    }

    private static List<CustomAnimationEntry> filterCustomAnimationByType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return List.of();
        }

        List<CustomAnimationEntry> result = new ArrayList<>();
        for (CustomAnimationEntry entry : entries) {
            if (isSameEntryTypeFamily(normalizedType, entry == null ? null : entry.type)) {
                result.add(entry);
            }
        }

        return result;
    }

    private static List<CustomAnimationEntry> mergeCustomAnimationByType(
            List<CustomAnimationEntry> base,
            Map<String, List<CustomAnimationEntry>> overrides
    ) {
        List<CustomAnimationEntry> safeBase = base == null ? List.of() : base;
        if (overrides == null || overrides.isEmpty()) {
            return safeBase.isEmpty() ? null : new ArrayList<>(safeBase);
        }

        List<CustomAnimationEntry> result = new ArrayList<>();
        HashSet<String> appliedTypes = new HashSet<>();
        for (CustomAnimationEntry entry : safeBase) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (type != null && overrides.containsKey(type)) {
                if (!appliedTypes.contains(type)) {
                    List<CustomAnimationEntry> replacement = overrides.get(type);
                    if (replacement != null && !replacement.isEmpty()) {
                        result.addAll(replacement);
                    }
                    appliedTypes.add(type);
                }
                continue;
            }

            result.add(entry);
        }

        for (Map.Entry<String, List<CustomAnimationEntry>> override : overrides.entrySet()) {
            if (override == null || override.getKey() == null || appliedTypes.contains(override.getKey())) {
                continue;
            }

            List<CustomAnimationEntry> replacement = override.getValue();
            if (replacement != null && !replacement.isEmpty()) {
                result.addAll(replacement);
            }
        }

        return result.isEmpty() ? null : result;
    }

    private static String customAnimationMergeKey(CustomAnimationEntry entry) {
        String familyType = normalizeEntryTypeFamily(entry == null ? null : entry.type);
        return familyType != null ? familyType : "__untyped__";
    }

    private static List<CustomAnimationEntry> mergeCustomAnimationEntryLists(
            List<CustomAnimationEntry> base,
            List<CustomAnimationEntry> overlay
    ) {
        List<CustomAnimationEntry> safeBase = base == null ? List.of() : base;
        if (overlay == null || overlay.isEmpty()) {
            return safeBase.isEmpty() ? null : new ArrayList<>(safeBase);
        }

        LinkedHashMap<String, List<CustomAnimationEntry>> overlayGroups = new LinkedHashMap<>();
        for (CustomAnimationEntry entry : overlay) {
            String key = customAnimationMergeKey(entry);
            overlayGroups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
        }

        List<CustomAnimationEntry> result = new ArrayList<>();
        HashSet<String> applied = new HashSet<>();
        for (CustomAnimationEntry entry : safeBase) {
            String key = customAnimationMergeKey(entry);
            if (overlayGroups.containsKey(key)) {
                if (applied.add(key)) {
                    result.addAll(overlayGroups.get(key));
                }
                continue;
            }

            result.add(entry);
        }

        for (Map.Entry<String, List<CustomAnimationEntry>> entry : overlayGroups.entrySet()) {
            if (entry == null || entry.getKey() == null || !applied.add(entry.getKey())) {
                continue;
            }

            result.addAll(entry.getValue());
        }

        return result.isEmpty() ? null : result;
    }

    private static List<CustomAnimationEntry> mergeCustomAnimationEntryListsPreferBase(
            List<CustomAnimationEntry> base,
            List<CustomAnimationEntry> overlay
    ) {
        List<CustomAnimationEntry> safeBase = base == null ? List.of() : base;
        if (overlay == null || overlay.isEmpty()) {
            return safeBase.isEmpty() ? null : new ArrayList<>(safeBase);
        }

        if (safeBase.isEmpty()) {
            return new ArrayList<>(overlay);
        }

        LinkedHashSet<String> existing = new LinkedHashSet<>();
        for (CustomAnimationEntry entry : safeBase) {
            existing.add(customAnimationMergeKey(entry));
        }

        List<CustomAnimationEntry> result = new ArrayList<>(safeBase);
        for (CustomAnimationEntry entry : overlay) {
            if (entry == null) {
                continue;
            }

            String key = customAnimationMergeKey(entry);
            if (existing.contains(key)) {
                continue;
            }

            result.add(entry);
            existing.add(key);
        }

        return result.isEmpty() ? null : result;
    }

    private static boolean isSpecificSlotForced(MixSlotDef slot) {
        if (slot == null || slot.type != MixSlotType.SPECIFIC) {
            return false;
        }
        return PunchyConfig.isMixSpecificForceOverride(slot.slotId);
    }

    /**
     * Auto-use applies only when forced override is OFF and the slot's only option
     * is its resource order option.
     */
    private static boolean shouldAutoUseSpecificSlot(MixSlotDef slot) {
        return slot != null
                && slot.type == MixSlotType.SPECIFIC
                && !isSpecificSlotForced(slot)
                && slot.optionOrder.size() == 1
                && slot.resourceOrderOption != null
                && slot.optionOrder.contains(slot.resourceOrderOption);
    }

    private static String resolveInheritedKindOption(MixSlotDef slot) {
        if (slot == null) {
            return null;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = slot.kind;
        if (kind == null && slot.itemId != null) {
            kind = resolveKindForItem(slot.itemId);
        }
        if (kind == null) {
            return null;
        }
        String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
        MixSlotDef kindSlot = MIX_CATALOG.slots.get(kindSlotId);
        if (kindSlot == null) {
            return "punchy_default";
        }
        return resolveSelectedOption(kindSlot);
    }

    private static void applyMixSelections() {
        if (MIX_CATALOG == null || MIX_CATALOG.slots.isEmpty()) {
            writeMergedAnimationSelectionSnapshot();
            return;
        }

        // Clear the specific state of items merged into kind slots before reapplying.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot != null && slot.type == MixSlotType.KIND && !slot.mergedSpecificItems.isEmpty()) {
                for (Identifier itemId : slot.mergedSpecificItems) {
                    if (itemId == null) {
                        continue;
                    }
                    clearSpecificMixState(itemId);
                }
            }
        }

        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC || slot.itemId == null) {
                continue;
            }

            boolean forced = isSpecificSlotForced(slot);
            boolean autoUse = shouldAutoUseSpecificSlot(slot);

            if (!forced && !autoUse) {
                // Neither forced nor auto-used: keep vanilla/default.
                clearSpecificMixState(slot.itemId);
            }
        }

        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.KIND) {
                continue;
            }

            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload = resolveSelectedPayload(slot, selected);
            MixSlotPayload composedPayload = composePayloadByType(slot, selected, payload);
            applyMixSlotPayload(slot, composedPayload);

            // Apply merged SPECIFIC items with the resolved payload.
            if (!slot.mergedSpecificItems.isEmpty()) {
                for (Identifier itemId : slot.mergedSpecificItems) {
                    if (itemId == null) continue;
                    MixSlotPayload specificPayload = resolveSelectedSpecificPayload(slot, selected, itemId, slot.kind);
                    specificPayload = composeMergedSpecificPayloadByType(slot, selected, itemId, specificPayload);
                    applySpecificPayload(itemId, slot.kind, specificPayload);
                }
            }
        }

        // Forced SPECIFIC slots override inherited/baseline state.
        // Non-forced SPECIFIC slots are only active in auto-use mode (single resource_order option).
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC) {
                continue;
            }
            if (!isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
                continue;
            }

            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload = resolveSelectedPayload(slot, selected);
            payload = composePayloadByType(slot, selected, payload);
            applyMixSlotPayload(slot, payload);
        }

        writeMergedAnimationSelectionSnapshot();
    }

    private static void writeMergedAnimationSelectionSnapshot() {
        try {
            Path outputDir = getConfigDirectory().resolve("punchy");
            Files.createDirectories(outputDir);
            Path output = outputDir.resolve("merged_animation_selection.json");

            JsonObject root = new JsonObject();
            JsonArray selectedAnimations = new JsonArray();
            root.add("selected_animations", selectedAnimations);

            Map<String, Set<String>> exportedItemTypesByKindSlot = new LinkedHashMap<>();

            if (MIX_CATALOG != null && MIX_CATALOG.slots != null && !MIX_CATALOG.slots.isEmpty()) {
                for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
                    if (slot == null || slot.type != MixSlotType.KIND || slot.kind == null) {
                        continue;
                    }

                    JsonObject animations = collectSelectedAnimationTypesForSlot(slot, null);
                    if (animations.size() == 0) {
                        continue;
                    }

                    JsonObject entry = new JsonObject();
                    entry.addProperty("kind", "item");
                    entry.addProperty("definition", slot.kind.name());
                    entry.add("animations", animations);
                    selectedAnimations.add(entry);

                    Set<String> keys = new LinkedHashSet<>();
                    for (Map.Entry<String, JsonElement> animationEntry : animations.entrySet()) {
                        if (animationEntry == null || animationEntry.getKey() == null) {
                            continue;
                        }

                        String normalized = normalizeEntryType(animationEntry.getKey());
                        if (normalized == null || normalized.isBlank()) {
                            continue;
                        }

                        keys.add(normalized);
                    }

                    exportedItemTypesByKindSlot.put(slot.slotId, keys);
                }

                for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
                    if (slot == null || slot.type != MixSlotType.SPECIFIC || slot.itemId == null) {
                        continue;
                    }

                    JsonObject animations = collectSelectedAnimationTypesForSlot(slot, null);
                    if (animations.size() == 0) {
                        continue;
                    }

                    JsonObject entry = new JsonObject();
                    entry.addProperty("kind", "itemSpecific");
                    entry.addProperty("definition", slot.itemId.toString());
                    entry.add("animations", animations);
                    selectedAnimations.add(entry);
                }

            }

            try (FileWriter writer = new FileWriter(output.toFile())) {
                GSON.toJson(root, writer);
            }
        } catch (Exception ignored) {
        }
    }

    private static void reapplyActiveProfileSpecificTransforms(Data activeProfileData) {
        if (activeProfileData == null
                || activeProfileData.itemSpecific == null
                || activeProfileData.itemSpecific.isEmpty()) {
            return;
        }
        Data overrides = new Data();
        overrides.itemSpecific = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> entry : activeProfileData.itemSpecific.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            SpecificEntry src = entry.getValue();
            boolean hasTransforms = hasSideSetData(src.transforms);
            boolean hasArmTransforms = hasSideSetData(src.armTransforms);
            boolean hasPhysics = src.physics != null && !src.physics.isJsonNull();
            boolean hasMetadata = src.disableSprintLateralTilt != null
                    || src.keepArmTuning != null
                    || src.keepTriggerArmTuning != null
                    || src.keepArmTuningL != null
                    || src.keepArmTuningR != null;
            if (!hasTransforms && !hasArmTransforms && !hasPhysics && !hasMetadata) {
                continue;
            }

            SpecificEntry copy = new SpecificEntry();
            copy.kind = src.kind;
            copy.armKind = src.armKind;
            copy.customModelData = src.customModelData;
            copy.renamed = src.renamed;
            copy.model = src.model;
            copy.transforms = copySideSet(src.transforms);
            copy.armTransforms = copySideSet(src.armTransforms);
            copy.physics = copyJson(src.physics);
            copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
            copy.keepArmTuning = src.keepArmTuning;
            copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
            copy.keepArmTuningL = src.keepArmTuningL;
            copy.keepArmTuningR = src.keepArmTuningR;
            overrides.itemSpecific.put(entry.getKey(), copy);
        }
        if (overrides.itemSpecific.isEmpty()) {
            return;
        }
        try {
            applyData(overrides, false);
        } catch (Exception ignored) {
        }
    }

    private static JsonObject collectSelectedAnimationTypesForSlot(MixSlotDef slot, Set<String> suppressedTypes) {
        JsonObject animations = new JsonObject();
        if (slot == null || slot.slotId == null || slot.slotId.isBlank()) {
            return animations;
        }
        List<String> types = getMixPackSlotEntryTypes(slot.slotId);
        if (types == null || types.isEmpty()) {
            return animations;
        }
        for (String type : types) {
            String outputType = type == null ? null : type.trim();
            if (outputType == null || outputType.isBlank()) {
                continue;
            }
            String normalizedType = normalizeEntryType(type);
            if (normalizedType == null || normalizedType.isBlank()) {
                continue;
            }
            if (suppressedTypes != null && suppressedTypes.contains(normalizedType)) {
                continue;
            }
            String selectedPack = getMixPackSelectedEntryTypeOption(slot.slotId, normalizedType);
            if (selectedPack == null || selectedPack.isBlank()) {
                continue;
            }
            if (!isGlobalHandType(normalizedType) && !optionDefinesTypeExactly(slot, selectedPack, normalizedType)) {
                continue;
            }
            animations.addProperty(outputType, selectedPack);
        }
        return animations;
    }

    private static boolean optionDefinesTypeExactly(MixSlotDef slot, String optionId, String normalizedType) {
        if (slot == null || optionId == null || optionId.isBlank() || normalizedType == null || normalizedType.isBlank()) {
            return false;
        }
        MixSlotPayload payload = "punchy_default".equals(optionId)
                ? baselinePayloadForSlot(slot)
                : slot.optionPayloads.get(optionId);
        if (payload == null) {
            return false;
        }
        return listHasExactType(payloadCustomAnimation(payload), normalizedType)
                || listHasExactType(payloadCustomItemAnimations(payload), normalizedType);
    }

    private static boolean listHasExactType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null || normalizedType.isBlank()) {
            return false;
        }
        for (CustomAnimationEntry entry : entries) {
            if (normalizedType.equals(normalizeEntryType(entry == null ? null : entry.type))) {
                return true;
            }
        }
        return false;
    }

    private static String summarizeEntryByType(List<CustomAnimationEntry> entries, String type) {
        if (entries == null || entries.isEmpty()) {
            return "none";
        }
        String normalizedType = normalizeEntryType(type);
        for (CustomAnimationEntry entry : entries) {
            if (entry == null || !Objects.equals(normalizedType, normalizeEntryType(entry.type))) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            builder.append("type=").append(entry.type);
            if (entry.name != null) builder.append(",name=").append(entry.name);
            if (entry.start != null) builder.append(",start=").append(entry.start);
            if (entry.looping != null) builder.append(",looping=").append(entry.looping);
            if (entry.end != null) builder.append(",end=").append(entry.end);
            if (entry.var_1 != null) builder.append(",var_1=").append(entry.var_1);
            if (entry.mix_pack_option != null) builder.append(",mix=").append(entry.mix_pack_option);
            return builder.toString();
        }
        return "missing";
    }

    private static List<BetterCombatEntry> extractDefaultBetterCombatFromDefaultAnimations(List<CustomAnimationEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        List<BetterCombatEntry> out = new ArrayList<>();
        for (CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.betterCombat != null && !entry.betterCombat.isEmpty()) {
                for (BetterCombatEntry nested : entry.betterCombat) {
                    if (nested == null) {
                        continue;
                    }
                    if (!isMeleeComboType(nested.type)) {
                        continue;
                    }
                    if (allBlank(nested.attack_1, nested.attack_2, nested.attack_3, nested.attack_4, nested.attack_5, nested.attack_6)) {
                        continue;
                    }
                    out.add(nested);
                }
            }
            if (!isMeleeComboType(entry.type)) {
                continue;
            }
            BetterCombatEntry combo = toBetterCombatEntry(entry);
            if (combo != null) {
                out.add(combo);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static List<CustomAnimationEntry> stripBetterCombatFromDefaultAnimations(List<CustomAnimationEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        List<CustomAnimationEntry> filtered = new ArrayList<>();
        for (CustomAnimationEntry entry : entries) {
            if (entry != null && entry.betterCombat != null && !entry.betterCombat.isEmpty()) {
                continue;
            }
            if (isMeleeComboType(entry == null ? null : entry.type)) {
                continue;
            }
            filtered.add(entry);
        }
        return filtered.isEmpty() ? null : filtered;
    }

    private static boolean isMeleeComboType(String type) {
        if (type == null) {
            return false;
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
        return "meleecombo".equals(normalized);
    }

    private static BetterCombatEntry toBetterCombatEntry(CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        BetterCombatEntry out = new BetterCombatEntry();
        out.type = "melee_combo";
        out.attack_1 = firstNonBlank(entry.attack_1, entry.var_1);
        out.attack_2 = firstNonBlank(entry.attack_2, entry.var_2);
        out.attack_3 = firstNonBlank(entry.attack_3, entry.var_3);
        out.attack_4 = firstNonBlank(entry.attack_4, null);
        out.attack_5 = firstNonBlank(entry.attack_5, null);
        out.attack_6 = firstNonBlank(entry.attack_6, null);
        if (allBlank(out.attack_1, out.attack_2, out.attack_3, out.attack_4, out.attack_5, out.attack_6)) {
            return null;
        }
        return out;
    }

    private static String firstNonBlank(String primary, String fallback) {
        if (primary != null && !primary.isBlank()) {
            return primary;
        }
        if (fallback != null && !fallback.isBlank()) {
            return fallback;
        }
        return null;
    }

    private static boolean allBlank(String... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return false;
            }
        }
        return true;
    }

    private static String summarizeGroupTypeEntry(Data data, VanillaFirstPersonItemLayer.ToolKind kind, String type) {
        if (data == null || kind == null || type == null || data.item == null) {
            return "none";
        }
        GroupEntry group = data.item.get(kind.name());
        if (group == null) {
            return "group-missing";
        }
        String fromAnim = summarizeEntryByType(group.customAnimation, type);
        String fromItemAnim = summarizeEntryByType(group.customItemAnimations, type);
        return "anim={" + fromAnim + "} itemAnim={" + fromItemAnim + "}";
    }

    private static MixSlotPayload resolveSelectedPayload(MixSlotDef slot, String selected) {
        if (slot == null) {
            return null;
        }
        if (selected == null || selected.isBlank() || "punchy_default".equals(selected)) {
            return baselinePayloadForSlot(slot);
        }
        int selectedIndex = new ArrayList<>(slot.optionOrder).indexOf(selected);
        if (selectedIndex >= 0) {
            // Layer options from the last one up to the selected one on top of the baseline
            MixSlotPayload merged = mergeMixSlotPayload(null, baselinePayloadForSlot(slot));
            List<String> orderedOptions = new ArrayList<>(slot.optionOrder);
            for (int index = orderedOptions.size() - 1; index >= selectedIndex; index--) {
                String optionId = orderedOptions.get(index);
                MixSlotPayload optionPayload = slot.optionPayloads.get(optionId);
                merged = mergeMixSlotPayload(merged, optionPayload);
            }
            return merged;
        }
        MixSlotPayload baseline = baselinePayloadForSlot(slot);
        if (baseline == null) {
            return null;
        }
        return mergeMixSlotPayload(null, baseline);
    }

    private static MixSlotPayload resolveSelectedSpecificPayload(MixSlotDef slot, String selected, Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind) {
        if (slot == null || itemId == null) {
            return null;
        }
        MixSlotPayload merged = mergeMixSlotPayload(null, baselineSpecificPayloadForItem(itemId, fallbackKind));
        if (selected == null || selected.isBlank() || "punchy_default".equals(selected)) {
            return merged;
        }
        List<String> orderedOptions = new ArrayList<>(slot.optionOrder);
        int selectedIndex = orderedOptions.indexOf(selected);
        if (selectedIndex < 0) {
            return merged;
        }
        for (int index = orderedOptions.size() - 1; index >= selectedIndex; index--) {
            String optionId = orderedOptions.get(index);
            Map<Identifier, MixSlotPayload> optionPayloads = slot.optionSpecificPayloads.get(optionId);
            MixSlotPayload optionPayload = optionPayloads == null ? null : optionPayloads.get(itemId);
            merged = mergeMixSlotPayload(merged, optionPayload);
        }
        return merged;
    }

    private static MixSlotPayload baselineSpecificPayloadForItem(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind) {
        if (itemId == null || DEFAULTS_RESOURCE_STATE == null || DEFAULTS_RESOURCE_STATE.itemSpecific == null || DEFAULTS_RESOURCE_STATE.itemSpecific.isEmpty()) {
            return null;
        }
        SpecificEntry entry = DEFAULTS_RESOURCE_STATE.itemSpecific.get(itemId.toString());
        if (entry == null) {
            // No exact key; fall back to the first key that targets this item
            for (Map.Entry<String, SpecificEntry> candidate : DEFAULTS_RESOURCE_STATE.itemSpecific.entrySet()) {
                if (candidate == null || candidate.getKey() == null || candidate.getValue() == null) {
                    continue;
                }
                if (specificKeyTargetsItem(candidate.getKey(), itemId)) {
                    entry = candidate.getValue();
                    break;
                }
            }
        }
        if (entry == null) {
            return null;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
        if (kind == null) {
            kind = fallbackKind != null ? fallbackKind : resolveKindForItem(itemId);
        }
        return payloadFromSpecific(entry, kind, "punchy_default");
    }

    private static void applySpecificPayload(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind, MixSlotPayload payload) {
        if (itemId == null) {
            return;
        }
        clearSpecificMixState(itemId);
        if (payload == null) {
            return;
        }
        SpecificEntry entry = payload.specificEntry != null ? copySpecificEntry(payload.specificEntry) : null;
        if (entry == null) {
            return;
        }
        if ((entry.kind == null || entry.kind.isBlank()) && fallbackKind != null) {
            entry.kind = fallbackKind.name();
        }
        Data temp = new Data();
        temp.itemSpecific.put(itemId.toString(), entry);
        applyData(temp, false);
    }

    private static MixSlotPayload baselinePayloadForSlot(MixSlotDef slot) {
        if (slot == null || DEFAULTS_RESOURCE_STATE == null) {
            return null;
        }
        if (slot.type == MixSlotType.KIND) {
            if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND && DEFAULTS_RESOURCE_STATE.emptyHand != null) {
                return payloadFromEmptyHand(
                        DEFAULTS_RESOURCE_STATE.emptyHand,
                        VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND,
                        "punchy_default");
            }
            if (DEFAULTS_RESOURCE_STATE.item == null || slot.kind == null) {
                return null;
            }
            GroupEntry entry = DEFAULTS_RESOURCE_STATE.item.get(slot.kind.name());
            if (entry == null) {
                return null;
            }
            return payloadFromGroup(entry, slot.kind, "punchy_default");
        }
        if (slot.type == MixSlotType.SPECIFIC && slot.itemId != null && DEFAULTS_RESOURCE_STATE.itemSpecific != null) {
            SpecificEntry entry = DEFAULTS_RESOURCE_STATE.itemSpecific.get(slot.itemId.toString());
            if (entry == null) {
                for (Map.Entry<String, SpecificEntry> base : DEFAULTS_RESOURCE_STATE.itemSpecific.entrySet()) {
                    if (base == null || base.getKey() == null || base.getValue() == null) {
                        continue;
                    }
                    if (specificKeyTargetsItem(base.getKey(), slot.itemId)) {
                        entry = base.getValue();
                        break;
                    }
                }
            }
            if (entry == null) {
                return null;
            }
            VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
            if (kind == null) {
                kind = slot.kind != null ? slot.kind : resolveKindForItem(slot.itemId);
            }
            return payloadFromSpecific(entry, kind, "punchy_default");
        }
        return null;
    }

    private static void applyMixSlotPayload(MixSlotDef slot, MixSlotPayload payload) {
        if (slot == null) {
            return;
        }
        if (slot.type == MixSlotType.KIND) {
            if (slot.kind == null) {
                return;
            }
            resetKindMixState(slot.kind);
            if (payload == null) {
                return;
            }
            Data temp = new Data();
            if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND) {
                EmptyHandEntry emptyPayload = payload.emptyHandEntry != null
                        ? copyEmptyHandEntry(payload.emptyHandEntry)
                        : emptyHandEntryFromGroup(payload.groupEntry);
                if (emptyPayload == null) {
                    return;
                }
                stripEmptyHandPoseOverridesForMix(emptyPayload);
                temp.emptyHand = emptyPayload;
            } else {
                if (payload.groupEntry == null) {
                    return;
                }
                GroupEntry groupEntry = copyGroupEntry(payload.groupEntry);
                stripGroupPoseOverridesForMix(groupEntry);
                temp.item.put(slot.kind.name(), groupEntry);
            }
            applyData(temp, false);
            return;
        }
        if (slot.type == MixSlotType.SPECIFIC) {
            if (slot.itemId == null) {
                return;
            }
            clearSpecificMixState(slot.itemId);
            if (payload == null) {
                return;
            }
            SpecificEntry entry = payload.specificEntry != null ? copySpecificEntry(payload.specificEntry) : null;
            if (entry == null) {
                return;
            }
            if ((entry.kind == null || entry.kind.isBlank()) && slot.kind != null) {
                entry.kind = slot.kind.name();
            }
            Data temp = new Data();
            temp.itemSpecific.put(slot.itemId.toString(), entry);
            applyData(temp, false);
        }
    }

    private static void stripGroupPoseOverridesForMix(GroupEntry entry) {
        if (entry == null) {
            return;
        }
        entry.transforms = null;
        entry.armTransforms = null;
        entry.right = null;
        entry.left = null;
    }

    private static void stripSpecificPoseOverridesForMix(SpecificEntry entry) {
        if (entry == null) {
            return;
        }
        entry.transforms = null;
        entry.armTransforms = null;
    }

    private static void stripEmptyHandPoseOverridesForMix(EmptyHandEntry entry) {
        if (entry == null) {
            return;
        }
        entry.transforms = null;
        entry.armTransforms = null;
    }

    private static EmptyHandEntry emptyHandEntryFromGroup(GroupEntry group) {
        if (group == null) {
            return null;
        }
        try {
            return GSON.fromJson(GSON.toJsonTree(group), EmptyHandEntry.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void clearSpecificMixState(Identifier itemId) {
        if (itemId == null) {
            return;
        }
        ToolTuning.clearSpecificOverride(itemId);
    }

    private static void resetKindMixState(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) {
            return;
        }
        ToolTuning.setGroupAnimation(kind, null);
        ToolTuning.setGroupItemAnimation(kind, null);
    }

    private static void collectCompatProfiles(ResourceManager manager, String searchPath, String namespace, String prefix, Set<String> result) {
        Map<Identifier, Resource> found = manager.listResources(
                searchPath,
                loc -> loc.getNamespace().equals(namespace) && loc.getPath().startsWith(prefix) && loc.getPath().endsWith(".json")
        );
        for (Identifier id : found.keySet()) {
            String path = id.getPath();
            String file = path.substring(prefix.length());
            if (file.endsWith(".json")) {
                file = file.substring(0, file.length() - 5);
            }
            if (!file.isBlank()) {
                result.add(file.toLowerCase(java.util.Locale.ROOT));
            }
        }
    }

    private static SideSet resolveGlobalArm(Data data) {
        if (data == null) {
            return null;
        }
        return data.globalArm;
    }

    private static SideSet resolveGlobalItem(Data data) {
        if (data == null) return null;
        return data.globalItem;
    }

    private static Data loadCompatProfile(ResourceManager resourceManager, String profile) {
        String normalized = profile.endsWith(".json") ? profile.substring(0, profile.length() - 5) : profile;
        Data merged = null;
        Path compatDir = getCompatDirectory();
        try {
            Files.createDirectories(compatDir);
        } catch (Exception ignored) {
        }
        Path filePath = compatDir.resolve(normalized + ".json");
        if (Files.exists(filePath)) {
            try (FileReader reader = new FileReader(filePath.toFile())) {
                Data local = GSON.fromJson(reader, Data.class);
                merged = mergeData(merged, local);
            } catch (Exception ignored) {
            }
        }
        return finalizeCompatData(normalized, merged);
    }

    private static Data loadCompatProfileFromResource(ResourceManager resourceManager, String namespace, String path, String profile) {
        return null;
    }

    private static List<Resource> tryGetResourceStack(ResourceManager resourceManager, Identifier id) {
        if (resourceManager == null || id == null) return null;
        try {
            List<Resource> stack = resourceManager.getResourceStack(id);
            if (stack == null || stack.isEmpty()) return null;
            return new ArrayList<>(stack);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Map<Identifier, List<Resource>> tryListResourceStacks(ResourceManager resourceManager, String searchPath) {
        if (resourceManager == null || searchPath == null || searchPath.isBlank()) return null;
        try {
            Map<Identifier, List<Resource>> value = resourceManager.listResourceStacks(searchPath, loc -> true);
            if (value == null || value.isEmpty()) return null;
            Map<Identifier, List<Resource>> result = new LinkedHashMap<>();
            for (Map.Entry<Identifier, List<Resource>> entry : value.entrySet()) {
                Identifier id = entry.getKey();
                List<Resource> list = entry.getValue();
                if (id == null || list == null || list.isEmpty()) continue;
                result.put(id, new ArrayList<>(list));
            }
            return result.isEmpty() ? null : result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Data readCompatResource(Resource resource) {
        if (resource == null) return null;
        try (InputStream stream = resource.open(); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Data.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Data copyData(Data input) {
        if (input == null) return null;
        return GSON.fromJson(GSON.toJsonTree(input), Data.class);
    }

    private static GroupEntry copyGroupEntry(GroupEntry input) {
        if (input == null) return null;
        return GSON.fromJson(GSON.toJsonTree(input), GroupEntry.class);
    }

    private static EmptyHandEntry copyEmptyHandEntry(EmptyHandEntry input) {
        if (input == null) return null;
        return GSON.fromJson(GSON.toJsonTree(input), EmptyHandEntry.class);
    }

    private static SpecificEntry copySpecificEntry(SpecificEntry input) {
        if (input == null) return null;
        return GSON.fromJson(GSON.toJsonTree(input), SpecificEntry.class);
    }

    private static Data mergeDataPreferBase(Data base, Data overlay) {
        if (overlay == null) return base;
        if (base == null) return overlay;
        base.globalItem = mergeSideSetPreferBase(base.globalItem, overlay.globalItem);
        base.globalArm = mergeSideSetPreferBase(base.globalArm, overlay.globalArm);
        base.default_animations = mergeCustomAnimationEntryListsPreferBase(base.default_animations, overlay.default_animations);
        base.emptyHand = mergeEmptyHandPreferBase(base.emptyHand, overlay.emptyHand);
        base.item = mergeGroupEntryMapPreferBase(base.item, overlay.item);
        base.armMesh = mergeSideSetMapPreferBase(base.armMesh, overlay.armMesh);
        base.chestProxy = mergePoseMapPreferBase(base.chestProxy, overlay.chestProxy);
        base.fluidProxy = mergePoseMapPreferBase(base.fluidProxy, overlay.fluidProxy);
        base.enchantParticleProxy = mergePoseMapPreferBase(base.enchantParticleProxy, overlay.enchantParticleProxy);
        base.paddleProxy = mergePoseMapPreferBase(base.paddleProxy, overlay.paddleProxy);
        base.fishingLineProxy = mergePoseMapPreferBase(base.fishingLineProxy, overlay.fishingLineProxy);
        base.itemSpecific = mergeSpecificMapPreferBase(base, base.itemSpecific, overlay.itemSpecific);
        base.customGroups = mergeCustomGroupsPreferBase(base.customGroups, overlay.customGroups);
        return base;
    }

    private static SideSet mergeSideSetPreferBase(SideSet base, SideSet overlay) {
        if (overlay == null || (overlay.right == null && overlay.left == null)) return base;
        if (base == null) base = new SideSet();
        if (base.right == null && overlay.right != null) base.right = overlay.right;
        if (base.left == null && overlay.left != null) base.left = overlay.left;
        return base;
    }

    private static EmptyHandEntry mergeEmptyHandPreferBase(EmptyHandEntry base, EmptyHandEntry overlay) {
        if (overlay == null) return base;
        if (base == null) base = new EmptyHandEntry();
        base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;
        base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        base.customAnimation = mergeCustomAnimationEntryListsPreferBase(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryListsPreferBase(base.customItemAnimations, overlay.customItemAnimations);
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    private static Map<String, SideSet> mergeSideSetMapPreferBase(Map<String, SideSet> base, Map<String, SideSet> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            SideSet existing = base.get(entry.getKey());
            if (existing == null) {
                base.put(entry.getKey(), entry.getValue());
                continue;
            }
            base.put(entry.getKey(), mergeSideSetPreferBase(existing, entry.getValue()));
        }
        return base;
    }

    private static Map<String, Pose> mergePoseMapPreferBase(Map<String, Pose> base, Map<String, Pose> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            base.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return base;
    }

    private static Map<String, GroupEntry> mergeGroupEntryMapPreferBase(Map<String, GroupEntry> base, Map<String, GroupEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, GroupEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            GroupEntry merged = mergeGroupEntryPreferBase(base.get(entry.getKey()), entry.getValue());
            base.put(entry.getKey(), merged);
        }
        return base;
    }

    private static GroupEntry mergeGroupEntryPreferBase(GroupEntry base, GroupEntry overlay) {
        if (overlay == null) return base;
        if (base == null) return overlay;
        // Loose right/left poses on the overlay are folded into its transforms before merging.
        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
            overlay.transforms = new SideSet();
            overlay.transforms.right = overlay.right;
            overlay.transforms.left = overlay.left;
        }
        base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;
        if (base.disableWalkOnWater == null) base.disableWalkOnWater = overlay.disableWalkOnWater;
        if (base.disableDryOut == null) base.disableDryOut = overlay.disableDryOut;
        if (base.disableSwiming == null) base.disableSwiming = overlay.disableSwiming;
        base.customAnimation = mergeCustomAnimationEntryListsPreferBase(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryListsPreferBase(base.customItemAnimations, overlay.customItemAnimations);
        if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    private static Map<String, SpecificEntry> mergeSpecificMapPreferBase(Data baseData, Map<String, SpecificEntry> base, Map<String, SpecificEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            Identifier itemId = resolveSpecificItemId(entry.getKey());
            boolean protectedTransforms = hasHigherPriorityTransformsForItem(baseData, itemId);
            boolean protectedArmTransforms = hasHigherPriorityArmTransformsForItem(baseData, itemId);
            SpecificEntry merged = mergeSpecificEntryPreferBase(base.get(entry.getKey()), entry.getValue(), protectedTransforms, protectedArmTransforms);
            base.put(entry.getKey(), merged);
        }
        return base;
    }

    private static SpecificEntry mergeSpecificEntryPreferBase(SpecificEntry base, SpecificEntry overlay) {
        return mergeSpecificEntryPreferBase(base, overlay, false, false);
    }

    private static SpecificEntry mergeSpecificEntryPreferBase(
            SpecificEntry base,
            SpecificEntry overlay,
            boolean protectTransforms,
            boolean protectArmTransforms
    ) {
        if (overlay == null) return base;
        if (base == null) {
            if (!protectTransforms && !protectArmTransforms) return overlay;
            SpecificEntry copy = copySpecificEntry(overlay);
            if (protectTransforms) copy.transforms = null;
            if (protectArmTransforms) copy.armTransforms = null;
            return copy;
        }
        if (protectTransforms && protectArmTransforms) return base;
        if (base.kind == null) base.kind = overlay.kind;
        if (base.armKind == null) base.armKind = overlay.armKind;
        if (base.renamed == null) base.renamed = overlay.renamed;
        if (base.model == null) base.model = overlay.model;
        if (base.customModelData == null) base.customModelData = overlay.customModelData;
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;
        if ((base.animation == null || base.animation.isEmpty()) && overlay.animation != null && !overlay.animation.isEmpty()) {
            base.animation = overlay.animation;
        }
        base.customAnimation = mergeCustomAnimationEntryListsPreferBase(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryListsPreferBase(base.customItemAnimations, overlay.customItemAnimations);
        if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        if (!protectTransforms) {
            base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        }
        if (!protectArmTransforms) {
            base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        }
        return base;
    }

    private static boolean hasHigherPriorityTransformsForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null) return false;
        if (data.itemSpecific != null && !data.itemSpecific.isEmpty()) {
            for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
                if (entry == null || entry.getValue() == null) continue;
                if (!specificKeyTargetsItem(entry.getKey(), itemId)) continue;
                if (hasSideSetData(entry.getValue().transforms)) return true;
            }
        }
        GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
        return group != null && hasSideSetData(group.transforms);
    }

    private static boolean hasHigherPriorityArmTransformsForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null) return false;
        if (data.itemSpecific != null && !data.itemSpecific.isEmpty()) {
            for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
                if (entry == null || entry.getValue() == null) continue;
                if (!specificKeyTargetsItem(entry.getKey(), itemId)) continue;
                if (hasSideSetData(entry.getValue().armTransforms)) return true;
            }
        }
        GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
        return group != null && hasSideSetData(group.armTransforms);
    }

    private static GroupEntry resolveHighestPriorityGroupEntryForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null || data.item == null || data.item.isEmpty()) return null;
        String itemKey = itemId.toString();
        for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            if (groupEntryMatchesItem(data, entry.getKey(), itemKey, itemId)) return entry.getValue();
        }
        return null;
    }

    private static boolean groupEntryMatchesItem(Data data, String groupKey, String itemKey, Identifier itemId) {
        if (groupKey == null || itemKey == null || itemId == null) return false;
        List<String> customGroupItems = resolveCustomGroupItems(data != null ? data.customGroups : null, groupKey);
        if (customGroupItems != null && customGroupItems.contains(itemKey)) return true;
        try {
            VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(groupKey);
            Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR);
            if (item == Items.AIR) return false;
            ItemStack stack = new ItemStack(item);
            VanillaFirstPersonItemLayer.ToolKind resolvedKind = stack != null ? ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT) : VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
            return resolvedKind == kind;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Resolves a custom group by name. Returns the "items" list, or null.
     */
    private static List<String> resolveCustomGroupItems(List<CustomGroupDefinition> customGroups, String name) {
        if (customGroups == null || customGroups.isEmpty() || name == null) return null;
        for (CustomGroupDefinition cg : customGroups) {
            if (cg == null || cg.name == null || cg.items == null) continue;
            if (cg.name.equalsIgnoreCase(name)) {
                return cg.items;
            }
        }
        return null;
    }

    private static boolean hasSideSetData(SideSet set) {
        return set != null && (set.right != null || set.left != null);
    }

    private static List<CustomGroupDefinition> mergeCustomGroupsPreferBase(List<CustomGroupDefinition> base, List<CustomGroupDefinition> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (CustomGroupDefinition group : base) {
            if (group == null || group.name == null || group.name.isBlank()) continue;
            seen.add(group.name.toLowerCase(Locale.ROOT));
        }
        for (CustomGroupDefinition group : overlay) {
            if (group == null) continue;
            if (group.name == null || group.name.isBlank()) {
                base.add(group);
                continue;
            }
            String key = group.name.toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                base.add(group);
            }
        }
        return base;
    }

    private static Data mergeData(Data target, Data overlay) {
        if (overlay == null) return target;
        if (target == null) return overlay;
        target.globalItem = mergeSideSet(target.globalItem, overlay.globalItem);
        target.globalArm = mergeSideSet(target.globalArm, overlay.globalArm);
        target.default_animations = mergeCustomAnimationEntryLists(target.default_animations, overlay.default_animations);
        target.emptyHand = mergeEmptyHand(target.emptyHand, overlay.emptyHand);
        target.item = mergeGroupEntryMap(target.item, overlay.item);
        target.armMesh = mergeSideSetMap(target.armMesh, overlay.armMesh);
        target.chestProxy = mergePoseMap(target.chestProxy, overlay.chestProxy);
        target.fluidProxy = mergePoseMap(target.fluidProxy, overlay.fluidProxy);
        target.enchantParticleProxy = mergePoseMap(target.enchantParticleProxy, overlay.enchantParticleProxy);
        target.paddleProxy = mergePoseMap(target.paddleProxy, overlay.paddleProxy);
        target.fishingLineProxy = mergePoseMap(target.fishingLineProxy, overlay.fishingLineProxy);
        target.itemSpecific = mergeSpecificMap(target.itemSpecific, overlay.itemSpecific);
        if (overlay.customGroups != null && !overlay.customGroups.isEmpty()) {
            if (target.customGroups == null) target.customGroups = new ArrayList<>();
            target.customGroups.addAll(overlay.customGroups);
        }
        return target;
    }

    private static SideSet mergeSideSet(SideSet target, SideSet overlay) {
        if (overlay == null || (overlay.right == null && overlay.left == null)) return target;
        if (target == null) target = new SideSet();
        if (overlay.right != null) target.right = overlay.right;
        if (overlay.left != null) target.left = overlay.left;
        return target;
    }

    private static EmptyHandEntry mergeEmptyHand(EmptyHandEntry target, EmptyHandEntry overlay) {
        if (overlay == null) return target;
        if (target == null) target = new EmptyHandEntry();
        target.transforms = mergeSideSet(target.transforms, overlay.transforms);
        if (overlay.physics != null && !overlay.physics.isJsonNull()) target.physics = overlay.physics;
        if (overlay.disableSprintLateralTilt != null) target.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (overlay.keepArmTuning != null) target.keepArmTuning = overlay.keepArmTuning;
        if (overlay.keepTriggerArmTuning != null) target.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (overlay.keepArmTuningL != null) target.keepArmTuningL = overlay.keepArmTuningL;
        if (overlay.keepArmTuningR != null) target.keepArmTuningR = overlay.keepArmTuningR;
        target.armTransforms = mergeSideSet(target.armTransforms, overlay.armTransforms);
        // Merge animation lists
        target.customAnimation = mergeCustomAnimationEntryLists(target.customAnimation, overlay.customAnimation);
        target.customItemAnimations = mergeCustomAnimationEntryLists(target.customItemAnimations, overlay.customItemAnimations);
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) target.betterCombat = overlay.betterCombat;
        return target;
    }

    private static Map<String, SideSet> mergeSideSetMap(Map<String, SideSet> target, Map<String, SideSet> overlay) {
        if (overlay == null || overlay.isEmpty()) return target;
        if (target == null) target = new HashMap<>();
        for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            target.put(entry.getKey(), entry.getValue());
        }
        return target;
    }

    private static Map<String, Pose> mergePoseMap(Map<String, Pose> target, Map<String, Pose> overlay) {
        if (overlay == null || overlay.isEmpty()) return target;
        if (target == null) target = new HashMap<>();
        for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            target.put(entry.getKey(), entry.getValue());
        }
        return target;
    }

    private static Map<String, GroupEntry> mergeGroupEntryMap(Map<String, GroupEntry> target, Map<String, GroupEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return target;
        if (target == null) target = new HashMap<>();
        for (Map.Entry<String, GroupEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            GroupEntry merged = mergeGroupEntry(target.get(entry.getKey()), entry.getValue());
            target.put(entry.getKey(), merged);
        }
        return target;
    }

    private static GroupEntry mergeGroupEntry(GroupEntry target, GroupEntry overlay) {
        if (overlay == null) return target;
        if (target == null) return overlay;

        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
            overlay.transforms = new SideSet();
            overlay.transforms.right = overlay.right;
            overlay.transforms.left = overlay.left;
        }
        target.transforms = mergeSideSet(target.transforms, overlay.transforms);
        target.armTransforms = mergeSideSet(target.armTransforms, overlay.armTransforms);
        if (overlay.physics != null && !overlay.physics.isJsonNull()) target.physics = overlay.physics;
        if (overlay.disableSprintLateralTilt != null) target.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (overlay.keepArmTuning != null) target.keepArmTuning = overlay.keepArmTuning;
        if (overlay.keepTriggerArmTuning != null) target.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (overlay.keepArmTuningL != null) target.keepArmTuningL = overlay.keepArmTuningL;
        if (overlay.keepArmTuningR != null) target.keepArmTuningR = overlay.keepArmTuningR;
        if (overlay.disableWalkOnWater != null) target.disableWalkOnWater = overlay.disableWalkOnWater;
        if (overlay.disableDryOut != null) target.disableDryOut = overlay.disableDryOut;
        if (overlay.disableSwiming != null) target.disableSwiming = overlay.disableSwiming;
        // Merge animation lists
        target.customAnimation = mergeCustomAnimationEntryLists(target.customAnimation, overlay.customAnimation);
        target.customItemAnimations = mergeCustomAnimationEntryLists(target.customItemAnimations, overlay.customItemAnimations);
        if (overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) target.particleEmitters = overlay.particleEmitters;
        if (overlay.particle != null && !overlay.particle.isJsonNull()) target.particle = overlay.particle;
        if (overlay.particles != null && !overlay.particles.isJsonNull()) target.particles = overlay.particles;
        if (overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) target.particleEffects = overlay.particleEffects;
        if (overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) target.particleEmission = overlay.particleEmission;
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) target.betterCombat = overlay.betterCombat;
        return target;
    }

    private static Map<String, SpecificEntry> mergeSpecificMap(Map<String, SpecificEntry> target, Map<String, SpecificEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return target;
        if (target == null) target = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            SpecificEntry merged = mergeSpecificEntry(target.get(entry.getKey()), entry.getValue());
            target.put(entry.getKey(), merged);
        }
        return target;
    }

    private static SpecificEntry mergeSpecificEntry(SpecificEntry target, SpecificEntry overlay) {
        if (overlay == null) return target;
        if (target == null) return overlay;
        if (overlay.kind != null) target.kind = overlay.kind;
        if (overlay.armKind != null) target.armKind = overlay.armKind;
        if (overlay.renamed != null) target.renamed = overlay.renamed;
        if (overlay.model != null) target.model = overlay.model;
        if (overlay.customModelData != null) target.customModelData = overlay.customModelData;
        if (overlay.physics != null && !overlay.physics.isJsonNull()) target.physics = overlay.physics;
        if (overlay.disableSprintLateralTilt != null) target.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (overlay.keepArmTuning != null) target.keepArmTuning = overlay.keepArmTuning;
        if (overlay.keepTriggerArmTuning != null) target.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (overlay.keepArmTuningL != null) target.keepArmTuningL = overlay.keepArmTuningL;
        if (overlay.keepArmTuningR != null) target.keepArmTuningR = overlay.keepArmTuningR;
        if (overlay.animation != null && !overlay.animation.isEmpty()) target.animation = overlay.animation;
        // Merge animation lists
        target.customAnimation = mergeCustomAnimationEntryLists(target.customAnimation, overlay.customAnimation);
        target.customItemAnimations = mergeCustomAnimationEntryLists(target.customItemAnimations, overlay.customItemAnimations);
        if (overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) target.particleEmitters = overlay.particleEmitters;
        if (overlay.particle != null && !overlay.particle.isJsonNull()) target.particle = overlay.particle;
        if (overlay.particles != null && !overlay.particles.isJsonNull()) target.particles = overlay.particles;
        if (overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) target.particleEffects = overlay.particleEffects;
        if (overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) target.particleEmission = overlay.particleEmission;
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) target.betterCombat = overlay.betterCombat;
        target.transforms = mergeSideSet(target.transforms, overlay.transforms);
        target.armTransforms = mergeSideSet(target.armTransforms, overlay.armTransforms);
        return target;
    }

    private static Identifier resolveSpecificItemId(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) return null;
        String key = rawKey.trim();
        Identifier id = Identifier.tryParse(key);
        if (id != null) return id;

        int cut = -1;
        int hash = key.indexOf('#');
        int bar = key.indexOf('|');
        int at = key.indexOf('@');
        if (hash > 0) cut = hash;
        if (bar > 0 && (cut < 0 || bar < cut)) cut = bar;
        if (at > 0 && (cut < 0 || at < cut)) cut = at;
        if (cut <= 0) return null;
        String base = key.substring(0, cut).trim();
        return Identifier.tryParse(base);
    }

    private static boolean specificKeyTargetsItem(String rawKey, Identifier targetItemId) {
        if (targetItemId == null) return false;
        Identifier keyId = resolveSpecificItemId(rawKey);
        return keyId != null && keyId.equals(targetItemId);
    }

    private static Data finalizeCompatData(String compatName, Data compatData) {
        return compatData;
    }

    private static java.nio.file.Path getCompatDirectory() {
        java.nio.file.Path configDir = getConfigDirectory();
        return configDir.resolve("minecraft/punchy/compat");
    }

    /**
     * Resets all in-memory tuning values to their defaults.
     */
    private static void resetAllTunings() {
        ToolTuning.resetDefaults();
        ArmToolTuning.resetDefaults();
        ArmMeshTuning.resetDefaults();

        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.reset(kind);
        }
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.reset(kind);
        }
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.reset(kind, false);
            EnchantParticleProxyTuning.reset(kind, true);
        }
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.reset(kind, false);
            PaddleProxyTuning.reset(kind, true);
        }
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.reset(kind, false);
            FishingLineProxyTuning.reset(kind, true);
        }
    }

    private static java.nio.file.Path getConfigDirectory() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            return client.gameDirectory.toPath().resolve("config");
        }
        return java.nio.file.Path.of("config");
    }

    private static void installBundledCompatProfiles() {
        for (String name : BUNDLED_COMPAT_PROFILES) {
            copyBundledCompatProfile(name);
        }
    }

    private static void copyBundledCompatProfile(String name) {
        try (InputStream in = openBundledCompatStream(name)) {
            if (in == null) return;
            java.nio.file.Path target = getCompatDirectory();
            Files.createDirectories(target);
            java.nio.file.Path file = target.resolve(name + ".json");
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            // Best-effort copy; failures are ignored.
        }
    }

    private static InputStream openBundledCompatStream(String name) {
        return null;
    }

}
