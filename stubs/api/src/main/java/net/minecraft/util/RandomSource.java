// Stand-in for Minecraft's RandomSource: only what the mods call.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	static RandomSource create() {
		return new Simple(new Random());
	}

	/**
	 * Wraps java.util.Random, where Minecraft returns its own LegacyRandomSource; a seed here need
	 * not give the game's sequence.
	 */
	static RandomSource create(long seed) {
		return new Simple(new Random(seed));
	}

	int nextInt(int bound);

	float nextFloat();

	double nextDouble();

	double nextGaussian();

	boolean nextBoolean();

	default int nextIntBetweenInclusive(int min, int max) {
		return min + nextInt(max - min + 1);
	}

	/** A source over java.util.Random. */
	record Simple(Random random) implements RandomSource {
		@Override
		public int nextInt(int bound) {
			return random.nextInt(bound);
		}

		@Override
		public float nextFloat() {
			return random.nextFloat();
		}

		@Override
		public double nextDouble() {
			return random.nextDouble();
		}

		@Override
		public double nextGaussian() {
			return random.nextGaussian();
		}

		@Override
		public boolean nextBoolean() {
			return random.nextBoolean();
		}
	}
}
