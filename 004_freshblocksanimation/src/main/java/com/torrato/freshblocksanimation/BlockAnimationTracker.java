/*
 * Turns client-side block changes and player actions into short cosmetic animations. When a block
 * is placed, the real block is swapped locally for an invisible barrier or structure void state. A
 * fake block display entity then plays the placement in its place, and the real state is written
 * back when it ends. Note blocks, block breaking, anvil use, slime landings and playing jukeboxes
 * each get one interaction display per position, armor stands get a flying item display, and lit
 * furnaces and breaking blocks emit particles. All state lives in static maps and timestamps
 * shared by the hooks (onClientBlockSet, onDestroyBlockProgress, onClientEntityAdded) and by tick,
 * which must run every client tick to advance, expire and clean up everything. Writes made by this
 * class raise internalBlockUpdate, so the block hook ignores its own hide and restore changes.
 */
package com.torrato.freshblocksanimation;

import com.torrato.freshblocksanimation.mixin.DisplayAccessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Every field and method is static and the maps are plain HashMaps with no locking, so the hooks
 * and the tick driver read and change the same shared state directly.
 */
public class BlockAnimationTracker {
    /**
     * At most one placement animation per immutable block position; startAnimation removes and
     * discards any earlier entry at the same position before adding the new one.
     */
    private static final Map<BlockPos, BlockAnimation> animations = new HashMap<>();
    /**
     * One interaction animation per position whatever its type; starting a different type at a
     * position discards the display already there.
     */
    private static final Map<BlockPos, InteractionBlockAnimation> interactionAnimations = new HashMap<>();
    /**
     * Keyed by the UUID of the fake item display, not by the entity being animated.
     */
    private static final Map<UUID, ItemDisplayPlacementAnimation> itemDisplayPlacementAnimations = new HashMap<>();
    /**
     * Last crack stage seen per position, used with lastBreakImpulseTimes to throttle repeated
     * progress events; both are cleared whenever a break shake at that position ends.
     */
    private static final Map<BlockPos, Integer> lastBreakStages = new HashMap<>();
    /**
     * Wall-clock milliseconds of the last accepted break impulse per position;
     * shouldRemoveBreakShake also reads it to detect a target that stopped being hit.
     */
    private static final Map<BlockPos, Long> lastBreakImpulseTimes = new HashMap<>();
    /**
     * A break shake with no new impulse for more than 900 ms is dropped by
     * tickInteractionAnimations.
     */
    private static final long BREAK_SHAKE_STALE_TARGET_TIMEOUT_MS = 900L;
    /**
     * The only position allowed to shake; any other BREAK_SHAKE entry is removed on the next tick.
     */
    private static BlockPos activeBreakShakePos = null;
    /**
     * Fake display ids count downward from -1000000, so the first display gets -1000000, the next
     * -1000001, and each one gets a distinct negative id.
     */
    private static int nextFakeEntityId = -1000000;
    /**
     * Ground flag and vertical velocity from the previous tick, kept so detectSlimeLanding can
     * spot the tick on which the player lands.
     */
    private static boolean wasPlayerOnGround = false;
    private static double previousPlayerVelocityY = 0.0D;
    /**
     * Timestamps that space the block scans to one every 400 ms for jukeboxes and one every 520 ms
     * for furnaces.
     */
    private static long lastJukeboxScanTime = 0L;
    private static long lastFurnaceSmokeScanTime = 0L;
    /**
     * Use-key state from the previous tick, so a note block pulse fires only on the press edge.
     */
    private static boolean wasUseKeyDown = false;
    /**
     * Last note block pulsed by a click and when, used for the per-block click cooldown.
     */
    private static long lastNoteBlockClickPulseTime = 0L;
    private static BlockPos lastNoteBlockClickPulsePos = null;
    /**
     * Anvil pulse timing and whether an anvil screen was open last tick; together they make the
     * first tick of an open screen fire at once and later ones wait for the cooldown.
     */
    private static long lastAnvilPressTime = 0L;
    private static boolean wasAnvilScreenOpen = false;
    /**
     * Face normal of the last block clicked with the use key, scaled by the direction strength;
     * armor stand animations reuse it for 650 ms after the click.
     */
    private static Vec3 lastPlacementDirectionOffset = Vec3.ZERO;
    private static long lastPlacementDirectionTime = 0L;
    /**
     * Entity UUID mapped to the wall-clock millisecond until which its rendering is cancelled.
     */
    private static final Map<UUID, Long> hiddenEntityRenderUntil = new HashMap<>();

    /**
     * True only while this class itself calls setBlock; onClientBlockSet returns early when it is
     * set, so hiding or restoring a block never starts a new animation.
     */
    private static boolean internalBlockUpdate = false;

    // Invisible local states used to replace the real block while the fake Display Block plays
    // its placement animation. Barrier is invisible but keeps a client-side collision box;
    // Structure Void is used only for no-collision blocks.
    private static final BlockState INVISIBLE_COLLISION_STATE = getVanillaBlockStateById("minecraft:barrier");
    /**
     * Both states are found once, at class load, by scanning the block registry; if a lookup fails
     * the field stays null and the matching hide mode is never chosen in onClientBlockSet.
     */
    private static final BlockState INVISIBLE_NO_COLLISION_STATE = getVanillaBlockStateById("minecraft:structure_void");

    /**
     * Exposes the flag so code outside this class can tell the hide and restore writes apart from
     * real block changes.
     */
    public static boolean isInternalBlockUpdate() {
        return internalBlockUpdate;
    }

    /**
     * Records a render-cancel deadline for the entity, and does nothing when the fun config turns
     * the feature off; marking it again overwrites the earlier deadline.
     */
    public static void markEntityRenderHidden(Entity entity, long durationMs) {
        if (entity == null || !FreshBlocksFunConfig.INSTANCE.cancelRealEntityRenderDuringPlacementAnimation) {
            return;
        }

        // Enforces a floor of 80 ms: a duration of 30 ms still hides the entity for 80 ms, while
        // 500 ms hides it for 500 ms.
        long until = System.currentTimeMillis() + Math.max(80L, durationMs);
        hiddenEntityRenderUntil.put(entity.getUUID(), until);
    }

    public static void unmarkEntityRenderHidden(Entity entity) {
        if (entity != null) {
            hiddenEntityRenderUntil.remove(entity.getUUID());
        }
    }

    /**
     * Returns true while the entity's deadline has not passed; expired entries are removed lazily
     * here and in cleanupHiddenEntityRenderMap. The empty-map check skips the UUID lookup for the
     * usual case.
     */
    public static boolean shouldCancelEntityRender(Entity entity) {
        if (entity == null || hiddenEntityRenderUntil.isEmpty()) {
            return false;
        }

        Long until = hiddenEntityRenderUntil.get(entity.getUUID());
        if (until == null) {
            return false;
        }

        // The comparison is strict, so at exactly the deadline millisecond the entity is still
        // hidden.
        if (System.currentTimeMillis() > until) {
            hiddenEntityRenderUntil.remove(entity.getUUID());
            return false;
        }

        return true;
    }

