/*
 * Keeps the client's first-person hold transforms and per-item extras in static, process-wide
 * tables. Each tool kind has a right-hand and a left-hand Profile. For a kind that is attached,
 * the profile is rebuilt from the hand's global profile plus a stored per-kind delta, so editing
 * the global moves every attached kind with it. Items can also have specific entries keyed by item
 * id, custom model data, normalized custom name, or model data plus name. Lookups by ItemStack
 * pick the most specific entry that exists, then fall back to the kind's group data and finally to
 * the defaults. resetDefaults, called from the static initializer, rebuilds all of this state, and
 * later calls mutate it in place.
 */
package punchy.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

/**
 * Static-only holder: the private constructor prevents instances, and every table below is shared
 * by all callers.
 */
public final class ToolTuning {

	/**
	 * Chooses how the three Euler angles of a Profile are composed into one rotation and how they
	 * are read back out; ZXY is picked per item by rotationOrderForItemId.
	 */
	public enum RotationOrder {
		XYZ, ZXY
	}

	/**
	 * Carried on each Profile and copied with it; the constructors turn a null mode into NONE, and
	 * seeded bucket profiles are forced back to NONE.
	 */
	public enum PhysicsMode {
		NONE, FULL_PENDULUM, FORWARD_PENDULUM
	}

	/**
	 * Every field is boxed, so null means the value is not set for this profile rather than zero
	 * or false.
	 */
	public static final class PhysicsSettings {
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

		/**
		 * All fields are immutable boxed values, so copying them one by one gives a copy that
		 * shares no mutable state with the source.
		 */
		public PhysicsSettings copy() {
			PhysicsSettings out = new PhysicsSettings();
			out.limitDeg = limitDeg;
			out.limitDegUp = limitDegUp;
			out.limitDegDown = limitDegDown;
			out.force = force;
			out.speed = speed;
			out.cameraSens = cameraSens;
			out.gravity = gravity;
			out.motionSens = motionSens;
			out.invert = invert;
			out.handSpace = handSpace;
			out.enableCreaturePhysics = enableCreaturePhysics;
			return out;
		}
	}

	/**
	 * Mutable transform: uniform scale, translation, Euler rotation in degrees, and a pivot. The
	 * radian cache is only refreshed by recomputeRadians, so code that writes rotX, rotY or rotZ
	 * directly must call it before the rotXRad getters are read again.
	 */
	public static final class Profile {
		public float scale;
		public float offX, offY, offZ;
		public float rotX, rotY, rotZ;   // degrees
		public float pivotX, pivotY, pivotZ;
		public Boolean disableSprintLateralTilt;
		public Boolean keepArmTuning;
		public Boolean keepTriggerArmTuning;
		public PhysicsMode physicsMode;
		public PhysicsSettings physicsSettings;

		/**
		 * Cached radian forms of rotX/rotY/rotZ, filled by recomputeRadians; they stay stale after
		 * a direct degree write until the next recompute.
		 */
		private float rotXRad, rotYRad, rotZRad;

		/**
		 * Shorthand that leaves the pivot at the origin and uses PhysicsMode.NONE.
		 */
		public Profile(float scale,
					   float offX, float offY, float offZ,
					   float rotX, float rotY, float rotZ) {
			this(scale, offX, offY, offZ, rotX, rotY, rotZ, 0f, 0f, 0f, PhysicsMode.NONE);
		}

		/**
		 * Shorthand with the pivot at the origin but an explicit physics mode.
		 */
		public Profile(float scale,
					   float offX, float offY, float offZ,
					   float rotX, float rotY, float rotZ,
					   PhysicsMode physicsMode) {
			this(scale, offX, offY, offZ, rotX, rotY, rotZ, 0f, 0f, 0f, physicsMode);
		}

		/**
		 * Shorthand with an explicit pivot and PhysicsMode.NONE.
		 */
		public Profile(float scale,
					   float offX, float offY, float offZ,
					   float rotX, float rotY, float rotZ,
					   float pivotX, float pivotY, float pivotZ) {
			this(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, PhysicsMode.NONE);
		}

		/**
		 * Main constructor that the other three delegate to; it fills the radian cache at the end,
		 * so a new profile is consistent from the start.
		 */
		public Profile(float scale,
					   float offX, float offY, float offZ,
					   float rotX, float rotY, float rotZ,
					   float pivotX, float pivotY, float pivotZ,
					   PhysicsMode physicsMode) {
			this.scale = scale;
			this.offX = offX; this.offY = offY; this.offZ = offZ;
			this.rotX = rotX; this.rotY = rotY; this.rotZ = rotZ;
			this.pivotX = pivotX; this.pivotY = pivotY; this.pivotZ = pivotZ;
			// A null mode becomes NONE here, so a profile built through a constructor never starts
			// with a null mode.
			this.physicsMode = physicsMode != null ? physicsMode : PhysicsMode.NONE;
			recomputeRadians();
		}

		/**
		 * Must run after any change to the degree fields; refreshKind, applyGlobal, apply and
		 * rotateProfileLocal all call it for that reason.
		 */
		public void recomputeRadians() {
			rotXRad = (float) Math.toRadians(rotX);
			rotYRad = (float) Math.toRadians(rotY);
			rotZRad = (float) Math.toRadians(rotZ);
		}

		public float rotXRad() { return rotXRad; }
		public float rotYRad() { return rotYRad; }
		public float rotZRad() { return rotZRad; }

		/**
		 * Reflects the transform across the plane x = 0. X offset and X pivot are negated, and the
		 * Y and Z rotations are negated while the X rotation is kept. For example, offX 0.2 with
		 * rotY 30 and rotZ -10 becomes offX -0.2 with rotY -30 and rotZ 10. Flags are shared, and
		 * physics settings are copied, so the two hands never share one settings object.
		 */
		public Profile mirror() {
			Profile mirrored = new Profile(
					scale,
					-offX, offY, offZ,
					rotX, -rotY, -rotZ,
					-pivotX, pivotY, pivotZ,
					physicsMode
			);
			mirrored.disableSprintLateralTilt = disableSprintLateralTilt;
			mirrored.keepArmTuning = keepArmTuning;
			mirrored.keepTriggerArmTuning = keepTriggerArmTuning;
			if (physicsSettings != null) {
				mirrored.physicsSettings = physicsSettings.copy();
			}
			return mirrored;
		}
	}

	/**
	 * Read-only view of one id-only specific entry, produced by snapshotSpecifics with copies of
	 * its profiles. Changing those profiles does not touch the stored entry.
	 */
	public static final class SpecificSnapshot {
		private final VanillaFirstPersonItemLayer.ToolKind kind;
		private final Profile right;
		private final Profile left;

		public SpecificSnapshot(VanillaFirstPersonItemLayer.ToolKind kind, Profile right, Profile left) {
			this.kind = kind;
			this.right = right;
			this.left = left;
		}

		public VanillaFirstPersonItemLayer.ToolKind kind() {
			return kind;
		}

		public Profile right() {
			return right;
		}

		public Profile left() {
			return left;
		}
	}

	/**
	 * Like SpecificSnapshot, but records which key located the entry: customModelData and renamed
	 * are null for the key parts that the table does not use.
	 */
	public static final class SpecificSnapshotDetailed {
		private final Identifier itemId;
		private final Integer customModelData;
		private final String renamed;
		private final String model;
		private final VanillaFirstPersonItemLayer.ToolKind kind;
		private final Profile right;
		private final Profile left;

		public SpecificSnapshotDetailed(Identifier itemId, Integer customModelData, String renamed, String model,
				VanillaFirstPersonItemLayer.ToolKind kind, Profile right, Profile left) {
			this.itemId = itemId;
			this.customModelData = customModelData;
			this.renamed = renamed;
			this.model = model;
			this.kind = kind;
			this.right = right;
			this.left = left;
		}

		public Identifier itemId() {
			return itemId;
		}

		public Integer customModelData() {
			return customModelData;
		}

		public String renamed() {
			return renamed;
		}

		public String model() {
			return model;
		}

		public VanillaFirstPersonItemLayer.ToolKind kind() {
			return kind;
		}

		public Profile right() {
			return right;
		}

		public Profile left() {
			return left;
		}
	}

	/**
	 * Per-kind delta from the hand's global profile, in the same units as Profile (rotation in
	 * degrees). refreshKind adds it back onto the global to rebuild an attached kind.
	 */
	private static final class TransformOverride {
		float scale;
		float offX, offY, offZ;
		float rotX, rotY, rotZ;
		float pivotX, pivotY, pivotZ;

		/**
		 * Stores target minus base field by field. For example, global offY 0.1 and kind offY 0.35
		 * store 0.25; if the global later moves to 0.2, the refreshed kind becomes 0.45.
		 */
		void set(Profile base, Profile target) {
			this.scale = target.scale - base.scale;
			this.offX = target.offX - base.offX;
			this.offY = target.offY - base.offY;
			this.offZ = target.offZ - base.offZ;
			this.rotX = target.rotX - base.rotX;
			this.rotY = target.rotY - base.rotY;
			this.rotZ = target.rotZ - base.rotZ;
			this.pivotX = target.pivotX - base.pivotX;
			this.pivotY = target.pivotY - base.pivotY;
			this.pivotZ = target.pivotZ - base.pivotZ;
		}
	}

	/**
	 * Per-item data found by one of the four specific tables. A null field means this entry does
	 * not set that value, and the lookups then fall back to group or default data.
	 */
	private static final class SpecificEntry {
		VanillaFirstPersonItemLayer.ToolKind kind;
		String model;
		String renamed;
		List<PunchyTuningConfig.CustomAnimationEntry> customAnimation;
		List<PunchyTuningConfig.CustomAnimationEntry> customItemAnimations;
		List<String> particleEmitters;
		List<EnchantmentParticleVariant> enchantmentParticleVariants;
		List<PunchyTuningConfig.BetterCombatEntry> betterCombat;
		JsonElement bonePhysics;
		Profile right;
		Profile left;

