// Stand-in for Brigadier's ArgumentType: only what the mods call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
	/** The value of one word of input; throws where the word doesn't parse. */
	T parse(String word) throws CommandSyntaxException;
}
