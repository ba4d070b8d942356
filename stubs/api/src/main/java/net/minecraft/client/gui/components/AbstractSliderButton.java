// Stand-in for Minecraft's AbstractSliderButton: a slider holding a value from 0 to 1, set where it is clicked.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
	protected double value;

	public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();

	@Override
	public void onClick(double mouseX, double mouseY) {
		setValue((mouseX - x) / width);
	}

	private void setValue(double newValue) {
		double old = value;
		value = Math.clamp(newValue, 0.0D, 1.0D);
		if (old != value) {
			applyValue();
		}
		updateMessage();
	}
}
