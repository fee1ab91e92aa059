// Stand-in for Minecraft's AbstractTexture: a labelled texture whose pixels stay on the CPU, seen through a GpuTextureView.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
	protected String label;
	protected NativeImage image;
	private boolean closed;
	private GpuTextureView textureView;

	public String getLabel() {
		return label;
	}

	public NativeImage getImage() {
		return image;
	}

	/** A view onto a texture wrapping this image: what the image holds now is what is bound. */
	public GpuTextureView getTextureView() {
		if (textureView == null) {
			textureView = RenderSystem.getDevice().createTextureView(new GpuTexture(label, GpuFormat.RGBA8_UNORM, image));
		}
		return textureView;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
		if (textureView != null) {
			textureView.close();
			textureView.texture().close();
		}
	}
}
