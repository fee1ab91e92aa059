// Stand-in for the Minecraft client: the singleton that holds the game dir, textures, resources, the open screen, the level and the game renderer.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.LinkedHashMap;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
	private static Minecraft instance;

	public final Path gameDirectory;
	public final Gui gui = new Gui();
	public final GameRenderer gameRenderer = new GameRenderer();
	public ClientLevel level;
	/** The game makes its buffer source with the client, before any level renders. */
	private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(new ByteBufferBuilder(256), new LinkedHashMap<>());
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

	/** The window's framebuffer size or scale changed. */
	public void resizeGui() {
		GpuDevice.record("client: resize gui");
	}

	/** The cursor came back into the window. */
	public void cursorEntered() {
		GpuDevice.record("client: cursor entered");
	}
}
