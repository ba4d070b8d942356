// Stand-in for Minecraft's MouseButtonEvent: a mouse button at a point of the screen (0 = left).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
