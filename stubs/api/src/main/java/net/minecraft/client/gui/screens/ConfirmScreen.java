// Stand-in for Minecraft's ConfirmScreen: a question with yes and no buttons that hand the answer to the callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
	protected final BooleanConsumer callback;
	private Component yesButton = Component.translatable("gui.yes");
	private Component noButton = Component.translatable("gui.no");

	public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
		super(title);
		// The message is dropped here, where the game's ConfirmScreen keeps it and draws it under
		// the title.
		this.callback = callback;
	}

	public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
		this(callback, title, message);
		this.yesButton = yesButton;
		this.noButton = noButton;
	}

	@Override
	protected void init() {
		clearWidgets();
		addRenderableWidget(Button.builder(yesButton, button -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
		addRenderableWidget(Button.builder(noButton, button -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
	}
}
