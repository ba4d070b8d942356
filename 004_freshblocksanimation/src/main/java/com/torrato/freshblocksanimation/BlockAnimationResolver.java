package com.torrato.freshblocksanimation;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.BaseTorchBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.KelpPlantBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sorts block states into an animation mode and a collision-hiding strategy. All checks are static
 * and read only the block, its state, its registry id or its toString text, so they can be called
 * from any thread that already holds a state.
 */
public class BlockAnimationResolver {
    /**
     * Order matters because the first match wins. A block matching several groups, such as a bed
     * that is both secondary and soft, takes the earliest mode listed.
     */
    public static AnimationMode resolve(BlockState state) {
        Block block = state.getBlock();

        if (state.isAir()) return AnimationMode.SCALE;
        // A fluid check ahead of the plant check sends any state with a non-empty fluid state,
        // including waterlogged ones, to SCALE rather than GROW_UP.
        if (isFluidLike(state, block)) return AnimationMode.SCALE;
        if (isPlantLike(state, block)) return AnimationMode.GROW_UP;

        // Rails go first, so detector and activator rails get RAIL_DROP even though their names
        // also match the redstone-thin list.
        if (isRailLike(block)) return AnimationMode.RAIL_DROP;
        if (isRedstoneThinLike(block)) return AnimationMode.ATTACHED;
        if (isAttachedLike(block)) return AnimationMode.ATTACHED;

        // Secondary multi-blocks are tested before the brick and soft name lists; otherwise a name
        // containing "bed" would fall through to SOFT_POP.
        if (isSecondaryMultiBlockLike(block)) return AnimationMode.SECONDARY;
        if (isBrickLike(state, block)) return AnimationMode.BRICK_LAY;
        if (isSoftLike(state, block)) return AnimationMode.SOFT_POP;

        return AnimationMode.SCALE;
    }

    public static boolean shouldSkipMod(BlockState state) {
        // A null state is treated as skipped, so callers never reach getBlock on null through this
        // path.
        if (state == null || state.isAir()) return true;
        Block block = state.getBlock();
        // Waterlogged blocks count as fluid-like here, so they are skipped too.
        if (isFluidLike(state, block)) return true;
        if (isPistonLike(block)) return true;
        if (isSecondaryMultiBlockLike(block)) return true;
        return false;
    }

    public static boolean canAnimatePlacement(BlockState oldState, BlockState newState) {
        if (oldState == null || newState == null || shouldSkipMod(newState)) return false;
        // Placing into air is always a placement. Any other old state counts only if it is fluid
        // or something a new block visually replaces.
        if (oldState.isAir()) return true;
        // The same trapdoor block on both sides means a property change such as opening or
        // closing, not a new placement.
        if (newState.getBlock() instanceof TrapDoorBlock && oldState.getBlock() == newState.getBlock()) return false;

        Block oldBlock = oldState.getBlock();
        if (isFluidLike(oldState, oldBlock)) return true;
        return isReplaceableVisual(oldState, oldBlock);
    }

    public static boolean shouldAnimateStateChange(BlockState oldState, BlockState newState) {
        if (oldState == null || newState == null || shouldSkipMod(newState)) return false;
        if (oldState.isAir() || newState.isAir()) return false;

        Block oldBlock = oldState.getBlock();
        Block newBlock = newState.getBlock();

        // State changes are never animated here: neither block replacements
        // nor property changes on the same block.
        if (oldBlock != newBlock) {
            return false;
        }

        if (isFenceConnectionLike(newBlock) || isSecondaryMultiBlockLike(newBlock)) {
            return false;
        }

        return false;
    }

    public static boolean shouldUseBarrier(BlockState state) {
        Block block = state.getBlock();
        // This and shouldUseNoCollisionHide test the same list of groups. For any state that is
        // not skipped, exactly one of them returns true. If a group is added to one, add it to the
        // other as well.
        if (shouldSkipMod(state)) return false;
        if (isPlantLike(state, block)) return false;
        if (isRailLike(block)) return false;
        if (isRedstoneThinLike(block)) return false;
        if (isAttachedLike(block)) return false;
        if (isNoBarrierDecor(block)) return false;
        if (isThinOrSpecialNoCollision(state, block)) return false;
        if (isSecondaryMultiBlockLike(block)) return false;
        return true;
    }

