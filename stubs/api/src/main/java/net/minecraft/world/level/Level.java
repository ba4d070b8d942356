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
import net.minecraft.world.phys.Vec3;

public abstract class Level {
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final List<AddedParticle> particles = new ArrayList<>();
	private final List<PlayedSound> sounds = new ArrayList<>();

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
}
