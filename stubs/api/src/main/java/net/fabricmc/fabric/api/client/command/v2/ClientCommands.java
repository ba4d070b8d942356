// Stand-in for Fabric API's ClientCommands: only what the mods call. Client command builders and the dispatcher they go to.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import net.minecraft.commands.CommandBuildContext;

public final class ClientCommands {
	private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

	private ClientCommands() {
	}

	public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	/** The client's command dispatcher: made, and handed to every registration callback, on first use (as on joining a world). */
	public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
		if (activeDispatcher == null) {
			activeDispatcher = new CommandDispatcher<>();
			ClientCommandRegistrationCallback.EVENT.invoker().register(activeDispatcher, new CommandBuildContext());
		}
		return activeDispatcher;
	}
}