    public static boolean shouldUseNoCollisionHide(BlockState state) {
        Block block = state.getBlock();
        if (shouldSkipMod(state)) return false;
        return isPlantLike(state, block)
                || isRailLike(block)
                || isRedstoneThinLike(block)
                || isAttachedLike(block)
                || isNoBarrierDecor(block)
                || isThinOrSpecialNoCollision(state, block)
                || isSecondaryMultiBlockLike(block);
    }

    private static boolean isPistonLike(Block block) {
        // The registry id has the form "namespace:path". The final contains check catches any id
        // with "piston" in it, including ids from other namespaces.
        String id = BuiltInRegistries.BLOCK.getKey(block).toString().toLowerCase();
        return id.equals("minecraft:piston")
                || id.equals("minecraft:sticky_piston")
                || id.equals("minecraft:piston_head")
                || id.equals("minecraft:moving_piston")
                || id.contains("piston");
    }

    private static boolean isBannerLike(Block block) {
        // Block.toString yields text of the form "Block{minecraft:white_banner}", so substring
        // checks here and below match against the id inside the braces.
        String name = block.toString().toLowerCase();
        return block instanceof BannerBlock
                || block instanceof WallBannerBlock
                || name.contains("banner");
    }

    private static boolean isThinOrSpecialNoCollision(BlockState state, Block block) {
        String name = block.toString().toLowerCase();
        return block instanceof SnowLayerBlock
                || name.contains("snow_layer")
                || name.contains("snow")
                || name.contains("leaf_litter")
                || name.contains("dry_leaf")
                || name.contains("fallen_leaf")
                || name.contains("redstone_wire")
                || name.contains("redstone_dust");
    }

    private static boolean isFluidLike(BlockState state, Block block) {
        // The second test catches blocks that merely hold a fluid, such as waterlogged stairs, and
        // not only LiquidBlock instances.
        return block instanceof LiquidBlock || !state.getFluidState().isEmpty();
    }

    private static boolean isReplaceableVisual(BlockState state, Block block) {
        String name = block.toString().toLowerCase();
        return isPlantLike(state, block)
                || isNoBarrierDecor(block)
                || name.contains("snow")
                || name.contains("grass")
                || name.contains("fern")
                || name.contains("vine")
                || name.contains("web")
                || name.contains("carpet")
                || name.contains("fire")
                || name.contains("powder_snow")
                || name.contains("sculk_vein")
                || name.contains("glow_lichen");
    }