		SpecificEntry(VanillaFirstPersonItemLayer.ToolKind kind) {
			this.kind = kind;
		}

		/**
		 * Returns the profile for one hand; it may be null when only the other hand, or no hand at
		 * all, has been set.
		 */
		Profile get(boolean left) {
			return left ? this.left : this.right;
		}

		void set(boolean left, Profile profile) {
			if (left) {
				this.left = profile;
			} else {
				this.right = profile;
			}
		}
	}

	/**
	 * One optional particle emitter set for an item, applied when the held stack's enchantments
	 * meet the requirements. Variants whose requirements match are combined in ascending priority
	 * by resolveEnchantmentParticleEmitters.
	 */
	public static final class EnchantmentParticleVariant {
		private final List<EnchantmentRequirement> requirements;
		private final boolean matchAny;
		private final int priority;
		private final List<String> particleEmitters;

		private EnchantmentParticleVariant(List<EnchantmentRequirement> requirements, boolean matchAny, int priority, List<String> particleEmitters) {
			this.requirements = requirements;
			this.matchAny = matchAny;
			this.priority = priority;
			this.particleEmitters = particleEmitters;
		}

		/**
		 * A null or empty stack and an empty requirement list never match. With matchAny, one
		 * satisfied requirement is enough; otherwise every requirement must hold.
		 */
		boolean matches(ItemStack stack) {
			if (stack == null || stack.isEmpty() || this.requirements.isEmpty()) {
				return false;
			}
			if (this.matchAny) {
				for (EnchantmentRequirement requirement : this.requirements) {
					if (requirement.matches(stack)) {
						return true;
					}
				}
				return false;
			}
			for (EnchantmentRequirement requirement : this.requirements) {
				if (!requirement.matches(stack)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * A negative maxLevel means there is no upper bound. For example, with minLevel 2 and maxLevel
	 * -1, level 3 matches and level 1 does not; with maxLevel 4, level 5 fails.
	 */
	private record EnchantmentRequirement(Identifier id, int minLevel, int maxLevel) {
		boolean matches(ItemStack stack) {
			// The enchantment registry is read through the loaded client level, so with no world
			// loaded every requirement reports no match.
			if (this.id == null || Minecraft.getInstance().level == null) {
				return false;
			}
			// An id with no registered enchantment makes getOrThrow throw; the catch turns that,
			// and any other runtime failure, into no match.
			try {
				Registry<Enchantment> registry = Minecraft.getInstance().level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
				Holder.Reference<Enchantment> holder = registry.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, this.id));
				int level = EnchantmentHelper.getItemEnchantmentLevel(holder, stack);
				return level >= this.minLevel && (this.maxLevel < 0 || level <= this.maxLevel);
			} catch (RuntimeException ignored) {
				return false;
			}
		}
	}

	/**
	 * Per-kind deltas for each hand, used only while the kind is attached. resetDefaults fills
	 * every kind with a zero delta, and getOverride creates any that are missing.
	 */
	private static final Map<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> OVERRIDE_RIGHT =
			new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
	private static final Map<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> OVERRIDE_LEFT =
			new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
	/**
	 * Entries keyed by item id alone; these are the last resort in every stack lookup.
	 */
	private static final Map<Identifier, SpecificEntry> ITEM_SPECIFICS = new HashMap<>();
	/**
	 * Entries keyed by item id and then by custom model data value.
	 */
	private static final Map<Identifier, Map<Integer, SpecificEntry>> ITEM_SPECIFICS_BY_MODEL = new HashMap<>();
	/**
	 * Entries keyed by item id and then by the normalized (trimmed, lower-case) custom name.
	 */
	private static final Map<Identifier, Map<String, SpecificEntry>> ITEM_SPECIFICS_BY_RENAMED = new HashMap<>();
	/**
	 * Entries keyed by item id, then model data, then normalized name; this is the most specific
	 * level.
	 */
	private static final Map<Identifier, Map<Integer, Map<String, SpecificEntry>>> ITEM_SPECIFICS_BY_MODEL_AND_RENAMED = new HashMap<>();
	/**
	 * Whether each kind follows its hand's global profile. A missing entry counts as attached, and
	 * a detached kind keeps whatever values were last written into it.
	 */
	private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> ATTACHED_RIGHT =
		new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
	private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> ATTACHED_LEFT =
		new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
	/**
	 * Group fallbacks per kind, used when an item's specific entry does not set the value; the
	 * emitter map holds its own copies, and the other maps hold the lists they were given.
	 */
	private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, List<PunchyTuningConfig.CustomAnimationEntry>> GROUP_ANIMATIONS =
		new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
	private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, List<PunchyTuningConfig.CustomAnimationEntry>> GROUP_ITEM_ANIMATIONS =
		new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
	private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, List<String>> GROUP_PARTICLE_EMITTERS =
			new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
	private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, List<PunchyTuningConfig.BetterCombatEntry>> GROUP_BETTER_COMBAT =
		new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
	/**
	 * Global defaults that are appended beneath group or specific animations and combat entries;
	 * null means none, and the setters store null for an empty list.
	 */
	private static List<PunchyTuningConfig.CustomAnimationEntry> DEFAULT_ANIMATIONS = null;
	private static List<PunchyTuningConfig.BetterCombatEntry> DEFAULT_BETTER_COMBAT = null;

	static {
		// This block runs before the Profile fields declared further down, but those fields have
		// no initializers, so the values assigned here remain. Giving them an initializer would
		// reset them after this block runs.
		resetDefaults();
	}

	private ToolTuning() {}

	/**
	 * Matching is on the path only, so any namespace with one of these five paths uses ZXY. A null
	 * id, and every other path, uses XYZ.
	 */
	public static RotationOrder rotationOrderForItemId(Identifier itemId) {
		if (itemId == null) return RotationOrder.XYZ;
		String path = itemId.getPath();
		if ("chest".equals(path) || "trapped_chest".equals(path) || "ender_chest".equals(path)
				|| "piston".equals(path) || "sticky_piston".equals(path)) {
			return RotationOrder.ZXY;
		}
		return RotationOrder.XYZ;
	}

	/**
	 * Applies a rotation about the profile's own (local) axis: the current angles become a
	 * quaternion, the axis rotation is multiplied on the right, and the result is read back as
	 * Euler angles in the same order and wrapped into [-180, 180). The axis letter is
	 * case-insensitive, and any other letter or a zero delta leaves the profile unchanged. Only
	 * the profile and its radian cache change; the kind's stored delta stays as it is until
	 * commitKind or apply runs.
	 */
	public static void rotateProfileLocal(Profile profile, RotationOrder order, char axis, float deltaDegrees) {
		if (profile == null || order == null || deltaDegrees == 0f) return;
		Quaternionf rotation = quaternionFromProfile(profile, order);
		float radians = (float) Math.toRadians(deltaDegrees);
		Quaternionf delta = new Quaternionf();
		switch (Character.toUpperCase(axis)) {
		case 'X' -> delta.rotationX(radians);
		case 'Y' -> delta.rotationY(radians);
		case 'Z' -> delta.rotationZ(radians);
		default -> {
			return;
		}
		}
		rotation.mul(delta);
		Vector3f euler = eulerFromQuaternion(rotation, order);
		profile.rotX = normalizeDegrees((float) Math.toDegrees(euler.x));
		profile.rotY = normalizeDegrees((float) Math.toDegrees(euler.y));
		profile.rotZ = normalizeDegrees((float) Math.toDegrees(euler.z));
		profile.recomputeRadians();
	}

	/**
	 * JOML's rotate calls multiply on the right, so XYZ yields Rx·Ry·Rz and ZXY yields Rz·Rx·Ry;
	 * the extractors below invert exactly these products.
	 */
	private static Quaternionf quaternionFromProfile(Profile profile, RotationOrder order) {
		Quaternionf rotation = new Quaternionf().identity();
		float rotX = (float) Math.toRadians(profile.rotX);
		float rotY = (float) Math.toRadians(profile.rotY);
		float rotZ = (float) Math.toRadians(profile.rotZ);
		if (order == RotationOrder.ZXY) {
			rotation.rotateZ(rotZ).rotateX(rotX).rotateY(rotY);
		} else {
			rotation.rotateX(rotX).rotateY(rotY).rotateZ(rotZ);
		}
		return rotation;
	}

	private static Vector3f eulerFromQuaternion(Quaternionf rotation, RotationOrder order) {
		Matrix3f matrix = new Matrix3f().set(rotation);
		return order == RotationOrder.ZXY ? extractEulerZxy(matrix) : extractEulerXyz(matrix);
	}

	/**
	 * For Rx·Ry·Rz, m20 holds sin(y), so y comes from asin. When cos(y) is near zero (gimbal lock,
	 * y near ±90°), x and z cannot be separated, so z is set to 0 and x takes the whole remaining
	 * rotation.
	 */
	private static Vector3f extractEulerXyz(Matrix3f matrix) {
		float y = (float) Math.asin(clampUnit(matrix.m20()));
		float cy = (float) Math.cos(y);
		float x;
		float z;
		if (Math.abs(cy) > 0.00001F) {
			x = (float) Math.atan2(-matrix.m21(), matrix.m22());
			z = (float) Math.atan2(-matrix.m10(), matrix.m00());
		} else {
			x = (float) Math.atan2(matrix.m12(), matrix.m11());
			z = 0f;
		}
		return new Vector3f(x, y, z);
	}

	/**
	 * For Rz·Rx·Ry, m12 holds sin(x). In the gimbal case (x near ±90°), y is set to 0 and z
	 * carries the remaining rotation.
	 */
	private static Vector3f extractEulerZxy(Matrix3f matrix) {
		float x = (float) Math.asin(clampUnit(matrix.m12()));
		float cx = (float) Math.cos(x);
		float y;
		float z;
		if (Math.abs(cx) > 0.00001F) {
			y = (float) Math.atan2(-matrix.m02(), matrix.m22());
			z = (float) Math.atan2(-matrix.m10(), matrix.m11());
		} else {
			y = 0f;
			z = (float) Math.atan2(matrix.m01(), matrix.m00());
		}
		return new Vector3f(x, y, z);
	}

	/**
	 * Rounding can push a matrix element slightly past ±1, and asin would then return NaN;
	 * clamping keeps the angle finite.
	 */
	private static float clampUnit(float value) {
		return Math.max(-1f, Math.min(1f, value));
	}

	/**
	 * Java's % keeps the sign of the dividend, so both corrections are needed. For example, 190 →
	 * -170, -190 → 170, and 540 → 180 → -180; results lie in [-180, 180).
	 */
	private static float normalizeDegrees(float value) {
		float normalized = value % 360f;
		if (normalized >= 180f) normalized -= 360f;
		if (normalized < -180f) normalized += 360f;
		return normalized;
	}

	/**
	 * Rebuilds every table from scratch: all kinds attached, groups and defaults cleared, new
	 * blank profile objects, zero deltas, and no specific entries. Because the profile objects are
	 * replaced, references that callers obtained earlier no longer point at live state.
	 */
	public static void resetDefaults() {
		resetAttachments();
		GROUP_ANIMATIONS.clear();
		GROUP_ITEM_ANIMATIONS.clear();
		GROUP_PARTICLE_EMITTERS.clear();
		GROUP_BETTER_COMBAT.clear();
		DEFAULT_ANIMATIONS = null;
		DEFAULT_BETTER_COMBAT = null;
		// The identity global makes each attached kind equal its own delta; its mirror is
		// numerically the same.
		GLOBAL_RIGHT = new Profile(1.0f, 0.0f,0.0f,0.0f, 0,0,0);
		GLOBAL_LEFT  = GLOBAL_RIGHT.mirror();
		EMPTY_R = blankProfile();
		EMPTY_L = blankProfile();
		AXE_R = blankProfile();
		AXE_L = blankProfile();
		PICKAXE_R = blankProfile();
		PICKAXE_L = blankProfile();
		HOE_R = blankProfile();
		HOE_L = blankProfile();
		SWORD_R = blankProfile();
		SWORD_L = blankProfile();
		SHOVEL_R = blankProfile();
		SHOVEL_L = blankProfile();
		SHIELD_R = blankProfile();
		SHIELD_L = blankProfile();
		BLOCK_R = blankProfile();
		BLOCK_L = blankProfile();
		FULL_BLOCK_R = blankProfile();
		FULL_BLOCK_L = blankProfile();
		BUILDING_BLOCKS_R = blankProfile();
		BUILDING_BLOCKS_L = blankProfile();
		COLORED_BLOCKS_R = blankProfile();
		COLORED_BLOCKS_L = blankProfile();
		NATURAL_BLOCKS_R = blankProfile();
		NATURAL_BLOCKS_L = blankProfile();
		FUNCTIONAL_BLOCKS_R = blankProfile();
		FUNCTIONAL_BLOCKS_L = blankProfile();
		CHEST_R = blankProfile();
		CHEST_L = blankProfile();
		// Flower pendulum profiles start with forward pendulum physics. refreshKind never changes
		// physicsMode, so the mode survives the refreshAll at the end.
		FLOWER_PENDULUM_R = new Profile(
				1.0f, 0.0f, 0.0f, 0.0f,
				0f, 0f, 0f,
				PhysicsMode.FORWARD_PENDULUM
		);
		FLOWER_PENDULUM_L = FLOWER_PENDULUM_R.mirror();
		TORCH_R = blankProfile();
		TORCH_L = blankProfile();
		LANTERN_R = blankProfile();
		LANTERN_L = LANTERN_R.mirror();
		REDSTONE_R = blankProfile();
		REDSTONE_L = blankProfile();
		CREATURE_BUCKET_R = blankProfile();
		CREATURE_BUCKET_L = blankProfile();
		BUCKET_R = blankProfile();
		BUCKET_L = blankProfile();
		MINECART_R = blankProfile();
		MINECART_L = blankProfile();
		BOAT_R = blankProfile();
		BOAT_L = blankProfile();
		BUTTON_PLATE_R = blankProfile();
		BUTTON_PLATE_L = blankProfile();
		TRAPDOOR_R = blankProfile();
		TRAPDOOR_L = blankProfile();
		CARPET_R = blankProfile();
		CARPET_L = blankProfile();
		BED_R = blankProfile();
		BED_L = blankProfile();
		INGREDIENT_R = blankProfile();
		INGREDIENT_L = blankProfile();
		BOW_R = blankProfile(); BOW_L = blankProfile();
		ARROW_R = blankProfile(); ARROW_L = blankProfile();
		CROSSBOW_R = blankProfile(); CROSSBOW_L = blankProfile();
		SPYGLASS_R = blankProfile(); SPYGLASS_L = blankProfile();
		FLINT_R = blankProfile(); FLINT_L = blankProfile();
		FOOD_R = blankProfile(); FOOD_L = blankProfile();
		SHUBBA_R = blankProfile(); SHUBBA_L = blankProfile();
		MACE_R = blankProfile(); MACE_L = blankProfile();
		SPEAR_R = blankProfile(); SPEAR_L = blankProfile();
		TRIDENT_R = blankProfile(); TRIDENT_L = blankProfile();
		FISHING_ROD_R = blankProfile(); FISHING_ROD_L = blankProfile();
		OVERRIDE_RIGHT.clear();
		OVERRIDE_LEFT.clear();
		// Gives every kind a zero delta for both hands, so the refreshAll below sets each kind to
		// a copy of its hand's global.
		for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
			OVERRIDE_RIGHT.put(kind, new TransformOverride());
			OVERRIDE_LEFT.put(kind, new TransformOverride());
		}
		ITEM_SPECIFICS.clear();
		ITEM_SPECIFICS_BY_MODEL.clear();
		ITEM_SPECIFICS_BY_RENAMED.clear();
		ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.clear();
		refreshAll();
	}

