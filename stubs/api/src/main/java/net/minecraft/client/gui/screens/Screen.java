// Stand-in for Minecraft's Screen: a titled screen that lays out its widgets when it opens.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
	protected final Component title;
	protected Minecraft minecraft;
	public int width;
	public int height;
	protected Font font;
	private final List<AbstractWidget> widgets = new ArrayList<>();
	private GuiEventListener focused;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return title;
	}

	/** Called by the client when the screen opens, with the size of the window in GUI units. */
	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		init();
		ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
	}

	protected void init() {
	}

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		widgets.add(widget);
		return widget;
	}

	protected void clearWidgets() {
		widgets.clear();
	}

	protected void removeWidget(AbstractWidget widget) {
		widgets.remove(widget);
	}

	public List<AbstractWidget> children() {
		return Collections.unmodifiableList(widgets);
	}

	public void onClose() {
		minecraft.setScreen(null);
	}

	/** Once a client tick while the screen is open. */
	public void tick() {
	}

	public boolean isPauseScreen() {
		return true;
	}

	/** One frame of the screen as the game draws it: the background, then the screen itself. */
	public void extractFrame(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		extractBackground(graphics, mouseX, mouseY, partialTick);
		extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	/** Only draws in the game. */
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
	}

	/** Only draws in the game. */
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
	}

	public GuiEventListener getFocused() {
		return focused;
	}

	public void setFocused(GuiEventListener listener) {
		if (focused != null && focused != listener) {
			focused.setFocused(false);
		}
		focused = listener;
		if (listener != null) {
			listener.setFocused(true);
		}
	}

	public void setInitialFocus(GuiEventListener listener) {
		setFocused(listener);
	}

	/** Escape closes the screen; other keys go to the focused widget. */
	public boolean keyPressed(KeyEvent event) {
		// Escape always closes here; the game's screen closes only when shouldCloseOnEsc allows,
		// and also moves focus on Tab.
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			onClose();
			return true;
		}
		return focused != null && focused.keyPressed(event);
	}

	/** The topmost visible, active widget under the mouse takes the focus and the click. */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (int i = widgets.size() - 1; i >= 0; i--) {
			AbstractWidget widget = widgets.get(i);
			if (widget.visible && widget.active && widget.isMouseOver(event.x(), event.y())) {
				setFocused(widget);
				if (event.button() == 0) {
					widget.onClick(event.x(), event.y());
				}
				return true;
			}
		}
		setFocused(null);
		return false;
	}

	public boolean mouseReleased(MouseButtonEvent event) {
		// Not passed to the focused widget here, unlike the game's screen, which hands releases
		// and drags to it while dragging.
		return false;
	}

	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		return false;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return false;
	}

	/** A screen over the game world (the world stays drawn behind it). */
	public boolean isInGameUi() {
		return false;
	}

	public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
	}

	protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
	}
}
