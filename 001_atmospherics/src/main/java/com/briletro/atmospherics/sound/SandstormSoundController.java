/*
 * Plays client-side ambient storm sounds while it rains in dry biomes (desert, savanna and
 * badlands variants). Two entry points share static state: tick() is a per-frame fallback that
 * plays a start sound when the storm mode changes and then repeats a loop sound on a random
 * cooldown, and onWeatherSoundTick() is driven by the weather sound hook and plays a single base
 * sound. When the hook fires it records the game tick, and tick() stays silent for that tick. Both
 * paths scale volume and pitch by how enclosed or submerged the player is, and stay silent in deep
 * sealed caves.
 */
package com.briletro.atmospherics.sound;

import com.briletro.atmospherics.particle.SandstormWeatherTuning;
import com.briletro.atmospherics.util.VoxyCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SandstormSoundController {
   /**
    * Ceiling depth in blocks, counted from the player up to the heightmap top, at or beyond which
    * a cave counts as sealed and all storm sound stops.
    */
   private static final float DEEP_CAVE_SOUND_CUTOFF = 14.0F;
   /**
    * Final multiplier applied in play() to every computed volume.
    */
   private static final float STORM_VOLUME_SCALE = 0.6F;

   /**
    * Ticks left before tick() may play the next loop sound; reset() sets it back to zero.
    */
   private static int cooldownTicks = 0;
   /**
    * Mode whose start sound was last played; NONE after reset() forces a fresh start sound on the
    * next eligible tick.
    */
   private static StormMode currentMode = StormMode.NONE;
   /**
    * Game tick of the last hook-driven sound; the initial minimum value matches no real game time.
    */
   private static long lastWeatherHookTick = Long.MIN_VALUE;

   private SandstormSoundController() {
   }

   /**
    * Returns before the cooldown is decremented when the hook has already played this tick, so
    * only fallback ticks count down the cooldown.
    */
   public static void tick(Minecraft client) {
      if (client == null || client.isPaused()) {
         return;
      }

      if (!SandstormWeatherTuning.soundsEnabled()) {
         reset();
         return;
      }

      ClientLevel level = client.level;
      LocalPlayer player = client.player;
      if (level == null || player == null) {
         reset();
         return;
      }

      if (lastWeatherHookTick == level.getGameTime()) {
         // Weather sound hook already played this tick; fallback path stays a no-op.
         return;
      }

      // Rain level is clamped to 0..1, and anything at or below 0.001 counts as no storm.
      float intensity = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
      if (intensity <= 0.001F) {
         reset();
         return;
      }

      BlockPos playerPos = player.blockPosition();
      if (!isDryStormBiome(level, playerPos)) {
         reset();
         return;
      }

      RandomSource random = player.getRandom();
      BlockPos soundPos = pickSoundPos(level, playerPos, player.getY(), random);
      // The chosen column keeps its X and Z but is moved to its current surface height.
      int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, soundPos.getX(), soundPos.getZ());
      soundPos = new BlockPos(soundPos.getX(), surfaceY, soundPos.getZ());
      SoundOcclusion occlusion = resolveOcclusion(level, player, playerPos);
      if (occlusion.muted()) {
         reset();
         return;
      }

      // True only when the sound sits more than a block above the player and the player's own
      // column has cover above them, so the pitch is lowered as if the storm were overhead.
      boolean aboveListener = soundPos.getY() > player.getY() + 1.0D
              && level.getHeight(Heightmap.Types.MOTION_BLOCKING, playerPos.getX(), playerPos.getZ()) > Mth.floor(player.getY());

      boolean lightning = level.isThundering();
      StormMode desiredMode = lightning ? StormMode.THUNDER : StormMode.RAIN;

      // A mode change, including the first tick after reset(), plays the start sound and waits 24
      // (rain) or 28 (thunder) ticks before the first loop sound.
      if (desiredMode != currentMode) {
         currentMode = desiredMode;
         play(level, soundPos, getStartSound(currentMode), getStartVolume(currentMode, intensity) * occlusion.volumeMult(), getPitch(currentMode, aboveListener) * occlusion.pitchMult());
         cooldownTicks = startCooldown(currentMode);
         return;
      }

      if (cooldownTicks > 0) {
         cooldownTicks--;
         return;
      }

      play(level, soundPos, getLoopSound(currentMode), getLoopVolume(currentMode, intensity) * occlusion.volumeMult(), getPitch(currentMode, aboveListener) * occlusion.pitchMult());
      // Example for rain at intensity 1 with a roll of 20: 20 - 3 = 17 ticks until the next loop.
      cooldownTicks = nextCooldown(random, intensity, lightning);
   }

   /**
    * Unlike tick(), a missing player, a clear sky or a non-dry biome only skip this call and leave
    * the mode and cooldown untouched; only disabled sounds trigger reset().
    */
   public static void onWeatherSoundTick(ClientLevel level, BlockPos cameraBlockPos, BlockPos rainPos) {
      if (!SandstormWeatherTuning.soundsEnabled()) {
         reset();
         return;
      }

      if (level == null) {
         return;
      }

      Minecraft client = Minecraft.getInstance();
      LocalPlayer player = client == null ? null : client.player;
      if (player == null) {
         return;
      }

      float intensity = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
      if (intensity <= 0.001F || !isDryStormBiome(level, player.blockPosition())) {
         return;
      }

      int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, rainPos.getX(), rainPos.getZ());
      BlockPos soundPos = new BlockPos(rainPos.getX(), surfaceY, rainPos.getZ());
      SoundOcclusion occlusion = resolveOcclusion(level, player, player.blockPosition());
      if (occlusion.muted()) {
         return;
      }

      // Same test as in tick(), but measured from the camera block instead of the player's exact
      // Y.
      boolean aboveListener = soundPos.getY() > cameraBlockPos.getY() + 1
              && level.getHeight(Heightmap.Types.MOTION_BLOCKING, cameraBlockPos.getX(), cameraBlockPos.getZ()) > cameraBlockPos.getY();

      StormMode mode = level.isThundering() ? StormMode.THUNDER : StormMode.RAIN;
      play(level, soundPos, getBaseSound(mode), getBaseVolume(mode, intensity) * occlusion.volumeMult(), getPitch(mode, aboveListener) * occlusion.pitchMult());
      // Stored last, so tick() skips this game tick only after a sound has actually been played
      // here.
      lastWeatherHookTick = level.getGameTime();
   }

   private static boolean isDryStormBiome(ClientLevel level, BlockPos pos) {
      Holder<Biome> biome = level.getBiome(pos);
      return biome.is(Biomes.DESERT)
              || biome.is(Biomes.SAVANNA)
              || biome.is(Biomes.SAVANNA_PLATEAU)
              || biome.is(Biomes.WINDSWEPT_SAVANNA)
              || biome.is(Biomes.BADLANDS)
              || biome.is(Biomes.ERODED_BADLANDS)
              || biome.is(Biomes.WOODED_BADLANDS);
   }

   /**
    * Tries up to six random columns within 10 blocks on X and Z and returns the first one inside a
    * dry biome. Otherwise it keeps the candidate whose surface height is closest to the player's
    * Y, falling back to the player's own position if no candidate is strictly closer.
    */
   private static BlockPos pickSoundPos(ClientLevel level, BlockPos playerPos, double playerY, RandomSource random) {
      BlockPos best = playerPos;
      for (int i = 0; i < 6; i++) {
         int x = playerPos.getX() + random.nextIntBetweenInclusive(-10, 10);
         int z = playerPos.getZ() + random.nextIntBetweenInclusive(-10, 10);
         int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
         BlockPos candidate = new BlockPos(x, y, z);
         if (isDryStormBiome(level, candidate)) {
            return candidate;
         }

         if (Math.abs(y - playerY) < Math.abs(best.getY() - playerY)) {
            best = candidate;
         }
      }
      return best;
   }

   /**
    * Example: thunder at intensity 0.5 with a roll of 20 gives round(20 - 0.5 * 2) = 19 ticks; the
    * result is floored at 8 for thunder and 6 for rain.
    */
   private static int nextCooldown(RandomSource random, float intensity, boolean lightning) {
      int min = lightning ? 12 : 10;
      int max = lightning ? 26 : 22;

      int cooldown = random.nextIntBetweenInclusive(min, max);
      float scale = Mth.clamp(intensity, 0.0F, 1.0F);
      int adjusted = Math.round(cooldown - (scale * (lightning ? 2.0F : 3.0F)));
      return Math.max(lightning ? 8 : 6, adjusted);
   }

   /**
    * Example: a cave with the heightmap top 9 blocks above the player gives enclosure 0.5, volume
    * 0.71 and pitch 0.92; being in water then multiplies these by 0.45 and 0.82. Muting needs both
    * blocked sky and a ceiling of at least 14 blocks.
    */
   private static SoundOcclusion resolveOcclusion(ClientLevel level, LocalPlayer player, BlockPos playerPos) {
      // The sky must be hidden at both the player's feet block and the block above it for the
      // player to count as in a cave.
      boolean inCave = !VoxyCompat.isSkyVisible(level, playerPos) && !VoxyCompat.isSkyVisible(level, playerPos.above());
      int roofY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, playerPos.getX(), playerPos.getZ());
      float ceilingDepth = Math.max(0.0F, roofY - playerPos.getY());
      float enclosure = inCave ? Mth.clamp(ceilingDepth / 18.0F, 0.0F, 1.0F) : 0.0F;

      boolean submerged = player.isUnderWater() || level.getFluidState(playerPos).is(FluidTags.WATER);
      boolean deepSealedCave = inCave && ceilingDepth >= DEEP_CAVE_SOUND_CUTOFF;

      float volumeMult = Mth.lerp(enclosure, 1.0F, 0.42F);
      float pitchMult = Mth.lerp(enclosure, 1.0F, 0.84F);

      if (submerged) {
         volumeMult *= 0.45F;
         pitchMult *= 0.82F;
      }

      return new SoundOcclusion(volumeMult, pitchMult, deepSealedCave);
   }

   /**
    * Sounds are centred on the block's X/Z at its base Y and are not delayed.
    */
   private static void play(ClientLevel level, BlockPos pos, SoundEvent event, float volume, float pitch) {
      level.playLocalSound(
              pos.getX() + 0.5D,
              pos.getY(),
              pos.getZ() + 0.5D,
              event,
              SoundSource.WEATHER,
              volume * STORM_VOLUME_SCALE,
              pitch,
              false
      );
   }

   private static SoundEvent getStartSound(StormMode mode) {
      return mode == StormMode.THUNDER ? AtmosphericsSounds.WEATHER_DESERT_THUNDER_START : AtmosphericsSounds.WEATHER_DESERT_RAIN_START;
   }

   private static SoundEvent getLoopSound(StormMode mode) {
      return mode == StormMode.THUNDER ? AtmosphericsSounds.WEATHER_DESERT_THUNDER_LOOP : AtmosphericsSounds.WEATHER_DESERT_RAIN_LOOP;
   }

   private static SoundEvent getBaseSound(StormMode mode) {
      return mode == StormMode.THUNDER ? AtmosphericsSounds.WEATHER_DESERT_THUNDER : AtmosphericsSounds.WEATHER_DESERT_RAIN;
   }

   /**
    * Intensity is floored at 0.35 so weak storms stay audible; for example, the rain start sound
    * at intensity 0.2 gives 0.20 * 0.35 = 0.07 before the scaling done in play().
    */
   private static float getStartVolume(StormMode mode, float intensity) {
      float eased = Math.max(0.35F, intensity);
      return mode == StormMode.THUNDER ? 0.30F * eased : 0.20F * eased;
   }

   private static float getLoopVolume(StormMode mode, float intensity) {
      float eased = Math.max(0.35F, intensity);
      return mode == StormMode.THUNDER ? 0.06F * eased : 0.10F * eased;
   }

   private static float getBaseVolume(StormMode mode, float intensity) {
      float eased = Math.max(0.35F, intensity);
      return mode == StormMode.THUNDER ? 0.08F * eased : 0.12F * eased;
   }

   /**
    * Example: thunder under cover gives 0.78 * 0.86 ≈ 0.67; rain under cover drops to 0.72.
    */
   private static float getPitch(StormMode mode, boolean aboveListener) {
      float pitch = mode == StormMode.THUNDER ? 0.78F : 1.0F;
      if (aboveListener) {
         pitch *= mode == StormMode.THUNDER ? 0.86F : 0.72F;
      }
      return pitch;
   }

   private static int startCooldown(StormMode mode) {
      return mode == StormMode.THUNDER ? 28 : 24;
   }

   /**
    * Leaves lastWeatherHookTick alone, so a hook-driven sound still suppresses tick() for its game
    * tick.
    */
   private static void reset() {
      cooldownTicks = 0;
      currentMode = StormMode.NONE;
   }

   private enum StormMode {
      NONE,
      RAIN,
      THUNDER
   }

   /**
    * Multipliers applied to the computed volume and pitch; when muted is true, callers play
    * nothing at all.
    */
   private record SoundOcclusion(float volumeMult, float pitchMult, boolean muted) {
   }
}
