// Stand-in for Fabric API's FabricClientCommandSource: only what the mods call.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
	void sendFeedback(Component message);

	void sendError(Component message);

	default Minecraft getClient() {
		return Minecraft.getInstance();
	}

	default LocalPlayer getPlayer() {
		return getClient().player;
	}
}
