package com.quavolin.client.config;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A screen laid out on a fixed 640x360 canvas whatever the window and GUI scale: the canvas is scaled to fit the
 * window and centred in it. Subclasses lay out and draw in canvas units; the window's mouse coordinates are converted
 * for them. Where the window is wider or taller than the canvas, the visible area reaches past 0..width.
 */
public abstract class FixedScaleScreen extends Screen {
    private static final int CANVAS_WIDTH = 640;
    private static final int CANVAS_HEIGHT = 360;

    private int screenWidth = CANVAS_WIDTH;
    private int screenHeight = CANVAS_HEIGHT;
    private double scale = 1.0D;
    private double offsetX;
    private double offsetY;

    protected FixedScaleScreen(Component title) {
        super(title);
    }

    // Called first in init(): width and height hold the window's size in GUI units until then.
    protected void applyFixedScaleDimensions() {
        this.screenWidth = Math.max(1, this.width);
        this.screenHeight = Math.max(1, this.height);
        this.scale = Math.min(this.screenWidth / (double) CANVAS_WIDTH, this.screenHeight / (double) CANVAS_HEIGHT);
        this.offsetX = (this.screenWidth - CANVAS_WIDTH * this.scale) / 2.0D;
        this.offsetY = (this.screenHeight - CANVAS_HEIGHT * this.scale) / 2.0D;
        this.width = CANVAS_WIDTH;
        this.height = CANVAS_HEIGHT;
    }

    public double fixedMouseX(double mouseX) {
        return (mouseX - this.offsetX) / this.scale;
    }

    public double fixedMouseY(double mouseY) {
        return (mouseY - this.offsetY) / this.scale;
    }

    public int fixedVisibleLeft() {
        return (int) Math.floor(fixedMouseX(0.0D));
    }

    public int fixedVisibleRight() {
        return (int) Math.ceil(fixedMouseX(this.screenWidth));
    }

    @Override
    public void extractFrame(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushMatrix();
        graphics.pose().translate((float) this.offsetX, (float) this.offsetY);
        graphics.pose().scale((float) this.scale);
        super.extractFrame(graphics, (int) Math.floor(fixedMouseX(mouseX)), (int) Math.floor(fixedMouseY(mouseY)), partialTick);
        graphics.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(toCanvas(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toCanvas(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(toCanvas(event), dragX / this.scale, dragY / this.scale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return super.mouseScrolled(fixedMouseX(mouseX), fixedMouseY(mouseY), horizontalAmount, verticalAmount);
    }

    private MouseButtonEvent toCanvas(MouseButtonEvent event) {
        return new MouseButtonEvent(fixedMouseX(event.x()), fixedMouseY(event.y()), event.button());
    }
}
