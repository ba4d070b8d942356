package punchy.config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {

    public static final class EnchantmentVariant extends SpecificEntry {
        public JsonElement enchantments;
        public String match;
        public Integer priority;
    }

    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, ItemRuntimeFlags> GROUP_RUNTIME_FLAGS = new EnumMap<>(
            VanillaFirstPersonItemLayer.ToolKind.class);
    private static final Map<Identifier, ItemRuntimeFlags> SPECIFIC_RUNTIME_FLAGS = new HashMap<>();

    private static final class ItemRuntimeFlags {
        Boolean disableWalkOnWater;
        Boolean disableDryOut;
        Boolean disableSwiming;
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

}
