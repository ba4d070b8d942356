// Stand-in for Minecraft's Identifier: a namespace and a path, checked against the game's allowed characters.
package net.minecraft.resources;

public final class Identifier implements Comparable<Identifier> {
	public static final String DEFAULT_NAMESPACE = "minecraft";

	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) {
		if (!isValidNamespace(namespace) || !isValidPath(path)) {
			// Throws IllegalArgumentException in this stub, where Minecraft throws its own
			// identifier exception type; tryParse here catches only IllegalArgumentException.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
		}
		this.namespace = namespace;
		this.path = path;
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) {
		return new Identifier(DEFAULT_NAMESPACE, path);
	}

	/** "ns:path", or "path" in the default namespace; throws on characters the game refuses. */
	public static Identifier parse(String id) {
		int colon = id.indexOf(':');
		return colon < 0 ? withDefaultNamespace(id) : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1));
	}

	/** As parse, but null where the text is no valid identifier. */
	public static Identifier tryParse(String id) {
		try {
			return id == null ? null : parse(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean isValidNamespace(String namespace) {
		return namespace != null && namespace.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
	}

	private static boolean isValidPath(String path) {
		return path != null && path.chars().allMatch(c -> c == '/' || c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	public Identifier withPath(java.util.function.UnaryOperator<String> change) {
		return new Identifier(namespace, change.apply(path));
	}

	public Identifier withSuffix(String suffix) {
		return new Identifier(namespace, path + suffix);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(Identifier other) {
		int byPath = path.compareTo(other.path);
		return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