    /**
     * Block-change hook, handled in this order: a note block pulse, then protection of an
     * animation already running at the position, then a possible new placement animation.
     */
    public static void onClientBlockSet(ClientLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        Minecraft client = Minecraft.getInstance();

        if (!FreshBlocksConfig.INSTANCE.enabled || client.player == null || level == null) {
            return;
        }

        // Ignoring internal updates stops the barrier or structure void writes made below from
        // feeding back into this hook.
        if (internalBlockUpdate || oldState == null || newState == null) {
            return;
        }

        // The incoming position may be mutable, so an immutable copy is taken before it is used as
        // a HashMap key and stored in animations.
        BlockPos immutablePos = pos.immutable();

        // Checked before the active-animation branch, so a note block that is mid-animation still
        // pulses when its state changes.
        if (shouldPulseNoteBlock(oldState, newState) && isWithinAnimationDistance(client, immutablePos)) {
            startOrRefreshInteraction(client, immutablePos, newState, InteractionAnimationType.NOTE_BLOCK_PULSE);
        }

        // When an animation is running and the new state is a real visible block, the animation
        // adopts that state and the block is hidden again, and the return prevents a restart. Air
        // or one of the hide states falls through to the normal checks.
        BlockAnimation activeAnimation = animations.get(immutablePos);
        if (activeAnimation != null) {
            // Server / chunk updates can try to show the final solid block while our fake Display Block is playing.
            // Keep this block hidden until the animation releases it.
            if (!newState.isAir() && !BlockAnimationResolver.shouldSkipMod(newState) && !isInvisibleCollision(newState) && !isInvisibleNoCollision(newState)) {
                activeAnimation.updateState(newState);

                if (!activeAnimation.realBlockRestored) {
                    if (activeAnimation.usesBarrier) {
                        hideRealBlockWithBarrier(client, immutablePos);
                    } else if (activeAnimation.usesNoCollisionHide) {
                        hideRealBlockWithoutCollision(client, immutablePos);
                    }
                }
                return;
            }
        }

        // Either a fresh placement or a connected-state change, as judged by
        // BlockAnimationResolver, qualifies for an animation.
        boolean normalPlacement = BlockAnimationResolver.canAnimatePlacement(oldState, newState);
        boolean connectedStateChange = BlockAnimationResolver.shouldAnimateStateChange(oldState, newState);

        if (!normalPlacement && !connectedStateChange) {
            return;
        }

        // Skipping the two hide states means the re-hiding done by this class can never look like
        // a new placement.
        if (BlockAnimationResolver.shouldSkipMod(newState) || isInvisibleCollision(newState) || isInvisibleNoCollision(newState)) {
            return;
        }

        // Distance is measured from the player's feet position to the block centre against the
        // configured chunk radius.
        if (!isWithinAnimationDistance(client, pos)) {
            return;
        }

        Vec3 playerEye = client.player.getEyePosition();
        // Barrier is preferred; structure void is used only when barrier was not chosen. If
        // neither applies, the real block stays visible and the display is added over it.
        boolean useBarrier = INVISIBLE_COLLISION_STATE != null && BlockAnimationResolver.shouldUseBarrier(newState);
        boolean useNoCollisionHide = !useBarrier && INVISIBLE_NO_COLLISION_STATE != null && BlockAnimationResolver.shouldUseNoCollisionHide(newState);
        startAnimation(client, immutablePos, newState, playerEye, useBarrier, useNoCollisionHide);
    }

    /**
     * Per-tick driver. It purges expired hide entries, advances the running animations, and then
     * runs the detectors that may start new ones, so anything a detector starts gets its first
     * update on the next tick. With the mod disabled or no world or player, clearAnimations writes
     * hidden blocks back and resets all state.
     */
    public static void tick(Minecraft client) {
        if (!FreshBlocksConfig.INSTANCE.enabled) {
            clearAnimations(client);
            return;
        }

        if (client.level == null || client.player == null) {
            clearAnimations(client);
            return;
        }

        cleanupHiddenEntityRenderMap();
        tickAnimations(client);
        tickInteractionAnimations(client);
        tickItemDisplayPlacementAnimations();
        detectNoteBlockUse(client);
        detectAnvilWork(client);
        detectSlimeLanding(client);
        scanJukeboxes(client);
        scanFurnaceSmoke(client);
    }

    /**
     * Entries whose deadline is before now are removed; one whose deadline equals now survives
     * this pass.
     */
    private static void cleanupHiddenEntityRenderMap() {
        if (hiddenEntityRenderUntil.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        hiddenEntityRenderUntil.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue() < now);
    }

    /**
     * The radius is renderDistanceChunks times 16 blocks, compared squared: 8 chunks gives 128
     * blocks, so a squared distance up to 16384 passes. With no player, nothing is in range.
     */
    private static boolean isWithinAnimationDistance(Minecraft client, BlockPos pos) {
        if (client.player == null) {
            return false;
        }

        int blocks = FreshBlocksConfig.INSTANCE.renderDistanceChunks * 16;
        double maxDistanceSq = (double) blocks * (double) blocks;
        Vec3 player = client.player.position();
        Vec3 block = centerOf(pos);
        return player.distanceToSqr(block) <= maxDistanceSq;
    }

    /**
     * Starts a placement animation. Any earlier animation at the position is first written back if
     * still hidden and its display discarded. A new display is then built at the block's integer
     * corner with the block's exact state, the real block is hidden, and the display is registered
     * together with the direction and distance from the player's eye.
     */
    private static void startAnimation(Minecraft client, BlockPos pos, BlockState state, Vec3 playerEye, boolean useBarrier, boolean useNoCollisionHide) {
        BlockAnimation old = animations.remove(pos);
        if (old != null) {
            // Writing back the old animation before the new hide keeps its stored state from being
            // lost; the new hide then replaces it.
            if (!old.realBlockRestored && (old.usesBarrier || old.usesNoCollisionHide)) {
                restoreRealBlock(client, old);
            }
            old.display.discard();
        }

        Display.BlockDisplay display = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, client.level);
        // Takes the next negative id and decrements the counter.
        display.setId(nextFakeEntityId--);
        display.setUUID(UUID.randomUUID());
        display.setNoGravity(true);

        // Use the exact same state as the real block.
        display.setBlockState(state);
        display.setPos(pos.getX(), pos.getY(), pos.getZ());
        applyAdaptiveDisplayLighting(client, display, pos);

        // Animation direction: player -> block, normalized.
        Vec3 blockCenter = centerOf(pos);
        Vec3 fromPlayerToBlock = blockCenter.subtract(playerEye);
        // The distance from the eye to the block centre, taken before normalising, goes to
        // BlockAnimation as placementDistance.
        double placementDistance = fromPlayerToBlock.length();
        Vec3 direction = fromPlayerToBlock;
        // A squared length above 0.0001, which is a length above 0.01, is normalised; anything
        // shorter becomes the zero vector instead of normalising a near-zero length.
        if (direction.lengthSqr() > 0.0001D) {
            direction = direction.normalize();
        } else {
            direction = new Vec3(0.0D, 0.0D, 0.0D);
        }

        // Hide the real block before spawning the Display.
        if (useBarrier) {
            hideRealBlockWithBarrier(client, pos);
        } else if (useNoCollisionHide) {
            hideRealBlockWithoutCollision(client, pos);
        }