	/**
	 * Stores the list as given, even when it is empty, and ignores null; use setGroupAnimation to
	 * remove a group entry.
	 */
	public static void applyGroupAnimation(VanillaFirstPersonItemLayer.ToolKind kind,
			List<PunchyTuningConfig.CustomAnimationEntry> anims) {
		if (kind == null || anims == null) return;
		GROUP_ANIMATIONS.put(kind, anims);
	}

	/**
	 * An empty list is stored as null so that mergeAnimationEntries treats it as having no
	 * defaults.
	 */
	public static void setDefaultAnimations(List<PunchyTuningConfig.CustomAnimationEntry> anims) {
		if (anims == null || anims.isEmpty()) {
			DEFAULT_ANIMATIONS = null;
			return;
		}
		DEFAULT_ANIMATIONS = anims;
	}

	public static void setDefaultBetterCombat(List<PunchyTuningConfig.BetterCombatEntry> entries) {
		if (entries == null || entries.isEmpty()) {
			DEFAULT_BETTER_COMBAT = null;
			return;
		}
		DEFAULT_BETTER_COMBAT = entries;
	}

	/**
	 * Unlike applyGroupAnimation, a null or empty list removes the kind's group entry, so lookups
	 * fall through to the defaults.
	 */
	public static void setGroupAnimation(VanillaFirstPersonItemLayer.ToolKind kind,
			List<PunchyTuningConfig.CustomAnimationEntry> anims) {
		if (kind == null) return;
		if (anims == null || anims.isEmpty()) {
			GROUP_ANIMATIONS.remove(kind);
			return;
		}
		GROUP_ANIMATIONS.put(kind, anims);
	}

	public static void applyGroupItemAnimation(VanillaFirstPersonItemLayer.ToolKind kind,
			List<PunchyTuningConfig.CustomAnimationEntry> anims) {
		if (kind == null || anims == null) return;
		GROUP_ITEM_ANIMATIONS.put(kind, anims);
	}

	public static void setGroupItemAnimation(VanillaFirstPersonItemLayer.ToolKind kind,
			List<PunchyTuningConfig.CustomAnimationEntry> anims) {
		if (kind == null) return;
		if (anims == null || anims.isEmpty()) {
			GROUP_ITEM_ANIMATIONS.remove(kind);
			return;
		}
		GROUP_ITEM_ANIMATIONS.put(kind, anims);
	}

	/**
	 * The emitter list is copied, so later changes to the caller's list do not reach this table.
	 */
	public static void applyGroupParticleEmitters(VanillaFirstPersonItemLayer.ToolKind kind, List<String> emitters) {
		if (kind == null || emitters == null) return;
		GROUP_PARTICLE_EMITTERS.put(kind, new ArrayList<>(emitters));
	}

	public static void applyGroupBetterCombat(VanillaFirstPersonItemLayer.ToolKind kind,
			List<PunchyTuningConfig.BetterCombatEntry> anims) {
		if (kind == null || anims == null) return;
		GROUP_BETTER_COMBAT.put(kind, anims);
	}

	/**
	 * Marks every kind attached for both hands; the profiles are not refreshed here, and
	 * resetDefaults calls refreshAll afterwards.
	 */
	public static void resetAttachments() {
		for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
			ATTACHED_RIGHT.put(kind, true);
			ATTACHED_LEFT.put(kind, true);
		}
	}

	private static void setAttachmentState(VanillaFirstPersonItemLayer.ToolKind kind, boolean left, boolean attached) {
		if (kind == null) return;
		EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> map = left ? ATTACHED_LEFT : ATTACHED_RIGHT;
		map.put(kind, attached);
	}

