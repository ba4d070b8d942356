// Stand-in for Minecraft's ClientLevel: the world as the client holds it, with the entities added to it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
	private final List<Entity> entities = new ArrayList<>();
	private final ClientChunkCache chunkSource = new ClientChunkCache(this);

	private final RegistryAccess registryAccess = new RegistryAccess(Map.of(Registries.BIOME, Biomes.REGISTRY, Registries.ENCHANTMENT, net.minecraft.world.item.enchantment.Enchantments.REGISTRY));
	private final RandomSource random = RandomSource.create();
	private Holder<Biome> biome = Biomes.REGISTRY.get(Biomes.PLAINS.identifier()).orElseThrow();
	private float rainLevel;
	private net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes = addEnvironmentAttributeLayers(net.minecraft.world.attribute.EnvironmentAttributeSystem.builder()).build();

	/** The client's own layers; the flat stand-in world adds none. */
	protected net.minecraft.world.attribute.EnvironmentAttributeSystem.Builder addEnvironmentAttributeLayers(net.minecraft.world.attribute.EnvironmentAttributeSystem.Builder builder) {
		return builder;
	}

	public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() {
		return environmentAttributes;
	}
	private float thunderLevel;

	/** The flat stand-in world has one biome everywhere (plains unless set). */
	public Holder<Biome> getBiome(BlockPos pos) {
		return biome;
	}

	public void setBiome(ResourceKey<Biome> key) {
		this.biome = Biomes.REGISTRY.get(key.identifier()).orElseThrow(() -> new IllegalArgumentException("No biome " + key.identifier()));
	}

	public RegistryAccess registryAccess() {
		return registryAccess;
	}

	public RandomSource getRandom() {
		return random;
	}

	/** Full rain when rain was only switched on (setRaining) without a level. */
	public float getRainLevel(float partialTick) {
		return isRaining() && rainLevel == 0.0F ? 1.0F : rainLevel;
	}

	/** From 0 (clear) to 1 (full rain); over 0.2 it rains. */
	public void setRainLevel(float rainLevel) {
		this.rainLevel = rainLevel;
		setRaining(rainLevel > 0.2F);
	}

	public float getThunderLevel(float partialTick) {
		return thunderLevel * getRainLevel(partialTick);
	}

	public void setThunderLevel(float thunderLevel) {
		this.thunderLevel = thunderLevel;
	}

	public boolean isThundering() {
		return getThunderLevel(1.0F) > 0.9F;
	}

	/** One above the highest block that is not air in that column, or the bottom of the world. */
	public int getHeight(Heightmap.Types type, int x, int z) {
		for (int y = getMinY() + getHeight() - 1; y >= getMinY(); y--) {
			if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
				return y + 1;
			}
		}
		return getMinY();
	}

	public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
		return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
	}

	public boolean canSeeSky(BlockPos pos) {
		return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
	}

	public boolean isEmptyBlock(BlockPos pos) {
		return getBlockState(pos).isAir();
	}

	public FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	/** The full-block boxes of the blocks that are not air inside the box (every block here is a full cube). */
	public List<AABB> getBlockCollisions(Entity entity, AABB box) {
		List<AABB> boxes = new ArrayList<>();
		for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
			for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
				for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
					if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
						boxes.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
					}
				}
			}
		}
		return boxes;
	}

	/** Walks the ray in steps of 1/16 block; the first block that is not air is hit, else a miss at the end. */
	public BlockHitResult clip(ClipContext context) {
		Vec3 from = context.getFrom();
		Vec3 to = context.getTo();
		int steps = Math.max(1, (int) Math.ceil(to.subtract(from).length() * 16.0D));
		for (int i = 0; i <= steps; i++) {
			Vec3 at = from.add(to.subtract(from).scale(i / (double) steps));
			BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
			if (!getBlockState(pos).isAir()) {
				return new BlockHitResult(at, Direction.UP, pos, false);
			}
		}
		return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
	}

	public ClientChunkCache getChunkSource() {
		return chunkSource;
	}

	public void addEntity(Entity entity) {
		entities.add(entity);
	}

	public Iterable<Entity> entitiesForRendering() {
		return entities;
	}

	/** Only draws the crack overlay in the game. */
	public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
	}
}
