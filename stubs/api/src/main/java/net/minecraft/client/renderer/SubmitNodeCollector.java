// Stand-in for Minecraft's SubmitNodeCollector: where the renderer queues what it draws; nothing is drawn here.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
