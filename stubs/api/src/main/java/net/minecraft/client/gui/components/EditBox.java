// Stand-in for Minecraft's EditBox: a one-line text field that keeps its value and tells its responder of changes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
	private String value = "";
	private int maxLength = 32;
	private Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String text) {
		String newValue = text.length() > maxLength ? text.substring(0, maxLength) : text;
		if (!newValue.equals(value)) {
			value = newValue;
			if (responder != null) {
				responder.accept(newValue);
			}
		}
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) {
			setValue(value.substring(0, maxLength));
		}
	}

	public void setResponder(Consumer<String> responder) {
		this.responder = responder;
	}

	/** Backspace takes the last character off. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		// Only backspace at the end is handled; the game's field edits at the cursor and takes
		// other keys.
		if (isFocused() && event.key() == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
			setValue(value.substring(0, value.length() - 1));
			return true;
		}
		return false;
	}

	/** A click puts the text cursor in the field. */
	@Override
	public void onClick(double mouseX, double mouseY) {
		setFocused(true);
	}

	private Component hint;

	/** The grey text shown while the box is empty. */
	public void setHint(Component hint) {
		this.hint = hint;
	}
}
