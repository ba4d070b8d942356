/*
 * Stores the scale, offset and rotation used to draw tools held in the player's right and left
 * arms, at three levels: a global baseline per hand, one profile per tool kind, and optional
 * per-item profiles keyed by registry identifier. Kind and item profiles are kept as overrides
 * against the baseline, with scale and offsets stored as differences and rotations as absolute
 * values. Refresh methods rebuild the visible profiles as baseline plus override, while a kind
 * marked attached just copies the baseline. Rendering asks resolveProfile, which prefers an item
 * profile over the kind profile; editors change profiles and commit them to recompute the
 * overrides. All state is static and is filled by resetDefaults when the class loads.
 */
package punchy.client.renderer.layer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Per-tool transform profiles for arm tools (right & left hands). */
public final class ArmToolTuning {
    /**
     * Mutable transform: a uniform scale, an X/Y/Z offset and X/Y/Z rotations. Instances held in
     * the maps are shared, so edits to a returned profile change what later lookups see.
     */
    public static final class Profile {
        public float scale, offX, offY, offZ, rotX, rotY, rotZ;
        public Profile(float s, float ox, float oy, float oz, float rx, float ry, float rz) {
            this.scale = s; this.offX = ox; this.offY = oy; this.offZ = oz; this.rotX = rx; this.rotY = ry; this.rotZ = rz;
        }
        /**
         * Returns a new profile and leaves this one unchanged, e.g. offX 0.5 and rotY 10 become
         * offX -0.5 and rotY -10, while scale, offY, offZ and rotX stay as they are.
         */
        public Profile mirror() {
            // Mirror X offsets and Y/Z rotations for left-hand baseline
            return new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ);
        }
        /**
         * Copies field by field into this instance so references already held to it stay valid and
         * see the new values.
         */
        public void copyFrom(Profile other) {
            this.scale = other.scale;
            this.offX = other.offX;
            this.offY = other.offY;
            this.offZ = other.offZ;
            this.rotX = other.rotX;
            this.rotY = other.rotY;
            this.rotZ = other.rotZ;
        }
    }

    /**
     * Per-item record that tracks each hand on its own; a null profile means the item has no
     * specific transform for that hand.
     */
    public static final class SpecificEntry {
        PlayerArmModelLayer.ToolKind kind;
        Profile right;
        Profile left;
        /**
         * Created eagerly so getOverride never returns null, even for a hand whose profile is
         * null.
         */
        TransformOverride rightOverride = new TransformOverride();
        TransformOverride leftOverride = new TransformOverride();

        SpecificEntry(PlayerArmModelLayer.ToolKind kind) {
            this.kind = kind;
        }

        Profile get(boolean leftHand) {
            return leftHand ? left : right;
        }

        void set(boolean leftHand, Profile profile) {
            if (leftHand) left = profile; else right = profile;
        }

        TransformOverride getOverride(boolean leftHand) {
            return leftHand ? leftOverride : rightOverride;
        }

        public PlayerArmModelLayer.ToolKind kind() { return kind; }

        public Profile right() { return right; }

        public Profile left() { return left; }
    }

    /**
     * Read-only holder built by snapshotSpecifics; its profiles are copies, so changing them does
     * not touch the stored entries.
     */
    public static final class SpecificSnapshot {
        private final PlayerArmModelLayer.ToolKind kind;
        private final Profile right;
        private final Profile left;

        public SpecificSnapshot(PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
            this.kind = kind;
            this.right = right;
            this.left = left;
        }

        public PlayerArmModelLayer.ToolKind kind() { return kind; }

        public Profile right() { return right; }

        public Profile left() { return left; }
    }

    /**
     * Offset of a kind or item profile from its baseline; the reading and writing code in this
     * class treats scale and offsets as differences and the three rotations as absolute angles.
     */
    private static final class TransformOverride {
        float scale;
        float offX;
        float offY;
        float offZ;
        float rotX;
        float rotY;
        float rotZ;

        /**
         * Stores every field, rotations included, as target minus base, e.g. base scale 1.0 and
         * target 1.25 give 0.25.
         */
        void set(Profile base, Profile target) {
            scale = target.scale - base.scale;
            offX = target.offX - base.offX;
            offY = target.offY - base.offY;
            offZ = target.offZ - base.offZ;
            rotX = target.rotX - base.rotX;
            rotY = target.rotY - base.rotY;
            rotZ = target.rotZ - base.rotZ;
        }
    }

    /**
     * Current baselines; they are replaced on reset but otherwise edited in place through
     * copyFrom.
     */
    private static Profile RIGHT_GLOBAL;
    private static Profile LEFT_GLOBAL;

    /**
     * Live per-kind profiles that get hands out and refreshKind rewrites in place.
     */
    private static final EnumMap<PlayerArmModelLayer.ToolKind, Profile> PROFILES_RIGHT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    private static final EnumMap<PlayerArmModelLayer.ToolKind, Profile> PROFILES_LEFT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    private static final EnumMap<PlayerArmModelLayer.ToolKind, TransformOverride> OVERRIDES_RIGHT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    private static final EnumMap<PlayerArmModelLayer.ToolKind, TransformOverride> OVERRIDES_LEFT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    /**
     * Item-specific entries keyed by the item's registry id; an entry is dropped once both of its
     * hands are null.
     */
    private static final Map<Identifier, SpecificEntry> ITEM_SPECIFICS = new HashMap<>();

    /**
     * True means the kind follows the baseline exactly; a missing key is also read as attached.
     */
    private static final EnumMap<PlayerArmModelLayer.ToolKind, Boolean> ATTACHED_RIGHT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    private static final EnumMap<PlayerArmModelLayer.ToolKind, Boolean> ATTACHED_LEFT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);

    static {
        // Fills every per-kind map before any lookup, so get returns a non-null profile for each
        // kind.
        resetDefaults();
    }

    private ArmToolTuning() {}

    /**
     * Restores the identity baseline (scale 1, no offset, no rotation), gives every kind a fresh
     * copy of it, zeroes its overrides, attaches it, and drops all item entries.
     */
    public static void resetDefaults() {
        // Right hand baseline
        RIGHT_GLOBAL = new Profile(1.00f, 0f, 0f, 0f, 0.0f, 0.0f, 0.0f);
        // Left uses same baseline values but mirrored automatically
        LEFT_GLOBAL = RIGHT_GLOBAL.mirror();
        PROFILES_RIGHT.clear();
        PROFILES_LEFT.clear();
        OVERRIDES_RIGHT.clear();
        OVERRIDES_LEFT.clear();
        ATTACHED_RIGHT.clear();
        ATTACHED_LEFT.clear();

        // Each kind gets its own copy, so editing one kind's profile never aliases the baseline or
        // another kind.
        for (PlayerArmModelLayer.ToolKind kind : PlayerArmModelLayer.ToolKind.values()) {
            PROFILES_RIGHT.put(kind, copyProfile(RIGHT_GLOBAL));
            PROFILES_LEFT.put(kind, copyProfile(LEFT_GLOBAL));
            OVERRIDES_RIGHT.put(kind, new TransformOverride());
            OVERRIDES_LEFT.put(kind, new TransformOverride());
            ATTACHED_RIGHT.put(kind, true);
            ATTACHED_LEFT.put(kind, true);
        }
        ITEM_SPECIFICS.clear();
    }

    // Kind attachment tracking
    public static boolean isKindAttached(PlayerArmModelLayer.ToolKind kind, boolean left) {
        // A null kind stands for the baseline itself, which always counts as attached.
        if (kind == null) return true;
        EnumMap<PlayerArmModelLayer.ToolKind, Boolean> map = left ? ATTACHED_LEFT : ATTACHED_RIGHT;
        return map.getOrDefault(kind, true);
    }
    /**
     * Only flips the flag; the kind's current profile stays as it is until the next refresh, which
     * then rebuilds it as baseline plus stored override.
     */
    public static void markKindDetached(PlayerArmModelLayer.ToolKind kind, boolean left) {
        if (kind == null) return;
        EnumMap<PlayerArmModelLayer.ToolKind, Boolean> map = left ? ATTACHED_LEFT : ATTACHED_RIGHT;
        map.put(kind, false);
    }
    public static void markKindAttached(PlayerArmModelLayer.ToolKind kind, boolean left) {
        if (kind == null) return;
        EnumMap<PlayerArmModelLayer.ToolKind, Boolean> map = left ? ATTACHED_LEFT : ATTACHED_RIGHT;
        map.put(kind, true);
        // Refreshing right away snaps the kind back to the baseline; its stored override is kept,
        // so detaching it again later brings the old tweak back.
        refreshKind(kind, left);
    }

    /**
     * Returns the live stored instance, not a copy; a null kind yields the hand's baseline.
     */
    public static Profile get(PlayerArmModelLayer.ToolKind kind, boolean left) {
        if (kind == null) return getGlobal(left);
        EnumMap<PlayerArmModelLayer.ToolKind, Profile> map = left ? PROFILES_LEFT : PROFILES_RIGHT;
        return map.get(kind);
    }

    /**
     * Get the global baseline for the given hand.
     */
    public static Profile getGlobal(boolean left) {
        return left ? LEFT_GLOBAL : RIGHT_GLOBAL;
    }

    /**
     * Copies p into the stored profile and then records it as an override. While the kind is still
     * attached, the next refresh replaces it with the baseline again.
     */
    public static void apply(PlayerArmModelLayer.ToolKind kind, boolean left, Profile p) {
        if (p == null) return;
        if (kind == null) {
            applyGlobal(left, p);
            return;
        }
        Profile dst = get(kind, left);
        if (dst != null) {
            dst.copyFrom(p);
            commitKind(kind, left);
        }
    }

    /**
     * Edits the baseline in place and then refreshes every kind of that hand, so attached kinds
     * follow it and detached kinds shift by their stored scale and offset differences.
     */
    public static void applyGlobal(boolean left, Profile p) {
        if (p == null) return;
        Profile dst = getGlobal(left);
        dst.copyFrom(p);
        refresh(left);
    }

    /**
     * For callers that edited the profile from getGlobal directly and now need the per-kind
     * profiles rebuilt.
     */
    public static void commitGlobal(boolean left) {
        refresh(left);
    }

    /**
     * A null kind goes through get to the baseline, which is how snapshotGlobal works.
     */
    public static Profile snapshot(PlayerArmModelLayer.ToolKind kind, boolean left) {
        Profile s = get(kind, left);
        // Return a copy so callers can edit independently
        return copyProfile(s);
    }

    public static Profile snapshotGlobal(boolean left) {
        return snapshot(null, left);
    }

    private static Profile copyProfile(Profile src) {
        return new Profile(src.scale, src.offX, src.offY, src.offZ, src.rotX, src.rotY, src.rotZ);
    }

    /**
     * Rebuilds the kind's override from its current profile: scale and offsets minus the baseline,
     * rotations taken as they are. For example, baseline offY 0.1 and kind offY 0.3 store 0.2; if
     * the baseline later moves to 0.2, refresh yields 0.4.
     */
    public static void commitKind(PlayerArmModelLayer.ToolKind kind, boolean left) {
        Profile base = getGlobal(left);
        Profile dst = get(kind, left);
        TransformOverride override = getOverride(kind, left);
        override.scale = dst.scale - base.scale;
        override.offX = dst.offX - base.offX;
        override.offY = dst.offY - base.offY;
        override.offZ = dst.offZ - base.offZ;
        override.rotX = dst.rotX;
        override.rotY = dst.rotY;
        override.rotZ = dst.rotZ;
    }

    private static TransformOverride getOverride(PlayerArmModelLayer.ToolKind kind, boolean left) {
        EnumMap<PlayerArmModelLayer.ToolKind, TransformOverride> map = left ? OVERRIDES_LEFT : OVERRIDES_RIGHT;
        return map.get(kind);
    }

    /**
     * Runs over every kind, attached or not.
     */
    private static void refresh(boolean left) {
        for (PlayerArmModelLayer.ToolKind kind : PlayerArmModelLayer.ToolKind.values()) {
            refreshKind(kind, left);
        }
    }

    /**
     * Nothing happens when either profile is missing.
     */
    private static void refreshKind(PlayerArmModelLayer.ToolKind kind, boolean left) {
        Profile dst = get(kind, left);
        Profile base = getGlobal(left);
        if (dst == null || base == null) return;
        if (isKindAttached(kind, left)) {
            dst.copyFrom(base);
            return;
        }
        TransformOverride override = getOverride(kind, left);
        if (override == null) return;
        dst.scale = base.scale + override.scale;
        dst.offX = base.offX + override.offX;
        dst.offY = base.offY + override.offY;
        dst.offZ = base.offZ + override.offZ;
        // Rotations are not added to the baseline, so rotating the baseline does not move a
        // detached kind's rotation.
        dst.rotX = override.rotX;
        dst.rotY = override.rotY;
        dst.rotZ = override.rotZ;
    }

    /**
     * Re-derives every item entry of one hand from the current baseline.
     */
    private static void refreshSpecifics(boolean left) {
        ITEM_SPECIFICS.values().forEach(entry -> refreshSpecificEntry(entry, left));
    }

    /**
     * Same, limited to the entries recorded under the given kind.
     */
    private static void refreshSpecifics(PlayerArmModelLayer.ToolKind kind, boolean left) {
        ITEM_SPECIFICS.values().forEach(entry -> {
            if (entry != null && entry.kind == kind) {
                refreshSpecificEntry(entry, left);
            }
        });
    }

    /**
     * Item profiles are measured against the baseline's scale and offsets with rotation zeroed, so
     * their rotations are absolute; with no baseline the identity transform is used.
     */
    private static Profile getSpecificBase(boolean left) {
        Profile global = getGlobal(left);
        if (global == null) return new Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        return new Profile(global.scale, global.offX, global.offY, global.offZ, 0f, 0f, 0f);
    }

    /**
     * Rewrites the entry's profile for one hand in place as item base plus override, keeping
     * references held by callers valid.
     */
    private static void refreshSpecificEntry(SpecificEntry entry, boolean left) {
        if (entry == null) return;
        Profile dst = entry.get(left);
        if (dst == null) return;
        Profile base = getSpecificBase(left);
        if (base == null) return;
        TransformOverride override = entry.getOverride(left);
        dst.scale = base.scale + override.scale;
        dst.offX = base.offX + override.offX;
        dst.offY = base.offY + override.offY;
        dst.offZ = base.offZ + override.offZ;
        dst.rotX = override.rotX;
        dst.rotY = override.rotY;
        dst.rotZ = override.rotZ;
    }

    /**
     * Records the item's current profile for one hand as an override, using the same split as
     * commitKind but against the rotation-free item base, then rebuilds the profile from it.
     */
    public static void commitSpecific(Identifier id, boolean left) {
        if (id == null) return;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        if (entry == null) return;
        Profile profile = entry.get(left);
        if (profile == null) return;
        Profile base = getSpecificBase(left);
        if (base == null) return;
        TransformOverride override = entry.getOverride(left);
        override.scale = profile.scale - base.scale;
        override.offX = profile.offX - base.offX;
        override.offY = profile.offY - base.offY;
        override.offZ = profile.offZ - base.offZ;
        override.rotX = profile.rotX;
        override.rotY = profile.rotY;
        override.rotZ = profile.rotZ;
        refreshSpecificEntry(entry, left);
        // Removes the entry only if both hands are null.
        pruneSpecificEntry(id);
    }

    /**
     * Empty or null stacks have no id, so they fall through to the kind profile.
     */
    private static Identifier idFor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /**
     * Lookup used at draw time: an item profile for this hand wins, otherwise the kind profile, or
     * the baseline when the kind is null.
     */
    public static Profile resolveProfile(ItemStack stack, PlayerArmModelLayer.ToolKind kind, boolean left) {
        Identifier id = idFor(stack);
        if (id != null) {
            SpecificEntry entry = ITEM_SPECIFICS.get(id);
            if (entry != null) {
                Profile profile = entry.get(left);
                if (profile != null) {
                    // Rebuilt on each lookup so the item follows any baseline change made since it
                    // was committed.
                    refreshSpecificEntry(entry, left);
                    return profile;
                }
            }
        }
        return get(kind, left);
    }

    /**
     * Does not create an entry, unlike getSpecificProfile.
     */
    public static boolean hasSpecificProfile(ItemStack stack, boolean left) {
        Identifier id = idFor(stack);
        if (id == null) return false;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        return entry != null && entry.get(left) != null;
    }

    /**
     * Replaces both hands of an item's entry with copies of the given profiles; passing null for
     * both removes the entry.
     */
    public static void applySpecific(Identifier id, PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
        if (id == null || kind == null) return;
        if (right == null && left == null) {
            ITEM_SPECIFICS.remove(id);
            return;
        }
        // An existing entry is reused but is moved to the given kind.
        SpecificEntry entry = ITEM_SPECIFICS.computeIfAbsent(id, key -> new SpecificEntry(kind));
        entry.kind = kind;
        entry.right = right != null ? copyProfile(right) : null;
        entry.left = left != null ? copyProfile(left) : null;
        if (entry.right != null) {
            // Right-hand override is computed against the right-hand item base; the left hand
            // below uses the left base.
            Profile base = getSpecificBase(false);
            if (base != null) {
                entry.rightOverride.scale = entry.right.scale - base.scale;
                entry.rightOverride.offX = entry.right.offX - base.offX;
                entry.rightOverride.offY = entry.right.offY - base.offY;
                entry.rightOverride.offZ = entry.right.offZ - base.offZ;
                entry.rightOverride.rotX = entry.right.rotX;
                entry.rightOverride.rotY = entry.right.rotY;
                entry.rightOverride.rotZ = entry.right.rotZ;
            }
            refreshSpecificEntry(entry, false);
        }
        if (entry.left != null) {
            Profile base = getSpecificBase(true);
            if (base != null) {
                entry.leftOverride.scale = entry.left.scale - base.scale;
                entry.leftOverride.offX = entry.left.offX - base.offX;
                entry.leftOverride.offY = entry.left.offY - base.offY;
                entry.leftOverride.offZ = entry.left.offZ - base.offZ;
                entry.leftOverride.rotX = entry.left.rotX;
                entry.leftOverride.rotY = entry.left.rotY;
                entry.leftOverride.rotZ = entry.left.rotZ;
            }
            refreshSpecificEntry(entry, true);
        }
        // Drops the entry if, after the assignments, both hands are null.
        pruneSpecificEntry(id);
    }

    /**
     * Returns the live item profile for one hand, creating the entry and the profile when absent,
     * so calling it has the side effect of adding an item override.
     */
    public static Profile getSpecificProfile(Identifier id, PlayerArmModelLayer.ToolKind kind, boolean left) {
        if (id == null) return null;
        SpecificEntry entry = ITEM_SPECIFICS.computeIfAbsent(id, key -> new SpecificEntry(kind));
        if (entry.kind == null) {
            entry.kind = kind;
        }
        Profile profile = entry.get(left);
        if (profile == null) {
            // A new profile starts from a copy of the kind profile, rotations included, so the
            // item first looks the same as its kind; with no kind it starts from the item base.
            Profile seed = kind != null ? snapshot(kind, left) : getSpecificBase(left);
            profile = seed != null ? copyProfile(seed) : copyProfile(getSpecificBase(left));
            entry.set(left, profile);
            // Stores the seed as an override right away, so later baseline changes move it like
            // any committed profile.
            commitSpecific(id, left);
        } else {
            refreshSpecificEntry(entry, left);
        }
        return profile;
    }

    /**
     * Each entry is refreshed for both hands before it is copied, so the snapshot reflects the
     * current baselines.
     */
    public static Map<Identifier, SpecificSnapshot> snapshotSpecifics() {
        Map<Identifier, SpecificSnapshot> copy = new HashMap<>();
        ITEM_SPECIFICS.forEach((id, entry) -> {
            refreshSpecificEntry(entry, false);
            refreshSpecificEntry(entry, true);
            copy.put(id, new SpecificSnapshot(entry.kind,
                    entry.right != null ? copyProfile(entry.right) : null,
                    entry.left != null ? copyProfile(entry.left) : null));
        });
        return copy;
    }

    /**
     * Removes both hands at once; the item then resolves through its kind profile.
     */
    public static void clearSpecificOverride(Identifier id) {
        if (id == null) return;
        ITEM_SPECIFICS.remove(id);
    }

    /**
     * Leaves the baselines and kind profiles unchanged.
     */
    public static void clearSpecifics() {
        ITEM_SPECIFICS.clear();
    }

    /**
     * Keeps the invariant that stored entries have at least one non-null hand.
     */
    private static void pruneSpecificEntry(Identifier id) {
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        if (entry == null) return;
        if (entry.right == null && entry.left == null) {
            ITEM_SPECIFICS.remove(id);
        }
    }

    /**
     * Compares all seven fields within a small tolerance; a null argument never matches.
     */
    private static boolean profileMatchesBase(Profile profile, Profile base) {
        if (profile == null || base == null) return false;
        return nearlyEqual(profile.scale, base.scale)
            && nearlyEqual(profile.offX, base.offX)
            && nearlyEqual(profile.offY, base.offY)
            && nearlyEqual(profile.offZ, base.offZ)
            && nearlyEqual(profile.rotX, base.rotX)
            && nearlyEqual(profile.rotY, base.rotY)
            && nearlyEqual(profile.rotZ, base.rotZ);
    }

    /**
     * Absolute tolerance of 1e-6, e.g. 1.0000005 and 1.0 count as equal.
     */
    private static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) <= 1.0e-6f;
    }
}