	/**
	 * A null kind, or one with no recorded state, counts as attached.
	 */
	public static boolean isKindAttached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		if (kind == null) return true;
		Map<VanillaFirstPersonItemLayer.ToolKind, Boolean> map = left ? ATTACHED_LEFT : ATTACHED_RIGHT;
		return map.getOrDefault(kind, true);
	}

	/**
	 * Only the flag changes: the profile keeps its current values, and later global edits no
	 * longer reach it.
	 */
	public static void markKindDetached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		setAttachmentState(kind, left, false);
	}

	/**
	 * Re-attaching rebuilds the profile at once from the global plus the stored delta. Edits made
	 * through apply while detached were already stored as that delta by commitKind; direct field
	 * writes that were never committed are overwritten.
	 */
	public static void markKindAttached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		setAttachmentState(kind, left, true);
		refreshKind(kind, left);
	}

	private static Profile blankProfile() {
		return new Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
	}

	/**
	 * Live profile objects per kind and hand, created by resetDefaults. applyGlobal and apply copy
	 * values into these objects rather than replacing them, so references returned by get stay
	 * current until the next reset.
	 */
	private static Profile GLOBAL_RIGHT, GLOBAL_LEFT;
	private static Profile EMPTY_R, EMPTY_L;
	private static Profile AXE_R, AXE_L;
	private static Profile PICKAXE_R, PICKAXE_L;
	private static Profile HOE_R, HOE_L;
	private static Profile SWORD_R, SWORD_L;
	private static Profile SHOVEL_R, SHOVEL_L;
	private static Profile SHIELD_R, SHIELD_L;
	private static Profile BLOCK_R, BLOCK_L;
	private static Profile FULL_BLOCK_R, FULL_BLOCK_L;
	private static Profile BUILDING_BLOCKS_R, BUILDING_BLOCKS_L;
	private static Profile COLORED_BLOCKS_R, COLORED_BLOCKS_L;
	private static Profile NATURAL_BLOCKS_R, NATURAL_BLOCKS_L;
	private static Profile FUNCTIONAL_BLOCKS_R, FUNCTIONAL_BLOCKS_L;
	private static Profile CHEST_R, CHEST_L;
	private static Profile FLOWER_PENDULUM_R, FLOWER_PENDULUM_L;
	private static Profile BOW_R, BOW_L;
	private static Profile ARROW_R, ARROW_L;
	private static Profile CROSSBOW_R, CROSSBOW_L;
	private static Profile SPYGLASS_R, SPYGLASS_L;
	private static Profile FLINT_R, FLINT_L;
	private static Profile FOOD_R, FOOD_L;
	private static Profile SHUBBA_R, SHUBBA_L;
	private static Profile MACE_R, MACE_L;
	private static Profile SPEAR_R, SPEAR_L;
	private static Profile TRIDENT_R, TRIDENT_L;
	private static Profile FISHING_ROD_R, FISHING_ROD_L;
	private static Profile TORCH_R, TORCH_L;
	private static Profile LANTERN_R, LANTERN_L;
	private static Profile REDSTONE_R, REDSTONE_L;
	private static Profile CREATURE_BUCKET_R, CREATURE_BUCKET_L;
	private static Profile BUCKET_R, BUCKET_L;
	private static Profile MINECART_R, MINECART_L;
	private static Profile BOAT_R, BOAT_L;
	private static Profile BUTTON_PLATE_R, BUTTON_PLATE_L;
	private static Profile TRAPDOOR_R, TRAPDOOR_L;
	private static Profile CARPET_R, CARPET_L;
	private static Profile BED_R, BED_L;
	private static Profile INGREDIENT_R, INGREDIENT_L;

	public static Profile get(VanillaFirstPersonItemLayer.ToolKind kind) {
		return get(kind, false);
	}

	/**
	 * kind must not be null, since a switch on a null enum throws NullPointerException. The switch
	 * has no default branch, so it has to list every ToolKind constant.
	 */
	public static Profile get(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		return switch (kind) {
			case EMPTY_HAND -> left ? EMPTY_L : EMPTY_R;
			case AXE -> left ? AXE_L : AXE_R;
			case PICKAXE -> left ? PICKAXE_L : PICKAXE_R;
			case HOE -> left ? HOE_L : HOE_R;
			case SWORD -> left ? SWORD_L : SWORD_R;
			case SHOVEL -> left ? SHOVEL_L : SHOVEL_R;
			case SHIELD -> left ? SHIELD_L : SHIELD_R;
			case BLOCK -> left ? BLOCK_L : BLOCK_R;
			case FULL_BLOCK -> left ? FULL_BLOCK_L : FULL_BLOCK_R;
			case BUILDING_BLOCKS -> left ? BUILDING_BLOCKS_L : BUILDING_BLOCKS_R;
			case COLORED_BLOCKS -> left ? COLORED_BLOCKS_L : COLORED_BLOCKS_R;
			case NATURAL_BLOCKS -> left ? NATURAL_BLOCKS_L : NATURAL_BLOCKS_R;
			case FUNCTIONAL_BLOCKS -> left ? FUNCTIONAL_BLOCKS_L : FUNCTIONAL_BLOCKS_R;
			case CHEST -> left ? CHEST_L : CHEST_R;
			case FLOWER_PENDULUM -> left ? FLOWER_PENDULUM_L : FLOWER_PENDULUM_R;
			case CREATURE_BUCKET -> left ? CREATURE_BUCKET_L : CREATURE_BUCKET_R;
			case BUCKET -> left ? BUCKET_L : BUCKET_R;
			case MINECART -> left ? MINECART_L : MINECART_R;
			case BOAT -> left ? BOAT_L : BOAT_R;
			case BUTTON_PLATE -> left ? BUTTON_PLATE_L : BUTTON_PLATE_R;
			case TRAPDOOR -> left ? TRAPDOOR_L : TRAPDOOR_R;
			case CARPET -> left ? CARPET_L : CARPET_R;
			case BED -> left ? BED_L : BED_R;
			case TORCH -> left ? TORCH_L : TORCH_R;
			case LANTERN -> left ? LANTERN_L : LANTERN_R;
			case REDSTONE -> left ? REDSTONE_L : REDSTONE_R;
			case INGREDIENT -> left ? INGREDIENT_L : INGREDIENT_R;
			case BOW -> left ? BOW_L : BOW_R;
			case ARROW -> left ? ARROW_L : ARROW_R;
			case CROSSBOW -> left ? CROSSBOW_L : CROSSBOW_R;
			case SPYGLASS -> left ? SPYGLASS_L : SPYGLASS_R;
			case FLINT -> left ? FLINT_L : FLINT_R;
			case FOOD -> left ? FOOD_L : FOOD_R;
			case SHUBBA_DUCK -> left ? SHUBBA_L : SHUBBA_R;
			case MACE -> left ? MACE_L : MACE_R;
			case SPEAR -> left ? SPEAR_L : SPEAR_R;
			case TRIDENT -> left ? TRIDENT_L : TRIDENT_R;
			case FISHING_ROD -> left ? FISHING_ROD_L : FISHING_ROD_R;
		};
	}

	public static Profile getGlobal(boolean left) {
		return left ? GLOBAL_LEFT : GLOBAL_RIGHT;
	}

	/**
	 * Copies every field into the existing global object, keeping its identity, then refreshes
	 * every attached kind of that hand. The other hand's global is left unchanged.
	 */
	public static void applyGlobal(boolean left, Profile p) {
		if (p == null) return;
		Profile dst = getGlobal(left);
		copyAll(p, dst);
		dst.recomputeRadians();
		refresh(left);
	}

	/**
	 * Returns a detached copy for editing; changes to it have no effect until passed to
	 * applyGlobal.
	 */
	public static Profile snapshotGlobal(boolean left) {
		Profile base = getGlobal(left);
		return copyProfile(base);
	}

	/**
	 * For callers that changed the live global object in place: refreshes its radian cache and
	 * pushes the change to every attached kind of that hand.
	 */
	public static void commitGlobal(boolean left) {
		getGlobal(left).recomputeRadians();
		refresh(left);
	}

	/**
	 * Writes the new values into the kind's live profile, then commitKind records them as a delta
	 * from the global, so the kind keeps its offset when the global later changes.
	 */
	public static void apply(VanillaFirstPersonItemLayer.ToolKind kind, boolean left, Profile p) {
		if (p == null) return;
		Profile dst = get(kind, left);
		copyAll(p, dst);
		dst.recomputeRadians();
		commitKind(kind, left);
	}

	/**
	 * Records the kind's current values as a delta from the global and then refreshes it. For an
	 * attached kind this rebuilds the same values: with global scale 1.0 and kind scale 1.2, the
	 * delta is 0.2, and a later global scale of 1.1 gives 1.3.
	 */
	public static void commitKind(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		Profile base = getGlobal(left);
		Profile dst = get(kind, left);
		TransformOverride override = getOverride(kind, left);
		override.set(base, dst);
		refreshKind(kind, left);
	}

	public static Profile snapshot(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		Profile s = get(kind, left);
		return copyProfile(s);
	}

	/**
	 * Rebuilds every kind for one hand; detached kinds only get their radian caches refreshed.
	 */
	private static void refresh(boolean left) {
		for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
			refreshKind(kind, left);
		}
	}

	public static void refreshAll() {
		refresh(false);
		refresh(true);
	}

	/**
	 * An attached kind becomes global plus delta for scale, offsets, pivot and each rotation
	 * angle. The angles are added one by one, not composed as rotations. Flags, physics mode and
	 * physics settings are not touched, so they keep their per-kind values.
	 */
	private static void refreshKind(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		Profile dst = get(kind, left);
		if (dst == null) return;
		if (!isKindAttached(kind, left)) {
			dst.recomputeRadians();
			return;
		}
		Profile base = getGlobal(left);
		TransformOverride override = getOverride(kind, left);
		if (base == null || override == null) return;

		copyAnchor(base, dst);
		dst.scale += override.scale;
		dst.offX += override.offX;
		dst.offY += override.offY;
		dst.offZ += override.offZ;
		dst.pivotX += override.pivotX;
		dst.pivotY += override.pivotY;
		dst.pivotZ += override.pivotZ;
		dst.rotX = base.rotX + override.rotX;
		dst.rotY = base.rotY + override.rotY;
		dst.rotZ = base.rotZ + override.rotZ;
		dst.recomputeRadians();
	}

	/**
	 * Creates a zero delta on demand, so a kind with no stored delta behaves as an exact copy of
	 * the global.
	 */
	private static TransformOverride getOverride(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		Map<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> map = left ? OVERRIDE_LEFT : OVERRIDE_RIGHT;
		TransformOverride ovr = map.get(kind);
		if (ovr == null) {
			ovr = new TransformOverride();
			map.put(kind, ovr);
		}
		return ovr;
	}

	/**
	 * Copies only scale, offsets and pivot; the rotation is set separately by the caller because
	 * refreshKind adds a delta to it.
	 */
	private static void copyAnchor(Profile src, Profile dst) {
		dst.scale = src.scale;
		dst.offX = src.offX;
		dst.offY = src.offY;
		dst.offZ = src.offZ;
		dst.pivotX = src.pivotX;
		dst.pivotY = src.pivotY;
		dst.pivotZ = src.pivotZ;
	}

	/**
	 * Copies values and flags; physics settings are copied rather than shared, and a null source
	 * leaves the destination with null settings.
	 */
	private static void copyAll(Profile src, Profile dst) {
		copyAnchor(src, dst);
		dst.rotX = src.rotX;
		dst.rotY = src.rotY;
		dst.rotZ = src.rotZ;
		dst.disableSprintLateralTilt = src.disableSprintLateralTilt;
		dst.keepArmTuning = src.keepArmTuning;
		dst.keepTriggerArmTuning = src.keepTriggerArmTuning;
		dst.physicsMode = src.physicsMode;
		dst.physicsSettings = src.physicsSettings != null ? src.physicsSettings.copy() : null;
	}

	/**
	 * The constructor also fills the radian cache, so the copy is ready to use without a
	 * recomputeRadians call.
	 */
	private static Profile copyProfile(Profile src) {
		Profile copy = new Profile(
				src.scale,
				src.offX, src.offY, src.offZ,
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

	/**
	 * A new specific profile starts from the kind's current profile for that hand. Bucket kinds
	 * lose their physics mode and settings, so item-specific bucket transforms start without
	 * physics.
	 */
	private static Profile createSpecificSeedProfile(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		Profile seeded = copyProfile(snapshot(kind, left));
		if (kind == VanillaFirstPersonItemLayer.ToolKind.BUCKET
				|| kind == VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET) {
			seeded.physicsMode = PhysicsMode.NONE;
			seeded.physicsSettings = null;
		}
		return seeded;
	}

	/**
	 * Returns null for a null or empty stack, which makes every stack lookup below return nothing.
	 */
	private static Identifier idFor(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		return BuiltInRegistries.ITEM.getKey(stack.getItem());
	}

	/**
	 * Returns the kind stored on the stack's best specific entry, or null when no entry matches or
	 * the entry has no kind.
	 */
	public static VanillaFirstPersonItemLayer.ToolKind resolveOverriddenKind(ItemStack stack) {
		SpecificEntry entry = getSpecificEntry(stack);
		if (entry != null && entry.kind != null) return entry.kind;
		return null;
	}

	/**
	 * Uses the specific entry's profile for this hand. If there is no entry, or it has no profile
	 * for this hand, the kind's shared profile is used; the entry's other hand is not used.
	 */
	public static Profile resolveProfile(ItemStack stack, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		SpecificEntry entry = getSpecificEntry(stack);
		if (entry != null) {
			Profile profile = entry.get(left);
			if (profile != null) return profile;
		}
		return get(kind, left);
	}

	/**
	 * Returns a deep copy, so callers can change the JSON without altering the stored entry; a
	 * JSON null counts as absent.
	 */
	public static JsonElement getSpecificBonePhysics(ItemStack stack) {
		SpecificEntry entry = getSpecificEntry(stack);
		if (entry == null || entry.bonePhysics == null || entry.bonePhysics.isJsonNull()) return null;
		return entry.bonePhysics.deepCopy();
	}

	/**
	 * True as soon as any entry matches the stack, even one that has no profiles.
	 */
	public static boolean hasSpecificProfile(ItemStack stack) {
		return getSpecificEntry(stack) != null;
	}

	/**
	 * Creates the id-only entry and this hand's seed profile if they are missing, so after this
	 * call hasSpecificProfile and resolveProfile treat matching stacks as customised. The given
	 * kind is recorded only when the entry has no kind yet.
	 */
	public static Profile getSpecificProfile(Identifier id, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		if (id == null) return null;
		SpecificEntry entry = ITEM_SPECIFICS.computeIfAbsent(id, key -> new SpecificEntry(kind));
		if (entry.kind == null) entry.kind = kind;
		Profile profile = entry.get(left);
		if (profile == null) {
			profile = createSpecificSeedProfile(kind, left);
			entry.set(left, profile);
		}
		return profile;
	}

	/**
	 * Returns an editable profile for the stack's most specific key, creating the entry and seed
	 * profile if needed. It tries model data plus name, then model data, then name, then the id
	 * alone. The applySpecific calls with all-null content create the entry for the stack's key
	 * when kind is non-null, so with model data present the method returns inside that branch.
	 */
	public static Profile getSpecificProfile(ItemStack stack, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
		Identifier id = idFor(stack);
		if (id == null) return null;
		Integer cmd = resolveCustomModelData(stack);
		String renamed = resolveStackRenamedKey(stack);
		if (cmd != null) {
			applySpecific(id, cmd, kind, renamed, null, null, null, null, null, null, null);
			Map<Integer, Map<String, SpecificEntry>> perModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id);
			if (renamed != null && perModelAndRename != null) {
				Map<String, SpecificEntry> byRename = perModelAndRename.get(cmd);
				if (byRename != null) {
					SpecificEntry entry = byRename.get(renamed);
					if (entry != null) {
						Profile profile = entry.get(left);
						if (profile == null) {
							profile = createSpecificSeedProfile(kind, left);
							entry.set(left, profile);
						}
						return profile;
					}
				}
			}
			Map<Integer, SpecificEntry> perModel = ITEM_SPECIFICS_BY_MODEL.get(id);
			if (perModel != null) {
				SpecificEntry entry = perModel.get(cmd);
				if (entry != null) {
					Profile profile = entry.get(left);
					if (profile == null) {
						profile = createSpecificSeedProfile(kind, left);
						entry.set(left, profile);
					}
					return profile;
				}
			}
		}
		if (renamed != null) {
			applySpecific(id, kind, renamed, null, null, null, null, null, null, null);
			Map<String, SpecificEntry> perRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
			if (perRename != null) {
				SpecificEntry entry = perRename.get(renamed);
				if (entry != null) {
					Profile profile = entry.get(left);
					if (profile == null) {
						profile = createSpecificSeedProfile(kind, left);
						entry.set(left, profile);
					}
					return profile;
				}
			}
		}
		return getSpecificProfile(id, kind, left);
	}

	/**
	 * Covers only the id-only table; use snapshotSpecificsDetailed to include the keyed tables.
	 */
	public static Map<Identifier, SpecificSnapshot> snapshotSpecifics() {
		Map<Identifier, SpecificSnapshot> copy = new HashMap<>();
		ITEM_SPECIFICS.forEach((id, entry) -> copy.put(id, new SpecificSnapshot(
				entry.kind,
				entry.right != null ? copyProfile(entry.right) : null,
				entry.left != null ? copyProfile(entry.left) : null
		)));
		return copy;
	}

	/**
	 * Collects entries from all four tables in this order: id only, by model data, by name, by
	 * both. Order within each table follows HashMap iteration and is not fixed.
	 */
	public static List<SpecificSnapshotDetailed> snapshotSpecificsDetailed() {
		List<SpecificSnapshotDetailed> out = new ArrayList<>();
		ITEM_SPECIFICS.forEach((id, entry) -> out.add(toDetailedSnapshot(id, null, null, entry)));
		ITEM_SPECIFICS_BY_MODEL.forEach((id, perModel) -> {
			if (perModel == null) return;
			perModel.forEach((cmd, entry) -> out.add(toDetailedSnapshot(id, cmd, null, entry)));
		});
		ITEM_SPECIFICS_BY_RENAMED.forEach((id, perRename) -> {
			if (perRename == null) return;
			perRename.forEach((renamed, entry) -> out.add(toDetailedSnapshot(id, null, renamed, entry)));
		});
		ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.forEach((id, perModelAndRename) -> {
			if (perModelAndRename == null) return;
			perModelAndRename.forEach((cmd, perRename) -> {
				if (perRename == null) return;
				perRename.forEach((renamed, entry) -> out.add(toDetailedSnapshot(id, cmd, renamed, entry)));
			});
		});
		return out;
	}

	/**
	 * When the key carries no name, the name stored on the entry is used; profiles are copied so
	 * the snapshot cannot change stored state.
	 */
	private static SpecificSnapshotDetailed toDetailedSnapshot(Identifier id, Integer cmd, String renamed, SpecificEntry entry) {
		if (entry == null) return null;
		return new SpecificSnapshotDetailed(
				id,
				cmd,
				renamed != null ? renamed : entry.renamed,
				entry.model,
				entry.kind,
				entry.right != null ? copyProfile(entry.right) : null,
				entry.left != null ? copyProfile(entry.left) : null
		);
	}

	/**
	 * Resolves the stack's animations as getCustomAnimationInternal does, with the default
	 * animations merged in below them.
	 */
	public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimation(ItemStack stack) {
		return getCustomAnimationInternal(stack, true);
	}

	/**
	 * The identity-based set removes only repeats of the same object, so equal but distinct
	 * entries are all kept. Item-only animation lists are not collected. The returned list is
	 * unmodifiable and its order is not fixed.
	 */
	public static List<PunchyTuningConfig.CustomAnimationEntry> getAllCustomAnimations() {
		Set<PunchyTuningConfig.CustomAnimationEntry> unique =
				Collections.newSetFromMap(new IdentityHashMap<>());
		addCustomAnimations(unique, DEFAULT_ANIMATIONS);
		for (List<PunchyTuningConfig.CustomAnimationEntry> entries : GROUP_ANIMATIONS.values()) {
			addCustomAnimations(unique, entries);
		}
		addSpecificCustomAnimations(unique, ITEM_SPECIFICS.values());
		for (Map<Integer, SpecificEntry> entries : ITEM_SPECIFICS_BY_MODEL.values()) {
			if (entries != null) {
				addSpecificCustomAnimations(unique, entries.values());
			}
		}
		for (Map<String, SpecificEntry> entries : ITEM_SPECIFICS_BY_RENAMED.values()) {
			if (entries != null) {
				addSpecificCustomAnimations(unique, entries.values());
			}
		}
		for (Map<Integer, Map<String, SpecificEntry>> byModel : ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.values()) {
			if (byModel == null) continue;
			for (Map<String, SpecificEntry> entries : byModel.values()) {
				if (entries != null) {
					addSpecificCustomAnimations(unique, entries.values());
				}
			}
		}
		return List.copyOf(unique);
	}

	private static void addSpecificCustomAnimations(Set<PunchyTuningConfig.CustomAnimationEntry> out,
			Collection<SpecificEntry> entries) {
		if (entries == null) return;
		for (SpecificEntry entry : entries) {
			if (entry != null) {
				addCustomAnimations(out, entry.customAnimation);
			}
		}
	}

	private static void addCustomAnimations(Set<PunchyTuningConfig.CustomAnimationEntry> out,
			List<PunchyTuningConfig.CustomAnimationEntry> entries) {
		if (entries == null) return;
		for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
			if (entry != null) {
				out.add(entry);
			}
		}
	}

	/**
	 * Same resolution as getCustomAnimation, without the default animations.
	 */
	public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimationWithoutDefaults(ItemStack stack) {
		return getCustomAnimationInternal(stack, false);
	}

	/**
	 * A non-null specific list wins even when it is empty, and the group list is then not
	 * consulted. The group is found through the stack's resolved kind, not through any kind
	 * override stored on the specific entry.
	 */
	private static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimationInternal(
			ItemStack stack, boolean includeDefaults) {
		List<PunchyTuningConfig.CustomAnimationEntry> resolved = null;
		SpecificEntry entry = getSpecificEntry(stack);
		if (entry != null && entry.customAnimation != null) {
			resolved = entry.customAnimation;
		}
		if (resolved == null) {
			VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
			if (kind != null) {
				List<PunchyTuningConfig.CustomAnimationEntry> group = GROUP_ANIMATIONS.get(kind);
				if (group != null) {
					resolved = group;
				}
			}
		}
		return includeDefaults ? mergeAnimationEntries(resolved, DEFAULT_ANIMATIONS) : resolved;
	}

	/**
	 * Compares type names after trimming, lower-casing and removing underscores, hyphens and
	 * spaces, so "Left_Click", "left-click" and "leftclick" all match. The search includes the
	 * merged default animations.
	 */
	public static boolean hasCustomAnimationType(ItemStack stack, String targetType) {
		if (targetType == null || targetType.isBlank()) return false;
		List<PunchyTuningConfig.CustomAnimationEntry> entries = getCustomAnimation(stack);
		if (entries == null || entries.isEmpty()) return false;
		String normalizedTarget = targetType.trim().toLowerCase(Locale.ROOT)
				.replace("_", "")
				.replace("-", "")
				.replace(" ", "");
		for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
			if (entry == null || entry.type == null) continue;
			String normalizedType = entry.type.trim().toLowerCase(Locale.ROOT)
					.replace("_", "")
					.replace("-", "")
					.replace(" ", "");
			if (normalizedTarget.equals(normalizedType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fallback order: specific item animations, specific animations, group item animations, group
	 * animations; the defaults are then merged in beneath the result.
	 */
	public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomItemAnimation(ItemStack stack) {
		SpecificEntry entry = getSpecificEntry(stack);
		List<PunchyTuningConfig.CustomAnimationEntry> resolved = null;
		if (entry != null) {
			if (entry.customItemAnimations != null) {
				resolved = entry.customItemAnimations;
			} else if (entry.customAnimation != null) {
				resolved = entry.customAnimation;
			}
		}
		if (resolved == null) {
			VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
			if (kind != null) {
				List<PunchyTuningConfig.CustomAnimationEntry> itemAnimations = GROUP_ITEM_ANIMATIONS.get(kind);
				if (itemAnimations != null) {
					resolved = itemAnimations;
				} else {
					resolved = GROUP_ANIMATIONS.get(kind);
				}
			}
		}
		return mergeAnimationEntries(resolved, DEFAULT_ANIMATIONS);
	}

	/**
	 * When one side is empty the other list is returned as it is, with no key filtering. Otherwise
	 * primary entries come first, a default is added only if its key is unused, and entries
	 * without a type are dropped. If two primary entries share a key, the later one replaces the
	 * earlier in the earlier one's position. For example, primary [swing|a] with defaults
	 * [swing|a, idle|] gives [primary swing|a, default idle|].
	 */
	private static List<PunchyTuningConfig.CustomAnimationEntry> mergeAnimationEntries(
			List<PunchyTuningConfig.CustomAnimationEntry> primary,
			List<PunchyTuningConfig.CustomAnimationEntry> defaults
	) {
		if ((primary == null || primary.isEmpty()) && (defaults == null || defaults.isEmpty())) return null;
		if (primary == null || primary.isEmpty()) return defaults;
		if (defaults == null || defaults.isEmpty()) return primary;
		LinkedHashMap<String, PunchyTuningConfig.CustomAnimationEntry> merged = new LinkedHashMap<>();
		for (PunchyTuningConfig.CustomAnimationEntry entry : primary) {
			String key = animationMergeKey(entry);
			if (key != null) {
				merged.put(key, entry);
			}
		}
		for (PunchyTuningConfig.CustomAnimationEntry entry : defaults) {
			String key = animationMergeKey(entry);
			if (key == null) continue;
			if (!merged.containsKey(key)) {
				merged.put(key, entry);
			}
		}
		return new ArrayList<>(merged.values());
	}

	/**
	 * The type loses underscores, hyphens and spaces, while the key is only trimmed and
	 * lower-cased. For example, type "Swing_Left" with key " Main " gives "swingleft|main", and a
	 * null key gives "swingleft|".
	 */
	private static String animationMergeKey(PunchyTuningConfig.CustomAnimationEntry entry) {
		if (entry == null || entry.type == null) return null;
		String type = entry.type.trim().toLowerCase(Locale.ROOT)
				.replace("_", "")
				.replace("-", "")
				.replace(" ", "");
		String key = entry.key == null ? "" : entry.key.trim().toLowerCase(Locale.ROOT);
		return type + "|" + key;
	}

	/**
	 * A non-null specific list wins even when empty, a group list is used only when it has
	 * entries, and otherwise the defaults are returned (possibly null).
	 */
	public static List<PunchyTuningConfig.BetterCombatEntry> getBetterCombat(ItemStack stack) {
		SpecificEntry entry = getSpecificEntry(stack);
		if (entry != null && entry.betterCombat != null) {
			return entry.betterCombat;
		}
		VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
		if (kind != null) {
			List<PunchyTuningConfig.BetterCombatEntry> group = GROUP_BETTER_COMBAT.get(kind);
			if (group != null && !group.isEmpty()) return group;
		}
		return DEFAULT_BETTER_COMBAT;
	}

	/**
	 * Returns the list of particle emitter ids for an item, or null if no
	 * particle emitters are configured for it.
	 */
	public static List<String> getParticleEmitters(ItemStack stack) {
		// When a specific entry resolves to no emitters, the kind's group emitters are returned
		// instead.
		SpecificEntry entry = getSpecificEntry(stack);
		if (entry != null) {
			List<String> resolved = resolveEnchantmentParticleEmitters(entry, stack);
			if (resolved != null) return resolved;
		}
		VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
		if (kind != null) {
			return GROUP_PARTICLE_EMITTERS.get(kind);
		}
		return null;
	}

	/**
	 * Each requirement is either an id string or an object with "id" and optional min/max levels
	 * (snake_case or camelCase); the defaults are minimum 1 and no maximum. A negative minimum is
	 * raised to 0, and an element whose id is missing or does not parse is dropped. The match
	 * value "any" (any case) selects any-match, and anything else needs all requirements. Returns
	 * null when no requirement survives or there are no emitters.
	 */
	public static EnchantmentParticleVariant createEnchantmentParticleVariant(JsonElement requirementsJson, String match,
			Integer priority, List<String> particleEmitters) {
		if (requirementsJson == null || !requirementsJson.isJsonArray() || particleEmitters == null || particleEmitters.isEmpty()) return null;
		List<EnchantmentRequirement> requirements = new ArrayList<>();
		for (JsonElement element : requirementsJson.getAsJsonArray()) {
			Identifier id = null;
			int minLevel = 1;
			int maxLevel = -1;
			if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
				id = Identifier.tryParse(element.getAsString());
			} else if (element != null && element.isJsonObject()) {
				JsonObject object = element.getAsJsonObject();
				if (object.has("id") && object.get("id").isJsonPrimitive()) {
					id = Identifier.tryParse(object.get("id").getAsString());
				}
				minLevel = readEnchantmentLevel(object, "min_level", "minLevel", 1);
				maxLevel = readEnchantmentLevel(object, "max_level", "maxLevel", -1);
			}
			if (id != null) {
				requirements.add(new EnchantmentRequirement(id, Math.max(0, minLevel), maxLevel));
			}
		}
		return requirements.isEmpty() ? null : new EnchantmentParticleVariant(List.copyOf(requirements),
				"any".equalsIgnoreCase(match), priority == null ? 0 : priority, List.copyOf(particleEmitters));
	}

	/**
	 * Only updates an entry that already exists under exactly this key, with no fallback to less
	 * specific tables; an empty list clears the variants.
	 */
	public static void setSpecificEnchantmentParticleVariants(Identifier id, Integer customModelData, String renamed,
			List<EnchantmentParticleVariant> variants) {
		SpecificEntry entry = id == null ? null : findSpecificEntry(id, customModelData, renamed);
		if (entry != null) {
			entry.enchantmentParticleVariants = variants == null || variants.isEmpty() ? null : List.copyOf(variants);
		}
	}

	/**
	 * Without matching variants, the entry's plain emitters are returned. Otherwise the plain
	 * emitters come first, followed by each matching variant's emitters in ascending priority,
	 * each id kept once at its first position. For example, base [a], variant priority 5 [b, a]
	 * and variant priority 1 [c] give [a, c, b]. An empty result becomes null.
	 */
	private static List<String> resolveEnchantmentParticleEmitters(SpecificEntry entry, ItemStack stack) {
		if (entry.enchantmentParticleVariants == null || entry.enchantmentParticleVariants.isEmpty()) {
			return entry.particleEmitters;
		}
		List<EnchantmentParticleVariant> matched = new ArrayList<>();
		for (EnchantmentParticleVariant variant : entry.enchantmentParticleVariants) {
			if (variant != null && variant.matches(stack)) {
				matched.add(variant);
			}
		}
		if (matched.isEmpty()) {
			return entry.particleEmitters;
		}
		// List.sort is stable, so variants with equal priority keep their configured order.
		matched.sort(Comparator.comparingInt(variant -> variant.priority));
		LinkedHashSet<String> effects = new LinkedHashSet<>();
		if (entry.particleEmitters != null) {
			effects.addAll(entry.particleEmitters);
		}
		for (EnchantmentParticleVariant variant : matched) {
			effects.addAll(variant.particleEmitters);
		}
		return effects.isEmpty() ? null : List.copyOf(effects);
	}

	/**
	 * The primary key wins whenever it is present: if it holds a non-number, the fallback is
	 * returned without checking the alternate key.
	 */
	private static int readEnchantmentLevel(JsonObject object, String primary, String alternate, int fallback) {
		JsonElement element = object == null ? null : object.get(primary);
		if (element == null && object != null) {
			element = object.get(alternate);
		}
		if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
			return fallback;
		}
		try {
			return element.getAsInt();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Only the specific entry's own list; no group or default fallback.
	 */
	public static List<PunchyTuningConfig.CustomAnimationEntry> getSpecificCustomAnimation(ItemStack stack) {
		SpecificEntry entry = getSpecificEntry(stack);
		if (entry != null && entry.customAnimation != null) {
			return entry.customAnimation;
		}
		return null;
	}

	/**
	 * Prefers the entry's item animations, then its general animations, with no group or default
	 * fallback.
	 */
	public static List<PunchyTuningConfig.CustomAnimationEntry> getSpecificCustomItemAnimation(ItemStack stack) {
		SpecificEntry entry = getSpecificEntry(stack);
		if (entry != null) {
			if (entry.customItemAnimations != null) {
				return entry.customItemAnimations;
			}
			if (entry.customAnimation != null) {
				return entry.customAnimation;
			}
		}
		return null;
	}

	/**
	 * Shorthand with no custom name and no bone physics.
	 */
	public static void applySpecific(Identifier id, VanillaFirstPersonItemLayer.ToolKind kind, String model,
			List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
			List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
			List<String> particleEmitters,
			List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
			Profile right, Profile left) {
		applySpecific(id, kind, null, model, customAnim, customItemAnim, particleEmitters, betterCombat, right, left);
	}

	/**
	 * Shorthand with no bone physics.
	 */
	public static void applySpecific(Identifier id, VanillaFirstPersonItemLayer.ToolKind kind, String renamed, String model,
			List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
			List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
			List<String> particleEmitters,
			List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
			Profile right, Profile left) {
		applySpecific(id, kind, renamed, model, customAnim, customItemAnim, particleEmitters, betterCombat, null, right, left);
	}

	/**
	 * Creates or updates the entry keyed by the id, or by the id and name. A null argument keeps
	 * the existing value, so a field cannot be cleared through this method. Profiles and the
	 * emitter list are copied, and bone physics is deep-copied. An existing entry's kind is
	 * replaced only when it was null. Without an id or kind nothing happens.
	 */
	public static void applySpecific(Identifier id, VanillaFirstPersonItemLayer.ToolKind kind, String renamed, String model,
			List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
			List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
			List<String> particleEmitters,
			List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
			JsonElement bonePhysics,
			Profile right, Profile left) {
		if (id == null || kind == null) return;
		// Trimming and lower-casing make "  Blade " and "blade" address the same entry, and a
		// blank name becomes null, which selects the id-only table.
		String renamedKey = normalizeRenamed(renamed);
		SpecificEntry entry;
		if (renamedKey != null) {
			Map<String, SpecificEntry> perRename = ITEM_SPECIFICS_BY_RENAMED.computeIfAbsent(id, key -> new HashMap<>());
			entry = perRename.get(renamedKey);
			if (entry == null) {
				entry = new SpecificEntry(kind);
				perRename.put(renamedKey, entry);
			} else if (entry.kind == null) {
				entry.kind = kind;
			}
		} else {
			entry = ITEM_SPECIFICS.get(id);
			if (entry == null) {
				entry = new SpecificEntry(kind);
				ITEM_SPECIFICS.put(id, entry);
			} else if (entry.kind == null) {
				entry.kind = kind;
			}
		}
		entry.renamed = renamedKey != null ? renamedKey : entry.renamed;
		entry.model = model != null ? model : entry.model;
		entry.customAnimation = customAnim != null ? customAnim : entry.customAnimation;
		entry.customItemAnimations = customItemAnim != null ? customItemAnim : entry.customItemAnimations;
		entry.particleEmitters = particleEmitters != null ? new ArrayList<>(particleEmitters) : entry.particleEmitters;
		entry.betterCombat = betterCombat != null ? betterCombat : entry.betterCombat;
		entry.bonePhysics = bonePhysics != null && !bonePhysics.isJsonNull() ? bonePhysics.deepCopy() : entry.bonePhysics;
		if (right != null) entry.right = copyProfile(right);
		if (left != null) entry.left = copyProfile(left);
	}

	/**
	 * Shorthand that sets only the model and the profiles.
	 */
	public static void applySpecific(Identifier id, VanillaFirstPersonItemLayer.ToolKind kind, String model, Profile right, Profile left) {
		applySpecific(id, kind, model, null, null, null, null, right, left);
	}

	/**
	 * Shorthand with no bone physics.
	 */
	public static void applySpecific(Identifier id, Integer customModelData, VanillaFirstPersonItemLayer.ToolKind kind,
			String renamed, String model,
			List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
			List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
			List<String> particleEmitters,
			List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
			Profile right, Profile left) {
		applySpecific(id, customModelData, kind, renamed, model, customAnim, customItemAnim, particleEmitters, betterCombat, null, right, left);
	}

	/**
	 * Same merge rules as the version without model data, but stored in the by-model table, or in
	 * the by-model-and-name table when a name is given. Null model data delegates to the version
	 * without model data.
	 */
	public static void applySpecific(Identifier id, Integer customModelData, VanillaFirstPersonItemLayer.ToolKind kind,
			String renamed, String model,
			List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
			List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
			List<String> particleEmitters,
			List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
			JsonElement bonePhysics,
			Profile right, Profile left) {
		if (id == null || kind == null) return;
		if (customModelData == null) {
			applySpecific(id, kind, renamed, model, customAnim, customItemAnim, particleEmitters, betterCombat, bonePhysics, right, left);
			return;
		}
		String renamedKey = normalizeRenamed(renamed);
		SpecificEntry entry;
		if (renamedKey != null) {
			Map<Integer, Map<String, SpecificEntry>> perModelAndRename =
					ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.computeIfAbsent(id, key -> new HashMap<>());
			Map<String, SpecificEntry> perRename =
					perModelAndRename.computeIfAbsent(customModelData, key -> new HashMap<>());
			entry = perRename.get(renamedKey);
			if (entry == null) {
				entry = new SpecificEntry(kind);
				perRename.put(renamedKey, entry);
			} else if (entry.kind == null) {
				entry.kind = kind;
			}
		} else {
			Map<Integer, SpecificEntry> perModel = ITEM_SPECIFICS_BY_MODEL.computeIfAbsent(id, key -> new HashMap<>());
			entry = perModel.get(customModelData);
			if (entry == null) {
				entry = new SpecificEntry(kind);
				perModel.put(customModelData, entry);
			} else if (entry.kind == null) {
				entry.kind = kind;
			}
		}
		entry.renamed = renamedKey != null ? renamedKey : entry.renamed;
		entry.model = model != null ? model : entry.model;
		entry.customAnimation = customAnim != null ? customAnim : entry.customAnimation;
		entry.customItemAnimations = customItemAnim != null ? customItemAnim : entry.customItemAnimations;
		entry.particleEmitters = particleEmitters != null ? new ArrayList<>(particleEmitters) : entry.particleEmitters;
		entry.betterCombat = betterCombat != null ? betterCombat : entry.betterCombat;
		entry.bonePhysics = bonePhysics != null && !bonePhysics.isJsonNull() ? bonePhysics.deepCopy() : entry.bonePhysics;
		if (right != null) entry.right = copyProfile(right);
		if (left != null) entry.left = copyProfile(left);
	}

	/**
	 * Removes every specific entry under all four key types; per-kind profiles and groups stay.
	 */
	public static void clearSpecifics() {
		ITEM_SPECIFICS.clear();
		ITEM_SPECIFICS_BY_MODEL.clear();
		ITEM_SPECIFICS_BY_RENAMED.clear();
		ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.clear();
	}

	/**
	 * Drops every entry for this id, whatever model data or name it was keyed by.
	 */
	public static void clearSpecificOverride(Identifier id) {
		if (id == null) return;
		ITEM_SPECIFICS.remove(id);
		ITEM_SPECIFICS_BY_MODEL.remove(id);
		ITEM_SPECIFICS_BY_RENAMED.remove(id);
		ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.remove(id);
	}

	/**
	 * Keeps the entries and their profiles but clears both animation lists at every key level for
	 * this id, so lookups fall back to group and default animations.
	 */
	public static void clearSpecificAnimationOverrides(Identifier id) {
		if (id == null) return;
		SpecificEntry entry = ITEM_SPECIFICS.get(id);
		if (entry != null) {
			entry.customAnimation = null;
			entry.customItemAnimations = null;
		}
		Map<Integer, SpecificEntry> perModel = ITEM_SPECIFICS_BY_MODEL.get(id);
		if (perModel != null && !perModel.isEmpty()) {
			for (SpecificEntry modelEntry : perModel.values()) {
				if (modelEntry == null) continue;
				modelEntry.customAnimation = null;
				modelEntry.customItemAnimations = null;
			}
		}
		Map<String, SpecificEntry> perRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
		if (perRename != null) {
			for (SpecificEntry renamedEntry : perRename.values()) {
				if (renamedEntry == null) continue;
				renamedEntry.customAnimation = null;
				renamedEntry.customItemAnimations = null;
			}
		}
		Map<Integer, Map<String, SpecificEntry>> perModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id);
		if (perModelAndRename == null) return;
		for (Map<String, SpecificEntry> byRename : perModelAndRename.values()) {
			if (byRename == null) continue;
			for (SpecificEntry renamedEntry : byRename.values()) {
				if (renamedEntry == null) continue;
				renamedEntry.customAnimation = null;
				renamedEntry.customItemAnimations = null;
			}
		}
	}

	/**
	 * Clears group and default data only; profiles, attachments and specific entries are kept.
	 */
	public static void clearGroups() {
		GROUP_ANIMATIONS.clear();
		GROUP_ITEM_ANIMATIONS.clear();
		GROUP_PARTICLE_EMITTERS.clear();
		GROUP_BETTER_COMBAT.clear();
		DEFAULT_ANIMATIONS = null;
		DEFAULT_BETTER_COMBAT = null;
	}

	/**
	 * One-line state dump for logs; it reads the tables without changing them.
	 */
	public static String debugDescribeKindState(VanillaFirstPersonItemLayer.ToolKind kind) {
		if (kind == null) return "kind=null";
		return "kind=" + kind.name()
			+ " groupAnim=" + summarizeEntries(GROUP_ANIMATIONS.get(kind))
			+ " defaultAnim=" + summarizeEntries(DEFAULT_ANIMATIONS)
			+ " groupItemAnim=" + summarizeEntries(GROUP_ITEM_ANIMATIONS.get(kind))
			+ " attachedR=" + isKindAttached(kind, false)
			+ " attachedL=" + isKindAttached(kind, true);
	}

	/**
	 * Uses the same lookups as rendering, so the line shows which specific entry and group data
	 * the stack would resolve to.
	 */
	public static String debugDescribeItemState(ItemStack stack) {
		Identifier id = idFor(stack);
		VanillaFirstPersonItemLayer.ToolKind kind = stack == null || stack.isEmpty()
			? null : ToolKindResolver.resolveItemKind(stack, null);
		SpecificEntry specific = stack == null || stack.isEmpty() ? null : getSpecificEntry(stack);
		return "item=" + (id == null ? "empty" : id)
			+ " kind=" + (kind == null ? "null" : kind.name())
			+ " cmd=" + resolveCustomModelData(stack)
			+ " renamed=" + resolveStackRenamedKey(stack)
			+ " specific=" + summarizeSpecificEntry(specific)
			+ " groupAnim=" + summarizeEntries(kind == null ? null : GROUP_ANIMATIONS.get(kind))
			+ " defaultAnim=" + summarizeEntries(DEFAULT_ANIMATIONS)
			+ " groupItemAnim=" + summarizeEntries(kind == null ? null : GROUP_ITEM_ANIMATIONS.get(kind));
	}

	public static String resolveStackRenamedKeyForDebug(ItemStack stack) {
		return resolveStackRenamedKey(stack);
	}

	public static Integer resolveCustomModelDataForDebug(ItemStack stack) {
		return resolveCustomModelData(stack);
	}

	/**
	 * Exact-key lookup with no fallback, used where only an already configured entry for that
	 * precise key should be changed.
	 */
	private static SpecificEntry findSpecificEntry(Identifier id, Integer customModelData, String renamed) {
		String renamedKey = normalizeRenamed(renamed);
		if (customModelData != null) {
			if (renamedKey != null) {
				Map<Integer, Map<String, SpecificEntry>> byModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id);
				Map<String, SpecificEntry> byRename = byModelAndRename == null ? null : byModelAndRename.get(customModelData);
				return byRename == null ? null : byRename.get(renamedKey);
			}
			Map<Integer, SpecificEntry> byModel = ITEM_SPECIFICS_BY_MODEL.get(id);
			return byModel == null ? null : byModel.get(customModelData);
		}
		if (renamedKey != null) {
			Map<String, SpecificEntry> byRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
			return byRename == null ? null : byRename.get(renamedKey);
		}
		return ITEM_SPECIFICS.get(id);
	}

	/**
	 * Precedence: model data plus name, then name alone, then model data alone, then the id alone.
	 * For example, a stack with model data 5 named "Blade" tries (5, "blade"), then "blade", then
	 * 5, then the bare id.
	 */
	private static SpecificEntry getSpecificEntry(ItemStack stack) {
		Identifier id = idFor(stack);
		if (id == null) return null;
		Integer cmd = resolveCustomModelData(stack);
		String renamedKey = resolveStackRenamedKey(stack);
		if (cmd != null && renamedKey != null) {
			Map<Integer, Map<String, SpecificEntry>> perModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id);
			if (perModelAndRename != null) {
				Map<String, SpecificEntry> perRename = perModelAndRename.get(cmd);
				if (perRename != null) {
					SpecificEntry entry = perRename.get(renamedKey);
					if (entry != null) return entry;
				}
			}
		}
		if (renamedKey != null) {
			Map<String, SpecificEntry> perRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
			if (perRename != null) {
				SpecificEntry entry = perRename.get(renamedKey);
				if (entry != null) return entry;
			}
		}
		if (cmd != null) {
			Map<Integer, SpecificEntry> perModel = ITEM_SPECIFICS_BY_MODEL.get(id);
			if (perModel != null) {
				SpecificEntry entry = perModel.get(cmd);
				if (entry != null) return entry;
			}
		}
		return ITEM_SPECIFICS.get(id);
	}

	private static String summarizeSpecificEntry(SpecificEntry entry) {
		if (entry == null) return "null";
		return "{kind=" + (entry.kind == null ? "null" : entry.kind.name())
			+ ",model=" + entry.model
			+ ",renamed=" + entry.renamed
			+ ",custom=" + summarizeEntries(entry.customAnimation)
			+ ",item=" + summarizeEntries(entry.customItemAnimations)
			+ "}";
	}

	/**
	 * Shows the list size and up to six entries, then a remainder count; eight entries give "8[e1,
	 * e2, e3, e4, e5, e6, ...+2]".
	 */
	private static String summarizeEntries(List<PunchyTuningConfig.CustomAnimationEntry> entries) {
		if (entries == null || entries.isEmpty()) return "0[]";
		StringJoiner joiner = new StringJoiner(", ", entries.size() + "[", "]");
		int limit = Math.min(entries.size(), 6);
		for (int i = 0; i < limit; i++) {
			joiner.add(summarizeEntry(entries.get(i)));
		}
		if (entries.size() > limit) {
			joiner.add("...+" + (entries.size() - limit));
		}
		return joiner.toString();
	}

	/**
	 * The clip label falls back from animation to name to var_1, and blank values count as
	 * missing; the output format is type->clip@option.
	 */
	private static String summarizeEntry(PunchyTuningConfig.CustomAnimationEntry entry) {
		if (entry == null) return "null";
		String clip = entry.animation;
		if (clip == null || clip.isBlank()) clip = entry.name;
		if (clip == null || clip.isBlank()) clip = entry.var_1;
		String option = entry.mix_pack_option;
		return (entry.type == null ? "null" : entry.type)
			+ "->" + (clip == null || clip.isBlank() ? "null" : clip)
			+ "@" + (option == null || option.isBlank() ? "null" : option);
	}

	/**
	 * Only stacks with a custom name component count as renamed, so default display names never
	 * match a name key. Any failure while reading the component yields null.
	 */
	private static String resolveStackRenamedKey(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		try {
			if (!stack.has(DataComponents.CUSTOM_NAME)) return null;
		} catch (Throwable ignored) {
			return null;
		}
		try {
			return normalizeRenamed(stack.getHoverName().getString());
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Returns null for a blank name, so whitespace-only names act as if the item had no name.
	 */
	private static String normalizeRenamed(String renamed) {
		if (renamed == null) return null;
		String normalized = renamed.trim().toLowerCase(Locale.ROOT);
		return normalized.isEmpty() ? null : normalized;
	}

	/**
	 * Accepts a component that is an Integer itself, or an object whose public value() or
	 * getValue() returns an Integer; anything else gives null. Reflection runs on every call, and
	 * each failed probe is ignored before the next one is tried.
	 */
	private static Integer resolveCustomModelData(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		try {
			Object cmd = stack.get(DataComponents.CUSTOM_MODEL_DATA);
			if (cmd == null) return null;
			if (cmd instanceof Integer i) return i;
			try {
				Method m = cmd.getClass().getMethod("value");
				Object v = m.invoke(cmd);
				if (v instanceof Integer i) return i;
			} catch (Throwable ignored) {}
			try {
				Method m = cmd.getClass().getMethod("getValue");
				Object v = m.invoke(cmd);
				if (v instanceof Integer i) return i;
			} catch (Throwable ignored) {}
			return null;
		} catch (Throwable ignored) {
			return null;
		}
	}
}
