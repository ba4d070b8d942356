package punchy.config;
import com.google.gson.annotations.SerializedName;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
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

	public static final class SideSet {
		public Pose right;
		public Pose left;
	}

	public static final class Data {
		public Map<String, GroupEntry> item = new HashMap<>();
		@SerializedName(value = "default_animations", alternate = {
				"defaultAnimations" })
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
		@SerializedName(value = "customGroups", alternate = { "custom_groups" })
		public List<CustomGroupDefinition> customGroups;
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

	/**
	 * Better Combat integration data for tool/group/specific items.
	 */

	public static final class BetterCombatEntry {
		public String type;
		public String attack_1;
		public String attack_2;
		public String attack_3;
		public String attack_4;
		public String attack_5;
		public String attack_6;
	}

	// Runtime-only registry group membership map (never serialized to JSON)
	private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();
	private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, ItemRuntimeFlags> GROUP_RUNTIME_FLAGS =
			new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
	private static final Map<net.minecraft.resources.Identifier, ItemRuntimeFlags> SPECIFIC_RUNTIME_FLAGS = new HashMap<>();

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
}
