// Stand-in for Minecraft's TextureManager: textures by id, loaded from the resources when none is registered.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
	private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
	private final ResourceManager resourceManager;

	public TextureManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public void register(Identifier id, AbstractTexture texture) {
		AbstractTexture old = byPath.put(id, texture);
		if (old != null && old != texture) {
			old.close();
		}
	}

	public void release(Identifier id) {
		AbstractTexture old = byPath.remove(id);
		if (old != null) {
			old.close();
		}
	}

	public AbstractTexture getTexture(Identifier id) {
		return byPath.computeIfAbsent(id, key -> new SimpleTexture(key, resourceManager));
	}
}
