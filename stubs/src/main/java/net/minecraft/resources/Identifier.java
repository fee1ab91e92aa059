// Stand-in for Minecraft's Identifier (namespace:path resource name).
package net.minecraft.resources;

/**
 * Unlike the game, invalid characters are not rejected here.
 */
public record Identifier(String namespace, String path) {
	public static final String DEFAULT_NAMESPACE = "minecraft";

	public static Identifier withDefaultNamespace(String path) {
		return new Identifier(DEFAULT_NAMESPACE, path);
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
