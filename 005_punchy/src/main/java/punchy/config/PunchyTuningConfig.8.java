package punchy.config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

final public class PunchyTuningConfig {

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = "defaultAnimations") public List<CustomAnimationEntry> default_animations;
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
        @SerializedName(value = "customGroups", alternate = "custom_groups") public List<CustomGroupDefinition> customGroups;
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

}
