// Stand-in for Blaze3D's GpuTextureView: a view onto a texture; closing it leaves the texture alone.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
	private final GpuTexture texture;
	private boolean closed;

	public GpuTextureView(GpuTexture texture) {
		this.texture = texture;
	}

	public GpuTexture texture() {
		return texture;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public String toString() {
		return texture.toString();
	}
}
