/*
 * Shows a centered panel with a translated header, a wrapped message and Yes and No buttons, then
 * reports the choice. Panel size and position are recomputed from the current screen width and
 * height on each call, so init and both render passes always agree. Either button, or closing the
 * screen, routes through finish, which hands the boolean to the callback or, without one, just
 * returns to the saved screen. The game is not paused while it is open.
 */
package com.briletro.atmospherics.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class GuiScaleSuggestionScreen extends Screen {
    private final Screen returnScreen;
    /**
     * May be null; when set, finish does not change screens itself, so the callback must do it.
     */
    private final Consumer<Boolean> onDecision;
    private final Component header;
    private final Component message;

    public GuiScaleSuggestionScreen(Screen returnScreen, Consumer<Boolean> onDecision) {
        super(Component.translatable("screen.ambientfog.gui_scale.suggest.title"));
        this.returnScreen = returnScreen;
        this.onDecision = onDecision;
        this.header = Component.translatable("screen.ambientfog.gui_scale.suggest.title");
        this.message = Component.translatable("screen.ambientfog.gui_scale.suggest.message");
    }

    @Override
    protected void init() {
        clearWidgets();
        int panelW = panelWidth();
        int panelH = panelHeight();
        int panelX = panelX();
        int panelY = panelY();
        int buttonW = 120;
        int gap = 10;
        // Centers the two buttons and their gap inside the panel: with a 430-wide panel the pair
        // spans 250, giving an offset of 90.
        int buttonsX = panelX + (panelW - (buttonW * 2 + gap)) / 2;
        int buttonsY = panelY + panelH - 30;
        addRenderableWidget(Button.builder(Component.translatable("gui.yes"), button -> finish(true)).pos(buttonsX, buttonsY).size(buttonW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.no"), button -> finish(false)).pos(buttonsX + buttonW + gap, buttonsY).size(buttonW, 20).build());
    }

    private void finish(boolean accepted) {
        if (onDecision != null) {
            onDecision.accept(accepted);
        } else {
            Minecraft.getInstance().setScreen(returnScreen);
        }
    }

    @Override
    public void onClose() {
        // Closing, for example with Escape, counts as declining.
        finish(false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawPanelHeader(context, font, new UiStyle.PanelBounds(panelX(), panelY(), panelWidth(), panelHeight()), header, null);
        UiStyle.drawWrappedTextWithShadow(context, font, message, panelX() + 14, panelY() + 34, panelWidth() - 28, 0xFFD6D6D6);
        // Widgets are drawn after the panel text so the buttons sit on top, and highlights come
        // last.
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
        UiStyle.drawPanel(context, panelX(), panelY(), panelWidth(), panelHeight());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int panelWidth() {
        // Keeps a 12-pixel margin on each side of narrow screens: a 300-wide screen gives 276.
        return Math.min(430, width - 24);
    }

    private int panelHeight() {
        return 120;
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }
}
