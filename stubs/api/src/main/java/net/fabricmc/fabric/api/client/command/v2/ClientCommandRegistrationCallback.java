// Stand-in for Fabric API's ClientCommandRegistrationCallback: only what the mods call.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;

public interface ClientCommandRegistrationCallback {
	Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, context) -> {
		for (ClientCommandRegistrationCallback listener : listeners) {
			listener.register(dispatcher, context);
		}
	});

	void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext context);
}
