/*
 * Sorts a held ItemStack into a render kind for the first-person item layer and for the player arm
 * layer. resolveItemKind asks ToolTuning for an override first, and otherwise runs
 * resolveItemKindWithoutOverrides. That method is an ordered chain of tag, data component, class
 * and registry-id tests, and the first match wins. resolveArmKind maps that item kind onto the arm
 * enum by constant name. Only when the arm enum has no constant of that name does it run a shorter
 * chain of its own. The only state is a set of static, immutable tag keys and one fixed item set,
 * so every method can be called from anywhere in any order.
 */
package punchy.client.render;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

/**
 * Static-only helper with no instances.
 */
public final class ToolKindResolver {

    private ToolKindResolver() {
    }

    // Cached tag keys for commonly checked item tags
    private static final TagKey<Item> SPEAR_TAG = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "spears"));
    /**
     * This key and the next three are checked, in this order, only for block items that failed
     * every more specific block test, including the full-cube test.
     */
    private static final TagKey<Item> BUILDING_BLOCKS_TAG = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "building_blocks"));
    private static final TagKey<Item> COLORED_BLOCKS_TAG = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "colored_blocks"));
    private static final TagKey<Item> NATURAL_BLOCKS_TAG = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "natural_blocks"));
    private static final TagKey<Item> FUNCTIONAL_BLOCKS_TAG = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "functional_blocks"));
    /**
     * Checked first in isFishingRodStack, before the exact-item and class tests.
     */
    private static final TagKey<Item> FISHING_RODS_TAG = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "fishing_rods"));

    // Items treated as redstone components
    private static final Set<Item> REDSTONE_COMPONENTS = Set.of(
            Items.REDSTONE,
            Items.REDSTONE_BLOCK,
            Items.REDSTONE_TORCH,
            Items.REPEATER,
            Items.COMPARATOR,
            Items.REDSTONE_LAMP,
            Items.OBSERVER,
            Items.LEVER,
            Items.DISPENSER,
            Items.DROPPER,
            Items.NOTE_BLOCK,
            Items.DAYLIGHT_DETECTOR,
            Items.TRIPWIRE_HOOK,
            Items.TARGET,
            Items.HOPPER,
            Items.PISTON,
            Items.STICKY_PISTON,
            Items.LIGHTNING_ROD,
            Items.POWERED_RAIL,
            Items.DETECTOR_RAIL,
            Items.ACTIVATOR_RAIL,
            Items.SCULK_SENSOR,
            Items.CALIBRATED_SCULK_SENSOR);

    /**
     * Set.of rejects duplicate elements when the class initialises, so listing an item twice would
     * make the class fail to load. This test runs before the BlockItem branch, so every listed
     * item gets REDSTONE rather than TORCH, CHEST or any block kind.
     */
    private static boolean isRedstoneComponent(Item item) {
        return REDSTONE_COMPONENTS.contains(item);
    }

    /**
     * Exact identity against six items. It must run before isBucket, whose "bucket" substring test
     * on the id path would also accept each of these.
     */
    private static boolean isCreatureBucket(Item item) {
        return item == Items.AXOLOTL_BUCKET ||
                item == Items.TROPICAL_FISH_BUCKET ||
                item == Items.PUFFERFISH_BUCKET ||
                item == Items.COD_BUCKET ||
                item == Items.SALMON_BUCKET ||
                item == Items.TADPOLE_BUCKET;
    }

    /**
     * There are three tiers: the mob bucket class, the bucket class, and finally any registered
     * item whose id path contains "bucket" anywhere. So a path like "bucket_hat" would also count
     * as a bucket.
     */
    private static boolean isBucket(Item item) {
        if (item == null)
            return false;

        if (item instanceof MobBucketItem) {
            return true;
        }
        if (item instanceof BucketItem) {
            return true;
        }

        // The null id guard leaves unidentified items as non-buckets instead of throwing.
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id != null && id.getPath().contains("bucket");
    }

    private static boolean isMinecart(Item item) {
        return item instanceof MinecartItem;
    }

    private static boolean isBoat(Item item) {
        return item instanceof BoatItem;
    }

    private static boolean isButtonOrPlate(BlockItem blockItem) {
        Block block = blockItem.getBlock();
        return block instanceof ButtonBlock || block instanceof PressurePlateBlock;
    }

    private static boolean isTrapdoor(BlockItem blockItem) {
        return blockItem.getBlock() instanceof TrapDoorBlock;
    }

    private static boolean isCarpet(BlockItem blockItem) {
        return blockItem.getBlock() instanceof CarpetBlock;
    }

    private static boolean isBed(BlockItem blockItem) {
        return blockItem.getBlock() instanceof BedBlock;
    }

    private static boolean isChest(BlockItem blockItem) {
        return blockItem.getBlock() instanceof AbstractChestBlock;
    }

    /**
     * This is a substring match on the id path, so any path containing "copper_lantern" matches,
     * for example "x_copper_lantern".
     */
    private static boolean isCopperLantern(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id != null && id.getPath().contains("copper_lantern");
    }

    /**
     * The test uses the default state's collision shape, taken against an empty block getter at
     * the origin, so it needs no world. Only a shape that fills the whole unit cube passes. A slab
     * (half height) fails, and so does a block with no collision, whose shape is empty.
     */
    private static boolean isFullCube(BlockItem blockItem) {
        BlockState state = blockItem.getBlock().defaultBlockState();
        return Block.isShapeFullBlock(
                state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
    }

    /**
     * A ToolTuning custom animation excludes the stack outright. After that the spear tag is
     * checked before the trident exclusion, so a trident placed in that tag still counts as a
     * spear. Any other stack with a KINETIC_WEAPON component counts as a spear as well.
     */
    private static boolean isSpearStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (ToolTuning.getSpecificCustomAnimation(stack) != null) {
            return false;
        }

        if (stack.is(SPEAR_TAG)) {
            return true;
        }

        if (stack.getItem() instanceof TridentItem) {
            // Tridents are not treated as spears
            return false;
        }

        KineticWeapon kinetic = stack.get(DataComponents.KINETIC_WEAPON);
        return kinetic != null;
    }

    /**
     * Carrot and warped fungus on a stick are accepted by identity, so they share the FISHING_ROD
     * kind.
     */
    private static boolean isFishingRodStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        if (stack.is(FISHING_RODS_TAG)) {
            return true;
        }

        Item item = stack.getItem();
        if (item == Items.CARROT_ON_A_STICK || item == Items.WARPED_FUNGUS_ON_A_STICK) {
            return true;
        }

        return item instanceof FishingRodItem;
    }

    /**
     * Resolves the ToolKind for the given ItemStack.
     *
     * Overrides from ToolTuning take precedence; otherwise the kind is resolved from item tags, data components and
     * item types.
     *
     * @param stack The ItemStack to resolve (may be empty for empty hand)
     * @param fallback The ToolKind to return if the stack has no item
     * @return The resolved ToolKind, or EMPTY_HAND if the stack is empty/null
     */
    public static VanillaFirstPersonItemLayer.ToolKind resolveItemKind(ItemStack stack, VanillaFirstPersonItemLayer.ToolKind fallback) {
        // Null and empty stacks give EMPTY_HAND whatever fallback is passed.
        if (stack == null || stack.isEmpty()) {
            return VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
        }

        // A non-null override from ToolTuning wins over every tag, component and class test below.
        VanillaFirstPersonItemLayer.ToolKind overridden = ToolTuning.resolveOverriddenKind(stack);
        if (overridden != null) {
            return overridden;
        }

        return resolveItemKindWithoutOverrides(stack, fallback);
    }

    /**
     * This is a first-match chain, so order decides ties. For example, an item in both the AXES
     * tag and carrying a CONSUMABLE component resolves to AXE, because the axe tag is tested
     * first.
     */
    public static VanillaFirstPersonItemLayer.ToolKind resolveItemKindWithoutOverrides(ItemStack stack, VanillaFirstPersonItemLayer.ToolKind fallback) {
        if (stack == null || stack.isEmpty()) {
            return VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
        }

        // The fallback is returned only when getItem yields null. Any other non-empty stack ends
        // in some kind, INGREDIENT at worst.
        Item item = stack == null ? null : stack.getItem();
        if (item == null) {
            return fallback;
        }

        if (stack.is(ItemTags.SWORDS)) return VanillaFirstPersonItemLayer.ToolKind.SWORD;
        if (stack.is(ItemTags.AXES)) return VanillaFirstPersonItemLayer.ToolKind.AXE;
        if (stack.is(ItemTags.PICKAXES)) return VanillaFirstPersonItemLayer.ToolKind.PICKAXE;
        if (stack.is(ItemTags.SHOVELS)) return VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
        if (stack.is(ItemTags.HOES)) return VanillaFirstPersonItemLayer.ToolKind.HOE;

        // This runs after the five tool tags, so a sword-tagged item with a kinetic weapon
        // component stays SWORD.
        if (isSpearStack(stack)) return VanillaFirstPersonItemLayer.ToolKind.SPEAR;

        // Any stack with a CONSUMABLE component becomes FOOD before the lantern, bucket and class
        // tests. That includes a bucket carrying one.
        if (stack.has(DataComponents.CONSUMABLE)) return VanillaFirstPersonItemLayer.ToolKind.FOOD;

        if (item == Items.LANTERN || item == Items.SOUL_LANTERN || isCopperLantern(item)) {
            return VanillaFirstPersonItemLayer.ToolKind.LANTERN;
        }

        // This must come before isBucket, which would otherwise claim these items as BUCKET.
        if (isCreatureBucket(item)) return VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET;
        if (isBucket(item)) return VanillaFirstPersonItemLayer.ToolKind.BUCKET;
        if (isMinecart(item)) return VanillaFirstPersonItemLayer.ToolKind.MINECART;
        if (isBoat(item)) return VanillaFirstPersonItemLayer.ToolKind.BOAT;

        if (item instanceof BowItem) return VanillaFirstPersonItemLayer.ToolKind.BOW;

        // Identity only: other arrow items fall through to the later tests and, as non-block
        // items, usually end at INGREDIENT.
        if (item == Items.ARROW) return VanillaFirstPersonItemLayer.ToolKind.ARROW;

        if (item instanceof CrossbowItem) return VanillaFirstPersonItemLayer.ToolKind.CROSSBOW;

        if (item instanceof ShieldItem) return VanillaFirstPersonItemLayer.ToolKind.SHIELD;

        if (isFishingRodStack(stack)) return VanillaFirstPersonItemLayer.ToolKind.FISHING_ROD;

        // A trident reaches here only if it is not in the spear tag, because isSpearStack returns
        // true for tagged tridents.
        if (item instanceof TridentItem) return VanillaFirstPersonItemLayer.ToolKind.TRIDENT;

        if (item instanceof SpyglassItem) return VanillaFirstPersonItemLayer.ToolKind.SPYGLASS;

        if (item instanceof FlintAndSteelItem) return VanillaFirstPersonItemLayer.ToolKind.FLINT;

        if (item instanceof MaceItem) {
            return VanillaFirstPersonItemLayer.ToolKind.MACE;
        }

        // Redstone components
        if (isRedstoneComponent(item)) return VanillaFirstPersonItemLayer.ToolKind.REDSTONE;

        // Inside the block branch the named shapes come first, then the full-cube test, then the
        // tags. A stone-like cube therefore resolves to FULL_BLOCK and never reaches the tags. A
        // slab fails isFullCube, gets one of the four tag kinds if tagged, and otherwise gets
        // BLOCK.
        if (item instanceof BlockItem blockItem) {
            if (blockItem.getBlock() instanceof TorchBlock) return VanillaFirstPersonItemLayer.ToolKind.TORCH;
            if (isChest(blockItem)) return VanillaFirstPersonItemLayer.ToolKind.CHEST;
            if (isButtonOrPlate(blockItem)) return VanillaFirstPersonItemLayer.ToolKind.BUTTON_PLATE;
            if (isTrapdoor(blockItem)) return VanillaFirstPersonItemLayer.ToolKind.TRAPDOOR;
            if (isCarpet(blockItem)) return VanillaFirstPersonItemLayer.ToolKind.CARPET;
            if (isBed(blockItem)) return VanillaFirstPersonItemLayer.ToolKind.BED;
            if (isFullCube(blockItem)) return VanillaFirstPersonItemLayer.ToolKind.FULL_BLOCK;

            // Check generic block tags
            if (stack.is(BUILDING_BLOCKS_TAG)) return VanillaFirstPersonItemLayer.ToolKind.BUILDING_BLOCKS;
            if (stack.is(COLORED_BLOCKS_TAG)) return VanillaFirstPersonItemLayer.ToolKind.COLORED_BLOCKS;
            if (stack.is(NATURAL_BLOCKS_TAG)) return VanillaFirstPersonItemLayer.ToolKind.NATURAL_BLOCKS;
            if (stack.is(FUNCTIONAL_BLOCKS_TAG)) return VanillaFirstPersonItemLayer.ToolKind.FUNCTIONAL_BLOCKS;

            return VanillaFirstPersonItemLayer.ToolKind.BLOCK;
        }

        // A non-block item that matched nothing above ends here; the fallback is not used for it.
        return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
    }

    /**
     * Resolves the arm ToolKind for the given ItemStack.
     *
     * This provides special handling for arm animations. It first tries to resolve using the item's stack context, and
     * if that matches a valid ToolKind, converts it to the equivalent arm ToolKind. This ensures that items resolved by
     * overrides or tags also use the correct arm animations.
     *
     * @param stack The ItemStack to resolve (may be empty for empty hand)
     * @param fallback The ToolKind to return if no specific match is found
     * @return The resolved ToolKind (arm-specific enum)
     */
    public static PlayerArmModelLayer.ToolKind resolveArmKind(ItemStack stack, PlayerArmModelLayer.ToolKind fallback) {
        // An empty hand maps straight to the arm enum's EMPTY_HAND without consulting overrides.
        if (stack == null || stack.isEmpty()) {
            return PlayerArmModelLayer.ToolKind.EMPTY_HAND;
        }

        // First, try to resolve using the stack-aware method
        VanillaFirstPersonItemLayer.ToolKind resolved = resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        // With INGREDIENT as the fallback, resolveItemKind yields a kind for every non-empty
        // stack. That kind is then looked up by name in the arm enum.
        if (resolved != null) {
            try {
                // valueOf succeeds only when the arm enum declares a constant with exactly the
                // same name. Otherwise it throws IllegalArgumentException, which is caught so that
                // control drops into the chain below.
                return PlayerArmModelLayer.ToolKind.valueOf(resolved.name());
            } catch (IllegalArgumentException ignored) {
                // Continue to fallback logic
            }
        }

        // Fallback to item-based resolution for edge cases
        Item item = stack == null ? null : stack.getItem();
        // This chain runs only for item kinds that have no same-named arm constant, and it skips
        // ToolTuning overrides. For example, if the item kind is LANTERN and the arm enum has no
        // LANTERN, a lantern misses every test until the BlockItem line and gets BLOCK.
        if (item == null) {
            return fallback;
        }

        if (stack.is(ItemTags.SWORDS)) return PlayerArmModelLayer.ToolKind.SWORD;
        if (stack.is(ItemTags.AXES)) return PlayerArmModelLayer.ToolKind.AXE;
        if (stack.is(ItemTags.PICKAXES)) return PlayerArmModelLayer.ToolKind.PICKAXE;
        if (stack.is(ItemTags.SHOVELS)) return PlayerArmModelLayer.ToolKind.SHOVEL;
        if (stack.is(ItemTags.HOES)) return PlayerArmModelLayer.ToolKind.HOE;

        if (isSpearStack(stack)) return PlayerArmModelLayer.ToolKind.SPEAR;

        if (stack.has(DataComponents.CONSUMABLE)) return PlayerArmModelLayer.ToolKind.FOOD;

        if (item instanceof BowItem) return PlayerArmModelLayer.ToolKind.BOW;
        if (item instanceof CrossbowItem) return PlayerArmModelLayer.ToolKind.CROSSBOW;
        if (item instanceof ShieldItem) return PlayerArmModelLayer.ToolKind.SHIELD;
        if (item instanceof TridentItem) return PlayerArmModelLayer.ToolKind.TRIDENT;
        if (item instanceof MaceItem) return PlayerArmModelLayer.ToolKind.MACE;

        // Any block item that reaches this point becomes BLOCK, whatever its shape or tags.
        if (item instanceof BlockItem) return PlayerArmModelLayer.ToolKind.BLOCK;

        // Only non-block items that match none of these tests return the caller's fallback.
        return fallback;
    }
}
