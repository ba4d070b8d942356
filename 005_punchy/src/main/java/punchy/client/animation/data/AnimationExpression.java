/*
 * Compiles a small arithmetic expression string once into a tree of nodes, then evaluates that
 * tree against an animation time in seconds. compile runs a recursive-descent Parser whose levels
 * (expression, term, unary, primary) give the usual precedence, and the parser builds constant,
 * variable, unary, binary and function nodes. Parsing is lenient: unknown identifiers and stray
 * tokens become zero constants, and a missing closing parenthesis is ignored. Evaluation maps
 * division by zero, unknown operators and unknown function names to 0.0.
 */
package punchy.client.animation.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AnimationExpression {
    private final Node root;

    private AnimationExpression(Node root) {
        this.root = root;
    }

    /**
     * Returns null for null or blank input, for any exception while parsing, or when characters
     * remain after a full expression, so callers must null-check; for example "1 + 2 )" stops
     * before the ")" and yields null.
     */
    public static AnimationExpression compile(String source) {
        if (source == null) return null;
        String trimmed = source.trim();
        if (trimmed.isEmpty()) return null;
        try {
            Parser parser = new Parser(trimmed);
            Node node = parser.parse();
            return node == null ? null : new AnimationExpression(node);
        } catch (Exception ignored) {
            return null;
        }
    }

    public double evaluate(double animTimeSeconds) {
        return root.eval(animTimeSeconds);
    }

    /**
     * Wraps the base in a lambda node that negates its result on every evaluation; a null base
     * gives null rather than a constant.
     */
    public static AnimationExpression negated(AnimationExpression base) {
        if (base == null) return null;
        return new AnimationExpression(animTimeSeconds -> -base.evaluate(animTimeSeconds));
    }

    private interface Node {
        double eval(double animTimeSeconds);
    }

    private record ConstantNode(double value) implements Node {
        @Override
        public double eval(double animTimeSeconds) {
            return value;
        }
    }

    private enum VariableNode implements Node {
        ANIM_TIME;

        @Override
        public double eval(double animTimeSeconds) {
            return animTimeSeconds;
        }
    }

    /**
     * Only '-' negates; '+' passes the operand's value through unchanged.
     */
    private record UnaryNode(char op, Node operand) implements Node {
        @Override
        public double eval(double animTimeSeconds) {
            double v = operand.eval(animTimeSeconds);
            return op == '-' ? -v : v;
        }
    }

    private record BinaryNode(char op, Node left, Node right) implements Node {
        @Override
        public double eval(double animTimeSeconds) {
            double a = left.eval(animTimeSeconds);
            double b = right.eval(animTimeSeconds);
            return switch (op) {
                case '+' -> a + b;
                case '-' -> a - b;
                case '*' -> a * b;
                // Division by exactly zero yields 0.0 instead of infinity or NaN.
                case '/' -> b == 0.0 ? 0.0 : a / b;
                default -> 0.0;
            };
        }
    }

    /**
     * Every argument is evaluated before dispatch, even ones a function ignores; single-argument
     * functions read only the first value, and trigonometric ones take degrees, so sin(90) gives
     * 1.
     */
    private record FunctionNode(String name, List<Node> args) implements Node {
            @Override
            public double eval(double animTimeSeconds) {
                List<Double> values = new ArrayList<>(args.size());
                for (Node arg : args) {
                    values.add(arg.eval(animTimeSeconds));
                }

                return switch (name) {
                    case "sin" -> values.isEmpty() ? 0.0 : Math.sin(Math.toRadians(values.get(0)));
                    case "cos" -> values.isEmpty() ? 0.0 : Math.cos(Math.toRadians(values.get(0)));
                    case "tan" -> values.isEmpty() ? 0.0 : Math.tan(Math.toRadians(values.get(0)));
                    case "abs" -> values.isEmpty() ? 0.0 : Math.abs(values.get(0));
                    // A negative input is clamped to 0, so sqrt(-4) gives 0 rather than NaN.
                    case "sqrt" -> values.isEmpty() ? 0.0 : Math.sqrt(Math.max(0.0, values.get(0)));
                    case "floor" -> values.isEmpty() ? 0.0 : Math.floor(values.get(0));
                    case "ceil" -> values.isEmpty() ? 0.0 : Math.ceil(values.get(0));
                    // Math.rint rounds halves to the even neighbour, so round(2.5) gives 2 and
                    // round(3.5) gives 4.
                    case "round" -> values.isEmpty() ? 0.0 : Math.rint(values.get(0));
                    case "min" -> {
                        if (values.isEmpty()) yield 0.0;
                        double out = values.get(0);
                        for (int i = 1; i < values.size(); i++) {
                            out = Math.min(out, values.get(i));
                        }
                        yield out;
                    }
                    case "max" -> {
                        if (values.isEmpty()) yield 0.0;
                        double out = values.get(0);
                        for (int i = 1; i < values.size(); i++) {
                            out = Math.max(out, values.get(i));
                        }
                        yield out;
                    }
                    case "clamp" -> {
                        // With fewer than three arguments clamp returns its first argument
                        // unchanged, or 0 with none.
                        if (values.size() < 3) {
                            yield values.isEmpty() ? 0.0 : values.get(0);
                        }
                        double v = values.get(0);
                        double min = values.get(1);
                        double max = values.get(2);
                        yield Math.max(min, Math.min(max, v));
                    }
                    default -> 0.0;
                };
            }
        }

    /**
     * Holds the source and a single cursor, pos, that every parse and scan method advances, so one
     * instance parses one string exactly once.
     */
    private static final class Parser {
        private final String src;
        private int pos;

        private Parser(String src) {
            this.src = src;
        }

        /**
         * A non-null tree is returned only when the cursor has reached the end of the source;
         * leftover text makes compile return null.
         */
        private Node parse() {
            Node n = parseExpression();
            skipWs();
            return pos == src.length() ? n : null;
        }

        /**
         * The loop folds operators to the left, so "8 - 3 - 2" builds ((8 - 3) - 2) and evaluates
         * to 3.
         */
        private Node parseExpression() {
            Node left = parseTerm();
            while (true) {
                skipWs();
                if (match('+')) {
                    left = new BinaryNode('+', left, parseTerm());
                } else if (match('-')) {
                    left = new BinaryNode('-', left, parseTerm());
                } else {
                    return left;
                }
            }
        }

        private Node parseTerm() {
            Node left = parseUnary();
            while (true) {
                skipWs();
                if (match('*')) {
                    left = new BinaryNode('*', left, parseUnary());
                } else if (match('/')) {
                    left = new BinaryNode('/', left, parseUnary());
                } else {
                    return left;
                }
            }
        }

        /**
         * Prefix signs recurse and bind tighter than '*' and '/', so "--2" is 2 and "-2 * 3"
         * parses as (-2) * 3.
         */
        private Node parseUnary() {
            skipWs();
            if (match('+')) {
                return new UnaryNode('+', parseUnary());
            }
            if (match('-')) {
                return new UnaryNode('-', parseUnary());
            }
            return parsePrimary();
        }

        private Node parsePrimary() {
            skipWs();
            // The closing parenthesis is optional because expect does not fail, so "(1 + 2" still
            // parses as 3.
            if (match('(')) {
                Node inner = parseExpression();
                expect(')');
                return inner == null ? new ConstantNode(0.0) : inner;
            }

            // Only a digit or '.' starts a number; a leading sign is handled by parseUnary.
            if (peekNumberStart()) {
                return new ConstantNode(parseNumber());
            }

            // When no identifier can start here the result is a zero constant and nothing is
            // consumed, so "2 * * 3" parses as 2 * 0 * 3.
            String id = parseIdentifier();
            if (id == null || id.isEmpty()) {
                return new ConstantNode(0.0);
            }

            String normalized = normalizeIdentifier(id);
            skipWs();
            // Any identifier followed by '(' becomes a function call; "f()" gives an empty
            // argument list, and a trailing comma as in "max(1,)" adds a zero argument.
            if (match('(')) {
                List<Node> args = new ArrayList<>();
                skipWs();
                if (!peek(')')) {
                    do {
                        args.add(parseExpression());
                        skipWs();
                    } while (match(','));
                }
                expect(')');
                return new FunctionNode(normalized, args);
            }

            // Variables and constants are matched on the normalized name; any other bare
            // identifier, such as "query.foo", becomes 0.
            if ("query.anim_time".equals(normalized) || "query.animtime".equals(normalized)) {
                return VariableNode.ANIM_TIME;
            }
            if ("pi".equals(normalized) || "math.pi".equals(normalized)) {
                return new ConstantNode(Math.PI);
            }
            if ("e".equals(normalized) || "math.e".equals(normalized)) {
                return new ConstantNode(Math.E);
            }
            return new ConstantNode(0.0);
        }

        /**
         * Lowercasing with Locale.ROOT makes names case-insensitive, and a "math." prefix is
         * stripped when something follows it, so "Math.Sin" becomes "sin" while "math." stays as
         * it is.
         */
        private String normalizeIdentifier(String id) {
            String out = id.trim().toLowerCase(Locale.ROOT);
            if (out.startsWith("math.")) {
                String fn = out.substring("math.".length());
                if (!fn.isBlank()) {
                    return fn;
                }
            }
            return out;
        }

        private boolean peekNumberStart() {
            if (pos >= src.length()) return false;
            char c = src.charAt(pos);
            return Character.isDigit(c) || c == '.';
        }

        /**
         * Consumes digits, dots and an exponent marker with an optional sign, so "2e3" reads as
         * 2000; malformed text such as "1.2.3" fails Double.parseDouble and gives 0.0.
         */
        private double parseNumber() {
            int start = pos;
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (Character.isDigit(c) || c == '.') {
                    pos++;
                    continue;
                }
                // An 'e' or 'E' is taken as an exponent only when another character follows it; a
                // final 'e' is left behind and makes parse reject the input.
                if ((c == 'e' || c == 'E') && pos + 1 < src.length()) {
                    pos++;
                    if (src.charAt(pos) == '+' || src.charAt(pos) == '-') {
                        pos++;
                    }
                    continue;
                }
                break;
            }
            try {
                return Double.parseDouble(src.substring(start, pos));
            } catch (Exception ignored) {
                return 0.0;
            }
        }

        /**
         * Identifiers start with a letter or underscore and may contain dots, so "query.anim_time"
         * is read as a single token.
         */
        private String parseIdentifier() {
            skipWs();
            if (pos >= src.length()) return null;
            int start = pos;
            char first = src.charAt(pos);
            if (!Character.isLetter(first) && first != '_') {
                return null;
            }
            pos++;
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                    pos++;
                } else {
                    break;
                }
            }
            return src.substring(start, pos);
        }

        private void skipWs() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        private boolean match(char c) {
            skipWs();
            if (pos < src.length() && src.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Like match but does not advance past the character.
         */
        private boolean peek(char c) {
            skipWs();
            return pos < src.length() && src.charAt(pos) == c;
        }

        /**
         * Consumes the character if present and otherwise does nothing, which is what makes
         * closing delimiters optional.
         */
        private void expect(char c) {
            skipWs();
            if (pos < src.length() && src.charAt(pos) == c) {
                pos++;
            }
        }
    }
}
