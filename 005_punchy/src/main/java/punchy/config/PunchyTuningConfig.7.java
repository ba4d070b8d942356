package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.awt.Desktop;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Data BASELINE_STATE;

    private static Data DEFAULTS_RESOURCE_STATE;

    public static final class SideSet { public Pose right; public Pose left; }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();

        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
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

        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public List<CustomGroupDefinition> customGroups;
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

}
