// Stand-in for Minecraft's ResourceManager: reads assets/<namespace>/<path> from the classpath.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;

public class ResourceManager {
	public InputStream open(Identifier id) throws IOException {
		String name = "assets/" + id.getNamespace() + "/" + id.getPath();
		InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new FileNotFoundException(id.toString());
		}
		return in;
	}
}
