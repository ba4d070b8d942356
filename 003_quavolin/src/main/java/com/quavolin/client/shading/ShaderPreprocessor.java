/*
 * Turns the shader library source that defines minecraft_mix_light into one where each definition
 * of that function simply returns its last parameter, so its directional light mixing has no
 * effect. containsAllKeywords decides whether a shader source is a candidate at all, and process
 * then rewrites it. process scans for every occurrence of the name followed by '('. Calls and
 * anything it cannot parse are copied through unchanged; only full definitions lose their body.
 */
package com.quavolin.client.shading;

/**
 * Rewrites the imported {@code light.glsl} so that the directional light mix returns the colour it is given:
 * entities are drawn without their two-sided directional shading.
 */
public final class ShaderPreprocessor {
    /**
     * Searched for with '(' appended, so a bare mention of the name without a call or signature is
     * never rewritten.
     */
    private static final String MIX_LIGHT_FUNCTION = "minecraft_mix_light";

    // Applied only to shaders that call the light mix, i.e. the entity-lit ones.
    public static final ShaderPreprocessor CONDITIONAL = new ShaderPreprocessor();

    private ShaderPreprocessor() {
    }

    /**
     * A plain substring test: a mention anywhere, including inside a comment, makes the source
     * match.
     */
    public boolean containsAllKeywords(String source) {
        return source.contains(MIX_LIGHT_FUNCTION);
    }

    // Every definition of the function keeps its signature; its body returns the last parameter unchanged.
    public String process(String lightGlsl) {
        StringBuilder out = new StringBuilder(lightGlsl.length());
        int from = 0;
        // Each pass of the loop either copies text up to just past the name and moves on, or
        // replaces one whole definition and resumes after its closing brace.
        int nameAt = lightGlsl.indexOf(MIX_LIGHT_FUNCTION + "(", from);
        while (nameAt >= 0) {
            int open = nameAt + MIX_LIGHT_FUNCTION.length();
            // Takes the first ')' after the name as the end of the parameter list, so a signature
            // with nested parentheses is cut short there.
            int close = lightGlsl.indexOf(')', open);
            int bodyStart = close < 0 ? -1 : skipWhitespace(lightGlsl, close + 1);
            // A match counts as a definition only if the name is not the tail of a longer
            // identifier and the ')' is followed, after whitespace, by '{'; a call such as
            // "minecraft_mix_light(a, b, n, c);" has ';' there and is left as is.
            boolean definition = isNameStart(lightGlsl, nameAt) && bodyStart < lightGlsl.length() && bodyStart >= 0
                    && lightGlsl.charAt(bodyStart) == '{';
            int bodyEnd = definition ? matchingBrace(lightGlsl, bodyStart) : -1;
            String returned = definition ? lastParameterName(lightGlsl.substring(open + 1, close)) : null;
            // Either an unbalanced body or a last parameter that is not a plain identifier leaves
            // the match untouched: text up to the name is copied and the search resumes from
            // there.
            if (bodyEnd < 0 || returned == null) {
                out.append(lightGlsl, from, open);
                from = open;
            } else {
                // Keeps everything up to the opening brace, so the signature and its spacing
                // survive. For "vec4 minecraft_mix_light(vec3 a, vec3 b, vec3 n, vec4 color)
                // {...}" the result is "vec4 minecraft_mix_light(vec3 a, vec3 b, vec3 n, vec4
                // color) {\n    return color;\n}".
                out.append(lightGlsl, from, bodyStart)
                        .append("{\n    return ").append(returned).append(";\n}");
                from = bodyEnd + 1;
            }
            nameAt = lightGlsl.indexOf(MIX_LIGHT_FUNCTION + "(", from);
        }
        return out.append(lightGlsl, from, lightGlsl.length()).toString();
    }

    /**
     * The character before the name must not be a letter, digit or '_', so
     * "my_minecraft_mix_light(" is not treated as a match.
     */
    private static boolean isNameStart(String text, int index) {
        return index == 0 || !(Character.isLetterOrDigit(text.charAt(index - 1)) || text.charAt(index - 1) == '_');
    }

    private static int skipWhitespace(String text, int index) {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Counts depth from the opening brace and returns the index where it falls back to zero, or -1
     * when the text ends first.
     */
    private static int matchingBrace(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the text after the last comma and its last whitespace-separated word; for "vec3 n,
     * vec4 color" that is "color". An empty list gives "", which fails the identifier check and
     * yields null.
     */
    private static String lastParameterName(String parameters) {
        String[] split = parameters.split(",");
        String[] words = split[split.length - 1].trim().split("\\s+");
        String name = words[words.length - 1];
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : null;
    }
}
