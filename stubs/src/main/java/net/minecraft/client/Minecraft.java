// Stand-in for the Minecraft client: the singleton that holds the game dir, textures, resources and the open screen.
package net.minecraft.client;

import java.nio.file.Path;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
	private static Minecraft instance;

	public final Path gameDirectory;
	public final Gui gui = new Gui();
	private final ResourceManager resourceManager = new ResourceManager();
	private final TextureManager textureManager = new TextureManager(resourceManager);

	public Minecraft(Path gameDirectory) {
		this.gameDirectory = gameDirectory;
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** The window was resized: the game recomputes the GUI scale here; the stand-in has no window, mods hook it. */
	public void resizeGui() {
	}
}
