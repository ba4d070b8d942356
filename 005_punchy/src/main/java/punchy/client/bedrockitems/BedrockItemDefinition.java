/*
 * Reads JSON definition files from resources, one per custom held-item model, and turns each into
 * an immutable bundle of model, texture, animation, particle, emission, mirror and physics
 * settings. loadAll lists and sorts the files, parse reads each one through many small tolerant
 * helpers, and any file lacking items, geometry or texture is dropped. After construction,
 * loadResources must run before rendering: it fetches the geometry once, measures texture sizes
 * into a cache, reloads animation clips and then rewrites their keyframes for bone mirror
 * overrides. Nested spec types hold per-bone texture animation, dynamic texture choice, mirroring
 * and physics, and physics specs can be merged.
 */
package punchy.client.bedrockitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

/**
 * Holds the parsed settings for one definition file plus the mutable state filled in by
 * loadResources: geometry, animation clips, main texture size and per-texture size cache.
 */
final class BedrockItemDefinition {
    /**
     * Used in this file only to bind each modelPartsAnimation JSON object onto the config entry
     * class.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private final Identifier id;
    private final List<String> items;
    private final Identifier geoId;
    private final Identifier textureId;
    private final List<Identifier> animationFiles;
    /**
     * Raw animation entries bound by Gson from the modelPartsAnimation array, stored as given.
     */
    private final List<PunchyTuningConfig.CustomAnimationEntry> modelPartsAnimation;
    private final List<String> definitionParticleEffects;
    private final Map<HumanoidArm, DisplayTransform> displayTransforms;
    private final Map<String, Integer> boneEmission;
    private final Map<String, Identifier> boneTextures;
    private final Map<String, TextureAnimSpec> boneTextureAnim;
    /**
     * Bone texture rules chosen at render time; each entry has a fallback, a key-to-texture map,
     * or both.
     */
    private final List<DynamicBoneTextureSpec> dynamicBoneTextures;
    private final Map<String, BoneMirrorSpec> boneMirror;
    private final Map<String, BonePhysicsSpec> bonePhysics;
    private final Set<String> disablePhysicsBones;
    private final Set<String> cameraTransparentBones;
    private final boolean boneEmissionBlur;
    private final boolean boneEmissionClamp;
    private final int boneEmissionStrength;
    private final int textureAnimFrames;
    private final int textureAnimFrameTime;
    private final int textureAnimFrameHeight;
    /**
     * Read from physicsFeedback or one of its two falling-feedback aliases; false when none is
     * present.
     */
    private final boolean physicsFeedback;
    private final String customName;
    /**
     * Filled lazily on the first loadResources call and never replaced afterwards, even if the
     * call is repeated.
     */
    private BedrockItemGeoModel geoModel;
    /**
     * Animation clips by name, cleared and refilled on every loadResources call and then edited in
     * place by the mirror overrides.
     */
    private final Map<String, AnimationClip> animations = new HashMap<>();
    /**
     * Pixel size of the main texture; stays zero, or keeps the previous value, when the texture
     * cannot be read.
     */
    private int texturePixelWidth;
    private int texturePixelHeight;
    /**
     * Maps a texture id to a two-element array of width then height; ids whose image failed to
     * load have no entry.
     */
    private final Map<Identifier, int[]> textureSizeCache = new HashMap<>();

    /**
     * Null collections become empty immutable ones; most maps, sets and lists are copied into new
     * containers so later changes to the caller's collections don't reach this object, while
     * items, animationFiles, modelPartsAnimation and displayTransforms are kept as the given
     * references.
     */
    BedrockItemDefinition(Identifier id, List<String> items, Identifier geoId, Identifier textureId,
                                  List<Identifier> animationFiles,
                                  List<PunchyTuningConfig.CustomAnimationEntry> modelPartsAnimation,
                                  List<String> definitionParticleEffects,
                                  Map<String, Integer> boneEmission,
                                  Map<String, Identifier> boneTextures,
                                  Map<String, TextureAnimSpec> boneTextureAnim,
                                  List<DynamicBoneTextureSpec> dynamicBoneTextures,
                                  Map<String, BoneMirrorSpec> boneMirror,
                                  Map<String, BonePhysicsSpec> bonePhysics,
                                  Set<String> disablePhysicsBones,
                                  Set<String> cameraTransparentBones,
                                  boolean boneEmissionBlur,
                                  boolean boneEmissionClamp,
                                  int boneEmissionStrength,
                                  int textureAnimFrames,
                                  int textureAnimFrameTime,
                                  int textureAnimFrameHeight,
                                  boolean physicsFeedback,
                                  Map<HumanoidArm, DisplayTransform> displayTransforms,
                                  String customName) {
        this.id = id;
        this.items = items == null ? List.of() : items;
        this.geoId = geoId;
        this.textureId = textureId;
        this.animationFiles = animationFiles == null ? List.of() : animationFiles;
        this.modelPartsAnimation = modelPartsAnimation == null ? List.of() : modelPartsAnimation;
        this.definitionParticleEffects = definitionParticleEffects == null
                ? List.of()
                : new ArrayList<>(definitionParticleEffects);
        this.displayTransforms = displayTransforms == null ? Map.of() : displayTransforms;
        this.boneEmission = boneEmission == null ? Map.of() : new HashMap<>(boneEmission);
        this.boneTextures = boneTextures == null ? Map.of() : new HashMap<>(boneTextures);
        this.boneTextureAnim = boneTextureAnim == null ? Map.of() : new HashMap<>(boneTextureAnim);
        this.dynamicBoneTextures = dynamicBoneTextures == null ? List.of() : List.copyOf(dynamicBoneTextures);
        this.boneMirror = boneMirror == null ? Map.of() : new HashMap<>(boneMirror);
        this.bonePhysics = bonePhysics == null ? Map.of() : new HashMap<>(bonePhysics);
        this.disablePhysicsBones = disablePhysicsBones == null ? Set.of() : new HashSet<>(disablePhysicsBones);
        this.cameraTransparentBones = cameraTransparentBones == null
                ? Set.of()
                : new HashSet<>(cameraTransparentBones);
        this.boneEmissionBlur = boneEmissionBlur;
        this.boneEmissionClamp = boneEmissionClamp;
        // Clamped again here so callers other than parse still get a strength in 0..100, for
        // example 140 becomes 100 and -3 becomes 0.
        this.boneEmissionStrength = Mth.clamp(boneEmissionStrength, 0, 100);
        this.textureAnimFrames = textureAnimFrames < 1 ? 1 : textureAnimFrames;
        this.textureAnimFrameTime = textureAnimFrameTime < 1 ? 1 : textureAnimFrameTime;
        // Any height below 1 is stored as 0, unlike frames and frame time, which are raised to 1;
        // parse uses 0 to mean no frame_height key was given.
        this.textureAnimFrameHeight = textureAnimFrameHeight < 1 ? 0 : textureAnimFrameHeight;
        this.physicsFeedback = physicsFeedback;
        this.customName = customName;
    }

