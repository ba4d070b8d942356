// Stand-in for Minecraft's Display entities: the transform, view range, shadow and lighting they are drawn with.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
	/**
	 * Null until set, where a Minecraft display entity starts with the identity transform, so a
	 * read before any set gives null here.
	 */
	private Transformation transformation;
	private float viewRange = 1.0F;
	private float shadowRadius;
	private float shadowStrength = 1.0F;
	private Brightness brightnessOverride;

	protected Display(EntityType<?> type, Level level) {
		super(type, level);
	}

	public Transformation getTransformation() {
		return transformation;
	}

	public void setTransformation(Transformation transformation) {
		this.transformation = transformation;
	}

	public float getViewRange() {
		return viewRange;
	}

	public void setViewRange(float viewRange) {
		this.viewRange = viewRange;
	}

	public void setShadowRadius(float shadowRadius) {
		this.shadowRadius = shadowRadius;
	}

	public void setShadowStrength(float shadowStrength) {
		this.shadowStrength = shadowStrength;
	}

	public void setBrightnessOverride(Brightness brightnessOverride) {
		this.brightnessOverride = brightnessOverride;
	}

	public static class BlockDisplay extends Display {
		private BlockState blockState = Blocks.AIR.defaultBlockState();

		public BlockDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}

		public BlockState getBlockState() {
			return blockState;
		}

		public void setBlockState(BlockState blockState) {
			this.blockState = blockState;
		}
	}

	public static class ItemDisplay extends Display {
		private ItemStack itemStack = ItemStack.EMPTY;

		public ItemDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}

		public ItemStack getItemStack() {
			return itemStack;
		}

		public void setItemStack(ItemStack itemStack) {
			this.itemStack = itemStack;
		}
	}
}
