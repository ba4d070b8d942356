/*
 * Switches the Spell Engine mod's first-person animation setting to its "NO" constant while this
 * mod's own animations are enabled, and restores the earlier value when they are disabled.
 * initialize must be called first, because available stays false until then, so every other call
 * does nothing. The setting is reached by reflection on each call.
 */
package punchy.compat;

import java.lang.reflect.Field;

public final class SpellEngineCompat {
	private static final String CLIENT_CLASS = "net.spell_engine.client.SpellEngineClient";
	private static final String CONFIG_FIELD = "config";
	private static final String FIRST_PERSON_FIELD = "firstPersonAnimations";

	private static boolean available = false;
	private static boolean initialized = false;
	/**
	 * Holds the setting from before the first override; null means nothing is saved and there is
	 * nothing to restore.
	 */
	private static Object previousFirstPersonMode = null;

	private SpellEngineCompat() {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		available = isClassPresent(CLIENT_CLASS);
	}

	public static boolean isAvailable() {
		return available;
	}

	public static void applyFirstPersonAnimations(boolean enabled) {
		if (!available) {
			return;
		}

		try {
			Class<?> client = Class.forName(CLIENT_CLASS);
			Field configField = client.getField(CONFIG_FIELD);
			Object config = configField.get(null);
			if (config == null) {
				return;
			}

			Field firstPersonField = config.getClass().getField(FIRST_PERSON_FIELD);
			if (enabled) {
				// Only the first enable saves the value, so repeated enables do not overwrite the
				// original with "NO".
				if (previousFirstPersonMode == null) {
					previousFirstPersonMode = firstPersonField.get(config);
				}
				// Matched by case-insensitive toString; if no such constant exists, the setting is
				// left unchanged while its prior value stays saved.
				Object noValue = findEnumValue(firstPersonField.getType(), "NO");
				if (noValue != null) {
					firstPersonField.set(config, noValue);
				}
			} else if (previousFirstPersonMode != null) {
				firstPersonField.set(config, previousFirstPersonMode);
				previousFirstPersonMode = null;
			}
		} catch (Exception ignored) {
		}
	}

	private static boolean isClassPresent(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException ignored) {
			return false;
		}
	}

	/**
	 * Returns null for a non-enum type or a name with no matching constant.
	 */
	private static Object findEnumValue(Class<?> type, String name) {
		if (type == null || name == null || name.isEmpty()) {
			return null;
		}
		if (!type.isEnum()) {
			return null;
		}
		Object[] constants = type.getEnumConstants();
		if (constants == null) {
			return null;
		}
		for (Object constant : constants) {
			if (constant != null && name.equalsIgnoreCase(constant.toString())) {
				return constant;
			}
		}
		return null;
	}
}