    /**
     * Returns definitions in a fixed order, case-insensitive by full identifier, so repeated
     * reloads see the same list; files that fail to parse or lack required fields are silently
     * left out, and a null manager yields an empty list.
     */
    static List<BedrockItemDefinition> loadAll(ResourceManager manager) {
        if (manager == null) {
            return List.of();
        }
        Map<Identifier, Resource> found = new HashMap<>();
        found.putAll(manager.listResources(
                "punchy/model_parts_items/definitions",
                loc -> loc.getPath().startsWith("punchy/model_parts_items/definitions/") && loc.getPath().endsWith(".json")
        ));
        // Fallback search used only when the canonical definitions folder holds nothing: any JSON
        // under punchy/model_parts_items whose path contains a definitions folder at any depth.
        if (found.isEmpty()) {
            found.putAll(manager.listResources(
                    "punchy/model_parts_items",
                    loc -> loc.getPath().contains("/definitions/") && loc.getPath().endsWith(".json")
            ));
        }
        if (found.isEmpty()) {
            return List.of();
        }
        List<Identifier> ids = new ArrayList<>(found.keySet());
        // Sorting on the full namespace:path string, ignoring case, means "a:Sword.json" comes
        // before "b:axe.json" because the namespace is compared first.
        ids.sort((a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        List<BedrockItemDefinition> defs = new ArrayList<>();
        for (Identifier id : ids) {
            Resource res = found.get(id);
            if (res == null) {
                continue;
            }
            // A null result covers both malformed JSON and files missing items, geo or texture.
            BedrockItemDefinition def = parse(id, res);
            if (def != null) {
                defs.add(def);
            }
        }
        return defs;
    }

    /**
     * Reads one definition; any exception thrown while reading, such as a non-object display value
     * or an array where a string is expected, abandons the whole file and returns null rather than
     * keeping a partial definition. Several settings accept alias keys, and where aliases are
     * chained with else-if only the first present key is read, even if its value is unusable.
     */
    private static BedrockItemDefinition parse(Identifier id, Resource res) {
        try (InputStreamReader reader = new InputStreamReader(res.open())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            List<String> items = new ArrayList<>();
            // An items array wins over a single item key; blank entries are skipped and the rest
            // are trimmed.
            if (json.has("items")) {
                JsonArray arr = json.getAsJsonArray("items");
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (el != null && el.isJsonPrimitive()) {
                            String value = el.getAsString();
                            if (value != null && !value.isBlank()) {
                                items.add(value.trim());
                            }
                        }
                    }
                }
            } else if (json.has("item")) {
                String value = json.get("item").getAsString();
                if (value != null && !value.isBlank()) {
                    items.add(value.trim());
                }
            }
            // tryParse returns null for an invalid id, which later causes the required-field check
            // to reject the file.
            Identifier geoId = json.has("geo") ? Identifier.tryParse(json.get("geo").getAsString()) : null;
            Identifier textureId = json.has("texture") ? Identifier.tryParse(json.get("texture").getAsString()) : null;
            // Normalised so a short id such as "ns:item/sword" becomes
            // "ns:textures/item/sword.png".
            textureId = normalizeTextureId(textureId);
            List<Identifier> animations = new ArrayList<>();
            if (json.has("animations")) {
                JsonArray arr = json.getAsJsonArray("animations");
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (el != null && el.isJsonPrimitive()) {
                            Identifier animId = Identifier.tryParse(el.getAsString());
                            if (animId != null) {
                                animations.add(animId);
                            }
                        }
                    }
                }
            } else if (json.has("animation")) {
                Identifier animId = Identifier.tryParse(json.get("animation").getAsString());
                if (animId != null) {
                    animations.add(animId);
                }
            }
            List<PunchyTuningConfig.CustomAnimationEntry> modelParts = new ArrayList<>();
            if (json.has("modelPartsAnimation")) {
                JsonArray arr = json.getAsJsonArray("modelPartsAnimation");
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (el != null && el.isJsonObject()) {
                            PunchyTuningConfig.CustomAnimationEntry entry =
                                    GSON.fromJson(el, PunchyTuningConfig.CustomAnimationEntry.class);
                            if (entry != null) {
                                modelParts.add(entry);
                            }
                        }
                    }
                }
            }
            // Right and left arms are read independently; third-person settings take priority and
            // first-person is used only when third-person is absent for that arm.
            Map<HumanoidArm, DisplayTransform> display = new HashMap<>();
            if (json.has("display")) {
                JsonObject displayObj = json.getAsJsonObject("display");
                DisplayTransform right = readDisplay(displayObj, "thirdperson_righthand");
                if (right == null) {
                    right = readDisplay(displayObj, "firstperson_righthand");
                }
                if (right != null) {
                    display.put(HumanoidArm.RIGHT, right);
                }
                DisplayTransform left = readDisplay(displayObj, "thirdperson_lefthand");
                if (left == null) {
                    left = readDisplay(displayObj, "firstperson_lefthand");
                }
                if (left != null) {
                    display.put(HumanoidArm.LEFT, left);
                }
            }
            // customName wins over name when both exist; blank values leave the item unrestricted
            // by name.
            String customName = null;
            if (json.has("customName")) {
                String value = json.get("customName").getAsString();
                if (value != null && !value.isBlank()) {
                    customName = value;
                }
            } else if (json.has("name")) {
                String value = json.get("name").getAsString();
                if (value != null && !value.isBlank()) {
                    customName = value;
                }
            }
            // The three required fields are checked only after items, geometry, texture,
            // animations, display and name have been read, so an exception in those earlier reads
            // still fails the file first.
            if (items.isEmpty() || geoId == null || textureId == null) {
                return null;
            }
            // The three keys are checked in order and the first present one decides, even if its
            // value is not a primitive and so leaves the flag false.
            boolean physicsFeedback = false;
            if (json.has("physicsFeedback")) {
                JsonElement value = json.get("physicsFeedback");
                if (value != null && value.isJsonPrimitive()) {
                    physicsFeedback = value.getAsBoolean();
                }
            } else if (json.has("fallingFeedBack")) {
                JsonElement value = json.get("fallingFeedBack");
                if (value != null && value.isJsonPrimitive()) {
                    physicsFeedback = value.getAsBoolean();
                }
            } else if (json.has("fallingFeedback")) {
                JsonElement value = json.get("fallingFeedback");
                if (value != null && value.isJsonPrimitive()) {
                    physicsFeedback = value.getAsBoolean();
                }
            }
            // Defaults used when a section is absent or yields no usable entries; emission
            // strength starts at full (100) and frame height at 0.
            Map<String, Integer> boneEmission = Map.of();
            boolean boneEmissionBlur = false;
            boolean boneEmissionClamp = false;
            int boneEmissionStrength = 100;
            int textureAnimFrames = 1;
            int textureAnimFrameTime = 1;
            int textureAnimFrameHeight = 0;
            Map<String, Identifier> boneTextures = Map.of();
            Map<String, TextureAnimSpec> boneTextureAnim = Map.of();
            List<DynamicBoneTextureSpec> dynamicBoneTextures = List.of();
            Map<String, BoneMirrorSpec> boneMirror = Map.of();
            Map<String, BonePhysicsSpec> bonePhysics = Map.of();
            Set<String> disablePhysicsBones = Set.of();
            Set<String> cameraTransparentBones = Set.of();
            // The emission object mixes global settings with per-bone values: keys blur, clamp and
            // strength (or intensity, brightness) are settings, matched ignoring case, and every
            // other numeric key is a bone name. For example {"glow": 150, "eye": 0, "strength":
            // -5} gives bones {glow=100} and strength 0, because values are clamped to 0..100 and
            // zero bones are dropped.
            if (json.has("bone_emission") && json.get("bone_emission").isJsonObject()) {
                JsonObject boneObj = json.getAsJsonObject("bone_emission");
                if (boneObj != null) {
                    Map<String, Integer> tmp = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : boneObj.entrySet()) {
                        String key = entry.getKey();
                        if (key == null || key.isBlank()) {
                            continue;
                        }
                        // Because these setting names are checked first, a bone literally named
                        // blur, clamp, strength, intensity or brightness cannot receive an
                        // emission value.
                        if ("blur".equalsIgnoreCase(key)) {
                            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                                boneEmissionBlur = entry.getValue().getAsBoolean();
                            }
                            continue;
                        }
                        if ("clamp".equalsIgnoreCase(key)) {
                            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                                boneEmissionClamp = entry.getValue().getAsBoolean();
                            }
                            continue;
                        }
                        if ("strength".equalsIgnoreCase(key)
                                || "intensity".equalsIgnoreCase(key)
                                || "brightness".equalsIgnoreCase(key)) {
                            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                                int strength = entry.getValue().getAsInt();
                                if (strength < 0) {
                                    strength = 0;
                                } else if (strength > 100) {
                                    strength = 100;
                                }
                                boneEmissionStrength = strength;
                            }
                            continue;
                        }
                        // Non-numeric bone values, such as strings or objects, are ignored instead
                        // of failing the file.
                        JsonElement value = entry.getValue();
                        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                            continue;
                        }
                        int emission = value.getAsInt();
                        if (emission < 0) {
                            emission = 0;
                        } else if (emission > 100) {
                            emission = 100;
                        }
                        // Keeping only positive values means a bone with emission 0 behaves the
                        // same as an unlisted bone.
                        if (emission > 0) {
                            tmp.put(key, emission);
                        }
                    }
                    if (!tmp.isEmpty()) {
                        boneEmission = tmp;
                    }
                }
            }
            // Two layouts are accepted: an object mapping bone name to texture id, or an array of
            // objects each giving one texture and a list of bones. In the array form a bone named
            // by several entries ends up with the texture of the last one.
            if (json.has("bone_textures")) {
                JsonElement boneTexEl = json.get("bone_textures");
                if (boneTexEl.isJsonObject()) {
                    JsonObject texObj = boneTexEl.getAsJsonObject();
                    Map<String, Identifier> tmp = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : texObj.entrySet()) {
                        String key = entry.getKey();
                        if (key == null || key.isBlank() || entry.getValue() == null || !entry.getValue().isJsonPrimitive()) {
                            continue;
                        }
                        key = key.trim();
                        Identifier texId = Identifier.tryParse(entry.getValue().getAsString());
                        if (texId == null) {
                            continue;
                        }
                        texId = normalizeTextureId(texId);
                        tmp.put(key, texId);
                    }
                    if (!tmp.isEmpty()) {
                        boneTextures = tmp;
                    }
                } else if (boneTexEl.isJsonArray()) {
                    JsonArray arr = boneTexEl.getAsJsonArray();
                    Map<String, Identifier> tmp = new HashMap<>();
                    for (JsonElement el : arr) {
                        if (el == null || !el.isJsonObject()) {
                            continue;
                        }
                        JsonObject obj = el.getAsJsonObject();
                        if (!obj.has("texture") || !obj.get("texture").isJsonPrimitive()) {
                            continue;
                        }
                        Identifier texId = Identifier.tryParse(obj.get("texture").getAsString());
                        if (texId == null) {
                            continue;
                        }
                        texId = normalizeTextureId(texId);
                        JsonArray bones = obj.has("bones") ? obj.getAsJsonArray("bones") : null;
                        if (bones == null) {
                            continue;
                        }
                        for (JsonElement boneEl : bones) {
                            if (boneEl == null || !boneEl.isJsonPrimitive()) {
                                continue;
                            }
                            String boneName = boneEl.getAsString();
                            if (boneName == null || boneName.isBlank()) {
                                continue;
                            }
                            // Bone names are trimmed here and in the object form, so lookups must
                            // use trimmed names.
                            tmp.put(boneName.trim(), texId);
                        }
                    }
                    if (!tmp.isEmpty()) {
                        boneTextures = tmp;
                    }
                }
            }
            // Frames and frame time are raised to at least 1; frame_height is also raised to at
            // least 1 when given, so the 0 default survives only when the key is missing.
            if (json.has("texture_anim") && json.get("texture_anim").isJsonObject()) {
                JsonObject animObj = json.getAsJsonObject("texture_anim");
                if (animObj.has("frames")) {
                    textureAnimFrames = Math.max(1, animObj.get("frames").getAsInt());
                }
                if (animObj.has("frametime")) {
                    textureAnimFrameTime = Math.max(1, animObj.get("frametime").getAsInt());
                }
                if (animObj.has("frame_height")) {
                    textureAnimFrameHeight = Math.max(1, animObj.get("frame_height").getAsInt());
                }
            }
            // Each bone maps to its own frame settings built by TextureAnimSpec.fromJson; bone
            // keys here are not trimmed, unlike bone_textures.
            if (json.has("bone_texture_anim") && json.get("bone_texture_anim").isJsonObject()) {
                JsonObject animObj = json.getAsJsonObject("bone_texture_anim");
                if (animObj != null) {
                    Map<String, TextureAnimSpec> tmp = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : animObj.entrySet()) {
                        String key = entry.getKey();
                        if (key == null || key.isBlank()) {
                            continue;
                        }
                        if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                            continue;
                        }
                        TextureAnimSpec spec = TextureAnimSpec.fromJson(entry.getValue().getAsJsonObject());
                        if (spec != null) {
                            tmp.put(key, spec);
                        }
                    }
                    if (!tmp.isEmpty()) {
                        boneTextureAnim = tmp;
                    }
                }
            }
            // The snake_case key wins over camelCase; either may hold one spec object or an array
            // of them.
            if (json.has("dynamic_bone_textures")) {
                dynamicBoneTextures = parseDynamicBoneTextures(json.get("dynamic_bone_textures"));
            } else if (json.has("dynamicBoneTextures")) {
                dynamicBoneTextures = parseDynamicBoneTextures(json.get("dynamicBoneTextures"));
            }
            // A bone value may be a boolean, setting both flags, or an object with position and
            // rotation flags; other shapes are skipped.
            if (json.has("bone_mirror")) {
                JsonElement mirrorEl = json.get("bone_mirror");
                if (mirrorEl != null && mirrorEl.isJsonObject()) {
                    Map<String, BoneMirrorSpec> tmp = new HashMap<>();
                    JsonObject mirrorObj = mirrorEl.getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : mirrorObj.entrySet()) {
                        String bone = entry.getKey();
                        if (bone == null || bone.isBlank() || entry.getValue() == null) {
                            continue;
                        }
                        BoneMirrorSpec spec = BoneMirrorSpec.fromJson(entry.getValue());
                        if (spec != null) {
                            tmp.put(bone.trim(), spec);
                        }
                    }
                    if (!tmp.isEmpty()) {
                        boneMirror = tmp;
                    }
                }
            }
            // Unlike most sections, parseBonePhysics always runs, and returns an empty map when
            // neither key is present.
            JsonElement bonePhysicsEl = null;
            if (json.has("bone_physics")) {
                bonePhysicsEl = json.get("bone_physics");
            } else if (json.has("bonePhysics")) {
                bonePhysicsEl = json.get("bonePhysics");
            }
            bonePhysics = parseBonePhysics(bonePhysicsEl);
            JsonElement physicsEl = null;
            // The disable list is read from the first present of the two keys; non-array values
            // leave the set empty.
            if (json.has("disable_physics_bones")) {
                physicsEl = json.get("disable_physics_bones");
            } else if (json.has("disable_pendulum_bones")) {
                physicsEl = json.get("disable_pendulum_bones");
            }
            if (physicsEl != null && physicsEl.isJsonArray()) {
                Set<String> tmp = new HashSet<>();
                for (JsonElement el : physicsEl.getAsJsonArray()) {
                    if (el != null && el.isJsonPrimitive()) {
                        String name = el.getAsString();
                        if (name != null && !name.isBlank()) {
                            tmp.add(name.trim());
                        }
                    }
                }
                if (!tmp.isEmpty()) {
                    disablePhysicsBones = tmp;
                }
            }
            // Accepts an array of bone names under either key; an empty or missing result keeps
            // the empty default.
            JsonElement cameraTransparentEl = null;
            if (json.has("camera_transparent_bones")) {
                cameraTransparentEl = json.get("camera_transparent_bones");
            } else if (json.has("inside_visible_bones")) {
                cameraTransparentEl = json.get("inside_visible_bones");
            }
            if (cameraTransparentEl != null) {
                Set<String> tmp = parseBoneNameSet(cameraTransparentEl);
                if (!tmp.isEmpty()) {
                    cameraTransparentBones = tmp;
                }
            }
            // Collected last and independent of the required fields, so a file with no particle
            // keys gets an empty list.
            List<String> definitionParticleEffects = readDefinitionParticleEffects(json);
            return new BedrockItemDefinition(
                    id,
                    items,
                    geoId,
                    textureId,
                    animations,
                    modelParts,
                    definitionParticleEffects,
                    boneEmission,
                    boneTextures,
                    boneTextureAnim,
                    dynamicBoneTextures,
                    boneMirror,
                    bonePhysics,
                    disablePhysicsBones,
                    cameraTransparentBones,
                    boneEmissionBlur,
                    boneEmissionClamp,
                    boneEmissionStrength,
                    textureAnimFrames,
                    textureAnimFrameTime,
                    textureAnimFrameHeight,
                    physicsFeedback,
                    display,
                    customName
            );
        } catch (Exception ignored) {
            // Returning null here lets loadAll skip this file while continuing with the others.
            return null;
        }
    }

    /**
     * Accepts a single spec object or an array of them; array items that aren't objects or lack a
     * bone and any texture are dropped, and an empty result is returned as an immutable empty
     * list.
     */
    private static List<DynamicBoneTextureSpec> parseDynamicBoneTextures(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        List<DynamicBoneTextureSpec> out = new ArrayList<>();
        if (element.isJsonObject()) {
            DynamicBoneTextureSpec spec = DynamicBoneTextureSpec.fromJson(element.getAsJsonObject());
            if (spec != null) {
                out.add(spec);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (child == null || !child.isJsonObject()) {
                    continue;
                }
                DynamicBoneTextureSpec spec = DynamicBoneTextureSpec.fromJson(child.getAsJsonObject());
                if (spec != null) {
                    out.add(spec);
                }
            }
        }
        return out.isEmpty() ? List.of() : out;
    }

    /**
     * Returns an empty set for anything other than an array; entries are trimmed, blanks and
     * non-primitives ignored, and duplicates collapse.
     */
    private static Set<String> parseBoneNameSet(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        for (JsonElement el : element.getAsJsonArray()) {
            if (el == null || !el.isJsonPrimitive()) {
                continue;
            }
            String value = el.getAsString();
            if (value != null && !value.isBlank()) {
                out.add(value.trim());
            }
        }
        return out;
    }

    /**
     * Accepts an object mapping bone to spec, or an array of such objects; when a bone appears in
     * more than one array item, later specs are merged onto earlier ones rather than replacing
     * them.
     */
    static Map<String, BonePhysicsSpec> parseBonePhysics(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Map.of();
        }
        Map<String, BonePhysicsSpec> out = new HashMap<>();
        if (element.isJsonObject()) {
            appendBonePhysicsObject(out, element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) {
                if (entry == null || !entry.isJsonObject()) {
                    continue;
                }
                appendBonePhysicsObject(out, entry.getAsJsonObject());
            }
        }
        return out.isEmpty() ? Map.of() : out;
    }

    /**
     * Specs that turn nothing on are skipped before merging, so a bone with only pendulum numbers
     * and no pendulum mode never appears in the map.
     */
    private static void appendBonePhysicsObject(Map<String, BonePhysicsSpec> out, JsonObject object) {
        if (out == null || object == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String bone = entry.getKey();
            if (bone == null || bone.isBlank()) {
                continue;
            }
            BonePhysicsSpec spec = BonePhysicsSpec.fromJson(entry.getValue());
            if (spec == null || spec.isEmpty()) {
                continue;
            }
            String key = bone.trim();
            BonePhysicsSpec previous = out.get(key);
            // merge keeps the earlier enabled flags, so a later "false" cannot turn physics off
            // for that bone; it only adds.
            out.put(key, previous == null ? spec : previous.merge(spec));
        }
    }

    /**
     * All five keys are read and their effects appended in this fixed order, so a file that uses
     * several of them gets the effects of each rather than only one.
     */
    private static List<String> readDefinitionParticleEffects(JsonObject json) {
        if (json == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        appendDefinitionParticleEffects(out, json.get("particle"));
        appendDefinitionParticleEffects(out, json.get("particles"));
        appendDefinitionParticleEffects(out, json.get("particle_effects"));
        appendDefinitionParticleEffects(out, json.get("particle_emission"));
        appendDefinitionParticleEffects(out, json.get("particleEmission"));
        return out.isEmpty() ? List.of() : out;
    }

    /**
     * Flattens arrays recursively, so nested arrays such as [["a"], "b"] contribute every string;
     * objects become one script each and non-string primitives are ignored.
     */
    private static void appendDefinitionParticleEffects(List<String> out, JsonElement element) {
        if (out == null || element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                // Each child is handled by the same rules as a top-level value, including objects
                // and further arrays.
                appendDefinitionParticleEffects(out, child);
            }
            return;
        }
        if (element.isJsonObject()) {
            String fromObject = definitionParticleObjectToScript(element.getAsJsonObject());
            if (fromObject != null && !fromObject.isBlank()) {
                out.add(fromObject);
            }
            return;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String normalized = normalizeDefinitionParticleEffect(element.getAsString());
            if (normalized != null && !normalized.isBlank()) {
                out.add(normalized);
            }
        }
    }

    /**
     * Turns a plain string into the particle script form. "particle(type=x)" is kept as is;
     * "type=flame, count=3" contains "=" and becomes "particle(type=flame, count=3)";
     * "minecraft:flame" becomes "particle(type=minecraft:flame)"; anything else that isn't a valid
     * identifier yields null and is dropped.
     */
    private static String normalizeDefinitionParticleEffect(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.startsWith("particle(") && trimmed.endsWith(")")) {
            return trimmed;
        }
        // Any "=" is taken as a ready key=value list and is wrapped without checking its contents.
        if (trimmed.contains("=")) {
            return "particle(" + trimmed + ")";
        }
        Identifier parsed = Identifier.tryParse(trimmed);
        if (parsed != null) {
            return "particle(type=" + parsed + ")";
        }
        return null;
    }

    /**
     * Builds "particle(key=value, ...)" from an object, in the object's key order. For example
     * {"type":"minecraft:flame","count":3,"offset":[0,1,0]} gives "particle(type=minecraft:flame,
     * count=3, offset=0:1:0)". An explicit enabled=false returns null so the effect is left out.
     */
    private static String definitionParticleObjectToScript(JsonObject object) {
        if (object == null) {
            return null;
        }
        if (object.has("enabled") && object.get("enabled").isJsonPrimitive() && !object.get("enabled").getAsBoolean()) {
            return null;
        }
        StringJoiner joiner = new StringJoiner(", ");
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            // The enabled flag and emission render hints are handled elsewhere or not at all, so
            // they never become script tokens.
            if (key == null || key.isBlank() || "enabled".equalsIgnoreCase(key) || isIgnoredDefinitionParticleRenderHint(key)) {
                continue;
            }
            // triggers and on_animation objects are expanded into several tokens instead of one
            // key=value pair; if they aren't objects they fall through to the normal value path.
            if ("triggers".equalsIgnoreCase(key) && entry.getValue() != null && entry.getValue().isJsonObject()) {
                appendDefinitionTriggerTokens(joiner, entry.getValue().getAsJsonObject());
                continue;
            }
            if ("on_animation".equalsIgnoreCase(key) && entry.getValue() != null && entry.getValue().isJsonObject()) {
                appendOnAnimationTokens(joiner, entry.getValue().getAsJsonObject());
                continue;
            }
            String value = definitionParticleValueToToken(entry.getValue());
            if (value == null || value.isBlank()) {
                continue;
            }
            joiner.add(key.trim() + "=" + value);
        }
        // An object whose keys all get skipped yields null instead of an empty "particle()" entry.
        String body = joiner.toString();
        if (body.isBlank()) {
            return null;
        }
        return "particle(" + body + ")";
    }

    /**
     * Compares after trimming and lowercasing, so "Emissive_Strength" is ignored too.
     */
    private static boolean isIgnoredDefinitionParticleRenderHint(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        return "emissive_strength".equals(normalized)
                || "emission_strength".equals(normalized)
                || "emissive_blur".equals(normalized)
                || "emission_blur".equals(normalized)
                || "emissive_clamp".equals(normalized)
                || "emission_clamp".equals(normalized);
    }

    /**
     * Converts a JSON value to a token string. A three-element primitive array becomes
     * colon-separated, e.g. [0, 1.5, 0] gives "0:1.5:0"; any other length uses "|", e.g. ["a","b"]
     * gives "a|b"; an {x,y,z} object gives "x:y:z". Arrays holding any object, array or null, and
     * other objects, return null so the key is skipped.
     */
    private static String definitionParticleValueToToken(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        if (value.isJsonArray()) {
            JsonArray arr = value.getAsJsonArray();
            boolean allPrimitive = true;
            for (JsonElement element : arr) {
                if (element == null || !element.isJsonPrimitive()) {
                    allPrimitive = false;
                    break;
                }
            }
            if (!allPrimitive) {
                return null;
            }
            // Size alone decides the separator, so a three-item list of names is also joined with
            // ":".
            if (arr.size() == 3) {
                StringJoiner vecJoiner = new StringJoiner(":");
                for (JsonElement element : arr) {
                    vecJoiner.add(element.getAsString());
                }
                return vecJoiner.toString();
            }
            StringJoiner listJoiner = new StringJoiner("|");
            for (JsonElement element : arr) {
                listJoiner.add(element.getAsString());
            }
            return listJoiner.toString();
        }
        if (value.isJsonObject()) {
            JsonObject obj = value.getAsJsonObject();
            if (obj.has("x") && obj.has("y") && obj.has("z")
                    && obj.get("x").isJsonPrimitive()
                    && obj.get("y").isJsonPrimitive()
                    && obj.get("z").isJsonPrimitive()) {
                return obj.get("x").getAsString() + ":"
                        + obj.get("y").getAsString() + ":"
                        + obj.get("z").getAsString();
            }
        }
        return null;
    }

    /**
     * Tokens are added in a fixed order regardless of the order of keys in the JSON, and each
     * trigger appears at most once.
     */
    private static void appendDefinitionTriggerTokens(StringJoiner joiner, JsonObject triggers) {
        if (joiner == null || triggers == null) {
            return;
        }
        appendTrueTrigger(joiner, triggers, "trigger_jump", "jump", "triggerJump");
        appendTrueTrigger(joiner, triggers, "trigger_landing", "landing", "triggerLanding");
        // Each trigger lists its accepted key spellings; the first one that reads as true adds the
        // token.
        appendTrueTrigger(joiner, triggers, "trigger_walking", "walking", "walkgin", "triggerWalking");
        appendTrueTrigger(joiner, triggers, "trigger_sprinting", "sprinting", "triggerSprinting");
        appendTrueTrigger(joiner, triggers, "trigger_swimming", "swimming", "swiming", "triggerSwimming");
        appendTrueTrigger(joiner, triggers, "trigger_attacking", "attacking", "attack", "triggerAttacking");
        appendTrueTrigger(joiner, triggers, "trigger_mining", "mining", "triggerMining");
        // falling accepts either a truthy primitive or an object; an object always enables the
        // trigger, even when it holds no minimum height.
        JsonElement falling = triggers.get("falling");
        if (falling != null && !falling.isJsonNull()) {
            if (falling.isJsonPrimitive()) {
                if (readBoolean(falling, false)) {
                    joiner.add("trigger_falling=true");
                }
            } else if (falling.isJsonObject()) {
                JsonObject obj = falling.getAsJsonObject();
                // Added before the minimum so the token order is fixed; the minimum prints as a
                // float, e.g. 3 becomes "trigger_falling_min_blocks=3.0".
                joiner.add("trigger_falling=true");
                Float minBlocks = readFallingMinBlocks(obj);
                if (minBlocks != null) {
                    joiner.add("trigger_falling_min_blocks=" + minBlocks);
                }
            }
        }
        // Biome names from a string, array or nested object are joined with "|", e.g.
        // ["plains","desert"] gives "trigger_biomes=plains|desert".
        JsonElement biome = triggers.get("biome");
        List<String> biomeNames = readTriggerBiomeNames(biome);
        if (!biomeNames.isEmpty()) {
            joiner.add("trigger_biomes=" + String.join("|", biomeNames));
        }
    }

    /**
     * The name is trimmed and blanks skipped, while the timecode is passed through exactly as its
     * string form.
     */
    private static void appendOnAnimationTokens(StringJoiner joiner, JsonObject onAnimation) {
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

    /**
     * Adds tokenKey=true once if any of the alias keys reads as true; a false or missing key does
     * not stop the search, and if none reads true nothing is added.
     */
    private static void appendTrueTrigger(
            StringJoiner joiner,
            JsonObject triggers,
            String tokenKey,
            String... keys
    ) {
        if (joiner == null || triggers == null || tokenKey == null || keys == null || keys.length == 0) {
            return;
        }
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            JsonElement element = triggers.get(key);
            if (readBoolean(element, false)) {
                joiner.add(tokenKey + "=true");
                return;
            }
        }
    }

    /**
     * Lenient boolean read: JSON booleans as is, numbers true when non-zero (2 gives true, 0
     * false), strings "true"/"1"/"yes" and "false"/"0"/"no" ignoring case and spaces; anything
     * else, including "maybe", returns the fallback.
     */
    private static boolean readBoolean(JsonElement element, boolean fallback) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean();
            }
            if (element.getAsJsonPrimitive().isNumber()) {
                // getAsInt truncates toward zero, so 0.5 reads as 0 and therefore false.
                return element.getAsInt() != 0;
            }
            if (!element.getAsJsonPrimitive().isString()) {
                return fallback;
            }
            String value = element.getAsString();
            if (value == null) {
                return fallback;
            }
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
                return true;
            }
            if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
                return false;
            }
            return fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first numeric value among the alias keys, raised to 0 if negative (-2 becomes
     * 0), or null when none is numeric so no minimum token is written.
     */
    private static Float readFallingMinBlocks(JsonObject obj) {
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
            return value < 0f ? 0f : value;
        }
        return null;
    }

    /**
     * Recursive reader: a string gives one name, an array gives its string items, and an object
     * looks in names or biomes first and only then in name or biome. For
     * {"names":["a"],"name":"b"} the result is ["a"] because the plural form returns early.
     */
    private static List<String> readTriggerBiomeNames(JsonElement biome) {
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
            for (JsonElement element : biome.getAsJsonArray()) {
                if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    String value = element.getAsString();
                    if (value != null && !value.isBlank()) {
                        out.add(value.trim());
                    }
                }
            }
            return out;
        }
        if (!biome.isJsonObject()) {
            return out;
        }
        JsonObject obj = biome.getAsJsonObject();
        JsonElement names = obj.get("names");
        if (names == null) {
            names = obj.get("biomes");
        }
        if (names != null) {
            out.addAll(readTriggerBiomeNames(names));
            return out;
        }
        JsonElement one = obj.get("name");
        if (one == null) {
            one = obj.get("biome");
        }
        if (one != null) {
            out.addAll(readTriggerBiomeNames(one));
        }
        return out;
    }

    /**
     * Returns null when the key is missing; a present key whose value isn't an object throws,
     * which fails the whole definition in parse.
     */
    private static DisplayTransform readDisplay(JsonObject displayObj, String key) {
        if (displayObj == null || key == null || !displayObj.has(key)) {
            return null;
        }
        JsonObject entry = displayObj.getAsJsonObject(key);
        return DisplayTransform.fromJson(entry);
    }

    Identifier getId() {
        return id;
    }

    List<String> getItems() {
        return items;
    }

    Identifier getGeoId() {
        return geoId;
    }

    Identifier getTextureId() {
        return textureId;
    }

    List<Identifier> getAnimationFiles() {
        return animationFiles;
    }

    List<PunchyTuningConfig.CustomAnimationEntry> getModelPartsAnimation() {
        return modelPartsAnimation;
    }

    List<String> getDefinitionParticleEffects() {
        return definitionParticleEffects;
    }

    Map<String, Integer> getBoneEmission() {
        return boneEmission;
    }

    Map<String, Identifier> getBoneTextures() {
        return boneTextures;
    }

    Map<String, TextureAnimSpec> getBoneTextureAnim() {
        return boneTextureAnim;
    }

    List<DynamicBoneTextureSpec> getDynamicBoneTextures() {
        return dynamicBoneTextures;
    }

    Map<String, BonePhysicsSpec> getBonePhysics() {
        return bonePhysics;
    }

    /**
     * True when any bone's spec enables creature physics; null specs are skipped.
     */
    boolean hasCreatureBonePhysics() {
        if (bonePhysics == null || bonePhysics.isEmpty()) {
            return false;
        }
        for (BonePhysicsSpec spec : bonePhysics.values()) {
            if (spec != null && spec.enableCreaturePhysics()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any bone's spec enables slime physics.
     */
    boolean hasSlimeBonePhysics() {
        if (bonePhysics == null || bonePhysics.isEmpty()) {
            return false;
        }
        for (BonePhysicsSpec spec : bonePhysics.values()) {
            if (spec != null && spec.enableSlimePhysics()) {
                return true;
            }
        }
        return false;
    }

    Set<String> getDisablePhysicsBones() {
        return disablePhysicsBones;
    }

    Set<String> getCameraTransparentBones() {
        return cameraTransparentBones;
    }

    boolean isBoneEmissionBlur() {
        return boneEmissionBlur;
    }

    boolean isBoneEmissionClamp() {
        return boneEmissionClamp;
    }

    int getBoneEmissionStrength() {
        return boneEmissionStrength;
    }

    int getTextureAnimFrames() {
        return textureAnimFrames;
    }

    int getTextureAnimFrameTime() {
        return textureAnimFrameTime;
    }

    int getTextureAnimFrameHeight() {
        return textureAnimFrameHeight;
    }

    boolean isPhysicsFeedbackEnabled() {
        return physicsFeedback;
    }

    /**
     * Zero until loadResources reads the main texture.
     */
    int getTexturePixelWidth() {
        return texturePixelWidth;
    }

    int getTexturePixelHeight() {
        return texturePixelHeight;
    }

    /**
     * Returns the cached width and height for a texture loaded by loadResources, or null for null
     * ids and textures that were never measured or failed to load.
     */
    int[] getTexturePixelSize(Identifier id) {
        if (id == null) {
            return null;
        }
        return textureSizeCache.get(id);
    }

    /**
     * With no custom name every stack matches; otherwise the stack needs a custom name equal to it
     * after trimming, ignoring case, so " Frost Blade" matches "frost blade". Empty stacks and
     * stacks without a name never match a named definition.
     */
    boolean matchesCustomName(ItemStack stack) {
        if (customName == null || customName.isBlank()) {
            return true;
        }
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name == null) {
            return false;
        }
        String value = name.getString();
        if (value == null) {
            return false;
        }
        return value.trim().equalsIgnoreCase(customName.trim());
    }

    boolean hasCustomName() {
        return customName != null && !customName.isBlank();
    }

    /**
     * Returns null for an arm with no display entry.
     */
    DisplayTransform getDisplayTransform(HumanoidArm arm) {
        return displayTransforms.get(arm);
    }

    /**
     * Must run after construction and again when resources change, before the model is drawn.
     * Texture sizes are measured first, then animation clips are reloaded, and only then are
     * mirror overrides applied to those clips.
     */
    void loadResources(ResourceManager manager) {
        // Geometry is fetched only while still null, so it is not refreshed by later calls.
        if (geoModel == null) {
            geoModel = BedrockItemGeoLoader.load(manager, geoId);
        }
        // Clips are cleared before the null-manager check, so a call without a manager leaves no
        // animations while keeping old texture sizes.
        animations.clear();
        if (manager == null) {
            return;
        }
        // The size cache is rebuilt from scratch so textures missing after a reload don't keep
        // stale sizes.
        textureSizeCache.clear();
        if (textureId != null) {
            loadTextureSize(manager, textureId);
            int[] size = textureSizeCache.get(textureId);
            // If the main texture can't be read, width and height keep their earlier values rather
            // than resetting.
            if (size != null) {
                texturePixelWidth = size[0];
                texturePixelHeight = size[1];
            }
        }
        // Bone-specific and dynamic textures are measured too, so callers can ask
        // getTexturePixelSize for each of them.
        for (Identifier tex : boneTextures.values()) {
            loadTextureSize(manager, tex);
        }
        for (DynamicBoneTextureSpec spec : dynamicBoneTextures) {
            if (spec == null) {
                continue;
            }
            if (spec.fallbackTexture() != null) {
                loadTextureSize(manager, spec.fallbackTexture());
            }
            for (Identifier tex : spec.textureMap().values()) {
                loadTextureSize(manager, tex);
            }
        }
        // Files are loaded in list order and putAll is used, so a clip name present in two files
        // keeps the version from the later file.
        for (Identifier animId : animationFiles) {
            Map<String, AnimationClip> loaded = BedrockItemAnimationLoader.loadAll(manager, animId);
            if (loaded == null || loaded.isEmpty()) {
                continue;
            }
            animations.putAll(loaded);
        }
        // Apply mirror flags after animations are loaded.
        if (!boneMirror.isEmpty()) {
            applyBoneMirrorOverrides();
        }
    }

    BedrockItemGeoModel getGeoModel() {
        return geoModel;
    }

    Map<String, AnimationClip> getAnimations() {
        return animations;
    }

    /**
     * Apply per-bone mirror overrides to the loaded animation keyframes.
     */
    private void applyBoneMirrorOverrides() {
        // Runs over every loaded clip and edits keyframes in place; tracks for bones without a
        // spec, or with no flags set, are left untouched.
        for (Map.Entry<String, AnimationClip> clipEntry : animations.entrySet()) {
            AnimationClip clip = clipEntry.getValue();
            if (clip == null) {
                continue;
            }
            for (Map.Entry<String, BoneTrack> trackEntry : clip.getTracks().entrySet()) {
                String boneName = trackEntry.getKey();
                if (boneName == null) {
                    continue;
                }
                BoneMirrorSpec spec = boneMirror.get(boneName);
                if (spec == null || spec.isDefault()) {
                    continue;
                }
                BoneTrack track = trackEntry.getValue();
                if (track == null) {
                    continue;
                }
                // Only a FALSE flag acts; TRUE and null both leave keyframes as loaded. For a
                // rotation flag of FALSE, Euler (30, 45, 10) becomes (-30, -45, 10).
                for (Keyframe key : track.getKeyframes()) {
                    if (key == null) {
                        continue;
                    }
                    // A false flag negates the stored mirrored components.
                    if (spec.mirrorPosition == Boolean.FALSE && key.position() != null) {
                        key.position().x = -key.position().x;
                    }
                    if (spec.mirrorRotation == Boolean.FALSE && key.rotationEuler() != null) {
                        key.rotationEuler().x = -key.rotationEuler().x;
                        key.rotationEuler().y = -key.rotationEuler().y;
                        // Recompute quaternion from Euler to match the corrected rotation.
                        if (key.rotation() != null) {
                            // Euler angles are stored in degrees and converted to radians before
                            // building the XYZ-order quaternion.
                            float rx = (float) Math.toRadians(key.rotationEuler().x);
                            float ry = (float) Math.toRadians(key.rotationEuler().y);
                            float rz = (float) Math.toRadians(key.rotationEuler().z);
                            key.rotation().set(new Quaternionf().rotationXYZ(rx, ry, rz));
                        }
                    }
                }
            }
        }
    }

    /**
     * Item placement for one arm: rotation, translation and scale, each read as a three-number
     * array.
     */
    static final class DisplayTransform {
        final float rotX;
        final float rotY;
        final float rotZ;
        final float transX;
        final float transY;
        final float transZ;
        final float scaleX;
        final float scaleY;
        final float scaleZ;

        private DisplayTransform(float rotX, float rotY, float rotZ, float transX, float transY, float transZ,
                                 float scaleX, float scaleY, float scaleZ) {
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.transX = transX;
            this.transY = transY;
            this.transZ = transZ;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }

        /**
         * Missing vectors fall back to zero rotation, zero translation and unit scale, so an empty
         * object gives the identity transform.
         */
        static DisplayTransform fromJson(JsonObject obj) {
            if (obj == null) {
                return null;
            }
            float[] rot = readVec3(obj, "rotation", 0f, 0f, 0f);
            float[] trans = readVec3(obj, "translation", 0f, 0f, 0f);
            float[] scale = readVec3(obj, "scale", 1f, 1f, 1f);
            return new DisplayTransform(rot[0], rot[1], rot[2], trans[0], trans[1], trans[2], scale[0], scale[1], scale[2]);
        }

        /**
         * Only the first three numbers are used; a present array with fewer than three, such as
         * [0, 90], falls back to the defaults, while a non-array value throws.
         */
        private static float[] readVec3(JsonObject obj, String key, float defX, float defY, float defZ) {
            if (obj == null || !obj.has(key)) {
                return new float[]{defX, defY, defZ};
            }
            JsonArray arr = obj.getAsJsonArray(key);
            if (arr == null || arr.size() < 3) {
                return new float[]{defX, defY, defZ};
            }
            return new float[]{arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat()};
        }
    }

    /**
     * Makes texture ids point at PNG files. Paths already inside punchy/model_parts_items/textures
     * only gain ".png"; others gain a "textures/" prefix and ".png" as needed. For example
     * "ns:item/sword" becomes "ns:textures/item/sword.png", and "ns:textures/a.png" stays
     * unchanged. The namespace is kept.
     */
    private static Identifier normalizeTextureId(Identifier id) {
        if (id == null) {
            return null;
        }
        String path = id.getPath();
        if (path == null || path.isBlank()) {
            return id;
        }
        String normalized = path;
        // This folder is read as-is and must not receive the "textures/" prefix.
        if (normalized.startsWith("punchy/model_parts_items/textures/")) {
            if (!normalized.endsWith(".png")) {
                normalized = normalized + ".png";
            }
            return Identifier.fromNamespaceAndPath(id.getNamespace(), normalized);
        }
        if (!normalized.startsWith("textures/")) {
            normalized = "textures/" + normalized;
        }
        if (!normalized.endsWith(".png")) {
            normalized = normalized + ".png";
        }
        return Identifier.fromNamespaceAndPath(id.getNamespace(), normalized);
    }

    /**
     * Measures a texture once per id per load; a failed read adds nothing to the cache and is
     * tried again when the same id comes up later in the same pass. Errors are swallowed so one
     * bad texture doesn't stop the rest of loadResources.
     */
    private void loadTextureSize(ResourceManager manager, Identifier id) {
        if (manager == null || id == null || textureSizeCache.containsKey(id)) {
            return;
        }
        try {
            TextureContents contents = TextureContents.load(manager, id);
            if (contents != null && contents.image() != null) {
                textureSizeCache.put(id, new int[]{contents.image().getWidth(), contents.image().getHeight()});
            }
            // The contents are closed after the size is copied out, since only the dimensions are
            // kept.
            if (contents != null) {
                contents.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Per-bone frame animation settings with the same bounds as the top-level texture_anim values.
     */
    static final class TextureAnimSpec {
        final int frames;
        final int frameTime;
        final int frameHeight;

        private TextureAnimSpec(int frames, int frameTime, int frameHeight) {
            this.frames = frames;
            this.frameTime = frameTime;
            this.frameHeight = frameHeight;
        }

        /**
         * Missing keys default to frames 1, frame time 1 and frame height 0; present values are
         * raised to at least 1, so "frames": 0 becomes 1.
         */
        static TextureAnimSpec fromJson(JsonObject obj) {
            if (obj == null) {
                return null;
            }
            int frames = obj.has("frames") ? Math.max(1, obj.get("frames").getAsInt()) : 1;
            int frameTime = obj.has("frametime") ? Math.max(1, obj.get("frametime").getAsInt()) : 1;
            int frameHeight = obj.has("frame_height") ? Math.max(1, obj.get("frame_height").getAsInt()) : 0;
            return new TextureAnimSpec(frames, frameTime, frameHeight);
        }
    }

    /**
     * Picks a texture for one bone at render time from a source, a key-to-texture map and a
     * fallback.
     */
    record DynamicBoneTextureSpec(
            String bone,
            String source,
            Identifier fallbackTexture,
            Map<String, Identifier> textureMap
    ) {
        /**
         * Fixed source name compared ignoring case by usesAxolVariants.
         */
        static final String SOURCE_AXOL_VARIANTS = "axol_variants";

        /**
         * The map is replaced by an immutable copy, so a spec can't be changed through the map
         * passed in.
         */
        DynamicBoneTextureSpec {
            textureMap = textureMap == null ? Map.of() : Map.copyOf(textureMap);
        }

        /**
         * A null source returns false because equalsIgnoreCase(null) is false.
         */
        boolean usesAxolVariants() {
            return SOURCE_AXOL_VARIANTS.equalsIgnoreCase(source);
        }

        /**
         * A bone name is required, and the spec needs a fallback or at least one map entry,
         * otherwise null is returned and the entry is dropped. Map keys are trimmed, and both map
         * textures and the fallback are normalised to PNG paths.
         */
        static DynamicBoneTextureSpec fromJson(JsonObject obj) {
            if (obj == null) {
                return null;
            }
            String bone = readString(obj, "bone");
            if (bone == null || bone.isBlank()) {
                return null;
            }
            String source = readString(obj, "source");
            if (source != null) {
                source = source.trim();
            }
            Identifier fallback = readTextureId(obj, "fallback");
            Map<String, Identifier> map = new HashMap<>();
            JsonObject mapObj = obj.has("map") && obj.get("map").isJsonObject() ? obj.getAsJsonObject("map") : null;
            if (mapObj != null) {
                for (Map.Entry<String, JsonElement> entry : mapObj.entrySet()) {
                    String key = entry.getKey();
                    if (key == null || key.isBlank() || entry.getValue() == null || !entry.getValue().isJsonPrimitive()) {
                        continue;
                    }
                    Identifier tex = Identifier.tryParse(entry.getValue().getAsString());
                    if (tex == null) {
                        continue;
                    }
                    map.put(key.trim(), normalizeTextureId(tex));
                }
            }
            if (fallback == null && map.isEmpty()) {
                return null;
            }
            return new DynamicBoneTextureSpec(bone.trim(), source, fallback, map);
        }

        /**
         * Returns the trimmed string, or null when the key is missing, not a primitive, or blank.
         */
        private static String readString(JsonObject obj, String key) {
            if (obj == null || key == null || !obj.has(key) || obj.get(key) == null) {
                return null;
            }
            if (!obj.get(key).isJsonPrimitive()) {
                return null;
            }
            String value = obj.get(key).getAsString();
            return value == null || value.isBlank() ? null : value.trim();
        }

        private static Identifier readTextureId(JsonObject obj, String key) {
            String value = readString(obj, key);
            if (value == null) {
                return null;
            }
            Identifier id = Identifier.tryParse(value);
            return id == null ? null : normalizeTextureId(id);
        }
    }

    /**
     * Per-bone mirror settings applied to loaded animation keyframes.
     * When a flag is false, the keyframe's X position or X/Y rotation is negated.
     */
    static final class BoneMirrorSpec {
        final Boolean mirrorPosition; // null = no override; true/false explicit
        final Boolean mirrorRotation;

        private BoneMirrorSpec(Boolean mirrorPosition, Boolean mirrorRotation) {
            this.mirrorPosition = mirrorPosition;
            this.mirrorRotation = mirrorRotation;
        }

        /**
         * A spec with neither flag set is skipped by applyBoneMirrorOverrides.
         */
        boolean isDefault() {
            return mirrorPosition == null && mirrorRotation == null;
        }

        /**
         * A boolean sets both flags to that value; an object sets only the flags it names, leaving
         * the others null; arrays return null and are skipped.
         */
        static BoneMirrorSpec fromJson(JsonElement el) {
            if (el == null || el.isJsonNull()) {
                return null;
            }
            if (el.isJsonPrimitive()) {
                boolean mirror = el.getAsBoolean();
                return new BoneMirrorSpec(mirror, mirror);
            }
            if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                Boolean pos = obj.has("position") ? obj.get("position").getAsBoolean() : null;
                Boolean rot = obj.has("rotation") ? obj.get("rotation").getAsBoolean() : null;
                return new BoneMirrorSpec(pos, rot);
            }
            return null;
        }
    }

    /**
     * Physics settings for one bone: creature and slime toggles, a pendulum mode with optional
     * tuning, and six effect strengths stored as percentages in 0..100.
     */
    record BonePhysicsSpec(
            boolean enableCreaturePhysics,
            boolean enableSlimePhysics,
            ToolTuning.PhysicsMode pendulumMode,
            ToolTuning.PhysicsSettings pendulumSettings,
            float impactInclinationPercent,
            float fallInclinationPercent,
            float impactTranslationPercent,
            float fallTranslationPercent,
            float slimeImpactPercent,
            float slimeFallPercent
    ) {
        /**
         * Serves as both the default and the marker for "not set" when specs are merged.
         */
        private static final float DEFAULT_INCLINATION_PERCENT = 100f;

        /**
         * Empty means nothing turns physics on; pendulum settings without a non-NONE mode don't
         * count.
         */
        boolean isEmpty() {
            return !enableCreaturePhysics
                    && !enableSlimePhysics
                    && (pendulumMode == null || pendulumMode == ToolTuning.PhysicsMode.NONE);
        }

        /**
         * The scale methods turn a percentage into a factor, so 50 gives 0.5 and the default 100
         * gives 1.
         */
        float impactInclinationScale() {
            return impactInclinationPercent / 100f;
        }

        float fallInclinationScale() {
            return fallInclinationPercent / 100f;
        }

        float impactTranslationScale() {
            return impactTranslationPercent / 100f;
        }

        float fallTranslationScale() {
            return fallTranslationPercent / 100f;
        }

        float slimeImpactScale() {
            return slimeImpactPercent / 100f;
        }

        float slimeFallScale() {
            return slimeFallPercent / 100f;
        }

        /**
         * Combines two specs for the same bone: toggles are ORed, a non-NONE mode in other wins,
         * pendulum settings merge field by field with other's non-null values winning, and each
         * percentage takes other's value unless it equals 100. For example this 40 and other 100
         * keep 40, while this 40 and other 70 give 70.
         */
        BonePhysicsSpec merge(BonePhysicsSpec other) {
            if (other == null) {
                return this;
            }
            return new BonePhysicsSpec(
                    enableCreaturePhysics || other.enableCreaturePhysics,
                    enableSlimePhysics || other.enableSlimePhysics,
                    choosePendulumMode(pendulumMode, other.pendulumMode),
                    mergePendulumSettings(pendulumSettings, other.pendulumSettings),
                    choosePercent(impactInclinationPercent, other.impactInclinationPercent),
                    choosePercent(fallInclinationPercent, other.fallInclinationPercent),
                    choosePercent(impactTranslationPercent, other.impactTranslationPercent),
                    choosePercent(fallTranslationPercent, other.fallTranslationPercent),
                    choosePercent(slimeImpactPercent, other.slimeImpactPercent),
                    choosePercent(slimeFallPercent, other.slimeFallPercent)
            );
        }

        /**
         * Accepts an array (each item parsed recursively and merged in order), a primitive, or an
         * object; anything else or an array with no usable items returns null.
         */
        static BonePhysicsSpec fromJson(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return null;
            }
            BonePhysicsSpec merged = null;
            if (element.isJsonArray()) {
                for (JsonElement child : element.getAsJsonArray()) {
                    BonePhysicsSpec childSpec = fromJson(child);
                    if (childSpec != null) {
                        merged = merged == null ? childSpec : merged.merge(childSpec);
                    }
                }
                return merged;
            }
            // A bare true enables both creature and slime physics with no pendulum and every
            // percentage at 100; a bare false gives a spec that isEmpty reports as empty.
            if (element.isJsonPrimitive()) {
                boolean enabled = readBoolean(element, false);
                return new BonePhysicsSpec(
                        enabled,
                        enabled,
                        ToolTuning.PhysicsMode.NONE,
                        null,
                        DEFAULT_INCLINATION_PERCENT,
                        DEFAULT_INCLINATION_PERCENT,
                        DEFAULT_INCLINATION_PERCENT,
                        DEFAULT_INCLINATION_PERCENT,
                        DEFAULT_INCLINATION_PERCENT,
                        DEFAULT_INCLINATION_PERCENT
                );
            }
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject obj = element.getAsJsonObject();
            // Aliases are ORed, so any one of them set to a true value enables the toggle.
            boolean creature = readBoolean(obj.get("enableCreaturePhysics"), false)
                    || readBoolean(obj.get("creature"), false)
                    || readBoolean(obj.get("puffer"), false);
            boolean slime = readBoolean(obj.get("enableSlimePhysics"), false)
                    || readBoolean(obj.get("slime"), false)
                    || readBoolean(obj.get("slimeBlock"), false);
            // Mode and settings are read separately; settings with no mode still make isEmpty true
            // for the spec.
            ToolTuning.PhysicsMode pendulumMode = readPendulumMode(obj);
            ToolTuning.PhysicsSettings pendulumSettings = readPendulumSettings(obj);
            // Each percentage takes the first alias key whose value parses, clamped to 0..100, or
            // 100 when none does; for example "landing_inclination": 150 gives 100.
            float impactPercent = readPercent(obj,
                    "impactInclinationPercent",
                    "impact_inclination_percent",
                    "impactInclination",
                    "impact_inclination",
                    "landingInclinationPercent",
                    "landing_inclination_percent",
                    "landingInclination",
                    "landing_inclination"
            );
            float fallPercent = readPercent(obj,
                    "fallInclinationPercent",
                    "fall_inclination_percent",
                    "fallInclination",
                    "fall_inclination",
                    "upwardInclinationPercent",
                    "upward_inclination_percent",
                    "upwardInclination",
                    "upward_inclination"
            );
            float impactTranslationPercent = readPercent(obj,
                    "impactTranslationPercent",
                    "impact_translation_percent",
                    "landingTranslationPercent",
                    "landing_translation_percent",
                    "impactTranslation",
                    "impact_translation",
                    "landingTranslation",
                    "landing_translation"
            );
            float fallTranslationPercent = readPercent(obj,
                    "fallTranslationPercent",
                    "fall_translation_percent",
                    "upwardTranslationPercent",
                    "upward_translation_percent",
                    "fallTranslation",
                    "fall_translation",
                    "upwardTranslation",
                    "upward_translation"
            );
            float slimeImpactPercent = readPercent(obj,
                    "slimeImpactPercent",
                    "slime_impact_percent",
                    "impactSlimePercent",
                    "impact_slime_percent",
                    "slimeImpact",
                    "slime_impact"
            );
            float slimeFallPercent = readPercent(obj,
                    "slimeFallPercent",
                    "slime_fall_percent",
                    "fallSlimePercent",
                    "fall_slime_percent",
                    "slimeFall",
                    "slime_fall"
            );
            return new BonePhysicsSpec(
                    creature,
                    slime,
                    pendulumMode,
                    pendulumSettings,
                    impactPercent,
                    fallPercent,
                    impactTranslationPercent,
                    fallTranslationPercent,
                    slimeImpactPercent,
                    slimeFallPercent
            );
        }

        /**
         * Exactly 100 counts as unset, so a later spec cannot bring a percentage back to 100 once
         * an earlier spec set it lower.
         */
        private static float choosePercent(float current, float other) {
            return other != DEFAULT_INCLINATION_PERCENT ? other : current;
        }

        /**
         * A later NONE or null mode never clears an earlier real mode.
         */
        private static ToolTuning.PhysicsMode choosePendulumMode(ToolTuning.PhysicsMode current, ToolTuning.PhysicsMode other) {
            return other != null && other != ToolTuning.PhysicsMode.NONE ? other : current;
        }

        /**
         * The result is always built through copy() or is null, and is never one of the two inputs
         * directly; other's non-null fields replace the matching fields of current.
         */
        private static ToolTuning.PhysicsSettings mergePendulumSettings(
                ToolTuning.PhysicsSettings current,
                ToolTuning.PhysicsSettings other
        ) {
            if (current == null) {
                return other == null ? null : other.copy();
            }
            if (other == null) {
                return current.copy();
            }
            ToolTuning.PhysicsSettings merged = current.copy();
            if (other.limitDeg != null) {
                merged.limitDeg = other.limitDeg;
            }
            if (other.limitDegUp != null) {
                merged.limitDegUp = other.limitDegUp;
            }
            if (other.limitDegDown != null) {
                merged.limitDegDown = other.limitDegDown;
            }
            if (other.force != null) {
                merged.force = other.force;
            }
            if (other.speed != null) {
                merged.speed = other.speed;
            }
            if (other.cameraSens != null) {
                merged.cameraSens = other.cameraSens;
            }
            if (other.gravity != null) {
                merged.gravity = other.gravity;
            }
            if (other.motionSens != null) {
                merged.motionSens = other.motionSens;
            }
            if (other.invert != null) {
                merged.invert = other.invert;
            }
            return merged;
        }

        /**
         * Keys are tried in order; a present key whose value fails to parse is skipped and the
         * next key is tried, and the first parsable value is clamped to 0..100.
         */
        private static float readPercent(JsonObject obj, String... keys) {
            if (obj == null || keys == null) {
                return DEFAULT_INCLINATION_PERCENT;
            }
            for (String key : keys) {
                if (key == null || !obj.has(key)) {
                    continue;
                }
                JsonElement value = obj.get(key);
                if (value == null || value.isJsonNull()) {
                    continue;
                }
                try {
                    return Mth.clamp(value.getAsFloat(), 0f, 100f);
                } catch (RuntimeException ignored) {
                }
            }
            return DEFAULT_INCLINATION_PERCENT;
        }

        /**
         * Keys are tried in order and the first one giving a mode other than NONE wins;
         * physics_mode is last and its result, NONE included, is returned directly.
         */
        private static ToolTuning.PhysicsMode readPendulumMode(JsonObject obj) {
            if (obj == null) {
                return ToolTuning.PhysicsMode.NONE;
            }
            ToolTuning.PhysicsMode parsed = parsePendulumMode(obj.get("pendulum_mode"));
            if (parsed != ToolTuning.PhysicsMode.NONE) {
                return parsed;
            }
            parsed = parsePendulumMode(obj.get("pendulumMode"));
            if (parsed != ToolTuning.PhysicsMode.NONE) {
                return parsed;
            }
            parsed = parsePendulumMode(obj.get("pendulum"));
            if (parsed != ToolTuning.PhysicsMode.NONE) {
                return parsed;
            }
            return parsePendulumMode(obj.get("physics_mode"));
        }

        /**
         * true maps to full pendulum and false to NONE; strings are matched after lowercasing and
         * turning "-" and spaces into "_", so "Pendulum-Forward" becomes "pendulum_forward" and
         * gives FORWARD_PENDULUM. Unknown strings, numbers and values that throw on getAsString
         * all give NONE.
         */
        private static ToolTuning.PhysicsMode parsePendulumMode(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return ToolTuning.PhysicsMode.NONE;
            }
            try {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                    return element.getAsBoolean() ? ToolTuning.PhysicsMode.FULL_PENDULUM : ToolTuning.PhysicsMode.NONE;
                }
                String value = element.getAsString();
                if (value == null) {
                    return ToolTuning.PhysicsMode.NONE;
                }
                String normalized = value.trim()
                        .toLowerCase(Locale.ROOT)
                        .replace('-', '_')
                        .replace(' ', '_');
                return switch (normalized) {
                    case "full", "pendulum_full", "full_pendulum" -> ToolTuning.PhysicsMode.FULL_PENDULUM;
                    case "forward", "foward", "pendulum_forward", "pendulum_foward",
                         "forward_pendulum", "foward_pendulum" -> ToolTuning.PhysicsMode.FORWARD_PENDULUM;
                    default -> ToolTuning.PhysicsMode.NONE;
                };
            } catch (RuntimeException ignored) {
                return ToolTuning.PhysicsMode.NONE;
            }
        }

        /**
         * Returns null when no tuning key is present, so merge treats the settings as absent
         * instead of as a set of empty values.
         */
        private static ToolTuning.PhysicsSettings readPendulumSettings(JsonObject obj) {
            if (obj == null) {
                return null;
            }
            ToolTuning.PhysicsSettings settings = new ToolTuning.PhysicsSettings();
            settings.limitDeg = readOptionalFloat(obj, "limit_deg", "limitDeg", "pendulum_limit_deg", "pendulumLimitDeg");
            settings.limitDegUp = readOptionalFloat(obj, "limit_deg_up", "limitDegUp", "pendulum_limit_deg_up", "pendulumLimitDegUp");
            settings.limitDegDown = readOptionalFloat(obj, "limit_deg_down", "limitDegDown", "pendulum_limit_deg_down", "pendulumLimitDegDown");
            settings.force = readOptionalFloat(obj, "force", "pendulum_force", "pendulumForce");
            settings.speed = readOptionalFloat(obj, "speed", "pendulum_speed", "pendulumSpeed");
            settings.cameraSens = readOptionalFloat(obj, "camera_sens", "cameraSens", "pendulum_camera_sens", "pendulumCameraSens");
            settings.gravity = readOptionalFloat(obj, "gravity", "pendulum_gravity", "pendulumGravity");
            settings.motionSens = readOptionalFloat(obj, "motion_sens", "motionSens", "pendulum_motion_sens", "pendulumMotionSens");
            settings.invert = readOptionalBoolean(obj, "invert", "pendulum_invert", "pendulumInvert");
            return hasPendulumSettings(settings) ? settings : null;
        }

        private static boolean hasPendulumSettings(ToolTuning.PhysicsSettings settings) {
            return settings != null
                    && (settings.limitDeg != null
                    || settings.limitDegUp != null
                    || settings.limitDegDown != null
                    || settings.force != null
                    || settings.speed != null
                    || settings.cameraSens != null
                    || settings.gravity != null
                    || settings.motionSens != null
                    || settings.invert != null);
        }

        /**
         * Returns the first alias value that parses as a float, skipping missing, null or
         * unparsable ones, or null when none works.
         */
        private static Float readOptionalFloat(JsonObject obj, String... keys) {
            if (obj == null || keys == null) {
                return null;
            }
            for (String key : keys) {
                if (key == null || !obj.has(key)) {
                    continue;
                }
                JsonElement value = obj.get(key);
                if (value == null || value.isJsonNull()) {
                    continue;
                }
                try {
                    return value.getAsFloat();
                } catch (RuntimeException ignored) {
                }
            }
            return null;
        }

        /**
         * Same search as readOptionalFloat but for booleans; null means the flag was not given.
         */
        private static Boolean readOptionalBoolean(JsonObject obj, String... keys) {
            if (obj == null || keys == null) {
                return null;
            }
            for (String key : keys) {
                if (key == null || !obj.has(key)) {
                    continue;
                }
                JsonElement value = obj.get(key);
                if (value == null || value.isJsonNull()) {
                    continue;
                }
                try {
                    return value.getAsBoolean();
                } catch (RuntimeException ignored) {
                }
            }
            return null;
        }
    }
}
