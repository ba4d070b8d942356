// Stand-in for Minecraft's GuiGraphicsExtractor: only what the mods call. Nothing is drawn here.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

	public Matrix3x2fStack pose() {
		return pose;
	}

	/**
	 * Empty, like the text, blit, gradient, scissor and tooltip methods here, where the game's
	 * class records each call for the frame's drawing.
	 */
	public void fill(int x1, int y1, int x2, int y2, int color) {
	}

	public void text(Font font, Component text, int x, int y, int color) {
	}

	public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
	}

	public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
	}

	public void text(Font font, String text, int x, int y, int color) {
		text(font, text, x, y, color, true);
	}

	public void centeredText(Font font, String text, int x, int y, int color) {
		text(font, text, x - font.width(text) / 2, y, color);
	}

	public void centeredText(Font font, Component text, int x, int y, int color) {
		text(font, text, x - font.width(text) / 2, y, color);
	}

	public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
	}

	public void enableScissor(int x1, int y1, int x2, int y2) {
	}

	public void disableScissor() {
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
		blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
	}

	/** Draws the item's icon; drawing does nothing here. */
	public void item(net.minecraft.world.item.ItemStack stack, int x, int y) {
	}
}
