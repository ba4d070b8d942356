// Stand-in for Brigadier's CommandNode: only what the mods call. A literal word or an argument, its children and its command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandNode<S> {
	private final String name;
	private final ArgumentType<?> type;
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private Command<S> command;

	public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
		this.name = name;
		this.type = type;
		this.command = command;
	}

	public String getName() {
		return name;
	}

	/** The argument type, or null for a literal word. */
	public ArgumentType<?> getType() {
		return type;
	}

	public Command<S> getCommand() {
		return command;
	}

	public Collection<CommandNode<S>> getChildren() {
		return children.values();
	}

	/** Adds the child, merging into one of the same name as Brigadier does. */
	public void addChild(CommandNode<S> child) {
		CommandNode<S> existing = children.get(child.name);
		if (existing == null) {
			children.put(child.name, child);
			return;
		}
		if (child.command != null) {
			existing.command = child.command;
		}
		child.getChildren().forEach(existing::addChild);
	}
}
