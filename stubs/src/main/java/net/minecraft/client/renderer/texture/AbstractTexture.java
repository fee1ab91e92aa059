// Stand-in for Minecraft's AbstractTexture: a labelled texture whose pixels stay on the CPU.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public abstract class AbstractTexture implements AutoCloseable {
	protected String label;
	protected NativeImage image;
	private boolean closed;

	public String getLabel() {
		return label;
	}

	public NativeImage getImage() {
		return image;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}
}
