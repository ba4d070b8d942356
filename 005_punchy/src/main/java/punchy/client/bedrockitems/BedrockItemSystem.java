/*
 * Keeps the list of item definitions loaded from resource packs and decides, for each item stack,
 * whether one of them applies. It then renders the stack through that definition and answers which
 * animation or physics features it has. onResourceReload rebuilds the list, and tick advances item
 * overrides, item animations and two physics state machines once per client tick. tryRenderItem
 * and the has* queries all find their definition through resolveDefinition, which matches by item
 * id or tag and then by custom name. A static per-arm map holds the current physics delta matrix,
 * which callers set, read and clear.
 */
package punchy.client.bedrockitems;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class BedrockItemSystem {
    private static final BedrockItemSystem INSTANCE = new BedrockItemSystem();
    /**
     * Static, so it is shared across the whole client rather than owned by the instance. Matrices
     * are copied on both store and read, so a caller changing a matrix it holds never alters the
     * stored one.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> CURRENT_PHYSICS_DELTA = new EnumMap<>(HumanoidArm.class);
    /**
     * List order sets priority: resolveDefinition takes the first unnamed match in this order as
     * its fallback.
     */
    private final List<BedrockItemDefinition> definitions = new ArrayList<>();
    private final BedrockAxolPhysicsStateMachine axolPhysicsState = new BedrockAxolPhysicsStateMachine();
    private final BedrockPufferPhysicsStateMachine pufferPhysicsState = new BedrockPufferPhysicsStateMachine();

    private BedrockItemSystem() {
    }

    public static BedrockItemSystem get() {
        return INSTANCE;
    }

    /**
     * A null arm is ignored, and a null delta removes the entry, so passing null works the same as
     * clearCurrentPhysicsDelta.
     */
    public static void setCurrentPhysicsDelta(HumanoidArm arm, Matrix4f delta) {
        if (arm == null) {
            return;
        }
        if (delta == null) {
            CURRENT_PHYSICS_DELTA.remove(arm);
        } else {
            CURRENT_PHYSICS_DELTA.put(arm, new Matrix4f(delta));
        }
    }

    public static Matrix4f getCurrentPhysicsDelta(HumanoidArm arm) {
        if (arm == null) {
            return null;
        }
        Matrix4f stored = CURRENT_PHYSICS_DELTA.get(arm);
        return stored == null ? null : new Matrix4f(stored);
    }

    public static void clearCurrentPhysicsDelta(HumanoidArm arm) {
        if (arm != null) {
            CURRENT_PHYSICS_DELTA.remove(arm);
        }
    }

    public void onResourceReload(ResourceManager manager) {
        // When model parts are disabled, the method returns before the clear, so whatever list was
        // loaded earlier stays in memory.
        if (PunchyConfig.disableResourcePackModelParts()) {
            return;
        }
        // Cleared first so that definitions from packs that are no longer loaded cannot still
        // match after a reload.
        definitions.clear();
        definitions.addAll(BedrockItemDefinition.loadAll(manager));
        for (BedrockItemDefinition def : definitions) {
            def.loadResources(manager);
        }
    }

    public void tick(Minecraft client) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return;
        }
        // While model parts are disabled none of these run, so the physics state machines stop
        // advancing until the option is turned back on.
        PunchyAnimationManager.updateItemOverrides(client);
        BedrockItemAnimationManager.tick(client);
        axolPhysicsState.tick(client);
        pufferPhysicsState.tick(client);
    }

    /**
     * Package-private accessors that pass the arm and partial tick straight to the matching state
     * machine.
     */
    BedrockAxolPhysicsStateMachine.FeedbackPose getAxolPhysicsPose(HumanoidArm arm, float partialTicks) {
        return axolPhysicsState.getPose(arm, partialTicks);
    }

    BedrockPufferPhysicsStateMachine.FeedbackPose getPufferPhysicsPose(HumanoidArm arm, float partialTicks) {
        return pufferPhysicsState.getPose(arm, partialTicks);
    }

    public boolean tryRenderItem(ItemStack stack,
                                 LocalPlayer player,
                                 HumanoidArm arm,
                                 PoseStack poseStack,
                                 SubmitNodeCollector buffer,
                                 int packedLight,
                                 float partialTicks,
                                 boolean applyDisplay) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        // A false result tells the caller this system did not render the stack.
        if (stack == null || stack.isEmpty() || player == null || arm == null) {
            return false;
        }
        // Checked before resolution so that a stack whose item has named definitions, none of
        // which match its name, is never drawn here.
        if (isBlockedByCustomName(stack)) {
            return false;
        }
        BedrockItemDefinition def = resolveDefinition(stack);
        if (def == null) {
            return false;
        }
        return BedrockItemRenderer.render(def, stack, player, arm, poseStack, buffer, packedLight, partialTicks, applyDisplay);
    }

    public boolean hasConsumeModelPartsAnimation(ItemStack stack) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (isBlockedByCustomName(stack)) {
            return false;
        }
        BedrockItemDefinition def = resolveDefinition(stack);
        if (def == null) {
            return false;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null || entry.type.isBlank()) {
                continue;
            }
            // Normalizing lets "use_drink", "Use-Drink" and "use drink" all compare equal to
            // "usedrink".
            String type = normalizeAnimationType(entry.type);
            // Only these two types count as consume animations; the use types are checked
            // separately in hasUseModelPartsAnimation.
            if ("usedrink".equals(type) || "useeat".equals(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUseModelPartsAnimation(ItemStack stack) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (isBlockedByCustomName(stack)) {
            return false;
        }
        BedrockItemDefinition def = resolveDefinition(stack);
        if (def == null) {
            return false;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null || entry.type.isBlank()) {
                continue;
            }
            String type = normalizeAnimationType(entry.type);
            // Six type names count as use animations here; any other type is ignored by this
            // check.
            if ("useitem".equals(type) || "usebow".equals(type) || "usecrossbow".equals(type)
                    || "usecrossbowshot".equals(type) || "spearcharge".equals(type) || "useshield".equals(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSlimeBonePhysics(ItemStack stack) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        if (stack == null || stack.isEmpty() || isBlockedByCustomName(stack)) {
            return false;
        }
        BedrockItemDefinition def = resolveDefinition(stack);
        if (def != null && def.hasSlimeBonePhysics()) {
            return true;
        }
        // Even without a matching definition, the result can be true through per-item bone physics
        // from ToolTuning, parsed by the same parser the definitions use.
        Map<String, BedrockItemDefinition.BonePhysicsSpec> specific = BedrockItemDefinition.parseBonePhysics(ToolTuning.getSpecificBonePhysics(stack));
        if (specific.isEmpty()) {
            return false;
        }
        for (BedrockItemDefinition.BonePhysicsSpec spec : specific.values()) {
            if (spec != null && spec.enableSlimePhysics()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A definition whose custom name matches always wins, whatever its position in the list.
     * Otherwise the first unnamed match is used, unless some matching definition has a custom
     * name. For example, take named A and unnamed B, both for the same item. A stack carrying A's
     * name gets A, and any other stack of that item gets null, never B.
     */
    BedrockItemDefinition resolveDefinition(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        BedrockItemDefinition fallback = null;
        boolean hasNamedMatch = false;
        for (BedrockItemDefinition def : definitions) {
            if (def == null || !matchesItemList(stack, def.getItems())) {
                continue;
            }
            if (def.hasCustomName()) {
                hasNamedMatch = true;
                if (def.matchesCustomName(stack)) {
                    return def;
                }
                continue;
            }
            if (fallback == null) {
                fallback = def;
            }
        }
        if (hasNamedMatch) {
            return null;
        }
        return fallback;
    }

    /**
     * Entries starting with '#' are item tag ids and are tested with stack.is. Other entries are
     * parsed and compared as full ids, so an entry with no namespace parses into the default
     * minecraft namespace. Blank or unparsable entries are skipped.
     */
    static boolean matchesItemList(ItemStack stack, List<String> items) {
        if (stack == null || stack.isEmpty() || items == null || items.isEmpty()) {
            return false;
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return false;
        }
        String current = itemId.toString();
        for (String entry : items) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId != null) {
                    TagKey<Item> tagKey = TagKey.create(Registries.ITEM, tagId);
                    if (stack.is(tagKey)) {
                        return true;
                    }
                }
                continue;
            }
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed != null && current.equals(parsed.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when at least one definition matching the item has a custom name and none of those
     * names matches the stack. This is the same case in which resolveDefinition returns null
     * through hasNamedMatch.
     */
    boolean isBlockedByCustomName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        boolean namedExists = false;
        for (BedrockItemDefinition def : definitions) {
            if (def == null || !matchesItemList(stack, def.getItems()) || !def.hasCustomName()) {
                continue;
            }
            namedExists = true;
            if (def.matchesCustomName(stack)) {
                return false;
            }
        }
        return namedExists;
    }

    /**
     * Lowercases with Locale.ROOT and strips underscores, hyphens and spaces, so that comparisons
     * do not depend on how the type was spelled.
     */
    private static String normalizeAnimationType(String type) {
        if (type == null) {
            return "";
        }
        return type.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }

}
