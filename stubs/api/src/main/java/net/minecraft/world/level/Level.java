// Stand-in for Minecraft's Level: the blocks of a world, with the particles and sounds added to it kept in order.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final List<AddedParticle> particles = new ArrayList<>();
	private final List<PlayedSound> sounds = new ArrayList<>();
	private boolean raining;
	private long gameTime;
	private long dayTime;

	public BlockState getBlockState(BlockPos pos) {
		return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
	}

	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		return setBlock(pos, state, flags, 512);
	}

	/** False, and nothing changed, where the block already has that state. */
	public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
		BlockState old = state.isAir() ? blocks.remove(pos) : blocks.put(pos.immutable(), state);
		return !state.equals(old == null ? Blocks.AIR.defaultBlockState() : old);
	}

	/** No light engine runs here: the world lies open to the sky, with no light sources. */
	public int getBrightness(LightLayer layer, BlockPos pos) {
		return layer == LightLayer.SKY ? 15 : 0;
	}

	public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		particles.add(new AddedParticle(options, new Vec3(x, y, z), new Vec3(xSpeed, ySpeed, zSpeed)));
	}

	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
		sounds.add(new PlayedSound(sound, source, new Vec3(x, y, z), volume, pitch));
	}

	/** The blocks set in this world (air everywhere else), by position. */
	public Map<BlockPos, BlockState> getBlocks() {
		return java.util.Collections.unmodifiableMap(blocks);
	}

	/** The flat stand-in world reaches from y -64 up to y 319. */
	public int getMinY() {
		return -64;
	}

	public int getHeight() {
		return 384;
	}

	public boolean isRaining() {
		return raining;
	}

	public void setRaining(boolean raining) {
		this.raining = raining;
	}

	public long getGameTime() {
		return gameTime;
	}

	public void setGameTime(long gameTime) {
		this.gameTime = gameTime;
	}

	/** The time of day of the overworld, in ticks (0 = morning, 6000 = noon). */
	public long getOverworldClockTime() {
		return dayTime;
	}

	public void setDayTime(long dayTime) {
		this.dayTime = dayTime;
	}

	/** At the middle of the block. */
	public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
		playLocalSound(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch, distanceDelay);
	}

	public List<AddedParticle> getAddedParticles() {
		return particles;
	}

	public List<PlayedSound> getPlayedSounds() {
		return sounds;
	}

	public record AddedParticle(ParticleOptions options, Vec3 position, Vec3 speed) {
	}

	public record PlayedSound(SoundEvent sound, SoundSource source, Vec3 position, float volume, float pitch) {
	}

	private final Map<MapId, MapItemSavedData> maps = new HashMap<>();

	public MapItemSavedData getMapData(MapId id) {
		return maps.get(id);
	}

	/** The fluid in the block at that position. */
	public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	public boolean isThundering() {
		return false;
	}

	public boolean isRainingAt(BlockPos pos) {
		return isRaining();
	}

	/** One biome everywhere: plains, unless a level keeps another. */
	public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
		return net.minecraft.world.level.biome.Biomes.REGISTRY.get(net.minecraft.world.level.biome.Biomes.PLAINS.identifier()).orElseThrow();
	}

	public net.minecraft.core.RegistryAccess registryAccess() {
		return new net.minecraft.core.RegistryAccess(Map.of(net.minecraft.core.registries.Registries.BIOME, net.minecraft.world.level.biome.Biomes.REGISTRY,
				net.minecraft.core.registries.Registries.ENCHANTMENT, net.minecraft.world.item.enchantment.Enchantments.REGISTRY));
	}

	/** Nothing stands in the ray here: a miss at its end (a client level walks its blocks). */
	public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
		Vec3 to = context.getTo();
		return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.UP, BlockPos.containing(to.x, to.y, to.z));
	}
}
