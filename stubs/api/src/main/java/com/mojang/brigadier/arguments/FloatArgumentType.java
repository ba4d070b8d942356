// Stand-in for Brigadier's FloatArgumentType: only what the mods call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
	private final float minimum;
	private final float maximum;

	private FloatArgumentType(float minimum, float maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static FloatArgumentType floatArg() {
		return new FloatArgumentType(-Float.MAX_VALUE, Float.MAX_VALUE);
	}

	public static float getFloat(CommandContext<?> context, String name) {
		return context.getArgument(name, Float.class);
	}

	@Override
	public Float parse(String word) throws CommandSyntaxException {
		float value;
		try {
			// Float.parseFloat also accepts forms such as NaN, 1e3 or 2f, which Brigadier's reader
			// rejects.
			value = Float.parseFloat(word);
		} catch (NumberFormatException e) {
			throw new CommandSyntaxException("Expected float: " + word);
		}
		if (value < minimum || value > maximum) {
			throw new CommandSyntaxException("Float must be between " + minimum + " and " + maximum + ", found " + value);
		}
		return value;
	}
}
