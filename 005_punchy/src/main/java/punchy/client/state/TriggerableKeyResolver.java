/*
 * Turns free-form key names such as "key.keyboard.f5", "Left Shift" or "numpad-7" into GLFW key
 * codes, returning -1 for anything it cannot map. resolveKeyCode normalizes the text, checks a
 * static cache and otherwise runs resolveNormalized's ordered checks: single letters and digits,
 * function keys, keypad names, then a table of named keys. matches compares a name against a given
 * key code. The cache is one plain HashMap shared by all callers.
 */
package punchy.client.state;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

final class TriggerableKeyResolver {
    /**
     * Keyed by the normalized string, so spellings that normalize alike share one entry; nothing
     * here ever removes entries.
     */
    private static final Map<String, Integer> CACHE = new HashMap<>();

    private TriggerableKeyResolver() {
    }

    static int resolveKeyCode(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return -1;
        }
        String normalized = normalize(rawKey);
        // Input made only of separators, such as "." or "-", normalizes to empty and returns -1
        // without being cached.
        if (normalized.isEmpty()) {
            return -1;
        }
        Integer cached = CACHE.get(normalized);
        if (cached != null) {
            return cached;
        }
        int resolved = resolveNormalized(normalized);
        // Unknown names are cached as -1 too, so repeated lookups of them skip the checks below.
        CACHE.put(normalized, resolved);
        return resolved;
    }

    static boolean matches(String rawKey, int keyCode) {
        // Rejects negative codes so that an unknown name, which resolves to -1, can never match a
        // -1 argument.
        if (keyCode < 0) {
            return false;
        }
        return resolveKeyCode(rawKey) == keyCode;
    }

    // Upper-cases, strips translation-key prefixes and removes separators
    private static String normalize(String rawKey) {
        String key = rawKey.trim().toUpperCase(Locale.ROOT);
        // Prefixes are tested after upper-casing, so "key.keyboard.a" becomes "A".
        if (key.startsWith("KEY.KEYBOARD.")) {
            key = key.substring("KEY.KEYBOARD.".length());
        } else if (key.startsWith("KEY.KEYPAD.")) {
            key = key.substring("KEY.KEYPAD.".length());
        }
        // Removing separators makes "page_up", "Page Up" and "page-up" all become "PAGEUP".
        key = key.replace(" ", "").replace("-", "").replace("_", "").replace(".", "");
        return key;
    }

    private static int resolveNormalized(String key) {
        if (key.length() == 1) {
            char c = key.charAt(0);
            if (c >= 'A' && c <= 'Z') {
                // Relies on GLFW letter and digit codes being consecutive: "C" gives GLFW_KEY_A +
                // 2.
                return GLFW.GLFW_KEY_A + (c - 'A');
            }
            if (c >= '0' && c <= '9') {
                return GLFW.GLFW_KEY_0 + (c - '0');
            }
        }

        // "F12" gives F1 + 11; "FOO" throws, and "F0" or "F26" fail the range test, so all three
        // fall through to the later checks. A bare "F" never gets here, as the single-letter
        // branch returns first.
        if (key.startsWith("F")) {
            String num = key.substring(1);
            try {
                int n = Integer.parseInt(num);
                if (n >= 1 && n <= 25) {
                    return GLFW.GLFW_KEY_F1 + (n - 1);
                }
            } catch (NumberFormatException ignored) {
            }
        }

        if (key.startsWith("NUMPAD") || key.startsWith("KP")) {
            // Every occurrence of both prefixes is removed, so "NUMPAD7" and "KP7" both leave "7"
            // and give GLFW_KEY_KP_0 + 7.
            String digits = key.replace("NUMPAD", "").replace("KP", "");
            if (digits.length() == 1) {
                char c = digits.charAt(0);
                if (c >= '0' && c <= '9') {
                    return GLFW.GLFW_KEY_KP_0 + (c - '0');
                }
            }
            // Keypad symbol names are checked here, so "NUMPADPLUS" gives the keypad add key while
            // a bare "PLUS" reaches the table below.
            if ("PLUS".equals(digits)) return GLFW.GLFW_KEY_KP_ADD;
            if ("MINUS".equals(digits)) return GLFW.GLFW_KEY_KP_SUBTRACT;
            if ("MULTIPLY".equals(digits)) return GLFW.GLFW_KEY_KP_MULTIPLY;
            if ("DIVIDE".equals(digits)) return GLFW.GLFW_KEY_KP_DIVIDE;
            if ("DECIMAL".equals(digits) || "DOT".equals(digits)) return GLFW.GLFW_KEY_KP_DECIMAL;
            if ("ENTER".equals(digits)) return GLFW.GLFW_KEY_KP_ENTER;
        }

        return switch (key) {
            case "ESC", "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "ENTER", "RETURN" -> GLFW.GLFW_KEY_ENTER;
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "INSERT", "INS" -> GLFW.GLFW_KEY_INSERT;
            case "DELETE", "DEL" -> GLFW.GLFW_KEY_DELETE;
            case "HOME" -> GLFW.GLFW_KEY_HOME;
            case "END" -> GLFW.GLFW_KEY_END;
            case "PAGEUP", "PGUP" -> GLFW.GLFW_KEY_PAGE_UP;
            case "PAGEDOWN", "PGDN" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "LEFTSHIFT", "LSHIFT" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "RIGHTSHIFT", "RSHIFT" -> GLFW.GLFW_KEY_RIGHT_SHIFT;
            // Bare SHIFT, CONTROL and ALT resolve to the left-hand key.
            case "SHIFT" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "LEFTCTRL", "LCTRL", "CONTROL" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "RIGHTCTRL", "RCTRL" -> GLFW.GLFW_KEY_RIGHT_CONTROL;
            case "LEFTALT", "LALT", "ALT" -> GLFW.GLFW_KEY_LEFT_ALT;
            case "RIGHTALT", "RALT" -> GLFW.GLFW_KEY_RIGHT_ALT;
            case "CAPSLOCK" -> GLFW.GLFW_KEY_CAPS_LOCK;
            case "SCROLLLOCK" -> GLFW.GLFW_KEY_SCROLL_LOCK;
            case "NUMLOCK" -> GLFW.GLFW_KEY_NUM_LOCK;
            case "PRINTSCREEN", "PRTSCR", "PRTSC" -> GLFW.GLFW_KEY_PRINT_SCREEN;
            case "PAUSE" -> GLFW.GLFW_KEY_PAUSE;
            case "APOSTROPHE", "QUOTE" -> GLFW.GLFW_KEY_APOSTROPHE;
            case "COMMA" -> GLFW.GLFW_KEY_COMMA;
            case "PERIOD", "DOT" -> GLFW.GLFW_KEY_PERIOD;
            case "SLASH" -> GLFW.GLFW_KEY_SLASH;
            case "SEMICOLON" -> GLFW.GLFW_KEY_SEMICOLON;
            // Without a keypad prefix, PLUS maps to the equal key.
            case "EQUAL", "PLUS" -> GLFW.GLFW_KEY_EQUAL;
            case "MINUS", "DASH" -> GLFW.GLFW_KEY_MINUS;
            case "LEFTBRACKET", "LBRACKET" -> GLFW.GLFW_KEY_LEFT_BRACKET;
            case "RIGHTBRACKET", "RBRACKET" -> GLFW.GLFW_KEY_RIGHT_BRACKET;
            case "BACKSLASH" -> GLFW.GLFW_KEY_BACKSLASH;
            case "GRAVE", "TILDE" -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            default -> -1;
        };
    }
}