    private static boolean isPlantLike(BlockState state, Block block) {
        String name = block.toString().toLowerCase();
        // A block counts as a plant if any of three things matches: its name, its class or its
        // tag. A leaves block with an unusual name is still caught by LeavesBlock or
        // BlockTags.LEAVES.
        return isCoralPlantLike(name)
                || isPlantNameLike(name)
                || block instanceof BushBlock
                || block instanceof SaplingBlock
                || block instanceof FlowerBlock
                || block instanceof TallFlowerBlock
                || block instanceof VineBlock
                || block instanceof LeavesBlock
                || block instanceof BambooSaplingBlock
                || block instanceof BambooStalkBlock
                || block instanceof CactusBlock
                || block instanceof SugarCaneBlock
                || block instanceof KelpBlock
                || block instanceof KelpPlantBlock
                || block instanceof SeagrassBlock
                || block instanceof TallSeagrassBlock
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.LEAVES);
    }

    private static boolean isPlantNameLike(String name) {
        return name.contains("crop")
                || name.contains("wheat")
                || name.contains("carrot")
                || name.contains("potato")
                || name.contains("beetroot")
                || name.contains("stem")
                || name.contains("melon_stem")
                || name.contains("pumpkin_stem")
                || name.contains("sweet_berry")
                || name.contains("torchflower")
                || name.contains("pitcher")
                || (name.contains("nether_wart") && !name.contains("nether_wart_block"))
                || (name.contains("grass") && !name.contains("grass_block"))
                || name.contains("fern")
                || name.contains("bush")
                || name.contains("flower")
                || name.contains("sapling")
                || name.contains("roots")
                || name.contains("fungus")
                || name.contains("sprouts")
                || name.contains("petals")
                || name.contains("moss_carpet")
                || name.contains("vine")
                || name.contains("leaves")
                || name.contains("seagrass")
                || name.contains("kelp")
                || name.contains("cactus")
                || name.contains("sugar_cane")
                || name.contains("leaf_litter")
                || name.contains("dry_leaf")
                || name.contains("fallen_leaf");
    }

    private static boolean isCoralPlantLike(String name) {
        // Dead and live coral blocks both contain "coral_block", so only fans and plant forms
        // pass.
        return name.contains("coral")
                && !name.contains("coral_block")
                && !name.contains("coral block");
    }

    private static boolean isRailLike(Block block) {
        return block instanceof BaseRailBlock;
    }

    private static boolean isFenceConnectionLike(Block block) {
        String name = block.toString().toLowerCase();
        return block instanceof FenceBlock
                || block instanceof FenceGateBlock
                || block instanceof WallBlock
                || name.contains("fence")
                || (name.contains("wall") && !isAttachedLike(block) && !isBannerLike(block));
    }

    private static boolean isAttachedLike(Block block) {
        return block instanceof ButtonBlock
                || block instanceof LeverBlock
                || block instanceof LadderBlock
                || block instanceof SignBlock
                || block instanceof WallSignBlock
                || block instanceof CeilingHangingSignBlock
                || block instanceof WallHangingSignBlock
                || block instanceof BaseTorchBlock
                || block instanceof TorchBlock
                || block instanceof WallTorchBlock
                || block instanceof RedstoneTorchBlock
                || block instanceof RedstoneWallTorchBlock;
    }

    private static boolean isRedstoneThinLike(Block block) {
        String name = block.toString().toLowerCase();
        return name.contains("redstone_wire")
                || name.contains("redstone dust")
                || name.contains("repeater")
                || name.contains("comparator")
                || name.contains("tripwire")
                || name.contains("trip_wire")
                || name.contains("daylight_detector")
                || name.contains("detector_rail")
                || name.contains("activator_rail");
    }

    private static boolean isNoBarrierDecor(Block block) {
        return block instanceof BasePressurePlateBlock
                || block instanceof CarpetBlock
                || block instanceof FlowerPotBlock
                || block instanceof LanternBlock
                || block instanceof CandleBlock
                || block instanceof ChainBlock
                || block instanceof IronBarsBlock
                || block instanceof DoorBlock
                || block instanceof TrapDoorBlock;
    }

    private static boolean isSecondaryMultiBlockLike(Block block) {
        String name = block.toString().toLowerCase();
        return block instanceof DoorBlock
                || block instanceof BedBlock
                || block instanceof ChestBlock
                || isFenceConnectionLike(block)
                || name.contains("bed")
                || name.contains("chest")
                || name.contains("fence")
                || (name.contains("wall") && !isAttachedLike(block) && !isBannerLike(block))
                || (name.contains("door") && !(block instanceof TrapDoorBlock));
    }

    private static boolean isBrickLike(BlockState state, Block block) {
        String name = block.toString().toLowerCase();
        // These are plain substring matches. "deepslate" covers every deepslate variant, and
        // "tile" covers names such as "deepslate_tiles".
        return name.contains("brick")
                || name.contains("tile")
                || name.contains("terracotta")
                || name.contains("deepslate")
                || name.contains("polished")
                || name.contains("smooth")
                || name.contains("quartz");
    }

    private static boolean isSoftLike(BlockState state, Block block) {
        String name = block.toString().toLowerCase();
        return name.contains("wool")
                || name.contains("carpet")
                || name.contains("bed")
                || name.contains("snow")
                || name.contains("slime")
                || name.contains("honey")
                || name.contains("sponge")
                || name.contains("moss");
    }
}