        // The display is added to the client level only after the real block has been replaced.
        client.level.addEntity(display);

        BlockAnimation animation = new BlockAnimation(pos, state, display, null, direction, useBarrier, useNoCollisionHide, placementDistance);
        animations.put(pos, animation);
        // Sound and particles play once, when the animation starts, not on each tick.
        playPlacementSound(client, pos, state);
        spawnPlacementParticles(client, pos, state, direction);
    }

    /**
     * Spawns a burst of block dust or smoke around the block centre. It returns early when
     * particles are off, the density is zero or below, or the state is air.
     */
    private static void spawnPlacementParticles(Minecraft client, BlockPos pos, BlockState state, Vec3 direction) {
        if (!FreshBlocksConfig.INSTANCE.placementParticlesEnabled || FreshBlocksConfig.INSTANCE.placementParticleDensity <= 0 || client == null || client.level == null || pos == null || state == null || state.isAir()) {
            return;
        }

        try {
            // Density is clamped to 0..24, so a configured 40 spawns 24 particles.
            int count = Math.max(0, Math.min(24, FreshBlocksConfig.INSTANCE.placementParticleDensity));
            double spread = FreshBlocksConfig.INSTANCE.placementParticleSpread;
            double speed = FreshBlocksConfig.INSTANCE.placementParticleSpeed;
            // Only "smoke" and "mixed" are recognised; any other mode text spawns block dust only.
            String mode = FreshBlocksConfig.INSTANCE.placementParticleMode == null ? "mixed" : FreshBlocksConfig.INSTANCE.placementParticleMode.toLowerCase();
            Vec3 push = direction == null ? Vec3.ZERO : direction;
            if (push.lengthSqr() > 0.0001D) {
                push = push.normalize();
            } else {
                push = Vec3.ZERO;
            }

            for (int i = 0; i < count; i++) {
                // Offsets are centred on the block: a spread of 0.6 places particles within ±0.3
                // of the centre on each axis.
                double x = pos.getX() + 0.5D + (Math.random() - 0.5D) * spread;
                double y = pos.getY() + 0.5D + (Math.random() - 0.5D) * spread;
                double z = pos.getZ() + 0.5D + (Math.random() - 0.5D) * spread;
                // The placement direction points from the player to the block, so subtracting 30 %
                // of it pushes particles back toward the player. With direction (1,0,0) and speed
                // 0.1, vx falls between -0.08 and 0.02.
                double vx = (Math.random() - 0.5D) * speed - push.x * speed * 0.30D;
                // Vertical speed is always upward, from 0.006 to 0.006 plus 0.85 times speed.
                double vy = Math.random() * speed * 0.85D + 0.006D;
                double vz = (Math.random() - 0.5D) * speed - push.z * speed * 0.30D;
                // In mixed mode about 32 % of the particles are smoke.
                boolean smokeParticle = mode.equals("smoke") || (mode.equals("mixed") && Math.random() < 0.32D);

                if (smokeParticle) {
                    // Smoke is slowed to 35 % horizontally and 65 % vertically relative to the
                    // dust velocities.
                    client.level.addParticle(ParticleTypes.SMOKE, x, y, z, vx * 0.35D, vy * 0.65D, vz * 0.35D);
                } else {
                    client.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), x, y, z, vx, vy, vz);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * For each placement animation in turn: air at its position ends it without a write-back; a
     * real block reappearing in the animated state is hidden again; a finished animation or a
     * removed display ends it with a write-back; otherwise the lighting is resampled and the
     * animation advances.
     */
    private static void tickAnimations(Minecraft client) {
        Iterator<Map.Entry<BlockPos, BlockAnimation>> iterator = animations.entrySet().iterator();

        while (iterator.hasNext()) {
            BlockAnimation animation = iterator.next().getValue();
            BlockState actual = client.level.getBlockState(animation.pos);

            // Air means the block is gone, so there is nothing to write back and only the display
            // is dropped.
            if (actual.isAir()) {
                animation.display.discard();
                iterator.remove();
                continue;
            }

            if (!animation.realBlockRestored) {
                if (animation.usesBarrier) {
                    if (!isInvisibleCollision(actual)) {
                        // The block is hidden again only when the level shows exactly the animated
                        // state; any other visible state is left alone.
                        if (actual.equals(animation.state)) {
                            hideRealBlockWithBarrier(client, animation.pos);
                        }
                    }
                } else if (animation.usesNoCollisionHide) {
                    if (!isInvisibleNoCollision(actual)) {
                        if (actual.equals(animation.state)) {
                            hideRealBlockWithoutCollision(client, animation.pos);
                        }
                    }
                }
            }

            // A display removed from outside also ends the animation. Setting realBlockRestored
            // afterwards stops clearAnimations from writing the block back a second time.
            if (animation.isFinished() || animation.display.isRemoved()) {
                animation.display.discard();
                if (!animation.realBlockRestored && (animation.usesBarrier || animation.usesNoCollisionHide)) {
                    restoreRealBlock(client, animation);
                    animation.realBlockRestored = true;
                }
                iterator.remove();
                continue;
            }

            // Light is resampled every tick so the display follows light changes around it while
            // it moves.
            applyAdaptiveDisplayLighting(client, animation.display, animation.pos);
            animation.update();
        }
    }

    /**
     * Writes the barrier state locally with UPDATE_CLIENTS and UPDATE_KNOWN_SHAPE; the latter asks
     * the level not to recompute neighbour shapes around the temporary state.
     */
    private static void hideRealBlockWithBarrier(Minecraft client, BlockPos pos) {
        if (client == null || client.level == null || INVISIBLE_COLLISION_STATE == null) {
            return;
        }

        try {
            // The flag is raised just before setBlock and cleared in finally, so a failing write
            // cannot leave it stuck on and silence onClientBlockSet.
            internalBlockUpdate = true;
            client.level.setBlock(pos, INVISIBLE_COLLISION_STATE, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        } catch (Throwable ignored) {
        } finally {
            internalBlockUpdate = false;
        }
    }

    private static void hideRealBlockWithoutCollision(Minecraft client, BlockPos pos) {
        if (client == null || client.level == null || INVISIBLE_NO_COLLISION_STATE == null) {
            return;
        }

        // Structure Void has no collision on the client.
        try {
            internalBlockUpdate = true;
            client.level.setBlock(pos, INVISIBLE_NO_COLLISION_STATE, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        } catch (Throwable ignored) {
        } finally {
            internalBlockUpdate = false;
        }
    }

    /**
     * Writes the animation's stored state back only if the position still holds the hide state
     * that this animation used. If something else has replaced it since, that newer state is kept.
     */
    private static void restoreRealBlock(Minecraft client, BlockAnimation animation) {
        if (client == null || client.level == null || animation == null) {
            return;
        }

        try {
            BlockState current = client.level.getBlockState(animation.pos);
            // A barrier animation restores only over a barrier, and a structure void animation
            // only over a structure void.
            boolean restore = (animation.usesBarrier && isInvisibleCollision(current))
                    || (animation.usesNoCollisionHide && isInvisibleNoCollision(current));

            if (restore) {
                internalBlockUpdate = true;
                client.level.setBlock(animation.pos, animation.state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        } catch (Throwable ignored) {
        } finally {
            internalBlockUpdate = false;
        }
    }

    /**
     * Entity-added hook. It animates only armor stands within 10 blocks of the player, and only
     * when the mod, its fun options and armor stand placement are all enabled.
     */
    public static void onClientEntityAdded(Entity entity) {
        Minecraft client = Minecraft.getInstance();

        if (!FreshBlocksConfig.INSTANCE.enabled || !FreshBlocksFunConfig.INSTANCE.enabled || !FreshBlocksFunConfig.INSTANCE.armorStandPlacementEnabled) {
            return;
        }
        if (client == null || client.level == null || client.player == null || entity == null) {
            return;
        }

        // Skip our own fake Display entities. They are not the original entity we are trying to animate.
        if (entity instanceof Display) {
            return;
        }

        if (!(entity instanceof ArmorStand)) {
            return;
        }

        // The client entity-added event does not give us the player/source reference that triggered the spawn.
        // Keep the scope narrow: only nearby entities are eligible for this cosmetic effect.
        if (client.player.distanceToSqr(entity) > 100.0D) {
            return;
        }

        startArmorStandPlacementAnimation(client, entity);
    }

    /**
     * Plays the armor stand item as a display raised 0.85 blocks above the stand's feet, starting
     * from the computed offset and turned to the player's yaw.
     */
    private static void startArmorStandPlacementAnimation(Minecraft client, Entity source) {
        Vec3 viewOffset = getArmorStandViewDirectionOffset(client, source);
        startItemDisplayPlacementAnimation(client, source, new ItemStack(Items.ARMOR_STAND), 0.85D, viewOffset, getPlayerYawRadians(client));
    }

    /**
     * Picks the start offset in this order: the reversed player look direction times strength plus
     * uplift; else the last clicked face if it was under 650 ms ago; else the reversed direction
     * from the player's eye to the entity; else uplift alone. Example: strength 0.5, uplift 0.2
     * and a look of (0,0,-1) give (0,0.7? no) — a look of (0,0,-1) scaled by -0.5 gives (0,0,0.5),
     * and uplift makes it (0,0.2,0.5).
     */
    private static Vec3 getArmorStandViewDirectionOffset(Minecraft client, Entity source) {
        if (!FreshBlocksFunConfig.INSTANCE.directionalEntityPlacementAnimationEnabled) {
            return Vec3.ZERO;
        }

        double strength = FreshBlocksFunConfig.INSTANCE.entityPlacementDirectionStrength;
        double upLift = FreshBlocksFunConfig.INSTANCE.armorStandPlacementUpLift;

        try {
            if (FreshBlocksFunConfig.INSTANCE.armorStandPlacementUsePlayerViewDirection && client != null && client.player != null) {
                Vec3 look = client.player.getViewVector(1.0F);
                if (look != null && look.lengthSqr() > 0.0001D) {
                    Vec3 fromPlayerSide = look.normalize().scale(-strength);
                    return new Vec3(fromPlayerSide.x, fromPlayerSide.y + upLift, fromPlayerSide.z);
                }
            }
        } catch (Throwable ignored) {
        }

        long now = System.currentTimeMillis();
        // The stored face offset already includes the strength, and uplift is added on top; for
        // example a top-face click with strength 0.6 and uplift 0.2 gives (0,0.8,0).
        if (now - lastPlacementDirectionTime <= 650L && lastPlacementDirectionOffset != null) {
            return lastPlacementDirectionOffset.add(0.0D, upLift, 0.0D);
        }

        try {
            if (client != null && client.player != null && source != null) {
                // The reversed, normalised eye-to-entity vector starts the item on the player's
                // side of the stand.
                Vec3 fromPlayer = source.position().subtract(client.player.getEyePosition());
                if (fromPlayer.lengthSqr() > 0.0001D) {
                    return fromPlayer.normalize().scale(-strength).add(0.0D, upLift, 0.0D);
                }
            }
        } catch (Throwable ignored) {
        }

        return new Vec3(0.0D, upLift, 0.0D);
    }

    /**
     * Converts the player's yaw in degrees to radians, and returns 0 when there is no player or
     * the call throws.
     */
    private static float getPlayerYawRadians(Minecraft client) {
        try {
            if (client == null || client.player == null) {
                return 0.0F;
            }
            // Minecraft yaw is clockwise from south, so it is negated here.
            return (float) Math.toRadians(-client.player.getYRot());
        } catch (Throwable ignored) {
            return 0.0F;
        }
    }

    /**
     * Builds an item display showing the given stack, with a view range of at least 16 blocks or
     * the render distance in blocks. It is placed at the base position plus the start offset, and
     * the base and the offset are handed separately to ItemDisplayPlacementAnimation together with
     * the configured duration and hide option.
     */
    private static void startItemDisplayPlacementAnimation(Minecraft client, Entity source, ItemStack stack, double yOffset, Vec3 startOffset, float yawRadians) {
        try {
            Display.ItemDisplay display = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, client.level);
            display.setId(nextFakeEntityId--);
            display.setUUID(UUID.randomUUID());
            display.setNoGravity(true);
            display.setItemStack(stack);
            display.setViewRange(Math.max(16.0F, FreshBlocksConfig.INSTANCE.renderDistanceChunks * 16.0F));

            Vec3 basePosition = new Vec3(source.getX(), source.getY() + yOffset, source.getZ());
            Vec3 safeOffset = startOffset == null ? Vec3.ZERO : startOffset;
            display.setPos(basePosition.x + safeOffset.x, basePosition.y + safeOffset.y, basePosition.z + safeOffset.z);
            // Light is sampled at the source entity's block, not at the offset start point.
            applyAdaptiveDisplayLighting(client, display, source.blockPosition());
            client.level.addEntity(display);

            itemDisplayPlacementAnimations.put(display.getUUID(), new ItemDisplayPlacementAnimation(
                    display,
                    source,
                    basePosition,
                    safeOffset,
                    yawRadians,
                    FreshBlocksFunConfig.INSTANCE.entityPlacementDurationMs,
                    FreshBlocksFunConfig.INSTANCE.hideRealEntityDuringPlacementAnimation
            ));
        } catch (Throwable ignored) {
            // Slight placement polish must never be allowed to break world rendering.
        }
    }

    /**
     * Crack-progress hook. Stages 0..9 are handled, and any other value, such as -1 when breaking
     * stops, clears the shake at that position. The "off" mode or a null mode also clears it.
     * "experimental_display" runs a display shake throttled to 280 ms per repeated stage, and
     * every other mode emits particles throttled to 120 ms.
     */
    public static void onDestroyBlockProgress(ClientLevel level, BlockPos pos, int progress) {
        Minecraft client = Minecraft.getInstance();

        if (!FreshBlocksConfig.INSTANCE.enabled || !FreshBlocksConfig.INSTANCE.breakShakeEnabled) {
            return;
        }

        if (client.player == null || level == null || pos == null) {
            return;
        }

        BlockPos immutablePos = pos.immutable();

        if (progress < 0 || progress > 9) {
            clearBreakShakeFor(immutablePos);
            return;
        }

        String breakMode = FreshBlocksConfig.INSTANCE.breakAnimationMode;
        if (breakMode == null || breakMode.equals("off")) {
            clearBreakShakeFor(immutablePos);
            return;
        }

        // Only one breaking block should shake at a time.
        // If the player switches target block, the previous target stops immediately.
        clearOtherBreakShakeAnimations(immutablePos);
        // Other shakes are cleared before this position becomes the active one, so the tick pass
        // never sees two shaking targets.
        activeBreakShakePos = immutablePos;

        // Reads the level at the original argument, which has the same coordinates as
        // immutablePos.
        BlockState state = level.getBlockState(pos);
        if (state == null || state.isAir() || BlockAnimationResolver.shouldSkipMod(state)) {
            clearBreakShakeFor(immutablePos);
            return;
        }

        if (!isWithinAnimationDistance(client, immutablePos)) {
            clearBreakShakeFor(immutablePos);
            return;
        }

        Integer lastStage = lastBreakStages.get(immutablePos);
        long now = System.currentTimeMillis();
        long lastImpulse = lastBreakImpulseTimes.getOrDefault(immutablePos, 0L);

        if ("experimental_display".equals(breakMode)) {
            // The same stage within 280 ms is ignored, but a new stage always passes: stage 3 at
            // t=0, stage 3 again at t=200 is dropped, and stage 4 at t=250 is accepted.
            if (lastStage != null && lastStage == progress && now - lastImpulse < 280L) {
                return;
            }

            lastBreakStages.put(immutablePos, progress);
            lastBreakImpulseTimes.put(immutablePos, now);
            // If a BREAK_SHAKE already exists at this position it is refreshed rather than
            // rebuilt.
            startOrRefreshInteraction(client, immutablePos, state, InteractionAnimationType.BREAK_SHAKE);
            return;
        }

        // Safe mode: real-block particle shake. No Display Block is used here.
        if (lastStage != null && lastStage == progress && now - lastImpulse < 120L) {
            return;
        }

        lastBreakStages.put(immutablePos, progress);
        lastBreakImpulseTimes.put(immutablePos, now);

        spawnBreakingParticles(client, immutablePos, state, progress);
    }

    /**
     * Picks the block face that most directly faces the player's eye, using the largest absolute
     * component of the block-to-eye vector; ties prefer x, then y. Particles start 0.515 from the
     * centre, just outside the 0.5 surface of that face.
     */
    private static void spawnBreakingParticles(Minecraft client, BlockPos pos, BlockState state, int progress) {
        // Safe mode: no Display Block and no block edits.
        // Client-side block dust with the real block state makes the damaged block jitter visually.
        if (client == null || client.level == null || client.player == null || state == null || state.isAir()) {
            return;
        }

        try {
            Vec3 center = centerOf(pos);
            Vec3 eye = client.player.getEyePosition();
            Vec3 fromBlockToEye = eye.subtract(center);

            double ax = Math.abs(fromBlockToEye.x);
            double ay = Math.abs(fromBlockToEye.y);
            double az = Math.abs(fromBlockToEye.z);

            double nx = 0.0D;
            double ny = 0.0D;
            double nz = 0.0D;

            if (ax >= ay && ax >= az) {
                nx = fromBlockToEye.x >= 0.0D ? 1.0D : -1.0D;
            } else if (ay >= ax && ay >= az) {
                ny = fromBlockToEye.y >= 0.0D ? 1.0D : -1.0D;
            } else {
                nz = fromBlockToEye.z >= 0.0D ? 1.0D : -1.0D;
            }

            // Progress 0 gives 4 particles, progress 5 gives 6, and progress 9 gives 8.
            int count = 4 + Math.min(5, progress / 2);
            BlockParticleOption particle = new BlockParticleOption(ParticleTypes.BLOCK, state);

            for (int i = 0; i < count; i++) {
                // Each particle is scattered up to ±0.36 within the plane of the chosen face.
                double spreadA = (Math.random() - 0.5D) * 0.72D;
                double spreadB = (Math.random() - 0.5D) * 0.72D;

                double x = center.x + nx * 0.515D;
                double y = center.y + ny * 0.515D;
                double z = center.z + nz * 0.515D;

                if (nx != 0.0D) {
                    y += spreadA;
                    z += spreadB;
                } else if (ny != 0.0D) {
                    x += spreadA;
                    z += spreadB;
                } else {
                    x += spreadA;
                    y += spreadB;
                }

                // Particles move outward along the face normal at 0.035 to 0.08, with slight
                // sideways jitter and an extra upward drift of 0.018 to 0.053.
                double speed = 0.035D + Math.random() * 0.045D;
                double vx = nx * speed + (Math.random() - 0.5D) * 0.030D;
                double vy = ny * speed + 0.018D + Math.random() * 0.035D;
                double vz = nz * speed + (Math.random() - 0.5D) * 0.030D;

                client.level.addParticle(particle, x, y, z, vx, vy, vz);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * For each interaction, in order: a break shake that was superseded or has gone stale ends;
     * air ends any type; a jukebox without a record ends its pulse; out-of-range positions end;
     * otherwise the display takes the current state and light, and ends if finished, stale or
     * removed, or else advances. Every path that ends a break shake also drops its stage and
     * impulse entries and clears the active position.
     */
    private static void tickInteractionAnimations(Minecraft client) {
        Iterator<Map.Entry<BlockPos, InteractionBlockAnimation>> iterator = interactionAnimations.entrySet().iterator();

        while (iterator.hasNext()) {
            InteractionBlockAnimation animation = iterator.next().getValue();

            if (animation.type == InteractionAnimationType.BREAK_SHAKE && shouldRemoveBreakShake(animation.pos)) {
                animation.display.discard();
                lastBreakStages.remove(animation.pos);
                lastBreakImpulseTimes.remove(animation.pos);
                if (animation.pos.equals(activeBreakShakePos)) {
                    activeBreakShakePos = null;
                }
                iterator.remove();
                continue;
            }

            BlockState actual = client.level.getBlockState(animation.pos);
            if (actual == null || actual.isAir()) {
                animation.display.discard();
                if (animation.type == InteractionAnimationType.BREAK_SHAKE) {
                    lastBreakStages.remove(animation.pos);
                    lastBreakImpulseTimes.remove(animation.pos);
                    if (animation.pos.equals(activeBreakShakePos)) {
                        activeBreakShakePos = null;
                    }
                }
                iterator.remove();
                continue;
            }

            if (animation.type == InteractionAnimationType.JUKEBOX_PULSE && !isPlayingJukebox(actual)) {
                animation.display.discard();
                iterator.remove();
                continue;
            }

            if (!isWithinAnimationDistance(client, animation.pos)) {
                animation.display.discard();
                iterator.remove();
                continue;
            }

            // The display is refreshed with the level's current state, so it follows property
            // changes such as a new note.
            animation.refresh(actual);
            applyAdaptiveDisplayLighting(client, animation.display, animation.pos);

            if (animation.isFinished() || animation.isStale() || animation.display.isRemoved()) {
                animation.display.discard();
                if (animation.type == InteractionAnimationType.BREAK_SHAKE) {
                    lastBreakStages.remove(animation.pos);
                    lastBreakImpulseTimes.remove(animation.pos);
                    if (animation.pos.equals(activeBreakShakePos)) {
                        activeBreakShakePos = null;
                    }
                }
                iterator.remove();
                continue;
            }

            animation.update();
        }
    }

    /**
     * For each animation that has ended, finish() runs once before its entry is dropped.
     */
    private static void tickItemDisplayPlacementAnimations() {
        Iterator<Map.Entry<UUID, ItemDisplayPlacementAnimation>> iterator = itemDisplayPlacementAnimations.entrySet().iterator();

        while (iterator.hasNext()) {
            ItemDisplayPlacementAnimation animation = iterator.next().getValue();

            if (animation.isFinished()) {
                animation.finish();
                iterator.remove();
                continue;
            }

            animation.update();
        }
    }

    /**
     * True only when a note block changes to a different note block state, which means one of its
     * properties changed. It is gated by the fun config flags.
     */
    private static boolean shouldPulseNoteBlock(BlockState oldState, BlockState newState) {
        if (!FreshBlocksFunConfig.INSTANCE.enabled || !FreshBlocksFunConfig.INSTANCE.noteBlockPulseEnabled) {
            return false;
        }

        if (oldState == null || newState == null || oldState.equals(newState)) {
            return false;
        }

        try {
            return oldState.is(Blocks.NOTE_BLOCK) && newState.is(Blocks.NOTE_BLOCK);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reacts only on the first tick of a use-key press aimed at a block. Every such press records
     * the clicked face for armor stand directions, even when the block is not a note block.
     */
    private static void detectNoteBlockUse(Minecraft client) {
        if (!FreshBlocksFunConfig.INSTANCE.enabled || !FreshBlocksFunConfig.INSTANCE.noteBlockPulseEnabled
                || client == null || client.level == null || client.player == null || client.options == null || client.options.keyUse == null) {
            wasUseKeyDown = false;
            return;
        }

        boolean useDown;
        try {
            useDown = client.options.keyUse.isDown();
        } catch (Throwable ignored) {
            wasUseKeyDown = false;
            return;
        }

        // Prevent hold-to-spam. We only react at the first tick after the use key is newly pressed.
        if (!useDown) {
            wasUseKeyDown = false;
            return;
        }
        if (wasUseKeyDown) {
            return;
        }
        wasUseKeyDown = true;

        try {
            HitResult hit = client.hitResult;
            if (hit == null || hit.getType() != HitResult.Type.BLOCK) {
                return;
            }

            BlockHitResult blockHit = (BlockHitResult) hit;
            rememberPlacementDirection(blockHit);
            BlockPos pos = blockHit.getBlockPos();
            BlockState state = client.level.getBlockState(pos);

            if (state == null || !state.is(Blocks.NOTE_BLOCK)) {
                return;
            }

            long now = System.currentTimeMillis();
            BlockPos immutablePos = pos.immutable();
            // The cooldown applies only to the same block; clicking a different note block pulses
            // at once.
            if (lastNoteBlockClickPulsePos != null
                    && lastNoteBlockClickPulsePos.equals(immutablePos)
                    && now - lastNoteBlockClickPulseTime < FreshBlocksFunConfig.INSTANCE.noteBlockClickCooldownMs) {
                return;
            }

            // The cooldown is recorded before the distance check, so a click out of range still
            // starts it.
            lastNoteBlockClickPulsePos = immutablePos;
            lastNoteBlockClickPulseTime = now;

            if (!isWithinAnimationDistance(client, immutablePos)) {
                return;
            }

            startOrRefreshInteraction(client, immutablePos, state, InteractionAnimationType.NOTE_BLOCK_PULSE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Treats any open screen whose class name contains "anvil", in any case, as anvil work. The
     * nearest anvil then pulses on the first tick the screen is open, and again each time the
     * configured cooldown passes while it stays open.
     */
    private static void detectAnvilWork(Minecraft client) {
        if (!FreshBlocksConfig.INSTANCE.anvilPressEnabled || client == null || client.level == null || client.player == null) {
            wasAnvilScreenOpen = false;
            return;
        }

        boolean anvilScreenOpen = false;
        try {
            anvilScreenOpen = client.screen != null && client.screen.getClass().getName().toLowerCase().contains("anvil");
        } catch (Throwable ignored) {
            anvilScreenOpen = false;
        }

        if (!anvilScreenOpen) {
            wasAnvilScreenOpen = false;
            return;
        }

        long now = System.currentTimeMillis();
        if (wasAnvilScreenOpen && now - lastAnvilPressTime < FreshBlocksConfig.INSTANCE.anvilPressCooldownMs) {
            return;
        }

        // Searches 6 blocks horizontally and 3 vertically, which is 13 × 7 × 13 = 1183 block
        // lookups.
        BlockPos anvilPos = findNearestAnvil(client, 6);
        if (anvilPos == null) {
            wasAnvilScreenOpen = true;
            return;
        }

        BlockState state = client.level.getBlockState(anvilPos);
        if (state == null || !isAnvilState(state) || !isWithinAnimationDistance(client, anvilPos)) {
            return;
        }

        lastAnvilPressTime = now;
        wasAnvilScreenOpen = true;
        startOrRefreshInteraction(client, anvilPos.immutable(), state, InteractionAnimationType.ANVIL_PRESS);
    }

    /**
     * Returns the anvil closest to the player's block position, or null. Because the comparison is
     * strict, ties keep the first anvil found in x, y, z loop order.
     */
    private static BlockPos findNearestAnvil(Minecraft client, int radius) {
        BlockPos center = client.player.blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = client.level.getBlockState(pos);
                    if (!isAnvilState(state)) {
                        continue;
                    }
                    double distance = center.distSqr(pos);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = pos.immutable();
                    }
                }
            }
        }

        return best;
    }

    private static boolean isAnvilState(BlockState state) {
        try {
            return state != null && (state.is(Blocks.ANVIL) || state.is(Blocks.CHIPPED_ANVIL) || state.is(Blocks.DAMAGED_ANVIL));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Stores the clicked face's unit step times the strength; clicking the top face with strength
     * 0.6 stores (0,0.6,0) and stamps the current time.
     */
    private static void rememberPlacementDirection(BlockHitResult blockHit) {
        if (blockHit == null || !FreshBlocksFunConfig.INSTANCE.directionalEntityPlacementAnimationEnabled) {
            return;
        }

        try {
            Direction direction = blockHit.getDirection();
            if (direction == null) {
                return;
            }

            double strength = FreshBlocksFunConfig.INSTANCE.entityPlacementDirectionStrength;
            lastPlacementDirectionOffset = new Vec3(direction.getStepX() * strength, direction.getStepY() * strength, direction.getStepZ() * strength);
            lastPlacementDirectionTime = System.currentTimeMillis();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Detects a landing on a slime block as the tick where the player was airborne last tick, is
     * on the ground now, and was falling faster than 0.18 blocks per tick on the previous tick.
     */
    private static void detectSlimeLanding(Minecraft client) {
        if (!FreshBlocksConfig.INSTANCE.slimeBounceEnabled) {
            return;
        }

        if (client.player == null || client.level == null) {
            return;
        }

        boolean onGround = client.player.onGround();
        double velocityY = client.player.getDeltaMovement().y;

        if (!wasPlayerOnGround && onGround && previousPlayerVelocityY < -0.18D) {
            // Sampling 0.08 below the feet selects the block the player is standing on.
            BlockPos below = BlockPos.containing(client.player.getX(), client.player.getY() - 0.08D, client.player.getZ());
            BlockState state = client.level.getBlockState(below);

            if (state != null && state.is(Blocks.SLIME_BLOCK)) {
                startOrRefreshInteraction(client, below.immutable(), state, InteractionAnimationType.SLIME_BOUNCE);
            }
        }

        wasPlayerOnGround = onGround;
        previousPlayerVelocityY = velocityY;
    }

    /**
     * At most every 400 ms, starts or refreshes a pulse on each jukebox holding a record within
     * the configured horizontal radius and ±3 vertically. A radius of 8 reads 17 × 7 × 17 = 2023
     * states. Pulses out of range are dropped later by tickInteractionAnimations.
     */
    private static void scanJukeboxes(Minecraft client) {
        if (!FreshBlocksConfig.INSTANCE.jukeboxPulseEnabled) {
            return;
        }

        if (client.player == null || client.level == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastJukeboxScanTime < 400L) {
            return;
        }
        lastJukeboxScanTime = now;

        // A periodic client-side scan lets us pause the pulse when the record is taken.
        int radius = FreshBlocksConfig.INSTANCE.jukeboxScanRadius;
        BlockPos center = client.player.blockPosition();

        for (int x = -radius; x <= radius; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = client.level.getBlockState(pos);

                    if (!isPlayingJukebox(state)) {
                        continue;
                    }

                    startOrRefreshInteraction(client, pos.immutable(), state, InteractionAnimationType.JUKEBOX_PULSE);
                }
            }
        }
    }

    /**
     * True only for a jukebox whose HAS_RECORD property is true; any error reads as false.
     */
    private static boolean isPlayingJukebox(BlockState state) {
        try {
            return state != null
                    && state.is(Blocks.JUKEBOX)
                    && state.hasProperty(JukeboxBlock.HAS_RECORD)
                    && Boolean.TRUE.equals(state.getValue(JukeboxBlock.HAS_RECORD));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * At most every 520 ms, emits smoke for each lit furnace-like block within the configured
     * radius, ±4 vertically and within animation distance. A radius of 5 reads 11 × 9 × 11 = 1089
     * states.
     */
    private static void scanFurnaceSmoke(Minecraft client) {
        if (!FreshBlocksConfig.INSTANCE.furnaceSmokeEnabled) {
            return;
        }

        if (client.player == null || client.level == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastFurnaceSmokeScanTime < 520L) {
            return;
        }
        lastFurnaceSmokeScanTime = now;

        int radius = FreshBlocksConfig.INSTANCE.furnaceSmokeScanRadius;
        BlockPos center = client.player.blockPosition();

        for (int x = -radius; x <= radius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = client.level.getBlockState(pos);

                    if (!isLitFurnaceLike(state) || !isWithinAnimationDistance(client, pos)) {
                        continue;
                    }

                    // Particle-only visual effect. Server/client behavior is not changed.
                    spawnFurnaceSmoke(client, pos, state);
                }
            }
        }
    }

    /**
     * Accepts any AbstractFurnaceBlock subclass whose LIT property is true.
     */
    private static boolean isLitFurnaceLike(BlockState state) {
        try {
            return state != null
                    && state.getBlock() instanceof AbstractFurnaceBlock
                    && state.hasProperty(AbstractFurnaceBlock.LIT)
                    && Boolean.TRUE.equals(state.getValue(AbstractFurnaceBlock.LIT));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Smoke is placed 0.525 out from the centre on the facing side, at height 0.76 to 0.805.
     * Facing falls back to north when the state has no FACING property.
     */
    private static void spawnFurnaceSmoke(Minecraft client, BlockPos pos, BlockState state) {
        try {
            Direction facing = Direction.NORTH;
            if (state.hasProperty(AbstractFurnaceBlock.FACING)) {
                facing = state.getValue(AbstractFurnaceBlock.FACING);
            }

            // Density is clamped to 1..3, and each attempt emits only with probability 0.38, so a
            // density of 3 averages about 1.14 particles per scan.
            int density = Math.max(1, Math.min(3, FreshBlocksConfig.INSTANCE.furnaceSmokeDensity));
            for (int i = 0; i < density; i++) {
                if (Math.random() > 0.38D) {
                    continue;
                }

                double sideJitter = (Math.random() - 0.5D) * 0.105D;
                double upJitter = Math.random() * 0.045D;

                // Slightly in front of the real lit face so smoke is visible without clipping through the furnace too much.
                double forward = 0.525D;
                double x = pos.getX() + 0.5D + facing.getStepX() * forward;
                double y = pos.getY() + 0.76D + upJitter;
                double z = pos.getZ() + 0.5D + facing.getStepZ() * forward;

                // Jitter runs along the face: a furnace facing along X spreads on z, and one
                // facing along Z spreads on x.
                if (facing.getAxis() == Direction.Axis.X) {
                    z += sideJitter;
                } else {
                    x += sideJitter;
                }

                double vx = (facing.getStepX() * 0.004D) + (Math.random() - 0.5D) * 0.006D;
                double vy = 0.014D + Math.random() * 0.010D;
                double vz = (facing.getStepZ() * 0.004D) + (Math.random() - 0.5D) * 0.006D;

                // About 20 % of the puffs are slowed campfire smoke; the rest are plain smoke.
                if (Math.random() < 0.20D) {
                    client.level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z, vx * 0.55D, vy * 0.75D, vz * 0.55D);
                } else {
                    client.level.addParticle(ParticleTypes.SMOKE, x, y, z, vx, vy, vz);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The same type at the same position reuses the entry through refresh. A different type
     * discards the old display, and put replaces its entry with a fresh display built at the block
     * corner, so for example a break shake replaces a jukebox pulse.
     */
    private static void startOrRefreshInteraction(Minecraft client, BlockPos pos, BlockState state, InteractionAnimationType type) {
        InteractionBlockAnimation active = interactionAnimations.get(pos);

        if (active != null && active.type == type) {
            active.refresh(state);
            return;
        }

        if (active != null) {
            active.display.discard();
        }

        Display.BlockDisplay display = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, client.level);
        display.setId(nextFakeEntityId--);
        display.setUUID(UUID.randomUUID());
        display.setNoGravity(true);
        display.setBlockState(state);
        display.setPos(pos.getX(), pos.getY(), pos.getZ());
        display.setViewRange(Math.max(16.0F, FreshBlocksConfig.INSTANCE.renderDistanceChunks * 16.0F));
        applyAdaptiveDisplayLighting(client, display, pos);
        client.level.addEntity(display);

        interactionAnimations.put(pos, new InteractionBlockAnimation(pos, state, display, type));
    }

    /**
     * Removes the interaction only if its type matches, but for BREAK_SHAKE it clears the stage,
     * impulse and active-position bookkeeping even when no entry existed.
     */
    private static void removeInteraction(BlockPos pos, InteractionAnimationType type) {
        if (pos == null) {
            return;
        }

        InteractionBlockAnimation active = interactionAnimations.get(pos);
        if (active != null && active.type == type) {
            active.display.discard();
            interactionAnimations.remove(pos);
        }

        if (type == InteractionAnimationType.BREAK_SHAKE) {
            lastBreakStages.remove(pos);
            lastBreakImpulseTimes.remove(pos);
            if (pos.equals(activeBreakShakePos)) {
                activeBreakShakePos = null;
            }
        }
    }

    private static void clearBreakShakeFor(BlockPos pos) {
        removeInteraction(pos, InteractionAnimationType.BREAK_SHAKE);
    }

    /**
     * Removes every break shake except the one at keepPos, along with its stage and impulse
     * entries; activeBreakShakePos is left for the caller to set.
     */
    private static void clearOtherBreakShakeAnimations(BlockPos keepPos) {
        Iterator<Map.Entry<BlockPos, InteractionBlockAnimation>> iterator = interactionAnimations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, InteractionBlockAnimation> entry = iterator.next();
            InteractionBlockAnimation animation = entry.getValue();
            if (animation.type != InteractionAnimationType.BREAK_SHAKE) {
                continue;
            }

            if (entry.getKey().equals(keepPos)) {
                continue;
            }

            animation.display.discard();
            lastBreakStages.remove(entry.getKey());
            lastBreakImpulseTimes.remove(entry.getKey());
            iterator.remove();
        }
    }

    /**
     * True when the position is null, when another position is the active shake, when no impulse
     * was recorded, or when the last impulse is over 900 ms old. For example, an impulse at t=1000
     * is removed at t=1950, because 950 is greater than 900.
     */
    private static boolean shouldRemoveBreakShake(BlockPos pos) {
        if (pos == null) {
            return true;
        }

        if (activeBreakShakePos != null && !pos.equals(activeBreakShakePos)) {
            return true;
        }

        Long lastImpulse = lastBreakImpulseTimes.get(pos);
        return lastImpulse == null || System.currentTimeMillis() - lastImpulse > BREAK_SHAKE_STALE_TARGET_TIMEOUT_MS;
    }

    /**
     * Sets the sampled brightness through the mixin accessor and turns the shadow off. Any failure
     * leaves the display with its default lighting.
     */
    private static void applyAdaptiveDisplayLighting(Minecraft client, Display display, BlockPos pos) {
        try {
            if (client == null || client.level == null || display == null || pos == null) {
                return;
            }

            Brightness brightness = sampleEnvironmentBrightness(client.level, pos);
            ((DisplayAccessor) display).freshBlocksAnimation$setBrightnessOverride(brightness);

            // Dark shadows make moving blocks look dirty underground. Let the block absorb the
            // environment light value instead of casting its own shadow.
            display.setShadowRadius(0.0F);
            display.setShadowStrength(0.0F);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Takes the brightest block light and the brightest sky light over the position and its six
     * neighbours, so a display inside a block that reads dark picks up an open side. For example,
     * a centre of (0,0) with an air block above at (12,15) gives Brightness(12,15).
     */
    private static Brightness sampleEnvironmentBrightness(ClientLevel level, BlockPos pos) {
        int blockLight = 0;
        int skyLight = 0;

        BlockPos[] samples = new BlockPos[] {
                pos,
                pos.above(),
                pos.below(),
                pos.north(),
                pos.south(),
                pos.east(),
                pos.west()
        };

        for (BlockPos sample : samples) {
            blockLight = Math.max(blockLight, safeBrightness(level, LightLayer.BLOCK, sample));
            skyLight = Math.max(skyLight, safeBrightness(level, LightLayer.SKY, sample));
        }

        return new Brightness(clampLight(blockLight), clampLight(skyLight));
    }

    private static int safeBrightness(ClientLevel level, LightLayer layer, BlockPos pos) {
        try {
            return level.getBrightness(layer, pos);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Clamps to the 0..15 range that Brightness accepts.
     */
    private static int clampLight(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 15) {
            return 15;
        }
        return value;
    }

    /**
     * Plays the block's place sound locally at its centre. The volume is pulled halfway toward 1,
     * so 0.8 becomes 0.9, and the pitch is lowered to 80 %.
     */
    private static void playPlacementSound(Minecraft client, BlockPos pos, BlockState state) {
        try {
            SoundType soundType = state.getSoundType();
            client.level.playLocalSound(
                    pos.getX() + 0.5D,
                    pos.getY() + 0.5D,
                    pos.getZ() + 0.5D,
                    soundType.getPlaceSound(),
                    SoundSource.BLOCKS,
                    (soundType.getVolume() + 1.0F) / 2.0F,
                    soundType.getPitch() * 0.8F,
                    false
            );
        } catch (Throwable ignored) {
            // Sound should never break the animation.
        }
    }

    /**
     * Compares by registry id string, so the check matches any state of that block.
     */
    private static boolean isInvisibleCollision(BlockState state) {
        return isBlockId(state, "minecraft:barrier");
    }

    private static boolean isInvisibleNoCollision(BlockState state) {
        return isBlockId(state, "minecraft:structure_void");
    }

    /**
     * Scans the whole block registry for the first block whose id string matches, and returns its
     * default state, or null if none matches or the scan throws.
     */
    private static BlockState getVanillaBlockStateById(String id) {
        if (id == null) {
            return null;
        }

        try {
            for (Block block : BuiltInRegistries.BLOCK) {
                String blockId = BuiltInRegistries.BLOCK.getKey(block).toString();
                if (id.equals(blockId)) {
                    return block.defaultBlockState();
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private static boolean isBlockId(BlockState state, String expectedId) {
        if (state == null || expectedId == null) {
            return false;
        }

        try {
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            return expectedId.equals(id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Vec3 centerOf(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }

    /**
     * Writes back every still-hidden block before discarding its display, then discards the
     * interaction displays, finishes the item displays, and resets all detector and break-shake
     * state so the next world starts fresh. Placement direction and entity hide entries are not
     * reset here.
     */
    private static void clearAnimations(Minecraft client) {
        for (BlockAnimation animation : animations.values()) {
            if (client != null && client.level != null && !animation.realBlockRestored && (animation.usesBarrier || animation.usesNoCollisionHide)) {
                restoreRealBlock(client, animation);
                animation.realBlockRestored = true;
            }
            animation.display.discard();
        }
        animations.clear();

        for (InteractionBlockAnimation animation : interactionAnimations.values()) {
            animation.display.discard();
        }
        interactionAnimations.clear();

        for (ItemDisplayPlacementAnimation animation : itemDisplayPlacementAnimations.values()) {
            animation.finish();
        }
        itemDisplayPlacementAnimations.clear();

        wasPlayerOnGround = false;
        previousPlayerVelocityY = 0.0D;
        lastJukeboxScanTime = 0L;
        lastFurnaceSmokeScanTime = 0L;
        wasUseKeyDown = false;
        lastNoteBlockClickPulseTime = 0L;
        lastNoteBlockClickPulsePos = null;
        lastAnvilPressTime = 0L;
        wasAnvilScreenOpen = false;
        lastBreakStages.clear();
        lastBreakImpulseTimes.clear();
        activeBreakShakePos = null;
    }

    /**
     * Returns the live map itself, not a copy, so callers see and can change the running placement
     * animations.
     */
    public static Map<BlockPos, BlockAnimation> getAnimations() {
        return animations;
    }
}
